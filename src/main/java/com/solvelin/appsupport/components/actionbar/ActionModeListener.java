package com.solvelin.appsupport.components.actionbar;

import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.appsupport.runnables.Runnable2;

/**
 * One state of the toolbar action mode, managed by ActionModeCompat.
 * Subclasses fill the menu in onCreateActionMode (it is also called again to rebuild it) and
 * handle its items in onActionItemClicked.
 */
public class ActionModeListener
		implements ActionMode.Callback
{
	protected ActionModeCompat actionModeCompat;

	/** The open mode, null while this state is closed. */
	public ActionMode actionMode;

	/** False while ActionModeCompat finishes the mode itself. */
	public boolean runCloseActionModeOnDestroy = true;

	public Runnable onStartedActionModeListener;
	/** Replaces the default close when the user closes the mode. */
	public Runnable onDoneActionModeListener;
	/** Runs after the state is closed, with the state that replaces it (or null) and whether the user closed it. */
	public Runnable2<ActionModeListener, Boolean> onClosedActionModeListener;

	public Drawable closeButtonIconDrawable;
	public int closeButtonIconResId;

	public ActionModeListener(ActionModeCompat actionModeCompat)
	{
		this.actionModeCompat = actionModeCompat;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		// Returning true lets the mode start. Overrides that fill the menu must keep returning
		// true.
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		// Returning false means nothing in the menu was updated.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		// Returning false means no item click is handled here.
		return false;
	}

	/**
	 * The user closed the mode (close button or back).
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		// This is skipped while ActionModeCompat ends the mode itself, so done events fire only
		// for user closes.
		if (runCloseActionModeOnDestroy)
			actionModeCompat.triggerOnDoneEvents();
	}
}
