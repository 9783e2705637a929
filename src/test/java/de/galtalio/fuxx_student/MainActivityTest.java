/*
 * Launches the app the way the launcher does and checks the main tab bar: four tabs with their
 * titles, each running its own activity in the LocalActivityManager, and the selected tab's
 * background orange while the others are yellow.
 */
package de.galtalio.fuxx_student;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.TabWidget;
import android.widget.TextView;

import de.galtalio.fuxx_student.cal.CalendarAct;
import de.galtalio.fuxx_student.general.GeneralInfoAct;
import de.galtalio.fuxx_student.gps.GpsTraceListAct;
import de.galtalio.fuxx_student.learning.StudyAct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {

	/** The launcher intent from the manifest starts MainActivity with its four tabs. */
	public static MainActivity launch() throws Exception {
		// Resolving the launch intent through the package manager tests the manifest's launcher
		// entry rather than naming MainActivity; the cast on the result fails if that entry starts
		// any other activity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("de.galtalio.fuxx_student");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		return (MainActivity) Robolectric.buildActivity(cls, launch).setup().get();
	}

	@Test
	public void fourTabsEachRunItsActivityAndTheCurrentOneIsOrange() throws Exception {
		MainActivity main = launch();
		TabWidget tabs = main.getTabWidget();
		assertEquals(4, tabs.getTabCount());
		Class<?>[] expected = { GeneralInfoAct.class, CalendarAct.class, StudyAct.class, GpsTraceListAct.class };
		String[] titles = { "Info", "Kalender", "Lernen", "Strecken" };
		int orange = main.getResources().getColor(R.color.fuxx_orange);
		int yellow = main.getResources().getColor(R.color.fuxx_yellow);
		for (int i = 0; i < 4; i++) {
			// Selecting each tab in turn makes its activity current, so the title, activity and
			// colour checks run once for every selected tab.
			main.getTabHost().setCurrentTab(i);
			assertEquals(titles[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
			assertEquals(expected[i], main.getLocalActivityManager().getCurrentActivity().getClass());
			for (int j = 0; j < 4; j++)
				assertEquals(i == j ? orange : yellow, ((ColorDrawable) tabs.getChildTabViewAt(j).getBackground()).getColor());
		}
	}
}
