package de.galtalio.fuxx_student;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import util.ConnectionChangeReceiver;
import util.PostQueueService;

/**
 * The application: gives the static helpers their context and lets the offline queue sync as soon
 * as a connection returns.
 */
public class FuxxStudApp extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// A receiver in the manifest gets no connectivity broadcast on current Android, so it is
		// registered here for as long as the app runs.
		registerReceiver(new ConnectionChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static Context getContext() {
		return context;
	}

	public static boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static Intent getPostQueueService() {
		return new Intent(context, PostQueueService.class);
	}
}
