/*
 * Adds a checked flag to a LinearLayout. setChecked refreshes the drawable state, and
 * onCreateDrawableState then adds state_checked, so selector drawables can show the check.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout with a checked state, shown through its drawables as state_checked.
 */
public class LinearLayoutCompat
		extends LinearLayout
{
	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

	private boolean checked;

	public LinearLayoutCompat(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		// Refreshing only on a real change avoids rebuilding the drawable state for repeated calls
		// with the same value.
		if (this.checked != checked)
		{
			this.checked = checked;
			refreshDrawableState();
		}
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace)
	{
		// The one extra slot leaves room for mergeDrawableStates to append state_checked to the
		// platform's states.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked)
			mergeDrawableStates(state, CHECKED_STATE_SET);
		return state;
	}
}
