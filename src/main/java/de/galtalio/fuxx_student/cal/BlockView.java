/*
 * Turns one calendar event into a clickable button carrying its id, title, time span, week-view
 * column and booking state, plus an optional meeting place set after construction. The constructor
 * picks fill and text colors from the booking-state string and tints a layered background with
 * them. The schedule reads the stored values back to place the block and to build its detail
 * dialog.
 */
package de.galtalio.fuxx_student.cal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.text.format.DateUtils;
import android.widget.Button;

import de.galtalio.fuxx_student.R;

import java.util.TimeZone;

/**
 * Displays a lesson block as a button and resolves the start- and end-times.
 */
public class BlockView extends Button
{
	// Flags for DateUtils.formatDateTime
	private static final int TIME_STRING_FLAGS = 49171;

	private final String mBlockId;

	private final String mTitle;

	private final long mStartTime;
	private final long mEndTime;
	/**
	 * CalendarAct passes 0 in day view, and in week view 0 for Monday through 6 for Sunday.
	 */
	private final int mColumn;

	private final String mClassName;
	/**
	 * Unlike the other fields this one is mutable; it stays null when the event has no meeting
	 * place.
	 */
	private String meetingPlace;

	public BlockView(Context context, String blockId, String title,
					 long startTime, long endTime, int column, String className,
					 boolean hideTitle)
	{
		super(context);
		mBlockId = blockId;
		mTitle = title;
		mStartTime = startTime;
		mEndTime = endTime;
		mColumn = column;
		mClassName = className;

		// hideTitle blanks only the visible text; mTitle still keeps the title for getTitle and
		// the detail dialog.
		setText(hideTitle ? "" : title);

		int textColor;
		int mainColor;

		// Any className other than the three checked strings falls through to red, so an unknown
		// value is shown as booked by someone else; a null className throws a NullPointerException
		// here.
		if(mClassName.equals("meine"))
		{
			// Lesson booked by current users
			mainColor = Color.GREEN;
			textColor = Color.WHITE;
		}
		else
		{
			if(mClassName.equals("unbest"))
			{
				// Unconfirmed lesson booking
				mainColor = Color.YELLOW;
				textColor = Color.BLACK;
			}
			else
			{
				if(mClassName.equals("frei"))
				{
					// Free lesson
					mainColor = 0xFFD8F0F8;
					textColor = Color.BLACK;
				}
				else
				{
					// Lesson booked by someone else
					mainColor = Color.RED;
					textColor = Color.WHITE;
				}
			}
		}

		// Layer 0 is tinted with the state color, SRC_ATOP keeping its shape, and layer 1 is made
		// fully transparent.
		LayerDrawable layers = ((LayerDrawable)context.getResources().getDrawable(R.drawable.btn_block));
		layers.getDrawable(0).setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);
		layers.getDrawable(1).setAlpha(0);

		setTextColor(textColor);
		setBackgroundDrawable(layers);
	}

	public String getBlockId()
	{
		return mBlockId;
	}

	public String getBlockTimeString()
	{
		// This sets the default time zone for the whole process to Europe/Berlin before
		// formatting, which also affects every later date operation anywhere in the app.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		return DateUtils.formatDateTime(getContext(), mStartTime,
				TIME_STRING_FLAGS);
	}

	public long getStartTime()
	{
		return mStartTime;
	}

	public long getEndTime()
	{
		return mEndTime;
	}

	public int getColumn()
	{
		return mColumn;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getClassName()
	{
		return mClassName;
	}

	public String getMeetingPlace()
	{
		return meetingPlace;
	}

	public void setMeetingPlace(String meetingPlace)
	{
		this.meetingPlace = meetingPlace;
	}
}
