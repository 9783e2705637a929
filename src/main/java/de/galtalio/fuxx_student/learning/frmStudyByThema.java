/*
 * Lists the student's classes as one button and status label per row below a fixed basic-material
 * row, and opens the next screen for the chosen class. The mode from the intent decides what the
 * labels show and where a class button leads: in PRACTICE to the topic list in frmThemaDetails,
 * otherwise straight to frmQuiz. Every return from a launched screen recomputes the labels.
 */
package de.galtalio.fuxx_student.learning;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.galtalio.fuxx_student.R;
import de.galtalio.fuxx_student.learning.frmQuiz.Mode;

import util.AppSettings;
import util.Student;

public class frmStudyByThema extends Activity implements OnClickListener {

	Mode mode;
	Student student;

	/**
	 * Status labels for the class rows, indexed like classes; each class button's tag holds the
	 * same index.
	 */
	TextView[] tvIDs;
	String[] classes;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmstudybythema);
		mode = (Mode) getIntent().getExtras().get("mode");

		student = AppSettings.getStudent();
		classes = student.classes.split(",");

		Button btnGrundstoff = (Button) findViewById(R.id.frmstudybythema_btnGrundstoff);
		btnGrundstoff.setOnClickListener(this);
		LoadControl();
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.frmstudybythema_btnGrundstoff:
			i = new Intent(this, frmThemaDetails.class);
			// Opens topics in PRACTICE mode without a stdClass, which frmThemaDetails reads as the
			// basic material.
			i.putExtra("mode", Mode.PRACTICE);
			startActivityForResult(i, 0);
			break;
		default:
			// all the spezialstoff buttons
			int index = (Integer) v.getTag();
			String klasse = classes[index].trim();
			if (mode == Mode.PRACTICE) {
				i = new Intent(this, frmThemaDetails.class);
				i.putExtra("stdClass", klasse);
				i.putExtra("mode", Mode.PRACTICE);
				startActivityForResult(i, 1);
			} else {
				i = new Intent(this, frmQuiz.class);
				i.putExtra("stdClass", klasse);
				i.putExtra("mode", mode);
				// frmQuiz also gets the full comma-separated class list under Klassen.
				i.putExtra("Klassen", student.classes);
				startActivityForResult(i, 1);
			}
			break;
		}
	}

	private void LoadControl() {
		float scale = getResources().getDisplayMetrics().density;
		// Converts dp to pixels, adding 0.5 before truncating to round: at density 2.0, 175 dp
		// gives 350.5, stored as 350.
		int button_width = (int) (175 * scale + 0.5f);
		int padding = (int) (10 * scale + 0.5f);
		int text_width = (int) (70 * scale + 0.5f);
		TableLayout tblLayout = (TableLayout) findViewById(R.id.frmstudybythema_tableLayout1);
		if (mode != Mode.PRACTICE) {
			// Outside PRACTICE the table's first child is hidden.
			tblLayout.getChildAt(0).setVisibility(View.GONE);
		}

		tvIDs = new TextView[classes.length];
		for (int i = 0; i < classes.length; i++) {
			String cls = classes[i].trim();
			// Create the new row layout
			TableRow tableRow = new TableRow(this);
			// Create a button for the row
			Button btn = new Button(this);
			btn.setText(getString(R.string.spezialstoff) + " " + cls);
			btn.setOnClickListener(this);
			btn.setWidth(button_width);
			btn.setTag(i);
			// Create text for the row
			TextView tv = new TextView(this);
			tv.setWidth(text_width);
			tv.setPadding(padding * 2, 0, 0, 0);
			tv.setTag(i);
			tvIDs[i] = tv;
			// Add elements to row
			tableRow.addView(btn);
			tableRow.addView(tv);
			tblLayout.addView(tableRow);
		}
		refreshStatuses();
	}

	protected void refreshStatuses() {
		// Only PRACTICE and EXERCISE fill the labels; in any other mode they stay blank. The 85
		// percent green mark matches the exam threshold used in StudyAct.
		switch (mode) {
		case PRACTICE:
			TextView tvGrundstoffStatus = (TextView) findViewById(R.id.frmstudybythema_tvPercent1);
			int p = Exam.getBrokenPracticeStatusForClass(student.id, null);
			tvGrundstoffStatus.setText(String.format("%d%%", p));
			if (p >= 85) {
				tvGrundstoffStatus.setTextColor(Color.GREEN);
			}
			for (int i = 0; i < classes.length; i++) {
				String cls = classes[i].trim();
				p = Exam.getBrokenPracticeStatusForClass(student.id, cls);
				tvIDs[i].setText(String.format("%d%%", p));
				if (p >= 85) {
					tvIDs[i].setTextColor(Color.GREEN);
				}
			}
			break;
		case EXERCISE:
			for (int i = 0; i < classes.length; i++) {
				tvIDs[i].setText(Exam.getExerciseStatus(student.id, classes[i]).toString());
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request and result codes are ignored; every return refreshes all labels.
		refreshStatuses();
	}

}
