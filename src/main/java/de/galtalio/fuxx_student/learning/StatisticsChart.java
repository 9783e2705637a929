package de.galtalio.fuxx_student.learning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import de.galtalio.fuxx_student.learning.frmQuiz.Mode;

import java.util.List;

import util.AppSettings;

/**
 * Charts the student's exercise or exam results, one bar per attempt.
 */
public class StatisticsChart extends Activity {

	/**
	 * The Intent that opens the chart of the given mode's results.
	 */
	public Intent execute(Context context, Mode mode) {
		return new Intent(context, StatisticsChart.class).putExtra("mode", mode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Exam.initExam(this);
		int studentID = AppSettings.getStudent().id;
		List<Exam.ExerciseResult> results = getIntent().getSerializableExtra("mode") == Mode.EXAM
				? Exam.getExamStatistics(studentID) : Exam.getExerciseStatistics(studentID, null);
		setContentView(new ChartView(this, results));
	}

	/**
	 * Each bar shows the attempt's total in red with its correct points in green over it; the black
	 * line is the pass mark. The results come newest first and are drawn oldest on the left.
	 */
	static class ChartView extends View {
		final List<Exam.ExerciseResult> results;
		private final Paint paint = new Paint();

		ChartView(Context context, List<Exam.ExerciseResult> results) {
			super(context);
			this.results = results;
			paint.setStrokeWidth(3);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			int maxPoints = 1;
			for (Exam.ExerciseResult r : results)
				maxPoints = Math.max(maxPoints, r.getAdjustedFailPoints());
			float barWidth = (float) getWidth() / Math.max(results.size(), 1);
			float scale = getHeight() * 0.9f / maxPoints;
			for (int i = 0; i < results.size(); i++) {
				Exam.ExerciseResult r = results.get(results.size() - 1 - i);
				float left = i * barWidth;
				paint.setColor(Color.RED);
				canvas.drawRect(left + barWidth / 8, getHeight() - r.getAdjustedFailPoints() * scale, left + barWidth * 7 / 8, getHeight(), paint);
				paint.setColor(Color.GREEN);
				canvas.drawRect(left + barWidth / 8, getHeight() - r.getCorrectPoints() * scale, left + barWidth * 7 / 8, getHeight(), paint);
				paint.setColor(Color.BLACK);
				float y = getHeight() - r.getNeededPoints() * scale;
				canvas.drawLine(left, y, left + barWidth, y, paint);
			}
		}
	}
}
