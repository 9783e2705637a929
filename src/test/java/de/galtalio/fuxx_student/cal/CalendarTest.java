package de.galtalio.fuxx_student.cal;

import static java.time.DayOfWeek.MONDAY;
import static java.time.DayOfWeek.SUNDAY;
import static java.time.temporal.TemporalAdjusters.nextOrSame;
import static java.time.temporal.TemporalAdjusters.previousOrSame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.galtalio.fuxx_student.AppTest;
import de.galtalio.fuxx_student.MainActivity;
import de.galtalio.fuxx_student.MainActivityTest;
import de.galtalio.fuxx_student.R;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import util.AppSettings;
import util.ReadData;

/** Kalender tab, and the changed-lesson dialog as the calendar meets it, against the server stand-in. */
public class CalendarTest extends AppTest {
	private MainActivity main;
	private CalendarAct cal;
	private Workspace ws;
	/**
	 * Fixed when the test object is made; every expected date and screen index is derived from it.
	 */
	private final LocalDate today = LocalDate.now();

	/** Student 101 (teacher 7) saved as a login leaves it; MainActivity starts and the Kalender tab is opened. */
	private void openCalendar(boolean enabled) throws Exception {
		saveStudent(101, "Max", "fahren1", "B,A", "AM", 7);
		AppSettings.setCalendarEnabled(enabled);
		main = MainActivityTest.launch();
		main.getTabHost().setCurrentTab(1);
		cal = (CalendarAct) main.getLocalActivityManager().getCurrentActivity();
	}

	/** Opens the enabled calendar, confirms lesson 504 that the teacher changed, waits for the lessons. */
	private void loadCalendar() throws Exception {
		startServer();
		openCalendar(true);
		// idleUntil returns the dialog as soon as alert finds one, since any non-null result ends
		// the wait.
		AlertDialog changed = idleUntil(() -> alert(null));
		ws = cal.findViewById(R.id.workspace);
		assertTrue(message(changed).startsWith(cal.getString(R.string.der_foldende_termin_wurde_vom_fahrlehrer_angepasst)));
		assertTrue(message(changed).endsWith("08:30 – 10:00\n• Fahrschule"));
		assertEquals("lessons load only after the dialog", 0, ws.getChildCount());
		click(changed, DialogInterface.BUTTON_POSITIVE);
		idleUntil(() -> ws.getChildCount() > 0);
	}

