package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Custom GridView which sends an event when changed its size
 */
public class GalleryView extends GridView
{
	public interface OnSizeChangedListener
	{
		/**
		 * Called when the view changes size.
		 *
		 * @param w    The new width of the view.
		 * @param h    The new height of the view.
		 * @param ow   The old width of the view.
		 * @param oh   The old height of the view.
		 */
		void onSizeChanged(int w, int h, int ow, int oh);
	}

	public OnSizeChangedListener mOnSizeChanged = null;

	public GalleryView(Context context)
	{
		super(context);
	}

	public GalleryView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public GalleryView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener)
	{
		mOnSizeChanged = onSizeChangedListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh)
	{
		super.onSizeChanged(w, h, ow, oh);
		// Read into a local once so the null check and the call use the same listener.
		OnSizeChangedListener listener = mOnSizeChanged;
		if (null != listener)
		{
			listener.onSizeChanged(w, h, ow, oh);
		}
	}
}
