/*
 * Keeps the application context in a static field from onCreate on, so static helpers can check
 * connectivity and build the Intent for PostQueueService without being passed a context.
 */
package de.galtalio.fuxx_student;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import util.PostQueueService;

/**
 * The application: gives the static helpers their context.
 */
public class FuxxStudApp extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}

	public static boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return info != null && info.isConnected();
	}

	public static Intent getPostQueueService() {
		return new Intent(context, PostQueueService.class);
	}
}
