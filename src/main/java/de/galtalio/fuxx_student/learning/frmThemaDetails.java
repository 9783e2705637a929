/*
 * Shows the seven topics of either the basic material, when no class is given, or one class's
 * special material, each with a correct/total counter, and starts a quiz for the tapped topic.
 * Topic keys are a prefix, "1_" for basic or "2_" for a class, followed by the button's tag. The
 * same key looks up both counts and tells frmQuiz which topic to load. Returning from the quiz
 * recomputes the counters.
 */
package de.galtalio.fuxx_student.learning;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import de.galtalio.fuxx_student.R;
import de.galtalio.fuxx_student.learning.frmQuiz.Mode;

import java.util.Map;

import util.AppSettings;
import util.Student;

public class frmThemaDetails extends Activity implements OnClickListener {
	Mode mode;
	private String selectedClass;
	private Student student;
	/**
	 * Button and label ids are parallel, index i of each belonging to the same topic row;
	 * LoadControl reads exactly seven.
	 */
	static int[] btnIDs = { R.id.frmthemadetails_btn1, R.id.frmthemadetails_btn2,
			R.id.frmthemadetails_btn3, R.id.frmthemadetails_btn4, R.id.frmthemadetails_btn5,
			R.id.frmthemadetails_btn6, R.id.frmthemadetails_btn7, };

	static int[] tvIDs = { R.id.frmthemadetails_tv1, R.id.frmthemadetails_tv2,
			R.id.frmthemadetails_tv3, R.id.frmthemadetails_tv4, R.id.frmthemadetails_tv5,
			R.id.frmthemadetails_tv6, R.id.frmthemadetails_tv7, };

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmthemadetails);
		student = AppSettings.getStudent();

		Bundle mBundle = getIntent().getExtras();
		// Absent when opened from the basic-material button, so it is null.
		selectedClass = mBundle.getString("stdClass");
		mode = (Mode) mBundle.get("mode");

		TextView tvClass = (TextView) findViewById(R.id.frmthemadetails_tvClass);
		if (selectedClass == null || selectedClass.equals("")) {
			tvClass.setText(R.string.grundstoff);
		} else {
			tvClass.setText(getString(R.string.spezialstoff) + " " + selectedClass);
		}
		LoadControl();
	}

	private void LoadControl() 
	{
		// Both maps are keyed by topic key, such as "1_3_".
		Map<String, Integer> correctQuestions = Exam.getPracticeStatusForClasses(
				student.id, selectedClass, true);
		Map<String, Integer> classQuestions = Exam
				.getNumberOfQuestionsPerClass(selectedClass);

		for (int i = 0; i < 7; i++) {
			Button btn = (Button) findViewById(btnIDs[i]);
			btn.setOnClickListener(this);
			// The third button's text and tag depend on the material, "3_" for basic and "6_" for
			// a class; the other buttons keep the tag they already carry.
			if (i == 2) {
				if (selectedClass == null || selectedClass.equals("")) {
					// Vorfahrt/Vorrang
					btn.setText(R.string.vorfahrt_vorrang);
					btn.setTag("3_");
				} else {
					// Vorschriften
					btn.setText(R.string.vorschriften);
					btn.setTag("6_");
				}
			}

			TextView tv = (TextView) findViewById(tvIDs[i]);
			String topicNr = getClassNumber() + btn.getTag(); 
			Integer numCorrect = correctQuestions.get(topicNr);
			if(numCorrect == null) numCorrect = 0;
			Integer numTopic = classQuestions.get(topicNr);
			// A topic with no questions is disabled, so onClick never receives it.
			if (numTopic == null || numTopic == 0) {
				btn.setEnabled(false);
				tv.setText("");
			} else {
				// Caps correct at total, so 22 correct of 20 shows 20/20.
				if(numCorrect > numTopic) numCorrect = numTopic;
				tv.setText(numCorrect+"/"+numTopic);

				// Example: 17 of 20 gives 1700 / 20 = 85, shown green.
				if (Math.round((double)(numCorrect * 100) / (double)numTopic) >= 85) {
					tv.setTextColor(Color.GREEN);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Uses the same prefix and tag as LoadControl, so the quiz gets the key the counter used.
		String stdClassNumber = getClassNumber() + v.getTag().toString();
		Intent i = new Intent(this, frmQuiz.class);
		i.putExtra("stdClass", selectedClass);
		i.putExtra("mode", mode);
		i.putExtra("stdClassNumber", stdClassNumber);
		startActivityForResult(i, 0);
	}

	private String getClassNumber() {
		return (selectedClass == null || selectedClass.equals("")) ? "1_" : "2_";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reruns the full setup, so the counters reflect the quiz just finished.
		LoadControl();
	}
}
