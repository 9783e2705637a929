/*
 * Shows the learning menu with the student's practice percentage, exercise count and exam results,
 * opens the practice, exercise, exam and statistics screens, and syncs progress with a server.
 * Local figures come from Exam. Counts returned by the server are kept in this activity's
 * preferences and added to the local exercise and exam counts when shown. A sync posts the JSON
 * built by getStudyProgress, then processResult stores the reply off the UI thread and rebuilds
 * the screen. Each launched screen reports back through onActivityResult, whose request code picks
 * the one figure to reload.
 */
package de.galtalio.fuxx_student.learning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import de.galtalio.fuxx_student.R;
import de.galtalio.fuxx_student.learning.Exam.ProgressStatus;
import de.galtalio.fuxx_student.learning.frmQuiz.Mode;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import util.AppSettings;
import util.HttpAsyncPost;
import util.ResultsListener;
import util.Student;

public class StudyAct extends Activity implements OnClickListener, ResultsListener {
	Student student;
	/**
	 * Average practice percentage set by LoadPercent; onClick compares it with 85 to allow or
	 * refuse the exam.
	 */
	private int learningPercent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadInterface();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// loadInterface re-inflates the layout and recomputes every figure, so the learning
		// setting and progress are read again on each resume.
		loadInterface();
	}

	private void loadInterface() {
		if (AppSettings.getLearningEnabled()) {
			setContentView(R.layout.frmstudyingchoice);

			student = AppSettings.getStudent();
			
			Exam.initExam(this);

			findViewById(R.id.frmstudyingchoice_btnLearnByThema).setOnClickListener(this);
			findViewById(R.id.frmstudyingchoice_btnExercise).setOnClickListener(this);
			findViewById(R.id.frmstudyingchoice_btnExerciseStats).setOnClickListener(this);
			findViewById(R.id.frmstudyingchoice_btnExam).setOnClickListener(this);
			findViewById(R.id.frmstudyingchoice_btnExamStats).setOnClickListener(this);
			findViewById(R.id.btnSync).setOnClickListener(this);
			
			LoadPercent();
			LoadFinishedExerciseNumber();
			LoadExamStatus();
		} else {
			// With learning disabled no listeners are set and no figures are loaded.
			setContentView(R.layout.act_disabled);
		}
	}

	private void syncProgress() {
		String url = "sync_learning.php";
		String data = getStudyProgress(student);
		new HttpAsyncPost().setOnResultsListener(this).execute(url, data);
	}

	/**
	 * Builds the sync payload from the general progress, one entry per comma-separated class under
	 * special, the local exercise try count, and exam passes and failures, where failures are
	 * tries minus correct. On a JSONException it returns an empty string, which syncProgress still
	 * posts.
	 */
	private String getStudyProgress(Student student) {
		JSONObject result = new JSONObject();
		try {
			result.put("student_id", student.id);
			result.put("general", Exam.getStudyProgressForClass(student.id, null));
			JSONObject special = new JSONObject();
			for (String cls : student.classes.split(",")) {
				special.put(cls, Exam.getStudyProgressForClass(student.id, cls));
			}
			result.put("special", special);
			result.put("exercises", Exam.getExerciseStatus(student.id, student.classes).numTried);
			JSONObject exams = new JSONObject();
			Exam.ProgressStatus examStats = Exam.getExamStatus(student.id);
			exams.put("passed", examStats.numCorrect);
			exams.put("failed", examStats.numTried - examStats.numCorrect);
			result.put("exams", exams);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		return result.toString();
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.frmstudyingchoice_btnLearnByThema:
			i = new Intent(this, frmStudyByThema.class);
			i.putExtra("mode", Mode.PRACTICE);
			// Request codes 0, 1 and 2 tell onActivityResult which figure to reload.
			startActivityForResult(i, 0);
			break;
		case R.id.frmstudyingchoice_btnExercise:
			i = new Intent(this, frmStudyByThema.class);
			i.putExtra("mode", Mode.EXERCISE);
			startActivityForResult(i, 1);
			break;
		case R.id.frmstudyingchoice_btnExerciseStats:
			startActivity(new StatisticsChart().execute(this, Mode.EXERCISE));
			break;
		case R.id.frmstudyingchoice_btnExam:
			if (learningPercent < 85) {
				new AlertDialog.Builder(this).setTitle(R.string.app_name)
						.setMessage(getString(R.string.du_braucht_mindestens_85, learningPercent))
						.setNeutralButton(android.R.string.ok, null).show();
			} else {
				i = new Intent(this, frmQuiz.class);
				i.putExtra("stdClass", student.classes);
				i.putExtra("mode", Mode.EXAM);
				startActivityForResult(i, 2);
			}
			break;
		case R.id.frmstudyingchoice_btnExamStats:
			startActivity(new StatisticsChart().execute(this, Mode.EXAM));
			break;
		case R.id.btnSync:
			new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage(R.string.dieser_vorgang_kann_einige_minuten_dauern)
					.setPositiveButton(R.string.ja, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							syncProgress();
						}
					}).setNegativeButton(R.string.nein, null).show();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored, so any return reloads the figure for that screen.
		switch (requestCode) {
		case 0:
			LoadPercent();
			break;
		case 1:
			LoadFinishedExerciseNumber();
			break;
		case 2:
			LoadExamStatus();
			break;
		}
	}

	private void LoadPercent() {
		String[] classes = student.classes.split(",");
		TextView tvLearn = (TextView) findViewById(R.id.frmstudyingchoice_tvPercent);
		// Sums the general percentage and one per class, then divides by the class count plus one,
		// so the general material weighs as much as each class. Example: general 90 and classes
		// "B,C" at 80 and 85 give 255 / 3 = 85, shown green and enough for the exam.
		learningPercent = Exam.getBrokenPracticeStatusForClass(student.id, null);
		for (String cls : classes) {
			learningPercent += Exam.getBrokenPracticeStatusForClass(student.id, cls);
		}
		learningPercent = (int) Math.round((double) learningPercent / (classes.length + 1));
		tvLearn.setText(String.format("%d%%", learningPercent));
		if (learningPercent >= 85) {
			tvLearn.setTextColor(Color.GREEN);
		}
	}

	private void LoadFinishedExerciseNumber() {
		// getPreferences(0) is this activity's private preference file, where processResult stores
		// the server counts; each reads 0 before the first sync.
		int numRemoteEx = getPreferences(0).getInt("numRemoteExercises", 0);
		ProgressStatus stats = Exam.getExerciseStatus(student.id, student.classes);
		// Only the tried count gets the remote number; the correct count stays local.
		stats.numTried += numRemoteEx;
		TextView tvExercise = (TextView) findViewById(R.id.frmstudyingchoice_tvExercise);
		tvExercise.setText(stats.toString());
	}
	
	private void LoadExamStatus() {
		SharedPreferences prefs = getPreferences(0);
		int passedRemote = prefs.getInt("passedRemoteExams", 0);
		int failedRemote = prefs.getInt("failedRemoteExams", 0);
		ProgressStatus stats = Exam.getExamStatus(student.id);
		// A remote pass counts as both correct and tried, a remote failure only as tried.
		stats.numCorrect += passedRemote;
		stats.numTried += passedRemote + failedRemote;
		TextView tvExam = (TextView) findViewById(R.id.frmstudyingchoice_tvExam);
		tvExam.setText(stats.toString());
	}

	@Override
	public void processResult(final String result) {
		final ProgressDialog d = new ProgressDialog(this);
		d.setMessage(getString(R.string.die_daten_werden_abgeglichen_bitte_warten_));
		d.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject main = new JSONObject(result);
					// general
					JSONObject general = main.getJSONObject("general");			
					Iterator<String> it = general.keys();
					while (it.hasNext()) {
						String nr = it.next();
						// Each key under general is a topic number whose object is saved with a
						// null class.
						Exam.saveExerciseProgress(student.id, null, nr, general.getJSONObject(nr));
					}
					
					// classes
					JSONObject special = main.getJSONObject("special");
					Iterator<String> it1 = special.keys();
					while (it1.hasNext()) {
						String cls = it1.next();
						JSONObject clsObject = special.getJSONObject(cls);
						Iterator<String> itCls = clsObject.keys();
						while (itCls.hasNext()) {
							String nr = itCls.next();
							Exam.saveExerciseProgress(student.id, cls, nr, clsObject.getJSONObject(nr));
						}
					}
					
					// exercises and exams
					int numExercises = main.getInt("exercises");
					JSONObject exams = main.getJSONObject("exams");
					int passedExams = exams.getInt("passed");
					int failedExams = exams.getInt("failed");
					// The server totals replace the earlier ones rather than adding to them.
					getPreferences(0).edit()
							.putInt("numRemoteExercises", numExercises)
							.putInt("passedRemoteExams", passedExams)
							.putInt("failedRemoteExams", failedExams)
							.commit();
				} catch (JSONException e) {
					// A malformed reply stops at the first bad key; whatever was saved before
					// stays saved and the screen is still reloaded below.
					Crashlytics.logException(e);
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadInterface();
						d.dismiss();
					}
				});
			}
		}).start();
	}

	@Override
	public Context getContext() {
		return this;
	}
}
