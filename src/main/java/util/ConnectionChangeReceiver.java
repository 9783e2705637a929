/*
 * Whenever this receiver is called and FuxxStudApp reports a connection, it starts the post queue
 * service with the sync-now extra, so queued tasks are sent at once.
 */
package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.galtalio.fuxx_student.FuxxStudApp;

public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (FuxxStudApp.isConnected()) {
			Intent i = FuxxStudApp.getPostQueueService();
			i.putExtra(PostQueueService.EXTRA_SYNC_NOW, true);
			context.startService(i);
		}
	}

}
