/*
 * Runs ReadData.postFile off the UI thread. Its parameters are the target URL, the name of a file
 * in the app's private storage, and that file's MIME type. It shows a progress dialog only when
 * the listener gives a context and a connection exists, and it passes the reply or an "Error: ..."
 * string to listener.processResult.
 */
package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import de.galtalio.fuxx_student.FuxxStudApp;
import de.galtalio.fuxx_student.R;

/**
 * Asynchroner Task von ReadData.postFile(). Dadurch werden Interface-Updates ermöglicht, es wird ein ProgressDialog angezeigt.
 */
public class HttpAsyncUpload extends AsyncTask<String, Void, String> {
	
	ResultsListener listener;
	ProgressDialog dialog;
	
	public HttpAsyncUpload setOnResultsListener(ResultsListener listener) {
		this.listener = listener;
		return this;
	}
	
	@Override
	protected void onPreExecute() {
		Context ctx = null;
		if (listener != null)
			ctx = listener.getContext();
		// A null context, as in tasks sent by PostQueueService, skips the dialog.
		if (ctx != null && FuxxStudApp.isConnected()) {
			dialog = ProgressDialog.show(ctx, ctx.getResources().getString(R.string.app_name), ctx.getResources().getString(R.string.daten_hochladen_));
			dialog.setCancelable(true);
		}
	}
	
	@Override
	protected String doInBackground(String... paramsPlusPostFile) {
		// Offline, nothing is uploaded and the listener gets this string. PostQueue counts it as a
		// failure.
		if (!FuxxStudApp.isConnected()) {
			return "Error: no connection available";
		}
		else
			return ReadData.postFile(paramsPlusPostFile[0], paramsPlusPostFile[1], paramsPlusPostFile[2]);
	}
	
	@Override
	protected void onPostExecute(String result) {
		if (listener != null) {
			listener.processResult(result);
            // The dialog may be null, or already detached from its window.
            try {
            	if (dialog != null)
            		dialog.dismiss();
            } catch (IllegalArgumentException e) {
            	// ignore if dialog has already been detached from window
            }
		}
	}

}
