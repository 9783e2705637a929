/*
 * Exercises the Strecken tab with a German locale: the route list from the server, a stored route
 * drawn on the map with rated pins, recording a new route from simulated GPS fixes and posting it,
 * and a failed post kept in a queue until PostQueueService sends it. openList saves a student and
 * selects tab 3. recorder builds on it and keeps the recorder's ActivityController in recording,
 * so a test can drive that screen's later lifecycle. Each simulated fix goes through the shadow
 * LocationManager and is followed by idling the main looper, so the activity's listener has run
 * before assertions.
 */
package de.galtalio.fuxx_student.gps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.galtalio.fuxx_student.AppTest;
import de.galtalio.fuxx_student.MainActivity;
import de.galtalio.fuxx_student.MainActivityTest;
import de.galtalio.fuxx_student.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import util.AppSettings;
import util.PostQueueService;
import util.ReadData;
import util.RouteOverlay;
import util.SkillOverlayItem;

/** Strecken tab: route list, showing a route, recording one and the offline queue (a German phone). */
@Config(qualifiers = "de-rDE")
public class GpsTraceTest extends AppTest {
	MainActivity main;
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Fixes are injected into this LocationManager's shadow, so the recorder must get its location
	 * updates from the same system service.
	 */
	final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	/** Saves the student as the login does, starts the app and opens the Strecken tab. */
	GpsTraceListAct openList(int id, String pw, boolean routes) throws Exception {
		// Placeholder first name, licence B only, no second licence, teacher 7; the route tests
		// only care about id, password and the routes flag.
		saveStudent(id, "X", pw, "B", "", 7);
		AppSettings.setRoutesEnabled(routes);
		main = MainActivityTest.launch();
		main.getTabHost().setCurrentTab(3);
		return (GpsTraceListAct) main.getLocalActivityManager().getCurrentActivity();
	}

	/** Leaves the tab and comes back, which reloads the list. */
	void reload() {
		main.getTabHost().setCurrentTab(0);
		// Switching to another tab and back makes the list load again from the server.
		main.getTabHost().setCurrentTab(3);
	}

	Intent started() {
		// Tabs start activities through the host, so its shadow holds the queue. The call removes
		// the next intent and returns null when none was started.
		return shadowOf((Activity) main).getNextStartedActivity();
	}

	ActivityController<GpsTraceAct> recording;

	/** Student 101 taps the new-route button and the started screen runs. */
	GpsTraceAct recorder() throws Exception {
		openList(101, "fahren1", true).btnNewRoute.performClick();
		// The controller is kept in recording so a test can later pause, stop and destroy this
		// screen.
		return (recording = Robolectric.buildActivity(GpsTraceAct.class, started()).setup()).get();
	}

	static String row(ListView lv, int i) {
		// Builds the row view through the adapter and joins the title (text1) and details (text2)
		// with " / ".
		View v = lv.getAdapter().getView(i, null, lv);
		return ((TextView) v.findViewById(android.R.id.text1)).getText() + " / "
				+ ((TextView) v.findViewById(android.R.id.text2)).getText();
	}

	static int rows(ListView lv) {
		// −1 means no adapter has been set yet, which tells a list not yet loaded apart from an
		// empty one.
		return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void gpsFix(double lat, long seconds) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(6.5);
		// Wall time and elapsed realtime come from the same seconds value, for example 1000 s is
		// 1,000,000 ms and 10^12 ns, so both clocks agree on the gap between fixes.
		l.setTime(seconds * 1000);
		l.setElapsedRealtimeNanos(seconds * 1000000000L);
		shadowOf(lm).simulateLocation(l);
		idle();
	}

	static long segments(GpsTraceAct t) {
		// Counts RouteOverlay layers on the map; each drawn segment adds one.
		return t.mapView.getOverlays().stream().filter(o -> o instanceof RouteOverlay).count();
	}

	static SkillOverlayItem pin(GpsTraceAct t, int i) {
		// createItem is not public, so reflection fetches the i-th pin of the overlay.
		return ReflectionHelpers.callInstanceMethod(t.skillOverlay, "createItem", ClassParameter.from(int.class, i));
	}

	static void assertPin(SkillOverlayItem p, int colour, String title, String text) {
		// The pin colour is checked by the drawable resource the marker was created from.
		assertEquals(colour, shadowOf(p.getMarker()).getCreatedFromResId());
		assertEquals(title, p.getTitle());
		assertEquals(text, p.getSnippet());
	}

