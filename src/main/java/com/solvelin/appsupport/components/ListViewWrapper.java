/*
 * Gives one API for click listeners, adapters and choice mode over either an AbsListView or a
 * RecyclerView, depending on which constructor was used; the other field stays null. Each method
 * checks which view is set and forwards the call, casting to ListView or GridView first where
 * those are handled separately. The RecyclerView gets item clicks through an
 * OnRecyclerItemTouchListener built from the same AdapterView listeners, and has no choice mode
 * support here.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solvelin.appsupport.components.helper.OnRecyclerItemTouchListener;

/**
 * Wrapper class for ListView / GridView / RecyclerView.
 */
public class ListViewWrapper {
	protected AbsListView absListView;
	protected RecyclerView recyclerView;
	
	public ListViewWrapper(AbsListView absListView) {
		this.absListView = absListView;
	}
	
	public ListViewWrapper(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
	}
	
	public void setOnTouchListeners(Context context, AdapterView.OnItemClickListener clickListener,
			AdapterView.OnItemLongClickListener longClickListener) {
		// RecyclerView has no item-click listener API, so clicks are routed through an added touch
		// listener instead. Each call adds one more listener.
		if (absListView != null) {
			absListView.setOnItemClickListener(clickListener);
			absListView.setOnItemLongClickListener(longClickListener);
		} else if (recyclerView != null)
			recyclerView.addOnItemTouchListener(new OnRecyclerItemTouchListener(context,
					clickListener, longClickListener));
	}
	
	public void setAdapter(ListAdapter adapter) {
		if (absListView instanceof ListView)
			((ListView) absListView).setAdapter(adapter);
		else if (absListView instanceof GridView)
			((GridView) absListView).setAdapter(adapter);
		else
			absListView.setAdapter(adapter);
	}
	
	public void setAdapter(RecyclerView.Adapter<?> adapter) {
		recyclerView.setAdapter(adapter);
	}
	
	public void setAdapter(Object adapter) {
		// Dispatches on the adapter's runtime type so callers can pass either kind of adapter.
		// Null and any other type are rejected with IllegalArgumentException.
		if (adapter == null)
			throw new IllegalArgumentException("invalid adapter=" + adapter);
		if (adapter instanceof ListAdapter)
			setAdapter((ListAdapter) adapter);
		else if (adapter instanceof RecyclerView.Adapter)
			setAdapter((RecyclerView.Adapter<?>) adapter);
		else
			throw new IllegalArgumentException("unsupported adapter class: "
					+ adapter.getClass());
	}
	
	public int getChoiceMode() {
		if (absListView != null) {
			if (absListView instanceof ListView)
				return ((ListView) absListView).getChoiceMode();
			else if (absListView instanceof GridView)
				return ((GridView) absListView).getChoiceMode();
			else
				return absListView.getChoiceMode();
		} else if (recyclerView != null)
			;
		// Reached for a RecyclerView or when neither view is set, so both of those cases report
		// CHOICE_MODE_NONE.
		return AbsListView.CHOICE_MODE_NONE;
	}
	
	public void setChoiceMode(int choiceMode) {
		// For a RecyclerView the call has no effect.
		if (absListView != null) {
			if (absListView instanceof ListView)
				((ListView) absListView).setChoiceMode(choiceMode);
			else if (absListView instanceof GridView)
				((GridView) absListView).setChoiceMode(choiceMode);
			else
				absListView.setChoiceMode(choiceMode);
		} else if (recyclerView != null)
			;
	}
}
