/*
 * Stand-in for the Crashlytics crash reporting service (com.crashlytics.android.Crashlytics).
 * It sends nothing anywhere: keys and exceptions are only written to android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

	private static final String TAG = "Crashlytics";

	private Crashlytics() {
	}

	public static void setInt(String key, int value) {
		Log.i(TAG, key + "=" + value);
	}

	public static void setString(String key, String value) {
		Log.i(TAG, key + "=" + value);
	}

	public static void logException(Throwable throwable) {
		Log.e(TAG, "logException", throwable);
	}
}
