package com.ea.bf3bl;

public final class BuildConfig {
	public final static boolean DEBUG = false;
	public final static String PACKAGE_NAME = "com.ea.bf3bl.inc";
	public final static String BUILD_TYPE = "production";
	public final static String FLAVOR = "na";
	public final static int VERSION_CODE = 243;
	public final static String VERSION_NAME = "2.5.0";
}
