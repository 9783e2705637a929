package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import de.galtalio.fuxx_student.R;

/**
 * Asynchroner Task von ReadData.getUrlData(). Dadurch werden Interface-Updates ermöglicht, es wird ein ProgressDialog angezeigt.
 */
public class HttpAsyncGet extends AsyncTask<String, Void, String> {
	
	ResultsListener listener;
	ProgressDialog dialog;
	
	public HttpAsyncGet setOnResultsListener(ResultsListener listener) {
		this.listener = listener;
		return this;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// The dialog is created only when a listener is set, so dismissal sits under the same
		// check.
		if (listener != null) {
			listener.processResult(result);
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// ignore if dialog has already been detached from window
			}
		}
	}
	
	@Override
	protected void onPreExecute() {
		if (listener != null) {
			Context ctx = listener.getContext();
			// Runs on the UI thread before doInBackground and needs the listener's context.
			dialog = ProgressDialog.show(ctx, ctx.getResources().getString(R.string.app_name), ctx.getString(R.string.daten_runterladen_));
			dialog.setCancelable(true);
		}
	}
	
	@Override
	protected String doInBackground(String... urls) {
		// Only the first URL is used.
		return ReadData.getUrlData(urls[0]);
	}
}
