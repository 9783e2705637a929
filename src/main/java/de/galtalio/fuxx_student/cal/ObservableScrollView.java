package de.galtalio.fuxx_student.cal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every change of its scroll position to a listener.
 */
public class ObservableScrollView extends ScrollView
{
	// Called on every scroll change, may be null
	private OnScrollListener mOnScrollListener;

	public ObservableScrollView(Context context)
	{
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if(mOnScrollListener != null)
		{
			mOnScrollListener.onScrollChanged(this);
		}
	}

	public void setOnScrollListener(OnScrollListener listener)
	{
		mOnScrollListener = listener;
	}

	/**
	 * Listener for scroll changes.
	 */
	public interface OnScrollListener
	{
		void onScrollChanged(ObservableScrollView view);
	}
}
