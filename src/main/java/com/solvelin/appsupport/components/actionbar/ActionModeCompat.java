package com.solvelin.appsupport.components.actionbar;

import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.recyclable.AdapterWrapper;
import com.solvelin.appsupport.components.ListViewWrapper;
import com.solvelin.appsupport.runnables.Runnable2;

import java.util.ArrayList;

/**
 * Manage an ActionModeListener (when opened, closed, reopened, etc etc)
 */
public class ActionModeCompat
{
	protected BaseActivity<?, ?, ?> activity;

	// currently active state
	protected ActionModeListener actionModeListener;

	// states to restore when the current one is closed
	protected ArrayList<ActionModeListener> statesHistory = new ArrayList<>();

	/**
	 * Set by onActivityDetach and cleared by every startActionMode call.
	 */
	protected boolean pendingDetachDestroy = false;

	public ActionModeCompat(BaseActivity<?, ?, ?> activity)
	{
		this.activity = activity;
	}

	/**
	 * Prepare a listView to act multi-select (open and use an actionMode when an item is longClicked).
	 * The actionMode will be closed whenever no items are selected.
	 *
	 * @param onItemSelected runs for the tapped item when actionMode is NOT active. Often useful for displaying details about it.
	 */
	@Deprecated
	public <T> void prepareListViewForMultiSelect(
			OnListItemClickListener<T> onItemSelected, ListActionModeListener listActionModeListener)
	{
		prepareListViewForMultiSelect(new ListViewWrapper(listActionModeListener.listView),
				onItemSelected, listActionModeListener);
	}

