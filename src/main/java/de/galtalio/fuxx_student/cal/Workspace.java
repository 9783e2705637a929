package de.galtalio.fuxx_student.cal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Shows one child screen at a time. The screens lie side by side horizontally, each as large as
 * the Workspace, and are switched by the arrows or by a horizontal swipe.
 */
public class Workspace extends ViewGroup
{
	// Duration of an animated switch in ms
	private static final int SNAP_DURATION = 300;

	// Delay between animation steps in ms
	private static final int FRAME_DELAY = 16;

	private final Scroller mScroller;
	private final int mTouchSlop;

	// Index of the current screen
	private int mCurrentScreen = 0;

	// Width of the last layout, 0 before the first one
	private int mLayoutWidth = 0;

	// Set while scroll changes are not reported, e.g. during animation steps
	private boolean mQuiet = false;

	private OnScrollListener mOnScrollListener;

	// Steps a running animation also when no drawing happens
	private final Runnable mAnimationStep = new Runnable()
	{
		@Override
		public void run()
		{
			computeScroll();
			if(!mScroller.isFinished())
			{
				postDelayed(this, FRAME_DELAY);
			}
		}
	};

	// Touch state
	private boolean mDragging = false;
	private float mDownX;
	private float mDownY;
	private float mLastX;

	public Workspace(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Appends a screen after the last one.
	 */
	public void addViewToBack(View view)
	{
		addView(view);
	}

	/**
	 * Removes the first screen. The screen in view stays in view if it is not the removed one.
	 */
	public void removeViewFromFront()
	{
		if(getChildCount() == 0)
		{
			return;
		}
		removeViewAt(0);
		if(mCurrentScreen > 0)
		{
			mCurrentScreen--;
		}
		clampCurrentScreen();
		mScroller.abortAnimation();
		quietScrollTo(mCurrentScreen * getWidth());
	}

	/**
	 * Removes the last screen.
	 */
	public void removeViewFromBack()
	{
		if(getChildCount() == 0)
		{
			return;
		}
		removeViewAt(getChildCount() - 1);
		if(clampCurrentScreen())
		{
			mScroller.abortAnimation();
			quietScrollTo(mCurrentScreen * getWidth());
		}
	}

	/**
	 * Moves one screen to the left, if there is one.
	 */
	public void scrollLeft(boolean animate)
	{
		if(mCurrentScreen > 0)
		{
			snapToScreen(mCurrentScreen - 1, animate);
		}
	}

	/**
	 * Moves one screen to the right, if there is one.
	 */
	public void scrollRight(boolean animate)
	{
		if(mCurrentScreen < getChildCount() - 1)
		{
			snapToScreen(mCurrentScreen + 1, animate);
		}
	}

	public void setCurrentScreenNow(int index, boolean animate)
	{
		snapToScreen(index, animate);
	}

	/**
	 * Sets the listener and, if notifyNow is set, reports the current position at once.
	 */
	public void setOnScrollListener(OnScrollListener listener, boolean notifyNow)
	{
		mOnScrollListener = listener;
		if(notifyNow)
		{
			notifyScroll(getScreenFraction());
		}
	}

	/**
	 * Makes the given screen current and reports it at once. An animated move reports only its
	 * target, not its steps.
	 */
	private void snapToScreen(int index, boolean animate)
	{
		mCurrentScreen = index;
		clampCurrentScreen();

		final int width = getWidth();
		final int targetX = mCurrentScreen * width;
		if(!mScroller.isFinished())
		{
			mScroller.abortAnimation();
		}
		if(animate && width > 0 && targetX != getScrollX())
		{
			final int dx = targetX - getScrollX();
			final int screens = Math.max(1, Math.abs(dx) / width);
			mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(SNAP_DURATION * screens, 3 * SNAP_DURATION));
			invalidate();
			removeCallbacks(mAnimationStep);
			postDelayed(mAnimationStep, FRAME_DELAY);
		}
		else
		{
			quietScrollTo(targetX);
		}
		// Before the first layout the width is 0, so the index is reported instead of the position
		notifyScroll(mCurrentScreen);
	}

