/*
 * Background service that empties PostQueue. Each start schedules a timer task that loads every
 * queued task and sends it, with the service as the result listener. When all replies in a round
 * succeed or the queue is empty, the service stops itself; otherwise it schedules the next round
 * with a delay that doubles from 5 s up to 1 h. START_STICKY lets the system restart it with a
 * null intent.
 */
package util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PostQueueService extends Service implements PostQueue.PostQueueResultListener {
	public static final String EXTRA_SYNC_NOW = "SYNC_NOW";
	/**
	 * Delays are in milliseconds: 5000 is 5 s and 3600000 is 1 h.
	 */
	private static int INITIAL_WAIT_INTERVAL = 5000;
	private static int MAX_WAIT_INTERVAL = 3600000;
	private static final String TAG = "PostQueueService";
	private int expectedResponses;
	private int receivedResponses;
	private int numErrors;
	private int nextInterval;
	/**
	 * Holds the latest start id, so stopSelf only stops the service if no newer start request has
	 * arrived.
	 */
	private int startID;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null)
			timer.cancel();
		Log.d(TAG, "service destroyed");
	}

	@Override
	public void onPostTaskResult(boolean success) {
		receivedResponses++;
		numErrors += success? 0 : 1;
		// Example: three tasks with one failure schedule a retry after the third reply. Later
		// failed rounds wait 5 s, 10 s, 20 s and so on, capped at 3600 s.
		if (receivedResponses == expectedResponses) {
			// if all tasks are complete, exit, else reschedule on the timer.
			if (numErrors == 0) {
				Log.d(TAG, "no transmission errors, exiting...");
				stopSelf(startID);
			}
			else {
				Log.d(TAG, "transmission errors, retry in " + nextInterval/1000 + "s");
				timer.schedule(getSyncQueueTask(), nextInterval);
				nextInterval *= 2;
				if (nextInterval > MAX_WAIT_INTERVAL)
					nextInterval = MAX_WAIT_INTERVAL;				
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startID = startId;
		// a sticky restart delivers no intent
		boolean syncNow = intent != null && intent.getBooleanExtra(EXTRA_SYNC_NOW, false);
		Log.d(TAG, "starting service, syncNow = " + syncNow);
		if (syncNow) {
			// Sync-now drops the old timer and any pending retry, so a new round starts at once
			// with the delay reset to 5 s.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
		// Without sync-now, an existing timer keeps its current schedule.
		if (timer == null) {
			// prepare data sending task
			// when scheduled, retrieve all postits and send them
			// when all postits have finished transmission, exit task
			timer = new Timer("PostQueueTimer");
			nextInterval = INITIAL_WAIT_INTERVAL;
			timer.schedule(getSyncQueueTask(), 0);
		}
		return START_STICKY;
	}
	
	private Timer timer;
	TimerTask getSyncQueueTask() {
		return new TimerTask() {
			@Override
			public void run() {
				List<PostQueue.PostTask> tasks = PostQueue.getInstance().getTaskList();
				if (tasks.size() == 0) {
					Log.d(TAG, "all tasks complete, exiting...");
					stopSelf(startID);
				}
				else {
					Log.d(TAG, "service found " + tasks.size() + " tasks, starting transmission...");
					// The counters are reset for each round. A null activity means tryToSend shows
					// no dialog.
					expectedResponses = tasks.size();
					receivedResponses = 0;
					numErrors = 0;
					for (PostQueue.PostTask t : tasks)
						t.tryToSend(PostQueueService.this, null);
				}
			}
		};
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// this is not a bound service
		return null;
	}		
}
