package com.ea.bf3bl.smartglass;

import android.net.Uri;

/**
 * Tells the sign-in service's pages apart.
 */
public final class AuthenticationHelper {
	static final String HOST = "login.live.com";
	static final String SIGN_IN_REDIRECT_PATH = "/oauth20_desktop.srf";
	static final String SIGN_OUT_PATH = "/oauth20_logout.srf";

	private AuthenticationHelper() {
	}

	// The redirect that ends sign-in, carrying its result in the fragment
	public static boolean isSignInCompletionUri(Uri uri) {
		return isPage(uri, SIGN_IN_REDIRECT_PATH) && uri.getFragment() != null;
	}

	// The page that ends the session
	public static boolean isSignOutUri(Uri uri) {
		return isPage(uri, SIGN_OUT_PATH);
	}

	private static boolean isPage(Uri uri, String path) {
		return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) && path.equals(uri.getPath());
	}
}
