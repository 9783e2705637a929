/*
 * Runs ReadData.postData off the UI thread, with the URL at index 0 and the request body at index
 * 1. A cancelable progress dialog is shown only when the listener supplies a context and a
 * connection exists. The server's reply, or an "Error: ..." string, goes to listener.processResult
 * on the UI thread.
 */
package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import de.galtalio.fuxx_student.FuxxStudApp;
import de.galtalio.fuxx_student.R;

/**
 * Asynchroner Task von ReadData.postData(). Dadurch werden Interface-Updates ermöglicht, es wird ein ProgressDialog angezeigt.
 */
public class HttpAsyncPost extends AsyncTask<String, Void, String> {

	ResultsListener listener;
	ProgressDialog dialog;
	
	public HttpAsyncPost setOnResultsListener(ResultsListener listener) {
		this.listener = listener;
		return this;
	}
	
	@Override
	protected void onPreExecute() {
		Context ctx = null;
		if (listener != null)
			ctx = listener.getContext();
		// When the context is null or the device is offline, dialog stays null, so onPostExecute
		// must check it before dismissing.
		if (ctx != null && FuxxStudApp.isConnected()) {
			dialog = ProgressDialog.show(ctx, ctx.getResources().getString(R.string.app_name), ctx.getResources().getString(R.string.daten_hochladen_));
			dialog.setCancelable(true);
		}
	}
	
	@Override
	protected String doInBackground(String... urlPlusPostData) {
		// The connection is checked again here because it may drop after onPreExecute. Offline,
		// the error text reaches the listener in place of a server reply.
		if (!FuxxStudApp.isConnected()) {
			return "Error: no connection available";
		}
		else
			return ReadData.postData(urlPlusPostData[0], urlPlusPostData[1]);
	}
	
	@Override
	protected void onPostExecute(String result) {        
        if (listener != null) {
        	listener.processResult(result);
        	// dismiss can throw once the activity's window has gone.
        	try {
        		if (dialog != null)
        			dialog.dismiss();
        	} catch (IllegalArgumentException e) {
        		// ignore if dialog has already been detached from window
        	}
        }
	}

}
