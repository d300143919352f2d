/*
 * Turns raw RecyclerView touches into AdapterView-style click and long-click callbacks through a
 * GestureDetector, and shows the touched row as pressed while the finger is down.
 * onInterceptTouchEvent records the RecyclerView and forwards each event to the detector. The
 * gesture callbacks find the child under the touch and report its adapter position. The pressed
 * row is cleared on tap, long press, scroll or cancel.
 */
package com.solvelin.appsupport.components.helper;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.solvelin.appsupport.components.LinearLayoutCompat;

public class OnRecyclerItemTouchListener
		implements RecyclerView.OnItemTouchListener
{
	/**
	 * Only LinearLayoutCompat rows are tracked; rows of other types get no pressed state.
	 */
	protected LinearLayoutCompat pressedView;
	GestureDetector mGestureDetector;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener;
	private RecyclerView recView;

	public OnRecyclerItemTouchListener(Context context, final AdapterView.OnItemClickListener onItemClickListener)
	{
		this(context, onItemClickListener, null);
	}

	public OnRecyclerItemTouchListener(
			Context context, final AdapterView.OnItemClickListener onItemClickListener,
			AdapterView.OnItemLongClickListener onItemLongClickListener)
	{
		this.mOnItemClickListener = onItemClickListener;
		this.mOnItemLongClickListener = onItemLongClickListener;
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				View child = recView.findChildViewUnder(e.getX(), e.getY());
				if (child != null)
					pressView(child);

				return super.onDown(e);
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				if (mOnItemClickListener != null)
				{
					View childView = recView.findChildViewUnder(e.getX(), e.getY());

					if (childView != null)
						mOnItemClickListener.onItemClick(
								null, childView, recView.getChildAdapterPosition(childView), 0);
				}

				unpressView();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				super.onLongPress(e);

				if (mOnItemLongClickListener != null)
				{
					View childView = recView.findChildViewUnder(e.getX(), e.getY());
					if (childView != null)
						mOnItemLongClickListener.onItemLongClick(
								null, childView, recView.getChildAdapterPosition(childView), 0);
				}
				unpressView();
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				// Scrolling clears the pressed look, so a dragged row does not stay highlighted.
				unpressView();
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
		});
	}

	protected void pressView(View view)
	{
		if (view instanceof LinearLayoutCompat)
		{
			pressedView = (LinearLayoutCompat)view;
			pressedView.setChecked(true);
		}
	}

	protected void unpressView()
	{
		if (pressedView != null)
		{
			pressedView.setChecked(false);
			pressedView = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event)
	{
		// recView is refreshed before each event reaches the detector, so the gesture callbacks
		// query the RecyclerView delivering the touches.
		recView = rv;
		// A cancelled gesture never reaches the tap or long-press callbacks, so the pressed row is
		// cleared here directly.
		if (event.getAction() == MotionEvent.ACTION_CANCEL)
			unpressView();
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e)
	{
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
	{
	}
}
