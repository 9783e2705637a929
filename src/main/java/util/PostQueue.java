/*
 * Keeps pending server requests as serialized PostTask files in the app's private files directory,
 * so they survive restarts. postTask writes a task to disk, and tryToSend sends it through
 * HttpAsyncPost plus an HttpAsyncUpload when a file is attached. The task's file is deleted only
 * after every one of its requests reports success; otherwise PostQueueService is started to retry.
 * getTaskList reads all queued files back, ordered by file name.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import de.galtalio.fuxx_student.FuxxStudApp;
import de.galtalio.fuxx_student.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistenter Queue für Hintergrundverarbeitung von Server-Tasks
 */
public class PostQueue {
	/**
	 * Eagerly created shared instance; the constructor is private.
	 */
	private static final PostQueue instance = new PostQueue();
	public static PostQueue getInstance() {
		return instance;
	}
	
	public static interface PostQueueResultListener {
		void onPostTaskResult(boolean success);
	}
	
	/**
	 * The task is its own ResultsListener, so the replies from its post and from its optional
	 * upload both come back to processResult. That method updates the shared counters below.
	 */
	public static class PostTask implements Serializable, ResultsListener {
		private static final long serialVersionUID = 1499700653284013310L;
		private final long createdOn;
		private final String description;
		private final String dataUrl;
		private final String payload;
		private final PostTaskFileStruct file;
		private PostQueueResultListener listener;
		private Activity context;
		/**
		 * numExpectedTasks counts the replies still pending in the current attempt, and
		 * numFailedTasks counts the failed ones. tryToSend resets both.
		 */
		private int numExpectedTasks;
		private int numFailedTasks;
		
		public PostTask(String description, String dataUrl, String payload, PostTaskFileStruct file) {
			// Creation time in milliseconds. It is serialized with the task and starts the file
			// name, so the name can be rebuilt after the task is read back.
			this.createdOn = (new Date()).getTime();
			this.description = description;
			this.dataUrl = dataUrl;
			this.payload = payload;
			this.file = file;
		}
		
		/**
		 * Example: with a file attached, numExpectedTasks ends at 2 and the outcome is decided
		 * only after both replies arrive.
		 */
		public void tryToSend(PostQueueResultListener listener, Activity context) {
			this.listener = listener;
			this.context = context;
			numExpectedTasks = 1;
			numFailedTasks = 0;
			new HttpAsyncPost().setOnResultsListener(PostTask.this).execute(dataUrl, payload);
			if (file != null) {
				numExpectedTasks++;
				new HttpAsyncUpload().setOnResultsListener(PostTask.this).execute(file.url, file.fileName, file.mimeType);
			}
		}

		@Override
		public void processResult(String result) {
			boolean successResult;
			numExpectedTasks--;
			// try to decode result as json
			try {
				JSONObject jsonResult = new JSONObject(result);
				// A reply counts as success when its JSON "success" field is "1". For a plain-text
				// reply, "1\n" trims to "1" and passes, while "Error: no connection available"
				// fails.
				successResult = jsonResult.getString("success").equals("1");
			} catch (JSONException e) {
				// if result could not be decoded as json, it is supposed to be as follows:
				successResult = result.trim().equals("1");
			}
			if (!successResult)	// if one of the expected tasks failed, increment number of failed tasks
				numFailedTasks++;
			// Example: the post succeeds and the upload fails, so numFailedTasks is 1. The file
			// stays on disk and the service is started.
			if (numExpectedTasks == 0) {
				boolean success = numFailedTasks == 0;
				// if task succeeded, clear it from task queue, else reschedule by starting service
				if (success)
					PostQueue.getInstance().clearTask(PostTask.this);
				else {
					// The service is started without the sync-now extra. If its timer already
					// exists, the running retry schedule is kept.
					FuxxStudApp.getContext().startService(FuxxStudApp.getPostQueueService());
				}
				// notify result listener if any was specified
				if (listener != null)
					listener.onPostTaskResult(success);
			}
		}