	@Test
	public void routeListShowsEachRouteAndADisabledStudentOpensOnlyTheFirst() throws Exception {
		startServer();
		GpsTraceListAct list = openList(102, "lena2026", false);
		idleUntil(() -> rows(list.lvRoutes) == 3);
		assertEquals("14.09.2026 09:15 Prüfungsstrecke Innenstadt / 12,34 km, 35 Min. (wichtige Strecke)", row(list.lvRoutes, 0));
		assertEquals("02.10.2026 14:00 Überlandfahrt / 28,50 km, 45 Min. ", row(list.lvRoutes, 1));
		assertEquals("20.11.2026 10:05 Mit Anhänger / 9,10 km, 30 Min. (eigene Strecke)", row(list.lvRoutes, 2));
		// With routes disabled for this student, recording a new route is not offered.
		assertFalse(list.btnNewRoute.isEnabled());

		// A disabled student may open only the first route: the third gives a toast and starts
		// nothing, while the first starts the map screen with route and student ids.
		list.lvRoutes.performItemClick(null, 2, list.lvRoutes.getItemIdAtPosition(2));
		assertEquals(app.getString(R.string.der_abruf_von_weiteren_fahrstrecken_noch_nicht_freigeschaltet_), ShadowToast.getTextOfLatestToast());
		assertNull(started());
		list.lvRoutes.performItemClick(null, 0, list.lvRoutes.getItemIdAtPosition(0));
		Intent open = started();
		assertEquals(GpsTraceAct.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("routeID", -1));
		assertEquals(102, open.getIntExtra("stdID", -1));

		// an unreadable answer (server down) leaves the list empty
		server.stop();
		reload();
		// With the server stopped, the reload yields an adapter with zero rows and not a missing
		// adapter.
		idleUntil(() -> rows(list.lvRoutes) == 0);
	}