	public <T> void prepareListViewForMultiSelect(
			ListViewWrapper lw,
			final OnListItemClickListener<T> onItemSelected, final ListActionModeListener listActionModeListener)
	{
		// Fails here because a null listener would be dereferenced right away.
		if (listActionModeListener == null)
			throw new Error("invalid listActionModeListener=" + listActionModeListener);

		final AdapterWrapper adapter = listActionModeListener.adapter;
		ListActionModeListener.setAdapter(lw, adapter);
		// Selection is tracked by the listener, not by the list's own choice mode, so a list with
		// a built-in choice mode is rejected.
		if (lw.getChoiceMode() != AbsListView.CHOICE_MODE_NONE)
			throw new Error("Invalid listView.getChoiceMode()=" + lw.getChoiceMode() +
					". Must be AbsListView.CHOICE_MODE_NONE");

		lw.setOnTouchListeners(activity, new AdapterView.OnItemClickListener()
		{
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The tap toggles the item even with no action mode open; the next branch clears
				// that selection again.
				listActionModeListener.setChecked(position, !listActionModeListener.isChecked(position));
				if (listActionModeListener.actionMode == null)
				{
					// With no action mode open, a tap selects nothing and only reports the item to
					// onItemSelected.
					deselectIfList(listActionModeListener);
					if (onItemSelected != null)
					{
						@SuppressWarnings("unchecked")
						T item = (T)adapter.getItem(position);
						onItemSelected.onListItemClick(item);
					}
				}
				else
					updateSelectionListenerVisibility(listActionModeListener, position);

				adapter.notifyDataSetChanged();
			}
		}, new AdapterView.OnItemLongClickListener()
		{
			@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				processItemLongClick(listActionModeListener, adapter, position);
				return true;
			}
		});
	}

	public void processItemLongClick(ListActionModeListener listActionModeListener, AdapterWrapper adapter, int position)
	{
		// A long press while no action mode is open starts a fresh selection with only this item.
		if (listActionModeListener.actionMode == null)
			listActionModeListener.deselect();

		listActionModeListener.setChecked(position, !listActionModeListener.isChecked(position));
		updateSelectionListenerVisibility(listActionModeListener, position);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Opens the action mode when the first item is selected, refreshes the title and menu while
	 * items remain, and closes it when the selection is empty.
	 */
	protected void updateSelectionListenerVisibility(
			final ListActionModeListener listActionModeListener, final Integer position)
	{
		int sel = listActionModeListener.countSelected();

		if (sel > 0)
		{
			if (listActionModeListener.actionMode == null)
			{
				// The title is set after the mode starts, because actionMode is still null until
				// startActionMode returns.
				listActionModeListener.setOnStartedActionModeListener(new Runnable()
				{
					@Override public void run()
					{
						if (listActionModeListener.actionMode != null)
						{
							Object item = listActionModeListener.adapter.getItem(position);
							// When the item is null the title shows its position instead, e.g.
							// "item at 3 is null".
							listActionModeListener.actionMode.setTitle(
									item != null ? item.toString() :
											"item at " + position + " is " + item);
						}
					}
				});
				listActionModeListener.setOnDoneActionModeListener(new Runnable()
				{
					@Override public void run()
					{
						listActionModeListener.closeListActionMode();
					}
				});
				// Saves any other open mode in the history so it comes back when this selection
				// ends.
				startActionMode(listActionModeListener, false, true);
			}
			else
			{
				// Example: 3 items selected gives the title "3 selected"; 1 item shows that item's
				// own text.
				listActionModeListener.actionMode.setTitle(
						sel > 1 ? sel + " selected" :
								listActionModeListener.getFirstSelected().toString());
				Menu menu = listActionModeListener.actionMode.getMenu();
				menu.clear();
				listActionModeListener.onCreateActionMode(listActionModeListener.actionMode, menu);
			}
		}
		else // no more items
			closeActionMode();
	}

	/**
	 * Sets the current state, without starting or closing any actionMode.
	 *
	 * @param newState state to be set.
	 */
	public void setState(ActionModeListener newState)
	{
		this.actionModeListener = newState;
	}

	public ActionModeListener getActionModeListener()
	{
		return actionModeListener;
	}

	protected void closePreviousIfNecessary(ActionModeListener newState, boolean addToHistory)
	{
		// close current state actionMode, if any
		if (actionModeListener != null && actionModeListener.actionMode != null)
		{
			ActionModeListener previousState = actionModeListener;
			// Closing runs the previous state's onClosed callback with newState, so it can tell a
			// replacement from a plain close.
			closeActionMode(newState, true, false);

			// add the previous state to the history
			if (newState != null && addToHistory)
				statesHistory.add(previousState);
		}
	}

	/**
	 * Starts a new action mode, as specified by the newState.
	 *
	 * @param newState         new state to start.
	 * @param forceRestart     close the previous state and start a new one, even if previous and new are the same listener
	 * @param savePreviousInHistory should save the currently active state to the history, so it can be restored later?
	 */
	public void startActionMode(ActionModeListener newState, boolean forceRestart, boolean savePreviousInHistory)
	{
		if (newState == null)
			throw new Error("newState=" + newState);

		boolean open = isActionModeOpened();
		// if the same listener is already open, only its menu may need to be recreated
		// (ex: items are being deselected and the menu changed, without closing the actionMode)
		boolean sameListener = open && actionModeListener == newState;
		// The same listener being open again never adds itself to the history.
		boolean restartActionMode = !sameListener;
		if (!restartActionMode)
			savePreviousInHistory = false;
		if (!restartActionMode && !forceRestart)
		{
			if (open)
			{
				Menu menu = actionModeListener.actionMode.getMenu();
				menu.clear();
				actionModeListener.onCreateActionMode(actionModeListener.actionMode, menu);
			}
		}
		else
		{
			// remember previous list selection items
			ActionModeListener previousListActionModeListener = actionModeListener;

			closePreviousIfNecessary(newState, savePreviousInHistory);

			// Turned off while the new mode starts, so the old mode's destroy callback does not
			// run the close logic a second time; it is turned back on afterwards.
			if (previousListActionModeListener != null)
				previousListActionModeListener.runCloseActionModeOnDestroy = false;

			// start the actionMode
			newState.actionMode = activity.menuToolbar.startActionMode(newState);

			if (previousListActionModeListener != null)
				previousListActionModeListener.runCloseActionModeOnDestroy = true;

			// Set only after startActionMode returns, so the onStarted callback below sees the new
			// state and its actionMode.
			actionModeListener = newState;

			if (actionModeListener.onStartedActionModeListener != null)
				actionModeListener.onStartedActionModeListener.run();

			// update close button
			ImageView close_button = (ImageView)activity.findViewById(R.id.action_mode_close_button);
			if (close_button != null)
			{
				// Priority: explicit drawable, then a positive resource id, then the default back
				// arrow.
				if (actionModeListener.closeButtonIconDrawable != null)
					close_button.setImageDrawable(actionModeListener.closeButtonIconDrawable);
				else if (actionModeListener.closeButtonIconResId > 0)
					close_button.setImageResource(actionModeListener.closeButtonIconResId);
				else
					close_button.setImageResource(R.drawable.ic_arrow_back_black_24dp);
			}
		}

		// there is no more pending actionMode detach destroy
		pendingDetachDestroy = false;
	}

	/**
	 * A custom done handler replaces the default close; the default close leaves the history in
	 * place.
	 */
	public void triggerOnDoneEvents()
	{
		if (actionModeListener != null)
		{
			if (actionModeListener.onDoneActionModeListener != null)
				actionModeListener.onDoneActionModeListener.run();
			else
				closeActionMode(null, false, false);
		}
	}

	public void closeActionMode()
	{
		closeActionMode(null);
	}

	protected void closeActionMode(ActionModeListener newState)
	{
		closeActionMode(newState, true, false);
	}

	protected void closeActionMode(ActionModeListener newState, boolean closeUI, boolean closedByUser)
	{
		if (actionModeListener != null && actionModeListener.actionMode != null)
		{
			if (closeUI)
			{
				// Suppresses the listener's destroy path while finish() runs, so closing is not
				// run twice.
				actionModeListener.runCloseActionModeOnDestroy = false;
				actionModeListener.actionMode.finish();
				actionModeListener.runCloseActionModeOnDestroy = true;
			}

			// Read before the state is cleared, because the field is no longer reachable
			// afterwards.
			Runnable2<ActionModeListener, Boolean> onClosedActionModeListener
					= actionModeListener.onClosedActionModeListener;

			// Checked again because finish() may already have cleared actionMode through a
			// callback.
			if (actionModeListener.actionMode != null)
			{
				deselectIfList(actionModeListener);
				actionModeListener.actionMode = null;
				actionModeListener = null;
			}

			// run this after the listener is closed
			if (onClosedActionModeListener != null)
				onClosedActionModeListener.run(newState, closedByUser);

			// activate the previous state from history, if any, unless a new state takes over
			if (newState == null && statesHistory.size() > 0)
			{
				int pos = statesHistory.size() - 1;
				ActionModeListener h = statesHistory.get(pos);
				statesHistory.remove(pos);
				// false, false: the restored state is not saved again, so the history only shrinks
				// here.
				startActionMode(h, false, false);
			}
		}
	}

	protected void deselectIfList(ActionModeListener actionModeListener)
	{
		if (actionModeListener instanceof ListActionModeListener)
			((ListActionModeListener)actionModeListener).deselect();
	}

	public boolean isActionModeOpened()
	{
		// Counts as open only when a state exists and its mode has actually started.
		return getActionModeListener() != null && getActionModeListener().actionMode != null;
	}

	public void onActivityDetach()
	{
		pendingDetachDestroy = true;
	}

	/**
	 * Listen for clicks on the list
	 */
	public interface OnListItemClickListener<T>
	{
		public void onListItemClick(T object);
	}
}
