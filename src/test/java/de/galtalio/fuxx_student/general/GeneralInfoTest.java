/*
 * Drives the app's Info tab under Robolectric against the local school server that AppTest's
 * startServer provides. The tests cover QR login, the silent reload of a saved student, the menu
 * login, and the exam, payment and changed-lesson screens. launchInfo fills main and info, and
 * scan, login and assertLoggedIn then read them, so each test calls launchInfo before any of those
 * helpers. A scan result is handed to the tab host's result dispatch directly, and password
 * dialogs are answered through the shadow of the latest alert dialog. Server work runs
 * asynchronously, so tests wait with idleUntil until a condition holds instead of asserting at
 * once.
 */
package de.galtalio.fuxx_student.general;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ActivityGroup;
import android.app.ComponentCaller;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.galtalio.fuxx_student.AppTest;
import de.galtalio.fuxx_student.MainActivity;
import de.galtalio.fuxx_student.MainActivityTest;
import de.galtalio.fuxx_student.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import schoolserver.SchoolServer;
import util.AppSettings;
import util.ReadData;
import util.Student;

public class GeneralInfoTest extends AppTest {
	/**
	 * The action string must match both the filter registered in installScanner and the action
	 * that scan() checks on the started intent.
	 */
	private static final String SCAN = "com.google.zxing.client.android.SCAN";
	/**
	 * main is the launched tab host and info is the Info tab's embedded activity; launchInfo sets
	 * both, and later helpers rely on them.
	 */
	private MainActivity main;
	private Activity info;

	/** The ZXing scanner app is installed, so IntentIntegrator starts it instead of offering a download. */
	@Before
	public void installScanner() throws Exception {
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter(SCAN);
		// Implicit activity intents only resolve to filters that carry CATEGORY_DEFAULT, so
		// without this category the scan intent would find no handler.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(scanner, filter);
	}

	/** Starts the app from its launcher intent; the Info tab is the current one. */
	private void launchInfo() throws Exception {
		main = MainActivityTest.launch();
		info = main.getLocalActivityManager().getCurrentActivity();
		// Fails at once if a different tab comes up first, instead of letting later view lookups
		// fail with a less clear error.
		assertTrue(info instanceof GeneralInfoAct);
	}

	/**
	 * Answers the scan the Info tab started, as the scanner app does: ActivityThread hands the result to the
	 * tab host (ActivityGroup), which passes it to the tab that asked. (API 35 takes the form with the caller;
	 * Robolectric's flag default would take one that skips ActivityGroup.)
	 */
	private void scan(String text) {
		// getNextStartedActivityForResult removes the queued start, so each scan() call must
		// follow exactly one action that started a scan; otherwise started is null.
		IntentForResult started = shadowOf((Activity) main).getNextStartedActivityForResult();
		assertEquals(SCAN, started.intent.getAction());
		assertEquals("com.google.zxing.client.android", started.intent.getPackage());
		// The tab's mEmbeddedID lets ActivityGroup route the result to the Info tab. The intent
		// carries the text under SCAN_RESULT with RESULT_OK, the same form the app reads from the
		// scanner.
		ReflectionHelpers.callInstanceMethod(ActivityGroup.class, main, "dispatchActivityResult",
				from(String.class, ReflectionHelpers.getField(info, "mEmbeddedID")), from(int.class, started.requestCode),
				from(int.class, Activity.RESULT_OK), from(Intent.class, new Intent().putExtra("SCAN_RESULT", text)),
				from(ComponentCaller.class, null), from(String.class, "scan"));
	}

