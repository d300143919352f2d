package com.solvelin.appsupport.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import com.solvelin.appsupport.adapter.item.ThumbItem;

// A selectable tab item that owns its own view inside a parent view
public class BaseTabItem<TF extends TabbedBaseContentFragment<? extends BaseTabItem<?>, ?, ? extends TabbedContentBaseActivity<?, ?, ?, ?, ?>>> extends ThumbItem
{
	/**
	 * The Base fragment
	 */
	public TF frag;
	/**
	 * The activity
	 */
	public TabbedContentBaseActivity<?, ?, ?, ?, ?> activity;
	/**
	 * Current context
	 */
	public Context ct;
	/**
	 * The parent View
	 */
	protected ViewGroup parentView;

	/**
	 * The View of this item
	 */
	protected View view;


    /**
     * The activity and context are taken from the fragment, so frag.activity must already be set
     * when the item is built.
     */
    public BaseTabItem(TF frag, String name)
	{
		this.frag = frag;
		this.activity = frag.activity;
		this.ct = frag.activity;
		this.name = name;
	}

    /**
	 * Returns the view of this item
	 */
	public View getView()
	{
		return view;
	}

    /**
	 * Create a view and add it to the passedParentView
	 * @param passedParentView may be null (in this case the passedParentView is the view parentView of the item)
	 */
	public void rebuildViews(ViewGroup passedParentView)
	{
		rebuildViews(passedParentView, false);
	}

	public void rebuildViews(ViewGroup passedParentView, boolean newViewOnTop)
	{
		// Create a view
		View oldView = view;
		view = createView();

		if (view == null)
			throw new Error("invalid view=" + view);	// should not be null


		ViewParent parentViewParent = oldView != null ? oldView.getParent() : null;


		// Always set a valid parentView
		if (passedParentView == null && parentViewParent != null) // Assume the current viewParent if null passedParentView
            passedParentView = (ViewGroup)parentViewParent;
		parentView = passedParentView;




		// Add this view to passedParentView
		if (parentView != null)
		{
			// Check and remove from the old viewParent
			if (parentViewParent != null)
                ((ViewGroup)parentViewParent).removeView(oldView);


			// Add to the new viewParent
			passedParentView.addView(view, newViewOnTop ? 0 : passedParentView.getChildCount(), getViewLayoutParams());
		}


		// Set selection state again so that the view visibility is updated
		setSelected(selected);
	}

	protected ViewGroup.LayoutParams getViewLayoutParams()
	{
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}


	/**
	 * Change the selectionState this item.<br>
	 * Based on this state, the view visibility is updated
	 * @param selected  set flag
	 */
    @Override
	public void setSelected(boolean selected)
	{
		if (view == null)
			throw new Error("invalid view=" + view);	// should not exist without a view

		this.selected = selected;

		// update item visibility
		setVisibility(isViewVisible());
	}

	public void setVisibility(boolean visible)
	{
		if (view != null)
	        view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	// The view is visible when the item is selected
	protected boolean isViewVisible()
	{
		return selected;
	}

    public void destroy()
	{
		// Remove the view
		if (parentView != null)
		{
			parentView.removeView(view);
			parentView = null;
		}

		// Clears references so the item does not keep the activity alive after destroy; later
		// calls to setSelected will throw.
		ct = null;
		frag = null;
	    view = null;
		activity = null;
	}



	public View createView()
	{
		final EditText et = new EditText(ct);
		et.setText("Sample content\nfor " + name);
		return et;
	}
}