	/** The latest alert of the calendar that is still showing, optionally with the given message. */
	private AlertDialog alert(String text) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			// ProgressDialog is a subclass of AlertDialog and is skipped, and dialogs whose base
			// context is not the calendar are ignored, so a loading spinner or another tab's alert
			// never matches.
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
					&& ((ContextWrapper) d.getContext()).getBaseContext() == cal
					&& (text == null || text.equals(message((AlertDialog) d))))
				return (AlertDialog) d;
		}
		return null;
	}

	private static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The calendar's BlockViews by lesson id. */
	private Map<String, BlockView> blocks() {
		Map<String, BlockView> out = new TreeMap<>();
		for (int i = 0; i < ws.getChildCount(); i++) {
			// Each Workspace screen holds a BlocksLayout with id blocks; non-block children such
			// as the now marker are skipped below.
			ViewGroup layout = ws.getChildAt(i).findViewById(R.id.blocks);
			for (int j = 0; j < layout.getChildCount(); j++)
				if (layout.getChildAt(j) instanceof BlockView)
					out.put(((BlockView) layout.getChildAt(j)).getBlockId(), (BlockView) layout.getChildAt(j));
		}
		return out;
	}

	private int screenOf(View block) {
		// Climbs until the view is a direct child of the Workspace, whose index is then the screen
		// number.
		while (block.getParent() != ws)
			block = (View) block.getParent();
		return ws.indexOfChild(block);
	}

	private static LocalDate day(BlockView b) {
		// Uses the default time zone, the same one BlocksLayout uses to place a block by its time
		// of day.
		return new Date(b.getStartTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	private static String format(String pattern, LocalDate d) {
		return new SimpleDateFormat(pattern, Locale.GERMANY).format(Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant()));
	}

	private String title() {
		return ((TextView) cal.findViewById(R.id.block_title)).getText().toString();
	}

	private void settle() {
		// Advances the main looper clock by two seconds, well past the longest animated snap of
		// three times 300 ms, so the Workspace's posted animation steps all run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void disabledCalendarShowsPlaceholderUntilANextResumeFindsItEnabled() throws Exception {
		openCalendar(false);
		// A disabled calendar never builds the Workspace; its placeholder text is the first child
		// of the first content view.
		assertNull(cal.findViewById(R.id.workspace));
		TextView text = (TextView) ((ViewGroup) ((ViewGroup) cal.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(cal.getString(R.string.funktion_nicht_freigeschaltet), text.getText().toString());
		// no server yet, so the Info tab's reload fails silently; then a login switches the calendar on
		AppSettings.setCalendarEnabled(true);
		startServer();
		main.getTabHost().setCurrentTab(0);
		main.getTabHost().setCurrentTab(1);
		assertSame(cal, main.getLocalActivityManager().getCurrentActivity());
		assertNotNull(cal.findViewById(R.id.workspace));
		// and loading starts: the stand-in's changed lesson is asked about first
		assertTrue(message(idleUntil(() -> alert(null))).endsWith("• Fahrschule"));
	}

	@Test
	public void lessonsShowOnTheirDaysInTheirColoursAndArrowsSwipeAndMenuChangeTheView() throws Exception {
		loadCalendar();
		// With today a Wednesday, today minus two is Monday, so this is that Monday, and today
		// plus four is Sunday: 6 days apart, 7 screens. With today a Monday the span runs from
		// last week's Monday to this week's Sunday, 14 screens.
		LocalDate monday = today.minusDays(2).with(previousOrSame(MONDAY));
		assertEquals(ChronoUnit.DAYS.between(monday, today.plusDays(4).with(nextOrSame(SUNDAY))) + 1,
				ws.getChildCount());
		Map<String, BlockView> blocks = blocks();
		StringBuilder kinds = new StringBuilder();
		Map<String, Integer> colour = Map.of("meine", Color.GREEN, "unbest", Color.YELLOW, "frei", 0xFFD8F0F8, "belegt", Color.RED);
		for (BlockView b : blocks.values()) {
			kinds.append(b.getBlockId()).append(b.getClassName()).append(' ');
			// In day view there is one screen per day, so a block's screen index equals its day's
			// distance from that first Monday.
			assertEquals(ChronoUnit.DAYS.between(monday, day(b)), screenOf(b));
			assertEquals(new PorterDuffColorFilter(colour.get(b.getClassName()), PorterDuff.Mode.SRC_ATOP),
					((LayerDrawable) b.getBackground()).getDrawable(0).getColorFilter());
		}
		// TreeMap orders the ids as strings, which fixes the order of this list.
		assertEquals("501meine 502meine 503unbest 504meine 505belegt 506frei 507frei 508frei 509frei ", kinds.toString());
		String dayPattern = "EEEE, dd. MMMM yyyy";
		assertEquals(format(dayPattern, today), title());
		cal.findViewById(R.id.indicator_right).performClick();
		// snapToScreen reports its target at once, so the title changes before the animation; only
		// the scroll position needs settle.
		assertEquals(format(dayPattern, today.plusDays(1)), title());
		cal.findViewById(R.id.indicator_left).performClick();
		settle();
		int index = (int) ChronoUnit.DAYS.between(monday, today);
		assertEquals(format(dayPattern, today), title());
		assertEquals(index * ws.getWidth(), ws.getScrollX());

		long t = SystemClock.uptimeMillis();
		// A purely horizontal drag (y stays 100), so Workspace intercepts it once it passes the
		// touch slop; from 250 to 60 the distance is 190, which moves one screen right when it
		// exceeds a quarter of the width.
		int[] xs = { 250, 200, 120, 60 };
		for (int i = 0; i < xs.length; i++)
			ws.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, i == 0 ? MotionEvent.ACTION_DOWN
					: i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xs[i], 100, 0));
		settle();
		assertEquals(format(dayPattern, today.plusDays(1)), title());
		assertEquals((index + 1) * ws.getWidth(), ws.getScrollX());

		cal.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		// Switches to week view, where a screen covers Monday to Sunday in seven columns.
		assertTrue(shadowOf(cal).getOptionsMenu().performIdentifierAction(R.id.cal_switch_mode, 0));
		settle();
		assertEquals(View.VISIBLE, cal.findViewById(R.id.headerLayout).getVisibility());
		LocalDate week = today.plusDays(1).with(previousOrSame(MONDAY));
		assertEquals(format("dd. MMM", week) + " – " + format("dd. MMM", week.plusDays(6)), title());
		for (BlockView b : blocks().values()) {
			// Monday gives column 0 and Sunday column 6.
			int column = day(b).getDayOfWeek().getValue() - 1;
			assertEquals(ChronoUnit.WEEKS.between(monday, day(b)), screenOf(b));
			assertEquals(column, b.getColumn());
			// Matches BlocksLayout's split column * width / 7, e.g. Wednesday (column 2) at width
			// 700 starts at 200.
			assertEquals(column * ws.getWidth() / 7, b.getLeft());
			// Integer division lets a column differ by one pixel: at width 480 column 1 runs from
			// 68 to 137, 69 pixels against 480 / 7 = 68.
			assertEquals(ws.getWidth() / 7, b.getWidth(), 1);
		}
		assertTrue(shadowOf(cal).getOptionsMenu().performIdentifierAction(R.id.cal_switch_mode, 0));
		settle();
		assertEquals(View.GONE, cal.findViewById(R.id.headerLayout).getVisibility());
		// Back in day view the title shows the Monday of the week that was in view.
		assertEquals(format(dayPattern, week), title());
	}

	@Test
	public void tappedLessonShowsDetailsAndAFreeOneIsBookedAtAMeetingPlace() throws Exception {
		loadCalendar();
		blocks().get("502").performClick();
		AlertDialog details = alert(null);
		assertEquals("Fahrstunde Max", String.valueOf(shadowOf(details).getTitle()));
		assertEquals("10:00 – 11:30\n\n" + cal.getString(R.string.treffort) + ": Bahnhof", message(details));
		// The positive button, which books a free slot below, is hidden for a lesson that is
		// already the student's.
		assertEquals(View.GONE, details.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		click(details, DialogInterface.BUTTON_NEUTRAL);

		blocks().get("509").performClick();
		details = alert(null);
		assertEquals("10:00 – 11:30\n", message(details));
		click(details, DialogInterface.BUTTON_POSITIVE);
		AlertDialog places = alert(null);
		String[] meetingPlaces = cal.getResources().getStringArray(R.array.meeting_places);
		assertEquals(List.of(meetingPlaces).toString(), List.of(shadowOf(places).getItems()).toString());
		// Picks the fourth meeting place; the booking answer arrives through the main looper, so
		// the test waits for the block's class to change.
		shadowOf(places).clickOnItem(3);
		// the stand-in books the slot for student 101 and lists it as unconfirmed at the chosen place
		idleUntil(() -> "unbest".equals(blocks().get("509").getClassName()));
		assertEquals(meetingPlaces[3], blocks().get("509").getMeetingPlace());
		// A successful booking shows no server-error alert.
		assertNull(alert(cal.getString(R.string.es_ist_ein_fehler_auf_dem_server_aufgetreten_bitte_berpr_fe_ob_der_termin_richtig_gebucht_wurde_)));
	}

	@Test
	public void garbageAnswersShowTheServerErrorAndInvalidDataDialogs() throws Exception {
		loadCalendar();
		// A second server on a free port answers every path with status 200 and an HTML page
		// instead of the data the app expects.
		HttpServer garbage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		garbage.createContext("/", ex -> {
			byte[] b = "<html>Wartung</html>".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		garbage.start();
		try {
			ReadData.setServer("http://127.0.0.1:" + garbage.getAddress().getPort());
			BlockView free = blocks().get("508");
			free.performClick();
			click(alert(null), DialogInterface.BUTTON_POSITIVE);
			// The latest alert is now the meeting-place list that the positive button opened.
			shadowOf(alert(null)).clickOnItem(0);
			idleUntil(() -> alert(cal.getString(R.string.ung_ltige_daten_vom_server_bekommen_bitte_versuche_es_erneut_)));
			assertNotNull(alert(cal.getString(R.string.es_ist_ein_fehler_auf_dem_server_aufgetreten_bitte_berpr_fe_ob_der_termin_richtig_gebucht_wurde_)));
			// The failed booking leaves block 508 as the same view, not replaced by a reload.
			assertSame(free, blocks().get("508"));
		} finally {
			garbage.stop(0);
		}
	}
}