	/**
	 * Keeps the current screen within the children. Returns true if it was changed.
	 */
	private boolean clampCurrentScreen()
	{
		final int max = Math.max(0, getChildCount() - 1);
		final int clamped = Math.max(0, Math.min(max, mCurrentScreen));
		final boolean changed = clamped != mCurrentScreen;
		mCurrentScreen = clamped;
		return changed;
	}

	private void quietScrollTo(int x)
	{
		mQuiet = true;
		scrollTo(x, 0);
		mQuiet = false;
	}

	/**
	 * Position in screens, e.g. 2.0 for the third screen.
	 */
	private float getScreenFraction()
	{
		final int width = getWidth();
		return width > 0 ? getScrollX() / (float)width : mCurrentScreen;
	}

	private void notifyScroll(float screenFraction)
	{
		if(mOnScrollListener != null)
		{
			mOnScrollListener.onScroll(screenFraction);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if(!mQuiet)
		{
			notifyScroll(getScreenFraction());
		}
	}

	@Override
	public void computeScroll()
	{
		if(mScroller.computeScrollOffset())
		{
			quietScrollTo(mScroller.getCurrX());
			if(mScroller.isFinished())
			{
				notifyScroll(getScreenFraction());
			}
			else
			{
				invalidate();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);

		// Each screen is exactly as large as the Workspace
		final int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		final int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for(int i = 0; i < getChildCount(); i++)
		{
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		final int width = r - l;
		final int height = b - t;
		for(int i = 0; i < getChildCount(); i++)
		{
			getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
		}

		// The first layout, or a new width, shows the current screen
		if(width != mLayoutWidth)
		{
			mLayoutWidth = width;
			if(!mScroller.isFinished())
			{
				mScroller.abortAnimation();
			}
			clampCurrentScreen();
			scrollTo(mCurrentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch(ev.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				onDown(ev);
				break;

			case MotionEvent.ACTION_MOVE:
				// Taps go to the children, only a horizontal drag is taken from them
				final float dx = Math.abs(ev.getX() - mDownX);
				if(!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY))
				{
					startDrag(ev);
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch(ev.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				onDown(ev);
				break;

			case MotionEvent.ACTION_MOVE:
				if(!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop)
				{
					startDrag(ev);
				}
				if(mDragging)
				{
					final int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
					final int x = getScrollX() + Math.round(mLastX - ev.getX());
					scrollTo(Math.max(0, Math.min(maxX, x)), 0);
					mLastX = ev.getX();
				}
				break;

			case MotionEvent.ACTION_UP:
				// A quarter of the width moves one screen
				final float distance = mDownX - ev.getX();
				final int threshold = getWidth() / 4;
				int target = mCurrentScreen;
				if(distance > threshold)
				{
					target = mCurrentScreen + 1;
				}
				else if(distance < -threshold)
				{
					target = mCurrentScreen - 1;
				}
				snapToScreen(target, true);
				mDragging = false;
				break;

			case MotionEvent.ACTION_CANCEL:
				snapToScreen(mCurrentScreen, true);
				mDragging = false;
				break;
		}
		return true;
	}

	private void onDown(MotionEvent ev)
	{
		mDownX = ev.getX();
		mDownY = ev.getY();
		mLastX = mDownX;
		mDragging = false;
	}

	private void startDrag(MotionEvent ev)
	{
		mDragging = true;
		mLastX = ev.getX();
		mScroller.abortAnimation();
	}

	/**
	 * Listener for changes of the position.
	 */
	public interface OnScrollListener
	{
		/**
		 * @param screenFraction position in screens, e.g. 2.0 for the third screen
		 */
		void onScroll(float screenFraction);
	}
}
