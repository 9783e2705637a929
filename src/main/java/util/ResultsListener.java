package util;

import android.content.Context;

/**
 * Interface that lets the user define post-processing of the http return value.
 */
public interface ResultsListener {
	/**
	 * Receives the server response, or a string starting with "Error: " on failure.
	 */
	void processResult(String result);
	/**
	 * The post and upload tasks show no progress dialog when this returns null.
	 */
	Context getContext();
}