		@Override
		public Context getContext() {
			// Null when the service sends the task, so no progress dialog is shown then.
			return context;
		}
		
		@Override
		public String toString() {
			// Shows the task by its description.
			return description;
		}
		
	}
	
	/**
	 * fileName names a file in the app's private storage. That file is uploaded to url and deleted
	 * when the task is cleared.
	 */
	public static class PostTaskFileStruct implements Serializable{
		private static final long serialVersionUID = -686217794261065673L;
		private final String url;
		private final String fileName;
		private final String mimeType;
		
		public PostTaskFileStruct(String url, String fileName, String mimeType) {
			this.url = url;
			this.fileName = fileName;
			this.mimeType = mimeType;
		}
	}
	
	private PostQueue() {}
	
	/**
	 * Only files with this suffix are treated as queued tasks.
	 */
	private static final String EXTENSION = ".postit";
	
	private static String getFileName(PostTask t) {
		// createdOn 1000 with a hash of 42 gives "1000_42.postit". The name depends only on
		// serialized fields, so clearTask finds the same file for a task read back from disk.
		return String.format("%d_%d%s", t.createdOn, (t.dataUrl+t.description).hashCode(), EXTENSION);
	}
	
	/**
	 * Diese Methode speichert den Task dauerhaft in der Queue
	 */
	public void postTask(PostTask t) {
        // A task with the same name overwrites the older file. An IOException is only printed, so
        // the task is then not queued.
        try (FileOutputStream fileOut = FuxxStudApp.getContext().openFileOutput(getFileName(t), Context.MODE_PRIVATE);
             ObjectOutputStream out = new ObjectOutputStream(fileOut))
        {
           out.writeObject(t);
        } catch(IOException i) {
            i.printStackTrace();
        }
	}
	
	/**
	 * Diese Methode speichert den Task dauerhaft in der Queue und versucht, ihn direkt zu senden
	 */
	public void postAndSendTask(Activity context, PostTask t, PostQueueResultListener listener) {
		// The task is written before sending, so after a failed attempt it is still on disk for
		// the service to retry.
		postTask(t);
		t.tryToSend(listener, context);
	}
	
	public void clearTask(PostTask t) {
		// The attached upload file is deleted along with the queue entry.
		FuxxStudApp.getContext().deleteFile(getFileName(t));
		if (t.file != null)
			FuxxStudApp.getContext().deleteFile(t.file.fileName);
	}
	
	public List<PostTask> getTaskList() {
		// Sorting the file names as strings puts older tasks first while the millisecond prefixes
		// have equal length.
		File[] files = FuxxStudApp.getContext().getFilesDir().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(EXTENSION);
			}
		});
		// Aeltere Tasks zuerst.
		Arrays.sort(files);
		ArrayList<PostTask> result = new ArrayList<PostTask>();
		for (File f : files) {
			// A file that cannot be read is skipped and left on disk, so it is tried again on
			// every later read.
			try (FileInputStream fileIn = new FileInputStream(f);
			     ObjectInputStream in = new ObjectInputStream(fileIn)) {
	            PostTask t = (PostTask) in.readObject();
	            result.add(t);
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/***
	 * This method returns a special result message handler, which is intended for use with PostQueue
	 * @param activity activity which will be finished upon error or success
	 */
	public static PostQueue.PostQueueResultListener getStandartResultListener(final Activity activity) {
		// The activity is finished in both cases. It gets RESULT_OK only on success; on failure a
		// toast tells the user the data could not be sent for now.
		return new PostQueue.PostQueueResultListener() {
			@Override
			public void onPostTaskResult(boolean success) {
				if (!success) {
					Toast.makeText(activity, R.string.die_daten_konnten_momentan_nicht, Toast.LENGTH_LONG).show();
				}
				else {
					activity.setResult(Activity.RESULT_OK);
				}
				activity.finish();
			}
		};
	}

}
