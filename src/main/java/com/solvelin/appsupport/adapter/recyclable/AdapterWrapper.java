package com.solvelin.appsupport.adapter.recyclable;

import androidx.recyclerview.widget.RecyclerView;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Wrapper for the adapter of a ListView / GridView or a RecyclerView (the adapter side of
 * ListViewWrapper).
 */
public class AdapterWrapper
{
	protected BaseAdapter listAdapter;
	protected RecyclerView.Adapter<?> recyclerAdapter;
	protected List<?> recyclerItems;

	public AdapterWrapper(BaseAdapter listAdapter)
	{
		this.listAdapter = listAdapter;
	}

	/**
	 * @param items the list the RecyclerView adapter shows (it has no getItem of its own)
	 */
	public AdapterWrapper(RecyclerView.Adapter<?> recyclerAdapter, List<?> items)
	{
		this.recyclerAdapter = recyclerAdapter;
		this.recyclerItems = items;
	}

	public Object getAdapter()
	{
		// Exactly one adapter is set, depending on the constructor used.
		return listAdapter != null ? listAdapter : recyclerAdapter;
	}

	public Object getItem(int position)
	{
		// For a RecyclerView, position indexes the given list, which must be the list that adapter
		// shows.
		return listAdapter != null ? listAdapter.getItem(position) : recyclerItems.get(position);
	}

	public void notifyDataSetChanged()
	{
		// When listAdapter is null, recyclerAdapter must be set.
		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();
		else
			recyclerAdapter.notifyDataSetChanged();
	}
}
