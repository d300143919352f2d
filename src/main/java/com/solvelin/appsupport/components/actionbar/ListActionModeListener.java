package com.solvelin.appsupport.components.actionbar;

import android.widget.AbsListView;

import com.solvelin.appsupport.adapter.recyclable.AdapterWrapper;
import com.solvelin.appsupport.components.ListViewWrapper;

import java.util.TreeSet;

/**
 * Multi-select state of a list, grid or RecyclerView: the checked positions of its adapter.
 */
public class ListActionModeListener
		extends ActionModeListener
{
	/** Null for a RecyclerView (it is given to ActionModeCompat in a ListViewWrapper). */
	public AbsListView listView;
	public AdapterWrapper adapter;
	/**
	 * Sorted, so first() is the lowest position. The positions are not shifted when adapter items
	 * are inserted or removed.
	 */
	protected TreeSet<Integer> checkedPositions = new TreeSet<>();

	public ListActionModeListener(ActionModeCompat actionModeCompat, AbsListView listView, AdapterWrapper adapter)
	{
		super(actionModeCompat);
		this.listView = listView;
		this.adapter = adapter;
	}

	public static void setAdapter(ListViewWrapper lw, AdapterWrapper adapter)
	{
		// Passes the raw BaseAdapter or RecyclerView.Adapter to the wrapper.
		lw.setAdapter(adapter.getAdapter());
	}

	public void setChecked(int position, boolean checked)
	{
		// Adding a position twice, or removing one that is not checked, has no effect.
		if (checked)
			checkedPositions.add(position);
		else
			checkedPositions.remove(position);
	}

	public boolean isChecked(int position)
	{
		return checkedPositions.contains(position);
	}

	public void deselect()
	{
		checkedPositions.clear();
	}

	public int countSelected()
	{
		return checkedPositions.size();
	}

	/**
	 * @return the item at the lowest checked position, null when none is checked
	 */
	public Object getFirstSelected()
	{
		return checkedPositions.isEmpty() ? null : adapter.getItem(checkedPositions.first());
	}

	public void setOnStartedActionModeListener(Runnable onStartedActionModeListener)
	{
		this.onStartedActionModeListener = onStartedActionModeListener;
	}

	public void setOnDoneActionModeListener(Runnable onDoneActionModeListener)
	{
		this.onDoneActionModeListener = onDoneActionModeListener;
	}

	/**
	 * Closes the mode and clears the selection shown by the rows.
	 */
	public void closeListActionMode()
	{
		// The mode closes first and the selection is cleared after; the redraw then shows no
		// checked row.
		actionModeCompat.closeActionMode();
		deselect();
		adapter.notifyDataSetChanged();
	}
}