	@Test
	public void routeIsDrawnSegmentBySegmentWithPinsInTheirColourThatShowTheirText() throws Exception {
		startServer();
		GpsTraceListAct list = openList(101, "fahren1", true);
		idleUntil(() -> rows(list.lvRoutes) == 3);
		list.lvRoutes.performItemClick(null, 0, list.lvRoutes.getItemIdAtPosition(0));
		GpsTraceAct t = Robolectric.buildActivity(GpsTraceAct.class, started()).setup().get();
		// skillOverlay is only set once the route data has loaded, so it marks the end of loading.
		idleUntil(() -> t.skillOverlay != null);
		assertEquals("Strecke -- Prüfungsstrecke Innenstadt", t.getTitle().toString());
		assertEquals("Zeit: 0h 35m 00s Strecke: 12,34 km", t.lblTime.getText().toString());
		// When a stored route is shown, the record/save button is hidden.
		assertEquals(View.GONE, t.btnAction.getVisibility());
		assertEquals(6, segments(t));
		assertEquals(3, t.skillOverlay.size());
		String[][] expected = { { "Vorfahrt", "Vorfahrt gewähren" }, { "Geschwindigkeit", "30-Zone" }, { "Vorfahrt", "Ampel" } };
		int[] colours = { R.drawable.pin_red, R.drawable.pin_yellow, R.drawable.pin_green };
		for (int i = 0; i < 3; i++) {
			SkillOverlayItem p = pin(t, i);
			assertPin(p, colours[i], expected[i][0], expected[i][1]);
			// Taps the centre of each pin: its map point projected to pixels plus the centre of
			// the marker's bounds, sent as an ACTION_UP at that spot.
			Point at = t.mapView.getProjection().toPixels(p.getPoint(), null);
			Rect b = p.getMarker().getBounds();
			t.mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x + b.centerX(), at.y + b.centerY(), 0));
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(d.isShowing());
			assertEquals(expected[i][0], shadowOf(d).getTitle());
			assertEquals(expected[i][1], shadowOf(d).getMessage());
			d.dismiss();
		}
	}

	@Test
	public void recordingAddsFixesAndRatedPinsAndSavesTheRouteToTheServer() throws Exception {
		startServer();
		GpsTraceAct t = recorder();
		t.btnAction.performClick();
		// Starting a recording shows a waiting dialog until the first fix arrives; that fix closes
		// it and draws the first segment.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertEquals("Sichern", t.btnAction.getText().toString());
		gpsFix(50.5, 1000);
		assertFalse(wait.isShowing());
		assertEquals(1, segments(t));

		t.findViewById(R.id.frmGpsTrace_btnYellow).performClick();
		Intent ask = shadowOf(t).getNextStartedActivityForResult().intent;
		// The category chooser started for a result is built from its intent and answered by hand,
		// and its result is passed back through receiveResult.
		frmCategoryChoice c = Robolectric.buildActivity(frmCategoryChoice.class, ask).setup().get();
		c.findViewById(R.id.btnCategoryVorfahrt).performClick();
		// Walks from the content frame to the chooser's root and then to its entry container,
		// where the sixth child is the "Ampel" entry.
		ViewGroup entries = (ViewGroup) ((ViewGroup) ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		Button ampel = (Button) entries.getChildAt(5);
		assertEquals("Ampel", ampel.getText().toString());
		ampel.performClick();
		assertTrue(c.isFinishing());
		shadowOf(t).receiveResult(ask, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		assertPin(pin(t, 0), R.drawable.pin_yellow, "Vorfahrt", "Ampel");

		// Sixteen seconds later the position is 0.001953125° further north. At about 111 km per
		// degree of latitude that is roughly 0.217 km, shown as "0,22 km".
		gpsFix(50.501953125, 1016);
		assertEquals(2, segments(t));
		idleUntil(() -> t.lblTime.getText().toString().endsWith("Strecke: 0,22 km"));

		t.btnAction.performClick();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Streckenname", shadowOf(name).getTitle());
		((EditText) shadowOf(name).getView()).setText("Ring um Köln");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(t::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
		// No .postit file is left, so the post went straight to the server.
		assertEquals(0, t.getFilesDir().list().length);
		assertTrue(ReadData.getUrlData("get_route_data.php?route_id=5&student_id=101").matches(
				"5\\|Ring um Köln\\|.*\\|1\\|0,22\\{50.5;6.5\\|50.501953;6.5\\}\\{Y\\|50.5,6.5\\|rs131\\|Vorfahrt\\|Ampel\\}\\s*"));
		GpsTraceListAct list = (GpsTraceListAct) main.getLocalActivityManager().getCurrentActivity();
		reload();
		idleUntil(() -> rows(list.lvRoutes) == 4);
		assertTrue(row(list.lvRoutes, 3), row(list.lvRoutes, 3).endsWith(" Ring um Köln / 0,22 km, 1 Min. (eigene Strecke)"));
	}

	@Test
	public void fixesBeforeTheStartCountNothingBackAsksFirstAndGpsSwitchedOffClosesTheScreen() throws Exception {
		startServer();
		GpsTraceAct t = recorder();
		gpsFix(50.49, 990);
		gpsFix(50.495, 1000);
		// Fixes that arrive before the start add no segment.
		assertEquals(0, segments(t));
		// Comparing thread sets around the start isolates the one new thread named Timer*, the
		// screen's clock, which the end of the test expects to stop.
		List<Thread> before = new ArrayList<>(Thread.getAllStackTraces().keySet());
		t.btnAction.performClick();
		List<Thread> clock = new ArrayList<>(Thread.getAllStackTraces().keySet());
		clock.removeAll(before);
		clock.removeIf(th -> !th.getName().startsWith("Timer"));
		assertEquals(1, clock.size());
		t.onBackPressed();
		AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Streckenaufnahme verlassen?", shadowOf(back).getTitle());
		// The negative answer to the leave question keeps the recording screen open.
		back.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(t.isFinishing());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS erforderlich", shadowOf(gps).getTitle());
		assertTrue(gps.isShowing());
		// Confirming the "GPS erforderlich" dialog closes the screen.
		gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(t.isFinishing());
		// the closed screen's clock stops
		recording.pause().stop().destroy();
		// join waits at most 5 seconds for the clock thread to end after destroy.
		clock.get(0).join(5000);
		assertFalse(clock.get(0).isAlive());
	}

	@Test
	public void failedPostStaysQueuedAndIsSentOnceTheConnectionReturns() throws Exception {
		// The server is started and stopped at once, so the app has an address whose posts fail.
		startServer().stop();
		GpsTraceAct t = recorder();
		// The first tap starts recording and the second saves; the name dialog is then confirmed
		// without a name being typed.
		t.btnAction.performClick();
		t.btnAction.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(t::isFinishing);
		assertEquals(app.getString(R.string.die_daten_konnten_momentan_nicht), ShadowToast.getTextOfLatestToast());
		// The failed post is written to the files directory as a .postit file, and a
		// PostQueueService start is requested for the retry.
		assertTrue(t.getFilesDir().list()[0].endsWith(".postit"));
		Intent retry = shadowOf(app).getNextStartedService();
		assertEquals(PostQueueService.class.getName(), retry.getComponent().getClassName());

		// a connectivity change without a connection starts nothing
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertNull(shadowOf(app).getNextStartedService());

		// the service's first round fails too: it keeps the task, does not stop and retries after a pause
		shadowOf(cm).setActiveNetworkInfo(up);
		// Runs the queued start by hand: create, then startCommand with flags 0 and start id 1.
		ServiceController<PostQueueService> sc = Robolectric.buildService(PostQueueService.class, retry).create().startCommand(0, 1);
		// The service asking for its own next start marks the end of its failed first round.
		idleUntil(() -> shadowOf(app).getNextStartedService() != null);
		long failed = System.currentTimeMillis();
		assertFalse(shadowOf(sc.get()).isStoppedBySelf());
		startServer();
		idleUntil(() -> shadowOf(sc.get()).isStoppedBySelf());
		// More than 4 seconds pass between the failed round and the successful send, which shows
		// the retry waits before trying again.
		assertTrue(System.currentTimeMillis() - failed > 4000);
		assertEquals(0, t.getFilesDir().list().length);

		// a connectivity change with a connection up asks for a sync at once
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// With a connection up, the broadcast starts the service with EXTRA_SYNC_NOW set.
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(PostQueueService.EXTRA_SYNC_NOW, false));
		// The queued route has reached the server's list for student 101.
		assertTrue(ReadData.getUrlData("v2/get_route_list.php?student_id=101").contains("Meine Route"));
	}
}
