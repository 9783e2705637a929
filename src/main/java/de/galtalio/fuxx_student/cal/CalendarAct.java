/*
 * Shows the student's lessons in a schedule fragment, switchable between day pages and week pages.
 * On every resume it fetches the event list as JSON, keeps the raw text in serverResponse and
 * hands the parsed BlockViews with a Monday-to-Sunday date range to ScheduleFragment.reloadBlocks.
 * The cached response is replayed when the mode changes or the activity is recreated, so neither
 * needs a new request. When the calendar is disabled in settings a placeholder layout is shown
 * instead, and the real interface is built on the first resume after it becomes enabled.
 */
package de.galtalio.fuxx_student.cal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import de.galtalio.fuxx_student.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.AppSettings;
import util.HttpAsyncGet;
import util.ResultsListener;
import util.Student;

public class CalendarAct extends FragmentActivity implements ResultsListener
{
	// Mode
	public enum Mode { WEEK_VIEW, DAY_VIEW };
	/**
	 * True while the placeholder layout is shown; onResume uses it to decide whether the interface
	 * must be built first.
	 */
	private boolean disabled;
	
	Mode mode;

	// Workspace Part!
	ScheduleFragment schedule;

	// Current Date
	Date currentDate;
	String serverResponse = "";

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(!AppSettings.getCalendarEnabled())
		{
			setContentView(R.layout.act_disabled);
			disabled = true;
		}
		else
		{
			loadInterface(savedInstanceState);
		}
	}
	
	/**
	 * Resets mode to day view and the date to now; when restoring, both are overridden and the
	 * blocks are rebuilt from the saved response before the fresh fetch in onResume arrives.
	 * setContentView must run first so the schedule fragment can be found.
	 */
	private void loadInterface(Bundle savedInstanceState)
	{
		setContentView(R.layout.act_calendar);

		mode = Mode.DAY_VIEW;
		serverResponse = "";
		currentDate = new Date();
		
		schedule = (ScheduleFragment)getSupportFragmentManager().findFragmentById(R.id.act_calendar_schedule);
		if(savedInstanceState != null)
		{
			mode = (Mode)savedInstanceState.get("mode");
			currentDate = (Date)savedInstanceState.get("currentDate");
			processResult(savedInstanceState.getString("response"));
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every return to the activity, so events are refetched each time, and a calendar
		// enabled in settings while away replaces the placeholder here.
		if(disabled && AppSettings.getCalendarEnabled())
		{
			disabled = false;
			loadInterface(null);
		}
		if(!disabled)
		{
			loadData();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Nothing is saved while the placeholder is shown; the date is taken from the fragment so
		// the page the user scrolled to survives, not the date of the last load.
		if (schedule != null)
		{
			outState.putSerializable("mode", mode);
			outState.putSerializable("currentDate", schedule.getCurrentDate());
			outState.putString("response", serverResponse);
		}
	}

	/**
	 * Load data from server.
	 */
	private void loadData()
	{
		// The request is built and sent inside the callback given to
		// Student.checkForChangedEvents; this activity is registered as the listener for the
		// response, which arrives in processResult.
		Student.checkForChangedEvents(this, new Student.Callback()
		{
			@Override
			public void exec()
			{
				String params = "kalender_termine.php?" +
						"student_id=" + AppSettings.getStudent().id;

				HttpAsyncGet req = new HttpAsyncGet();
				req.setOnResultsListener(CalendarAct.this);
				req.execute(params);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu with the mode switch is only added once the schedule interface is loaded.
		if(schedule != null)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.calendar_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		if (item.getItemId() == R.id.cal_switch_mode)
		{
			// Toggles between day and week view, keeps the page currently shown and re-renders
			// from the cached response without contacting the server.
			mode = mode == Mode.DAY_VIEW ? Mode.WEEK_VIEW : Mode.DAY_VIEW;
			currentDate = schedule.getCurrentDate();
			processResult(serverResponse);
			handled = true;
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Receive the JSON from server, parse it and show the blocks.
	 */
	@Override
	public void processResult(String result)
	{
		// A null result is ignored, leaving the shown blocks and the cached response untouched.
		if(result != null)
		{
			try
			{
				serverResponse = result;
				List<BlockView> blockList = new ArrayList<BlockView>();
				JSONArray eventList = new JSONArray(result);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				Calendar cal = Calendar.getInstance();
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				long minDate = -1;
				long maxDate = -1;

				// Only show events from one month ago on.
				cal.add(Calendar.MONTH, -1);
				long showFromTime = cal.getTimeInMillis();

				// Loop through all intervals.
				for(int i = 0; i < eventList.length(); i++)
				{
					// Required fields
					JSONObject event = eventList.getJSONObject(i);
					String id = event.getString("id");
					String title = event.optString("title", null);
					long start = format.parse(event.getString("start")).getTime();
					long end = format.parse(event.getString("end")).getTime();
					String className = event.getString("className");

					// Optional fields
					String meetingPlace = event.optString("standort", null);

					// Old events are parsed before being skipped, so a malformed date in one of
					// them still aborts the whole load.
					if (start < showFromTime) continue;

					// Add block
					cal.setTimeInMillis(start);
					// Only start times feed the range; an event's end never extends it.
					if (start < minDate || minDate == -1) minDate = start;
					if (start > maxDate || maxDate == -1) maxDate = start;

					int column = 0;
					boolean hideTitle = false;
					if (mode == Mode.WEEK_VIEW)
					{
						// Maps Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) to a Monday-based
						// column: Monday 2 gives (2-2+7)%7 = 0, Sunday 1 gives (1-2+7)%7 = 6.
						column = ((cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY) + 7) % 7;
						// In week view on a portrait screen blocks show no text; the title is
						// still stored for the dialog.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
						{
							hideTitle = true;
						}
					}

					BlockView block = new BlockView(CalendarAct.this, id, title,
							start, end, column, className, hideTitle);
					block.setMeetingPlace(meetingPlace);
					blockList.add(block);
				}

				// Widens the range to whole weeks, relying on Monday being set as first day of
				// week above: a Wednesday 14:30 earliest start becomes that week's Monday
				// 00:00:00, and the latest start is moved to the Sunday of its own week, keeping
				// its time of day.
				cal.setTimeInMillis(minDate);
				cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				minDate = cal.getTimeInMillis();

				cal.setTimeInMillis(maxDate);
				cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				maxDate = cal.getTimeInMillis();

				// The fragment builds one page per day or week in this range and reopens at
				// currentDate.
				schedule.reloadBlocks(blockList, minDate, maxDate, currentDate, mode);

			}
			catch (JSONException e)
			{
				// JSON and date errors show the same invalid-data message; serverResponse already
				// holds the bad text, so a later mode switch replays it and shows the message
				// again.
				new AlertDialog.Builder(this)
						.setTitle(R.string.app_name)
						.setMessage(R.string.ung_ltige_daten_vom_server_bekommen_bitte_versuche_es_erneut_)
						.show();

				e.printStackTrace();
			}
			catch (ParseException e)
			{
				e.printStackTrace();
				new AlertDialog.Builder(this)
						.setTitle(R.string.app_name)
						.setMessage(R.string.ung_ltige_daten_vom_server_bekommen_bitte_versuche_es_erneut_)
						.show();
			}
		}
	}

	/**
	 * Event booking result listener.
	 */
	protected ResultsListener eventBookingResultListener = new ResultsListener()
	{
		// Receives the server's answer to a booking POST sent by ScheduleFragment; the trimmed
		// body "1" counts as success, anything else shows a warning. In both cases the shown page
		// is kept and the events are reloaded so the calendar reflects what the server stored.
		public void processResult(String serverOutput)
		{
			// Check booking success
			String resultText = serverOutput.trim();
			if(!resultText.equals("1"))	// 1 means success
			{
				new AlertDialog.Builder(CalendarAct.this)
						.setTitle(R.string.app_name)
						.setMessage(R.string.es_ist_ein_fehler_auf_dem_server_aufgetreten_bitte_berpr_fe_ob_der_termin_richtig_gebucht_wurde_)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}

			currentDate = schedule.getCurrentDate();
			loadData();
		}
		
		public Context getContext()
		{
			return CalendarAct.this;
		}
	};

	/**
	 * Returns the activity itself as the Context for this listener.
	 */
	public Context getContext()
	{
		return this;
	}
}
