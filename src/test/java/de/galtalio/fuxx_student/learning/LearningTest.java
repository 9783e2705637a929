/*
 * Drives the learning screens end to end under Robolectric. Each test saves a student, launches
 * the main activity and switches its tab host to index 2. It then clicks through hub, topic, quiz
 * and chart screens, building each started activity by hand from the intent the click produced.
 * Results flow back either through receiveResult on a child screen's shadow or through backToHub,
 * which needs main and hub from an earlier hub() call. Answers are picked by reading the quiz's
 * current Question and ticking or typing to match it or to miss it.
 */
package de.galtalio.fuxx_student.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.galtalio.fuxx_student.AppTest;
import de.galtalio.fuxx_student.MainActivity;
import de.galtalio.fuxx_student.MainActivityTest;
import de.galtalio.fuxx_student.R;
import de.galtalio.fuxx_student.learning.frmQuiz.Mode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import util.AppSettings;

/**
 * Robolectric's ShadowActivity.showDialog calls onCreateDialog(int) only, while Android calls
 * onCreateDialog(int, Bundle), the form frmQuiz implements; RealDialogs lets Android's own showDialog run.
 */
@Config(shadows = LearningTest.RealDialogs.class)
public class LearningTest extends AppTest {
	@Implements(Activity.class)
	public static class RealDialogs extends AppTest.ParentActivity {
		/**
		 * Robolectric fills this with the activity the shadow is attached to, so the direct call
		 * acts on that instance.
		 */
		@RealObject Activity activity;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Direct.class, activity).showDialog(id, args);
		}
	}

	@ForType(Activity.class)
	interface Direct {
		@org.robolectric.util.reflector.Direct
		boolean showDialog(int id, Bundle args);
	}

	/**
	 * Replaced by every hub() call; backToHub dispatches results through it.
	 */
	private MainActivity main;
	/**
	 * The activity the tab host shows at index 2 after hub(); backToHub reads its private
	 * mEmbeddedID to route a result to it.
	 */
	private StudyAct hub;
	/** The intent that built the latest screen, to hand its result back. */
	private Intent started;

	/** Exam.mDb and DatabaseHelper.instance outlive a test, its database file does not. */
	@Before
	@After
	public void freshDatabase() {
		// Read by reflection because the field is private static; it is null before anything
		// opened the database, hence the check before close.
		DatabaseHelper old = ReflectionHelpers.getStaticField(DatabaseHelper.class, "instance");
		if (old != null)
			old.close();
		// Both static fields are cleared so nothing opened in an earlier test is reused through
		// them.
		ReflectionHelpers.setStaticField(Exam.class, "mDb", null);
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
	}

	/** Student 101 (classes B,A, license AM) saved as a login saves him; the app starts and the Lernen tab opens. */
	private StudyAct hub(boolean learning) throws Exception {
		// Defaults to classes "B,A" and license "AM", the setup most tests grade against.
		return hub(learning, "B,A", "AM");
	}

	private StudyAct hub(boolean learning, String classes, String license) throws Exception {
		saveStudent(101, "Max", "fahren1", classes, license, 7);
		// Set before launch; the first test shows that a later change only appears once the tab is
		// left and entered again.
		AppSettings.setLearningEnabled(learning);
		main = MainActivityTest.launch();
		// The cast fails with ClassCastException if tab 2 does not hold the learning hub.
		main.getTabHost().setCurrentTab(2);
		return hub = (StudyAct) main.getLocalActivityManager().getCurrentActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the view and builds the screen the click started (a tab's activity starts through its parent). */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(Activity from, int id) throws Exception {
		from.findViewById(id).performClick();
		// getNextStartedActivity consumes the recorded intent, so each click's intent is read
		// once; a null result from both shadows makes the next line throw NullPointerException.
		started = shadowOf(from).getNextStartedActivity();
		if (started == null)
			started = shadowOf(from.getParent()).getNextStartedActivity();
		// The class comes from the intent's component, so T is an unchecked cast, and a wrong
		// expected type only fails at the caller's assignment.
		Class<?> cls = Class.forName(started.getComponent().getClassName());
		// setup() runs create, start, resume and makes the activity visible, so its views can be
		// found and clicked right away.
		return (T) Robolectric.buildActivity((Class<? extends Activity>) cls, started).setup().get();
	}

	/** The screen closed: its result goes back to the hub through the tab host, as ActivityThread hands it. */
	private void backToHub(int requestCode) {
		// The result code is always RESULT_CANCELED with no data, so the hub learns only the
		// request code. The tests pass 0 after practice, 1 after exercises and 2 after exams. The
		// argument list has to match the framework's private dispatchActivityResult exactly, or
		// the reflective lookup fails.
		ReflectionHelpers.callInstanceMethod(ActivityGroup.class, main, "dispatchActivityResult",
				from(String.class, ReflectionHelpers.getField(hub, "mEmbeddedID")), from(int.class, requestCode),
				from(int.class, Activity.RESULT_CANCELED), from(Intent.class, null),
				from(ComponentCaller.class, null), from(String.class, "back"));
	}

	/** The class button of frmStudyByThema's row i (row 0 is Grundstoff). */
	private static int classButton(frmStudyByThema s, int row) {
		TableRow r = (TableRow) ((TableLayout) s.findViewById(R.id.frmstudybythema_tableLayout1)).getChildAt(row);
		// Gives the row's first child a made-up id so open() can click it; row 1 gets 4243 and row
		// 2 gets 4244, keeping rows apart.
		r.getChildAt(0).setId(4242 + row);
		return 4242 + row;
	}

	/** Fills in the question on screen right or wrong (read from the screen's question) and continues. */
	private static void answer(frmQuiz q, boolean right) {
		fill(q, right);
		q.findViewById(R.id.frmquiz_btnContinue).performClick();
	}

	private static void fill(frmQuiz q, boolean right) {
		Question c = q.currentQuestion;
		if (c.TextAnswer) {
			// Each field gets the right value, or "9" to miss it. A field whose right value is
			// empty stays empty even when answering wrong, so a wrong text answer depends on at
			// least one expected value being non-empty.
			for (int i = 0; i < 2; i++)
				((EditText) q.findViewById(q.editTextIDs[i])).setText(right || c.TextValue[i].isEmpty() ? c.TextValue[i] : "9");
		} else {
			boolean[] tick = new boolean[3];
			for (int i = 0; i < 3; i++)
				tick[i] = c.Correct[i] ^ (!right && i == 0);
			// When flipping leaves nothing ticked, box 1 is ticked instead: Correct
			// {true,false,false} becomes {false,true,false}. A wrong answer therefore never
			// submits an empty selection.
			if (!right && !tick[0] && !tick[1] && !tick[2])
				tick[1] = true;
			for (int i = 0; i < 3; i++) {
				CheckBox b = (CheckBox) q.findViewById(q.checkBoxIDs[i]);
				// performClick toggles the box, so it is clicked only when its state differs from
				// the wanted one; ticks left on screen are then corrected rather than flipped
				// blindly.
				if (b.isChecked() != tick[i])
					b.performClick();
			}
		}
	}

	/**
	 * Answers count questions, each right except the first one worth each listed point value (and of class
	 * cls, if given); returns the numbers the screen showed for the wrong ones.
	 */
	private static List<String> answerAll(frmQuiz q, int count, String cls, Integer... wrongPoints) {
		// A mutable copy, so each listed value is spent once: points 5,5 make exactly the first
		// two 5-point questions wrong.
		List<Integer> wrong = new ArrayList<>(Arrays.asList(wrongPoints));
		List<String> numbers = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// The cast to Integer selects remove(Object), which removes by value rather than by
			// index. The class test runs first, so a question of another class never uses up a
			// listed value.
			boolean w = (cls == null || cls.equals(q.currentQuestion.Class)) && wrong.remove((Integer) q.currentQuestion.Point);
			if (w)
				numbers.add(text(q, R.id.frmquiz_tvQuesNumber));
			answer(q, !w);
		}
		// Fails when some listed point value never came up, so a test cannot pass without the
		// mistakes it meant to make.
		assertTrue(wrong.isEmpty());
		return numbers;
	}

	/** Presses the button of the latest dialog (its click arrives through the main looper). */
	private static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static StatisticsChart.ChartView chartView(StatisticsChart chart) {
		// Expects the chart activity's content view to hold the ChartView as its first child.
		return (StatisticsChart.ChartView) ((ViewGroup) chart.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String message() {
		// Only the latest alert dialog is read, so each message must be checked before another
		// dialog opens.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Every catalogue question of every topic answered right twice, saved as practice saves it. */
	private static void learnEverything() {
		// null stands for the general questions, numbered "1_<topic>", while B and A use
		// "2_<topic>".
		for (String cls : new String[] { null, "B", "A" })
			for (String topic : "1_2_3_4_5_6_7_8_".split("(?<=_)")) {
				String nr = (cls == null ? "1_" : "2_") + topic;
				for (int id : Exam.GenerateListofQuestionIDs(cls, nr))
					for (int i = 0; i < 2; i++)
						Exam.savePracticeResult(101, id, cls, nr, true);
			}
	}

	@Test
	public void hubShowsPlaceholderUntilLearningIsEnabledThenTheFigures() throws Exception {
		hub(false);
		// With learning off, the content view holds a placeholder whose first child carries the
		// not-enabled text, and the exam button does not exist.
		ViewGroup shown = (ViewGroup) ((ViewGroup) hub.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(hub.getString(R.string.funktion_nicht_freigeschaltet), ((TextView) shown.getChildAt(0)).getText().toString());
		assertNull(hub.findViewById(R.id.frmstudyingchoice_btnExam));

		AppSettings.setLearningEnabled(true);
		// Leaving the tab and entering it again is what lets the hub pick up the new setting in
		// this test.
		main.getTabHost().setCurrentTab(0);
		main.getTabHost().setCurrentTab(2);
		// A fresh student has no saved results, so all three figures are zero.
		assertEquals("0%", text(hub, R.id.frmstudyingchoice_tvPercent));
		assertEquals("0/0", text(hub, R.id.frmstudyingchoice_tvExercise));
		assertEquals("0/0", text(hub, R.id.frmstudyingchoice_tvExam));
	}

	@Test
	public void practiceByTopicCountsQuestionsAnsweredRightTwice() throws Exception {
		hub(true);
		frmStudyByThema byThema = open(hub, R.id.frmstudyingchoice_btnLearnByThema);
		assertEquals("0%", text(byThema, R.id.frmstudybythema_tvPercent1));
		frmThemaDetails grund = open(byThema, R.id.frmstudybythema_btnGrundstoff);
		assertEquals(hub.getString(R.string.grundstoff), text(grund, R.id.frmthemadetails_tvClass));
		assertEquals("0/12", text(grund, R.id.frmthemadetails_tv1));
		assertEquals("0/3", text(grund, R.id.frmthemadetails_tv7));

		frmQuiz quiz = open(grund, R.id.frmthemadetails_btn1);
		assertEquals("0% von 12 Aufgaben", text(quiz, R.id.frmquiz_tvStatus));
		// The ID is kept to prove that a right answer moves on to a different question.
		int first = quiz.currentQuestion.ID;
		answer(quiz, true);
		assertEquals("Richtig!", ShadowToast.getTextOfLatestToast());
		assertNotEquals(first, quiz.currentQuestion.ID);
		Question wrong = quiz.currentQuestion;
		answer(quiz, false);
		// The wrong-answer dialog lists exactly the correct choices as "* answer" lines; each of
		// the three is checked both ways.
		for (int i = 0; i < 3; i++)
			assertEquals(wrong.Correct[i], message().contains("* " + wrong.Answer[i] + "\n"));
		assertTrue(message().startsWith("Falsch! Richtige Antworten:"));
		// Only after the dialog is confirmed does the quiz move to another question.
		press(DialogInterface.BUTTON_POSITIVE);
		assertNotEquals(wrong.ID, quiz.currentQuestion.ID);

		// Spezialstoff B, topic 8 has one question: right twice makes it learned.
		frmThemaDetails b = open(byThema, classButton(byThema, 1));
		assertEquals("Spezialstoff B", text(b, R.id.frmthemadetails_tvClass));
		assertEquals(hub.getString(R.string.vorschriften), text(b, R.id.frmthemadetails_btn3));
		assertEquals("0/1", text(b, R.id.frmthemadetails_tv7));
		quiz = open(b, R.id.frmthemadetails_btn7);
		// Kept because the next open() overwrites started, and receiveResult needs the intent that
		// started this quiz.
		Intent quizIntent = started;
		answer(quiz, true);
		// Topic 8 has a single question, so the same one comes back, and the second right answer
		// brings it to 100%.
		answer(quiz, true);
		assertEquals("100% von 1 Aufgaben", text(quiz, R.id.frmquiz_tvStatus));
		// Handing the result back lets b recount its figures, so topic 7 now reads 1/1.
		shadowOf(b).receiveResult(quizIntent, Activity.RESULT_CANCELED, null);
		assertEquals("1/1", text(b, R.id.frmthemadetails_tv7));

		// Spezialstoff A has no topic 8: shown empty and off; its quiz says so and closes.
		frmThemaDetails a = open(byThema, classButton(byThema, 2));
		assertFalse(a.findViewById(R.id.frmthemadetails_btn7).isEnabled());
		assertEquals("", text(a, R.id.frmthemadetails_tv7));
		// Built by hand because the disabled button cannot start it; the extras ask for class A,
		// practice mode and topic "2_8_".
		quizIntent = new Intent(a, frmQuiz.class).putExtra("stdClass", "A").putExtra("mode", Mode.PRACTICE).putExtra("stdClassNumber", "2_8_");
		quiz = Robolectric.buildActivity(frmQuiz.class, quizIntent).setup().get();
		assertEquals(hub.getString(R.string.keine_fragen), message());
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming the no-questions dialog finishes the quiz.
		assertTrue(quiz.isFinishing());
	}

	/** B's allowance for student 101 (license AM, so extended) is 6 points: 2+4 wrong passes, 3+4 fails. */
	@Test
	public void exerciseIsGradedByItsAllowanceSavedAndCounted() throws Exception {
		hub(true);
		frmStudyByThema byThema = open(hub, R.id.frmstudyingchoice_btnExercise);
		TableLayout table = byThema.findViewById(R.id.frmstudybythema_tableLayout1);
		// In exercise mode row 0 is hidden, so row 1 is class B.
		assertEquals(View.GONE, table.getChildAt(0).getVisibility());
		for (int run = 0; run < 2; run++) {
			frmQuiz quiz = open(byThema, classButton(byThema, 1));
			Intent quizIntent = started;
			int n = quiz.numOfQuestions;
			assertEquals("Noch " + n + " Aufgaben", text(quiz, R.id.frmquiz_tvStatus));
			answer(quiz, true);
			// The status counts the questions left, one fewer after each answer.
			assertEquals("Noch " + (n - 1) + " Aufgaben", text(quiz, R.id.frmquiz_tvStatus));
			// The first question was already answered right, so n-1 remain. Run 0 misses 2+4=6
			// points, at the allowance, and passes; run 1 misses 3+4=7, over it, and fails.
			List<String> wrong = answerAll(quiz, n - 1, null, run == 0 ? 2 : 3, 4);
			// Confirms the end-of-exercise dialog, after which the grade dialog is the latest one.
			press(DialogInterface.BUTTON_POSITIVE);
			// A pass lists the wrong questions' numbers as the screen showed them, joined by ", ".
			assertEquals(run == 0 ? "Bestanden! Falsch beantwortete Fragen: " + String.join(", ", wrong) : "Nicht bestanden!", message());
			assertEquals("Beenden", text(quiz, R.id.frmquiz_btnEnd));
			shadowOf(byThema).receiveResult(quizIntent, Activity.RESULT_CANCELED, null);
		}
		// Row 1's second cell reads passes over runs: one pass in two runs.
		assertEquals("1/2", ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(1)).getText().toString());
		backToHub(1);
		assertEquals("1/2", text(hub, R.id.frmstudyingchoice_tvExercise));
	}

	@Test
	public void examNeeds85PercentThenRunsOverAllClassesAndCounts() throws Exception {
		hub(true);
		// Clicked directly rather than through open(), because at 0% no screen may start.
		hub.findViewById(R.id.frmstudyingchoice_btnExam).performClick();
		assertEquals("Du brauchst mindestens 85% Lernfortschritt für eine Prüfung. Aktuell: 0%.", message());
		// Checked on main, the parent through which a tab's activities are started.
		assertNull(shadowOf((Activity) main).getNextStartedActivity());

		learnEverything();
		// learnEverything writes to the database directly, so the hub must get a result before it
		// shows the new 100%.
		backToHub(0);
		assertEquals("100%", text(hub, R.id.frmstudyingchoice_tvPercent));
		frmQuiz quiz = open(hub, R.id.frmstudyingchoice_btnExam);
		int n = quiz.numOfQuestions;
		shadowOf(Looper.getMainLooper()).idle();
		String[] time = text(quiz, R.id.frmquiz_tvZeit).split(":");
		int minutes = Integer.parseInt(time[0]);
		// The exam starts at 44:59 (see the next test); at least 44 minutes tolerates the ticks
		// already run.
		assertTrue(minutes >= 44);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		// One minute of looper time lowers the minutes by exactly one and leaves the seconds
		// alone, so 44:59 would become 43:59.
		assertEquals((minutes - 1) + ":" + time[1], text(quiz, R.id.frmquiz_tvZeit));
		Button b = quiz.findViewById(R.id.frmquiz_btnExamClass1), a = quiz.findViewById(R.id.frmquiz_btnExamClass2);
		assertEquals("B", b.getText().toString());
		assertEquals("A", a.getText().toString());
		// Each class button jumps to that class's first question: A.1, then B.1.
		a.performClick();
		assertEquals("A.1", text(quiz, R.id.frmquiz_tvQuesNumber));
		b.performClick();
		assertEquals("B.1", text(quiz, R.id.frmquiz_tvQuesNumber));
		// Marking skips B.1 without answering it, moving on to B.2.
		quiz.findViewById(R.id.frmquiz_btnMark).performClick();
		assertEquals("B.2", text(quiz, R.id.frmquiz_tvQuesNumber));
		// A's questions wrong for 3+4 points: over A's own 6, though under the 6+6 of both classes.
		answerAll(quiz, n - 1, "A", 3, 4);
		// Every other question is answered, so the quiz returns to the skipped B.1, the only one
		// left open.
		assertEquals("B.1", text(quiz, R.id.frmquiz_tvQuesNumber));
		assertEquals("Noch 1 Aufgaben", text(quiz, R.id.frmquiz_tvStatus));
		// back to the last question and on: no mark is left, so the quiz goes on in order to the open B.1
		quiz.findViewById(R.id.frmquiz_btnBack).performClick();
		quiz.findViewById(R.id.frmquiz_btnContinue).performClick();
		assertEquals("B.1", text(quiz, R.id.frmquiz_tvQuesNumber));
		// B.1 answered right, then a jump to A: B.1 is graded as it is left
		fill(quiz, true);
		a.performClick();
		quiz.findViewById(R.id.frmquiz_btnContinue).performClick();
		// Continue after the last question raises the finished dialog; confirming it shows the
		// grade.
		assertEquals(quiz.getString(R.string.übung_fertig), message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Nicht bestanden!", message());
		backToHub(2);
		// No pass in one exam.
		assertEquals("0/1", text(hub, R.id.frmstudyingchoice_tvExam));
		StatisticsChart chart = open(hub, R.id.frmstudyingchoice_btnExamStats);
		// The saved exam keeps the 3+4 points missed in A.
		assertEquals(3 + 4, chartView(chart).results.get(0).FailPoints);
	}

	/**
	 * Class B only, no license: B's allowance is 10, which two wrong 5-point questions reach and fail. An exam
	 * whose time runs out is graded and saved; submitting grades the question on screen too.
	 */
	@Test
	public void examHoldsClassBToTheTwoFivesRuleAndEveryExamStartsWith45Minutes() throws Exception {
		hub(true, "B", "");
		learnEverything();
		backToHub(0);
		for (int run = 0; run < 2; run++) {
			frmQuiz quiz = open(hub, R.id.frmstudyingchoice_btnExam);
			// Read before any idling in both runs: run 1 still starts at 44:59 after run 0 timed
			// out, so the clock is not carried over between quizzes.
			assertEquals("44:59", text(quiz, R.id.frmquiz_tvZeit));
			if (run == 0) {
				// Two 5-point mistakes make 10 points, reaching B's allowance of 10.
				answerAll(quiz, quiz.numOfQuestions, null, 5, 5);
				// Forty-five minutes of looper time run the clock to 00:00, and the quiz grades
				// itself without any submit.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(45));
				assertEquals("00:00", text(quiz, R.id.frmquiz_tvZeit));
				assertEquals("Nicht bestanden!", message());
			} else {
				// All but the last question answered right; the last is only filled in, so the
				// pass shows that End grades the answer on screen.
				answerAll(quiz, quiz.numOfQuestions - 1, null);
				fill(quiz, true);
				quiz.findViewById(R.id.frmquiz_btnEnd).performClick();
				assertEquals("Bestanden!", message());
			}
			assertEquals("Beenden", text(quiz, R.id.frmquiz_btnEnd));
			backToHub(2);
		}
		// One pass and one fail from the two runs.
		assertEquals("1/2", text(hub, R.id.frmstudyingchoice_tvExam));
	}

	@Test
	public void statisticsChartOneBarPerSavedResult() throws Exception {
		hub(true);
		Exam.saveExerciseResult(new Exam.ExerciseResult(101, "B", true, 4, 6, 69, null));
		Exam.saveExerciseResult(new Exam.ExerciseResult(101, "A", false, 12, 6, 69, null));
		Exam.saveExamResult(new Exam.ExerciseResult(101, "B,A", true, 3, 12, 99, null));
		StatisticsChart chart = open(hub, R.id.frmstudyingchoice_btnExerciseStats);
		StatisticsChart.ChartView view = chartView(chart);
		// Only the two exercises appear; the exam result shows on the other chart.
		assertEquals(2, view.results.size());
		// Each expected value equals the sixth constructor argument minus the fourth: 69-4=65,
		// 69-12=57, and below 99-3=96.
		assertEquals(65 + 57, view.results.get(0).getCorrectPoints() + view.results.get(1).getCorrectPoints());
		// Drawing on a 300x200 bitmap only checks that draw completes with these results.
		view.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
		chart = open(hub, R.id.frmstudyingchoice_btnExamStats);
		view = chartView(chart);
		assertEquals(1, view.results.size());
		assertEquals(96, view.results.get(0).getCorrectPoints());
	}

	@Test
	public void syncMergesServerProgressAndTotalsAndIgnoresAnUnreadableAnswer() throws Exception {
		startServer();
		hub(true);
		// Topic 8 of B, whose single question is answered right twice locally.
		for (int id : Exam.GenerateListofQuestionIDs("B", "2_8_"))
			for (int i = 0; i < 2; i++)
				Exam.savePracticeResult(101, id, "B", "2_8_", true);
		Exam.saveExerciseResult(new Exam.ExerciseResult(101, "B", true, 4, 6, 69, null));
		Exam.saveExamResult(new Exam.ExerciseResult(101, "B,A", true, 3, 12, 99, null));
		backToHub(0);
		// One learned question shows as 5% before any sync.
		assertEquals("5%", text(hub, R.id.frmstudyingchoice_tvPercent));
		for (int round = 0; round < 2; round++) {
			// The first round syncs with the server running; the second round runs after
			// server.stop() and expects the same figures.
			hub.findViewById(R.id.btnSync).performClick();
			// The sync first asks for confirmation with a may-take-minutes warning.
			assertEquals(hub.getString(R.string.dieser_vorgang_kann_einige_minuten_dauern), message());
			// Counted before confirming, so the wait can look for exactly two new dialogs.
			int before = ShadowDialog.getShownDialogs().size();
			press(DialogInterface.BUTTON_POSITIVE);
			// the upload's progress dialog, then the merge's, which closes when the hub is rebuilt
			idleUntil(() -> ShadowDialog.getShownDialogs().size() == before + 2 && !ShadowDialog.getLatestDialog().isShowing());
			// The figures now merge the server's stored progress and totals with the local ones.
			assertEquals("7%", text(hub, R.id.frmstudyingchoice_tvPercent));
			assertEquals("1/15", text(hub, R.id.frmstudyingchoice_tvExercise));
			assertEquals("4/5", text(hub, R.id.frmstudyingchoice_tvExam));
			server.stop();
		}
	}
}
