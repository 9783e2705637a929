/*
 * Renders the calendar as a horizontally paged Workspace in which each page is one day (day view)
 * or one week of seven columns (week view), each holding a scrollable BlocksLayout of BlockViews.
 * CalendarAct drives it through reloadBlocks, which tears down the old pages, builds new ones for
 * the date range, sorts each block onto its page and jumps to the page holding the requested date.
 * mDays, mTitleCurrentDayIndex and currentDate are kept in step by updateWorkspaceHeader as the
 * user scrolls, and the activity reads currentDate back to keep its position across reloads.
 * Tapping a block opens its details, and a free block can be booked through a meeting-place picker
 * that posts to the server.
 */
package de.galtalio.fuxx_student.cal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.TextView;

import de.galtalio.fuxx_student.R;
import de.galtalio.fuxx_student.cal.CalendarAct.Mode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import util.AppSettings;
import util.HttpAsyncPost;
import util.Student;

public class ScheduleFragment extends Fragment implements
		ObservableScrollView.OnScrollListener, OnClickListener
{
	// The workspace
	private Workspace mWorkspace;

	// The calendar mode
	private Mode mode;

	// Left and right indicators
	private View mLeftIndicator;
	private View mRightIndicator;

	// The title with day/month and year
	private TextView mTitle;

	// The current day index
	private int mTitleCurrentDayIndex = -1;

	// List of the single days
	private final List<Day> mDays = new ArrayList<Day>();

	// The date that is currently active
	private Date currentDate;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Lets the fragment take part in the activity's options menu.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_schedule, null);

		mWorkspace = (Workspace)root.findViewById(R.id.workspace);

		mTitle = (TextView)root.findViewById(R.id.block_title);

		mLeftIndicator = root.findViewById(R.id.indicator_left);
		mLeftIndicator.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean consumed = false;
				// Paging happens on touch-down and that event is consumed; the click listener
				// below pages as well.
				if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
				{
					mWorkspace.scrollLeft(true);
					consumed = true;
				}
				return consumed;
			}
		});
		mLeftIndicator.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mWorkspace.scrollLeft(true);
			}
		});
		mRightIndicator = root.findViewById(R.id.indicator_right);
		mRightIndicator.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean consumed = false;
				if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
				{
					mWorkspace.scrollRight(true);
					consumed = true;
				}
				return consumed;
			}
		});
		mRightIndicator.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mWorkspace.scrollRight(true);
			}
		});

		// Rounds the scroll position, measured in screens, to the nearest page, e.g. 1.6 screens
		// gives page 2, so the header switches halfway through a swipe.
		mWorkspace.setOnScrollListener(new Workspace.OnScrollListener()
		{
			@Override
			public void onScroll(float screenFraction)
			{
				updateWorkspaceHeader(Math.round(screenFraction));
			}
		}, true);

		return root;
	}

	/**
	 * Updates the table header.
	 *
	 * @param dayIndex index of the day to show in the header
	 */
	public void updateWorkspaceHeader(int dayIndex)
	{
		// Ignores a repeat of the shown index and any index outside 0..size-1, so an empty mDays
		// leaves header and currentDate unchanged; the initial index of -1 lets the first valid
		// call through.
		if(mTitleCurrentDayIndex != dayIndex
				&& dayIndex <= mDays.size() - 1
				&& dayIndex >= 0)
		{
			mTitleCurrentDayIndex = dayIndex;

			final Day screen = mDays.get(dayIndex);
			mTitle.setText(screen.label);
			currentDate = new Date(screen.timeStart);

			// The left arrow is hidden on the first page and the right arrow on the last; with
			// three pages, index 0 shows only the right one and index 2 only the left.
			mLeftIndicator.setVisibility(dayIndex != 0 ? View.VISIBLE : View.INVISIBLE);
			mRightIndicator
					.setVisibility(dayIndex >= (mDays.size() - 1) ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * One workspace page: index is its position in mDays and in the workspace, timeStart its first
	 * millisecond.
	 */
	private class Day
	{
		private int index = -1;
		private ViewGroup rootView;

		private long timeStart = -1;
		/**
		 * timeEnd is set to timeStart plus one day in both modes, also for a week page.
		 */
		private long timeEnd = -1;
		private String label = null;

		private ObservableScrollView scrollView;
		private BlocksLayout blocksView;
		private View nowView;
	}

	private void setupDay(LayoutInflater inflater, long startMillis)
	{
		Day day = new Day();
		// Using the list size as index, together with appending to the back of both the workspace
		// and mDays, keeps index equal to page position.
		day.index = mDays.size();
		day.timeStart = startMillis;
		day.timeEnd = startMillis + DateUtils.DAY_IN_MILLIS;

		day.rootView = (ViewGroup)inflater.inflate(R.layout.blocks_content, null);
		day.scrollView = (ObservableScrollView)day.rootView.findViewById(R.id.blocks_scroll);
		day.scrollView.setOnScrollListener(this);
		day.blocksView = (BlocksLayout)day.rootView.findViewById(R.id.blocks);
		day.nowView = day.rootView.findViewById(R.id.blocks_now);

		day.blocksView.setDrawingCacheEnabled(true);
		day.blocksView.setAlwaysDrawnWithCacheEnabled(true);
		// One column per page in day view and seven, Monday to Sunday, in week view, matching the
		// column numbers CalendarAct computes.
		day.blocksView.setColumns(mode == Mode.DAY_VIEW ? 1 : 7);

		// Changes the process-wide default time zone, which the formatters and Calendar below then
		// use.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));

		if (mode == Mode.DAY_VIEW)
		{
			// Day pages get a German label with weekday, day, month name and year; week pages get
			// a short day-and-month range from the start to six days later.
			SimpleDateFormat df = new SimpleDateFormat("EEEE, dd. MMMM yyyy", Locale.GERMANY);
			day.label = df.format(new Date(startMillis));
		}
		else
		{
			final Calendar calEndOfWeek = Calendar.getInstance();
			calEndOfWeek.setTimeInMillis(startMillis);
			calEndOfWeek.add(Calendar.DATE, 6);

			SimpleDateFormat df = new SimpleDateFormat("dd. MMM", Locale.GERMANY);
			day.label = String.format("%s – %s",
					df.format(new Date(startMillis)),
					df.format(new Date(calEndOfWeek.getTimeInMillis())));
		}

		mWorkspace.addViewToBack(day.rootView);
		mDays.add(day);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
	}

	@Override
	public void onClick(View v)
	{
		// Only BlockViews register this listener, in reloadBlocks; the check keeps any other view
		// out.
		if(v instanceof BlockView)
		{
			final BlockView blockView = (BlockView)v;

			// Create dialog message
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			String title = blockView.getTitle();
			// Start and end are shown as HH:mm in the default zone; a meeting-place line is added
			// only when the event has one.
			String message = String.format("%s – %s\n",
					format.format(new Date(blockView.getStartTime())),
					format.format(new Date(blockView.getEndTime()))
			);
			if (blockView.getMeetingPlace() != null)
			{
				message += String.format("\n%s: %s", getActivity().getString(R.string.treffort),
						blockView.getMeetingPlace());
			}

			// Show dialog
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(message)
					.setNeutralButton(R.string.btn_close, null);

			// Only free blocks get a booking button; other blocks show details only.
			if(blockView.getClassName().equals("frei"))
			{
				final String[] meetingPlaces = getActivity().getResources()
						.getStringArray(R.array.meeting_places);

				dialog.setPositiveButton(R.string.buchen, new DialogInterface.OnClickListener()
				{
					// Opens a second dialog with no preselected item (-1); choosing a place
					// dismisses it and books at once.
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Show dialog with possible meeting places
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.abholort_w_hlen)
								.setSingleChoiceItems(meetingPlaces, -1,
										new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();

										// Get meeting place
										String meetingPlace = meetingPlaces[which];

										// Book event
										SimpleDateFormat formatter =
												new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
										Student student = AppSettings.getStudent();
										// The pattern writes the seconds as a literal 00, so the
										// server always receives whole minutes.
										String start = formatter.format(
												new Date(blockView.getStartTime()));
										String end = formatter.format(
												new Date(blockView.getEndTime()));

										// Url
										String url = String.format("kalender_termin_post.php?" +
												"fahrlehrer_id=%d",
												student.teacherId);
										// POST parameters
										String params = String.format("start=%s&end=%s&sid=%d&typ=0" +
												"&allDay=0&title=&fahrzeug_id=&standort=%s",
												start,
												end,
												student.id,
												meetingPlace);

										// Send request
										HttpAsyncPost post = new HttpAsyncPost();
										// Assumes the hosting activity is a CalendarAct; its
										// listener reports failures and reloads the calendar after
										// the post.
										post.setOnResultsListener(
												((CalendarAct) getActivity()).eventBookingResultListener);
										// The teacher id goes in the query string, while start,
										// end, student id and meeting place go in the POST body
										// with the other fields empty or 0.
										post.execute(url, params);
									}
								})
								.create().show();
					}
				});
			}

			dialog
					.create().show();
		}
	}

	private boolean updateNowView(boolean forceScroll)
	{
		boolean scrolled = true;
		// Uses currentDate, the start of the shown page, not the clock.
		long now = currentDate.getTime();

		// Find now day
		Day nowDay = null;
		for(Day day : mDays)
		{
			// Both bounds are inclusive, so an instant at exactly midnight matches two consecutive
			// day pages and the later one wins because the loop keeps going.
			if(now >= day.timeStart && now <= day.timeEnd)
			{
				nowDay = day;
				day.nowView.setVisibility(View.VISIBLE);
				continue;
			}
			day.nowView.setVisibility(View.GONE);
		}

		// When no page contains the date or scrolling is not forced, nothing moves and false is
		// returned.
		if(nowDay != null && forceScroll)
		{
			// Switch screens
			mWorkspace.setCurrentScreenNow(nowDay.index, true);

			// Scroll to today text
			int halfScreenHeight = nowDay.scrollView.getHeight() / 2;
			// The rectangle is relative to the marker and lies half the visible height below its
			// top, so scrolling brings the marker and the area under it on screen.
			nowDay.nowView.requestRectangleOnScreen(new Rect(0,
					halfScreenHeight, 0, halfScreenHeight), true);
			nowDay.blocksView.requestLayout();
		}
		else
		{
			scrolled = false;
		}

		return scrolled;
	}

	@Override
	public void onScrollChanged(ObservableScrollView view)
	{
		int scrollY = view.getScrollY();
		for(Day day : mDays)
		{
			if(day.scrollView == view)
			{
			}
		}
	}

	/**
	 * Reloads the blocks.
	 */
	public void reloadBlocks(List<BlockView> blockList, long dateStart, long dateEnd, Date showDate, Mode mode)
	{
		// Remove all existing days
		int rowInd = 0;
		// Old pages come off the side they sit on relative to the shown page: with five pages and
		// page 2 shown, pages 0 and 1 leave from the front and the other three from the back.
		for(Day d : mDays)
		{
			d.blocksView.removeAllBlocks();

			if(rowInd++ < mTitleCurrentDayIndex)
			{
				mWorkspace.removeViewFromFront();
			}
			else
			{
				mWorkspace.removeViewFromBack();
			}
		}
		mDays.clear();
		// Reset so the header update below always applies, even when the new active index equals
		// the old one.
		mTitleCurrentDayIndex = -1;
		this.mode = mode;
		// The header layout is only visible in week view.
		getActivity().findViewById(R.id.headerLayout).setVisibility(
				mode == Mode.DAY_VIEW ? View.GONE : View.VISIBLE);

		// Add all days in interval
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateStart);
		int dayInc = mode == Mode.DAY_VIEW ? 1 : 7;
		// Pages start at dateStart and step one or seven days while before dateEnd; a
		// Monday-to-Sunday range whose end lies after Sunday 00:00 gives seven pages in day view
		// and one in week view.
		while(cal.getTimeInMillis() < dateEnd)
		{
			setupDay(getLayoutInflater(null), cal.getTimeInMillis());
			cal.add(Calendar.DATE, dayInc);
		}

		// Clear the blocks of the new days
		for(Day d : mDays)
		{
			d.blocksView.removeAllBlocks();
		}

		// Add to specific days
		Day current = null;
		for(BlockView block : blockList)
		{
			current = null;
			// A block goes on the first page whose successor starts after the block; the loop
			// stops before the last page, so later blocks fall to the last page and earlier ones
			// to the first. Example: pages Mon, Tue, Wed and a Tuesday 10:00 block: i=0 fails, i=1
			// succeeds, so it lands on Tue.
			for(int i = 0; i < mDays.size() - 1; i++)
			{
				if (block.getStartTime() < mDays.get(i + 1).timeStart)
				{
					current = mDays.get(i);
					break;
				}
			}

			if (current == null && mDays.size() > 0)
			{
				current = mDays.get(mDays.size() - 1);
			}

			// With no pages at all the block is dropped.
			if (current != null)
			{
				block.setOnClickListener(this);
				current.blocksView.addBlock(block);
			}
		}

		// Find the day that contains the date to show
		int activeRow = 0;
		long now = showDate.getTime();
		// The same rule picks the page holding showDate, defaulting to the last page.
		for(int i = 0; i < mDays.size(); i++)
		{
			if(i == mDays.size() - 1 || now < mDays.get(i+1).timeStart)
			{
				activeRow = i;
				break;
			}
		}
		// This sets currentDate to the active page's start, which updateNowView then uses to move
		// the workspace onto that page.
		updateWorkspaceHeader(activeRow);

		updateNowView(true);
	}


	/**
	 * Returns the start of the page last shown in the header; it stays null until a page has been
	 * shown.
	 */
	public Date getCurrentDate()
	{
		return currentDate;
	}
}
