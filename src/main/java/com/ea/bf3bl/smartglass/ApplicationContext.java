package com.ea.bf3bl.smartglass;

import android.app.Application;

import com.microsoft.xbox.smartglass.SGPlatform;

/**
 * App-wide state of the console second screen.
 */
public final class ApplicationContext {
	// Set once the user has signed in
	public static boolean IsAuthenticated = false;

	// Set while a console session is connected
	public static boolean IsSessionConnected = false;

	private static Application _application;

	private ApplicationContext() {
	}

	public static void initialize(Application application) {
		_application = application;
	}

	public static void uninitialize() {
		_application = null;
	}

	// Ends the console session
	public static void closeConnection() {
		if (IsSessionConnected) {
			SGPlatform.getSessionManager().disconnect();
		}
	}

	// Closes the channels the canvas holds open on the session
	public static void cleanChannels() {
		SGPlatform.getSessionManager().closeChannels();
	}
}