	private static String qr(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Taps scan, scans the text and types the password into the dialog the scan opened. */
	private void login(String qrText, String password) {
		info.findViewById(R.id.act_gen_info_btnScan).performClick();
		scan(qrText);
		password(password);
	}

	private static void password(String password) {
		// Asserting the message first makes a test fail clearly if some other dialog is on top.
		// The dialog's custom view is the password EditText.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bitte gib dein Passwort ein.", shadowOf(d).getMessage().toString());
		((EditText) shadowOf(d).getView()).setText(password);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static boolean errorShown() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Concatenating with "" turns a null message into the text "null", so a dialog without a
		// message yields false instead of throwing.
		return d != null && d.isShowing() && "Es ist ein Fehler aufgetreten.".equals("" + shadowOf(d).getMessage());
	}

	private void assertLoggedIn(boolean in) {
		// The button row and the login form are always checked as opposites, so a state where both
		// or neither is visible also fails.
		assertEquals(in ? View.VISIBLE : View.GONE, info.findViewById(R.id.llButtons).getVisibility());
		assertEquals(in ? View.GONE : View.VISIBLE, info.findViewById(R.id.llLoginForm).getVisibility());
	}

	/** Student 101 saved as a login saves it, with an outdated first name and the given feature flags. */
	private static void saveStudent(boolean calendar, boolean learning) {
		// The first name "Alt" differs from the server's value, so a test can tell when a reload
		// has replaced the saved data.
		saveStudent(101, "Alt", "fahren1", "B,A", "AM", 7);
		AppSettings.setCalendarEnabled(calendar);
		AppSettings.setLearningEnabled(learning);
	}

	private static String describe(Student s) {
		// Puts id, full name, classes, driving licence, password and teacher id in one string, so
		// a single assertEquals checks them all, for example "... B,A AM fahren1 7".
		return s.id + " " + s.getFullName(true) + " " + s.classes + " " + s.drivingLicense + " " + s.password + " " + s.teacherId;
	}

	/** Taps a button and runs the screen it starts. */
	@SuppressWarnings("unchecked")
	private static Activity open(Activity from, int button) throws Exception {
		from.findViewById(button).performClick();
		Intent started = shadowOf(from).getNextStartedActivity();
		// The class named by the started intent is loaded by reflection and built with that same
		// intent, so its extras reach the new screen. setup() runs it through to a visible state.
		return Robolectric.buildActivity((Class<Activity>) Class.forName(started.getComponent().getClassName()), started).setup().get();
	}

	/** A table screen's visible rows once its data came in, cells joined by "|" (a check box as true/false). */
	private static List<String> rows(Activity a, int tableId) {
		TableLayout table = a.findViewById(tableId);
		// A data table only gains rows after its answer arrives, and row 0 is the header, so this
		// waits for at least one data row.
		idleUntil(() -> table.getChildCount() > 1);
		List<String> rows = new ArrayList<>();
		for (int r = 0; r < table.getChildCount(); r++) {
			TableRow row = (TableRow) table.getChildAt(r);
			StringJoiner cells = new StringJoiner("|");
			for (int c = 0; c < row.getChildCount(); c++) {
				View v = row.getChildAt(c);
				// Cells hidden by the screen are skipped, so the strings match what a user sees.
				if (v.getVisibility() == View.VISIBLE)
					cells.add(v instanceof CheckBox ? "" + ((CheckBox) v).isChecked() : ((TextView) v).getText());
			}
			rows.add(cells.toString());
		}
		return rows;
	}

	private static String day(int offset) {
		// The expected exam dates are computed relative to today in the screen's dd.MM.yyyy form,
		// so the test holds on any run date; day(10) is ten days from now.
		return DateTimeFormatter.ofPattern("dd.MM.yyyy").format(LocalDate.now().plusDays(offset));
	}

	@Test
	public void qrLoginSavesTheStudentSetsTheFlagsAndShowsTheButtons() throws Exception {
		startServer();
		launchInfo();
		assertLoggedIn(false);
		login(server.loginQrText(101), "fahren1");
		// The greeting toast shows the first name sent back by the server, which marks the end of
		// the asynchronous login.
		idleUntil(() -> "Hi Max!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("101 Max Mustermann B,A AM fahren1 7", describe(AppSettings.getStudent()));
		// A successful login for this student turns on all three features.
		assertTrue(AppSettings.getRoutesEnabled() && AppSettings.getCalendarEnabled() && AppSettings.getLearningEnabled());
		assertLoggedIn(true);
	}

	/** Scans that are not base64 of "server|number" are ignored; a wrong password shows the error. */
	@Test
	public void foreignScansAreIgnoredAndAWrongPasswordShowsAnError() throws Exception {
		startServer();
		launchInfo();
		// Each payload breaks the "server|number" form in a different way: it is not base64, has
		// no separator, has three parts, or has a non-numeric number. None of them may open the
		// password dialog.
		for (String text : new String[] { "kein base64!", qr("http://x"), qr("http://x|1|2"), qr("http://x|zwei") }) {
			info.findViewById(R.id.act_gen_info_btnScan).performClick();
			scan(text);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		login(server.loginQrText(101), "falsch");
		idleUntil(GeneralInfoTest::errorShown);
		// The wrong password leaves no valid student saved.
		assertFalse(AppSettings.getStudent().isValid());
		assertLoggedIn(false);
	}

	/**
	 * A failing ".../meinfuxx/" server is retried once at "http://meinfuxx.<host>/". No name
	 * "meinfuxx.*" resolves here, so the JVM's HTTP proxy setting carries that host to the stand-in on
	 * 127.0.0.1, while the first address (127.*, never proxied) points at a dead port. A wrong password
	 * fails at both addresses and shows the error; the right one succeeds at the alternative address.
	 */
	@Test
	public void aFailingMeinfuxxServerIsRetriedOnceAtItsAlternativeAddress() throws Exception {
		startServer();
		int dead;
		// Binding port 0 gets a free loopback port, and closing the socket right away leaves that
		// port refusing connections, which makes it the dead first address.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			dead = s.getLocalPort();
		}
		// The QR points student 102 at the dead port under a path that ends in /meinfuxx/, the
		// case that triggers the retry at the alternative address.
		String qr = qr("http://127.0.0.1:" + dead + "/meinfuxx/|102");
		launchInfo();
		try {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + server.getPort());
			login(qr, "falsch");
			idleUntil(GeneralInfoTest::errorShown);
			assertFalse(AppSettings.getStudent().isValid());
			login(qr, "lena2026");
			idleUntil(() -> "Hi Lena!".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		// After the retry the app keeps the alternative address: host prefixed with meinfuxx.,
		// same port.
		assertTrue(ReadData.getServer().startsWith("http://meinfuxx.127.0.0.1:" + dead + "/"));
		// B96 counts as B; routes are off for her
		assertEquals("102 Lena Schmidt B B lena2026 7", describe(AppSettings.getStudent()));
		assertFalse(AppSettings.getRoutesEnabled());
		assertTrue(AppSettings.getCalendarEnabled() && AppSettings.getLearningEnabled());
		assertLoggedIn(true);
	}

	/** A saved student's data is reloaded at start; when that fails nothing is said. */
	@Test
	public void aSavedStudentIsReloadedSilently() throws Exception {
		startServer();
		saveStudent(false, false);
		launchInfo();
		assertLoggedIn(true);
		// The reload replaces the outdated first name with the server's, and the feature flags
		// saved as false come back enabled.
		idleUntil(() -> "Max".equals(AppSettings.getStudent().firstName));
		assertTrue(AppSettings.getCalendarEnabled() && AppSettings.getLearningEnabled());

		server.stop();
		server = null;
		// With no server running, this second launch's reload fails.
		launchInfo();
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The latest alert is still the progress dialog and not an error, so the failure shows
		// nothing, and the saved data stays as the first reload left it.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertEquals("101 Max Mustermann B,A AM fahren1 7", describe(AppSettings.getStudent()));
		assertLoggedIn(true);
	}

	/** Menu "login" clears the synced learning totals the Lernen tab shows, then scans (a wrong password still shows the error). */
	@Test
	public void menuLoginClearsTheRemoteLearningTotalsAndScans() throws Exception {
		startServer();
		saveStudent(false, true);
		launchInfo();
		idleUntil(() -> "Max".equals(AppSettings.getStudent().firstName));
		// Tab 2 is the learning tab. Its sync pulls the remote totals that the menu login must
		// clear.
		main.getTabHost().setCurrentTab(2);
		Activity study = main.getLocalActivityManager().getCurrentActivity();
		study.findViewById(R.id.btnSync).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// "3/4" comes from the synced server totals, so waiting for it ensures the sync finished
		// before the preferences are read.
		idleUntil(() -> "3/4".equals(((TextView) study.findViewById(R.id.frmstudyingchoice_tvExam)).getText().toString()));
		SharedPreferences totals = study.getPreferences(0);
		assertEquals(14, totals.getInt("numRemoteExercises", 0));

		main.getTabHost().setCurrentTab(0);
		info.openOptionsMenu();
		// The options menu is only built once the looper runs, so performing its item earlier
		// would find nothing.
		shadowOf(getMainLooper()).idle();
		assertTrue(shadowOf(info).getOptionsMenu().performIdentifierAction(R.id.menu_login, 0));
		// The default -1 proves that the keys were written as 0 and not removed.
		assertEquals("0 0 0", totals.getInt("numRemoteExercises", -1) + " " + totals.getInt("passedRemoteExams", -1) + " "
				+ totals.getInt("failedRemoteExams", -1));
		main.getTabHost().setCurrentTab(2);
		assertEquals("0/0", ((TextView) study.findViewById(R.id.frmstudyingchoice_tvExam)).getText().toString());

		main.getTabHost().setCurrentTab(0);
		// The menu action itself started the scan, so the answer is sent without tapping the scan
		// button.
		scan(server.loginQrText(102));
		password("falsch");
		idleUntil(GeneralInfoTest::errorShown);
		// The failed login leaves the previously saved student in place.
		assertEquals(101, AppSettings.getStudent().id);
	}

	@Test
	public void theoryAndPracticeButtonsShowTheExamDates() throws Exception {
		startServer();
		saveStudent(false, false);
		launchInfo();
		Activity theory = open(info, R.id.act_gen_info_btnTheory);
		assertEquals("Theorie", theory.getTitle());
		assertEquals(List.of("Thema|Klasse|Typ|Datum", "Theorieprüfung|B|Erstprüfung|" + day(-20), "Theorieprüfung|A|Erstprüfung|" + day(10)),
				rows(theory, R.id.frmpruefunginfo_tbInfo));
		Activity practice = open(info, R.id.act_gen_info_btnPractice);
		assertEquals("Praxis", practice.getTitle());
		assertEquals(List.of("Klasse|Art|Zeit|Datum", "B|Praktische Prüfung|09:30|" + day(21), "A|Praktische Prüfung|11:00|" + day(35)),
				rows(practice, R.id.frmpruefunginfo_tbInfo));
	}

	@Test
	public void paymentsShowTotalsServicesPaymentsAndExamFees() throws Exception {
		startServer();
		saveStudent(false, false);
		launchInfo();
		Activity pay = open(info, R.id.act_gen_info_btnPayment);
		TextView difference = pay.findViewById(R.id.frmZahlungsverkehr_tvDifferenz);
		idleUntil(() -> difference.getText().toString().contains("€"));
		// The difference is paid minus services: 900.00 − 1449.90 = −549.90.
		assertEquals("Differenz: -549.90 €", difference.getText().toString());
		assertEquals("Leistungen: 1449.90 €", ((TextView) pay.findViewById(R.id.frmZahlungsverkehr_btnLeistungen)).getText().toString());
		assertEquals("Gezahlt: 900.00 €", ((TextView) pay.findViewById(R.id.frmZahlungsverkehr_btnGezahlt)).getText().toString());

		assertEquals(List.of("Datum|Posten|Betrag", "05.10.2026|Grundbetrag Klasse B|350.00", "12.10.2026|Fahrstunde (45 Min.)|62.50",
				"02.11.2026|Sonderfahrt Autobahn|75.00", "20.11.2026|Lehrmaterial|49.90"),
				rows(open(pay, R.id.frmZahlungsverkehr_btnLeistungen), R.id.frmstudentinfo_tbInfo));
		assertEquals(List.of("Datum|Zahlung|Betrag", "05.10.2026|Überweisung|500.00", "16.11.2026|Bar|400.00"),
				rows(open(pay, R.id.frmZahlungsverkehr_btnGezahlt), R.id.frmstudentinfo_tbInfo));
		// The first column is a check box, read as true or false by rows().
		assertEquals(List.of("Bezahlt|Prüfung|Datum|Betrag", "true|Theorie B|01.12.2026|25.00", "false|Praxis B|11.01.2027|130.00"),
				rows(open(pay, R.id.frmZahlungsverkehr_btnPruefungsgebuehr), R.id.frmpruefungsgebuehr_tlInfo));
	}

	/** Shows the dialog of the next changed lesson, checks its day, time and place and answers it. */
	private static void answerChangedLesson(int day, String time, String place, int button) {
		// idleUntil returns the non-null value the lambda yields, here the first showing alert
		// that is not a progress dialog.
		AlertDialog d = idleUntil(() -> {
			AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
			return a != null && a.isShowing() && !(a instanceof ProgressDialog) ? a : null;
		});
		// The expected day is midnight in the system zone, formatted with the default locale's
		// short weekday and month names, the form the app's message uses.
		Date date = Date.from(LocalDate.now().plusDays(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
		assertEquals("Der folgende Termin wurde vom Fahrlehrer angepasst:\n\n• " + new SimpleDateFormat("EEE, dd. MMM @ ").format(date)
				+ time + "\n• " + place, shadowOf(d).getMessage().toString());
		d.getButton(button).performClick();
	}

	/** Two lessons changed by the teacher, the first confirmed, the second cancelled, then none is left. */
	@Test
	public void changedLessonsAreAnsweredOneByOneWhenInfoResumes() throws Exception {
		// Marks lesson 502 as changed in a copy of the stub data, so the app has a teacher-changed
		// lesson to ask about on resume.
		JSONObject data = new JSONObject(Files.readString(Paths.get("stubs/server/school-data.json")));
		JSONArray lessons = data.getJSONArray("lessons");
		for (int i = 0; i < lessons.length(); i++)
			if (lessons.getJSONObject(i).getInt("id") == 502)
				lessons.getJSONObject(i).put("changed", 1);
		Path file = Files.createTempFile("school", ".json");
		Files.writeString(file, data.toString());
		server = SchoolServer.start(0, file);
		Files.delete(file);
		// The test starts its own server on a free port instead of calling startServer, so the app
		// is pointed at it here.
		ReadData.setServer("http://127.0.0.1:" + server.getPort());
		saveStudent(true, false);

		launchInfo();
		// The dialogs come one at a time: the one for tomorrow is confirmed first, then the one
		// three days ahead is cancelled.
		answerChangedLesson(1, "10:00 – 11:30", "Bahnhof", DialogInterface.BUTTON_POSITIVE);
		answerChangedLesson(3, "08:30 – 10:00", "Fahrschule", DialogInterface.BUTTON_NEGATIVE);
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

		JSONArray calendar = new JSONArray(ReadData.getUrlData("kalender_termine.php?student_id=101"));
		StringJoiner kinds = new StringJoiner(" ");
		for (int i = 0; i < calendar.length(); i++)
			if (List.of(502, 504).contains(calendar.getJSONObject(i).getInt("id")))
				kinds.add(calendar.getJSONObject(i).getInt("id") + "=" + calendar.getJSONObject(i).getString("className"));
		// The confirmed lesson now counts as the student's own ("meine") and the cancelled one as
		// free ("frei").
		assertEquals("502=meine 504=frei", kinds.toString());
	}
}
