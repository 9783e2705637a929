package de.galtalio.fuxx_student.cal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import de.galtalio.fuxx_student.R;

import java.util.Calendar;

/**
 * Lays out the BlockViews of one screen by their time of day, one column per day, and the now
 * marker across the full width at the current time.
 */
public class BlocksLayout extends ViewGroup
{
	// Height of one hour in dp
	private static final int HOUR_HEIGHT_DP = 60;

	// Default height of the now marker in dp
	private static final int NOW_HEIGHT_DP = 2;

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	// Number of columns, 1 in day view and 7 in week view
	private int mColumns = 1;

	// The now marker, a child from the layout
	private View mNowView;

	public BlocksLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		mNowView = findViewById(R.id.blocks_now);
	}

	public void setColumns(int columns)
	{
		mColumns = Math.max(1, columns);
		requestLayout();
	}

	public void addBlock(BlockView block)
	{
		addView(block);
	}

	/**
	 * Removes all BlockViews. The now marker stays.
	 */
	public void removeAllBlocks()
	{
		for(int i = getChildCount() - 1; i >= 0; i--)
		{
			if(getChildAt(i) instanceof BlockView)
			{
				removeViewAt(i);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = getDayHeight();

		for(int i = 0; i < getChildCount(); i++)
		{
			final View child = getChildAt(i);
			if(child.getVisibility() == GONE)
			{
				continue;
			}

			int childWidth = width;
			int childHeight;
			if(child instanceof BlockView)
			{
				final BlockView block = (BlockView)child;
				childWidth = getColumnRight(block, width) - getColumnLeft(block, width);
				childHeight = getBlockBottom(block) - getBlockTop(block);
			}
			else
			{
				childHeight = getLineHeight(child);
			}
			child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if(mNowView == null)
		{
			mNowView = findViewById(R.id.blocks_now);
		}

		final int width = r - l;
		for(int i = 0; i < getChildCount(); i++)
		{
			final View child = getChildAt(i);
			if(child.getVisibility() == GONE)
			{
				continue;
			}

			if(child instanceof BlockView)
			{
				final BlockView block = (BlockView)child;
				child.layout(getColumnLeft(block, width), getBlockTop(block),
						getColumnRight(block, width), getBlockBottom(block));
			}
			else if(child == mNowView)
			{
				// Across the full width at the current time of day
				final int top = getTimeY(System.currentTimeMillis());
				child.layout(0, top, width, top + child.getMeasuredHeight());
			}
			else
			{
				child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
			}
		}
	}

	/**
	 * Height of the whole day in pixels.
	 */
	private int getDayHeight()
	{
		return 24 * Math.round(HOUR_HEIGHT_DP * getResources().getDisplayMetrics().density);
	}

	/**
	 * Height of a non-block child: its layout height, else the default marker height.
	 */
	private int getLineHeight(View child)
	{
		final LayoutParams params = child.getLayoutParams();
		if(params != null && params.height >= 0)
		{
			return params.height;
		}
		return Math.round(NOW_HEIGHT_DP * getResources().getDisplayMetrics().density);
	}

	private int getColumn(BlockView block)
	{
		return Math.max(0, Math.min(mColumns - 1, block.getColumn()));
	}

	private int getColumnLeft(BlockView block, int width)
	{
		return getColumn(block) * width / mColumns;
	}

	private int getColumnRight(BlockView block, int width)
	{
		return (getColumn(block) + 1) * width / mColumns;
	}

	private int getBlockTop(BlockView block)
	{
		return getTimeY(block.getStartTime());
	}

	private int getBlockBottom(BlockView block)
	{
		final Calendar start = Calendar.getInstance();
		start.setTimeInMillis(block.getStartTime());
		final Calendar end = Calendar.getInstance();
		end.setTimeInMillis(block.getEndTime());

		// Ending on a later day, also at 00:00 of the next day, means ending at the bottom
		int bottom;
		if(end.get(Calendar.YEAR) != start.get(Calendar.YEAR)
				|| end.get(Calendar.DAY_OF_YEAR) != start.get(Calendar.DAY_OF_YEAR))
		{
			bottom = block.getEndTime() > block.getStartTime() ? getDayHeight() : 0;
		}
		else
		{
			bottom = getTimeY(block.getEndTime());
		}
		return Math.max(bottom, getBlockTop(block));
	}

	/**
	 * Y position of the time of day of the given time, in the default time zone.
	 */
	private int getTimeY(long time)
	{
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		final long millisOfDay = cal.get(Calendar.HOUR_OF_DAY) * 3600000L
				+ cal.get(Calendar.MINUTE) * 60000L
				+ cal.get(Calendar.SECOND) * 1000L
				+ cal.get(Calendar.MILLISECOND);
		return (int)(millisOfDay * getDayHeight() / DAY_MILLIS);
	}
}
