/*
 * Builds the main screen as four tabs, each hosting its own activity through an Intent: general
 * info, calendar, study and GPS trace list. Tab changes are also handled here, repainting the tab
 * indicators so the selected tab gets one background color and every other tab another.
 */
package de.galtalio.fuxx_student;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

import de.galtalio.fuxx_student.cal.CalendarAct;
import de.galtalio.fuxx_student.general.GeneralInfoAct;
import de.galtalio.fuxx_student.gps.GpsTraceListAct;
import de.galtalio.fuxx_student.learning.StudyAct;

public class MainActivity extends TabActivity implements OnTabChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		Resources res = getResources();
		
		TabHost tabHost = getTabHost();
	    
	    // Tab for Infos
	    Intent generalInfoIntent = new Intent().setClass(this, GeneralInfoAct.class);
	    // Each tab pairs a tag, a label with an icon, and the activity launched as its content;
	    // the tag is the id later passed to onTabChanged.
	    TabSpec infoSpec = tabHost.newTabSpec("general").setIndicator(
	    		"Info", res.getDrawable(de.galtalio.fuxx_student.R.drawable.ic_user)).setContent(generalInfoIntent);
	    tabHost.addTab(infoSpec);
	    
	    // Tab for Calendar
		Intent calendarIntent = new Intent().setClass(this, CalendarAct.class);
	    TabSpec calendarSpec = tabHost.newTabSpec("calendar").setIndicator(
	    		"Kalender", res.getDrawable(de.galtalio.fuxx_student.R.drawable.ic_calendar)).setContent(calendarIntent);

	    tabHost.addTab(calendarSpec);
	    
	    // Tab for Study (Fuxx)
	    Intent studyFuxxIntent = new Intent().setClass(this, StudyAct.class);
	    TabSpec studyFuxxSpec = tabHost.newTabSpec("study").setIndicator(
	    		"Lernen", res.getDrawable(de.galtalio.fuxx_student.R.drawable.ic_book)).setContent(studyFuxxIntent);
	    tabHost.addTab(studyFuxxSpec);
	    
	    // Tab for GPS traces (Fuxx)
	    Intent gpsFuxxIntent = new Intent().setClass(this, GpsTraceListAct.class);
	    TabSpec gpsFuxxSpec = tabHost.newTabSpec("routes").setIndicator(
	    		"Strecken", res.getDrawable(de.galtalio.fuxx_student.R.drawable.ic_map)).setContent(gpsFuxxIntent);
	    tabHost.addTab(gpsFuxxSpec);
	    
	    // The listener is attached only after all tabs are added, so selecting the first tab fired
	    // no change event; the explicit call below paints the initial highlight.
	    tabHost.setOnTabChangedListener(this);
	    onTabChanged("general");
    }

	@Override
	public void onTabChanged(String tabId) {
		// tabId is ignored and the current tab index is used instead: first every indicator is
		// reset to yellow, then the selected one is overwritten with orange, so a previous
		// selection never stays highlighted.
		for (int i = 0; i < getTabWidget().getChildCount(); i++)
        {
			getTabWidget().getChildAt(i).setBackgroundColor(getResources().getColor(de.galtalio.fuxx_student.R.color.fuxx_yellow));
        }
		
		getTabWidget().getChildAt(getTabHost().getCurrentTab()).setBackgroundColor(
				getResources().getColor(de.galtalio.fuxx_student.R.color.fuxx_orange));
	}
}
