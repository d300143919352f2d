package com.solvelin.appsupport.activity;

import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.widget.LinearLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.payment.AdManagerEventsListener;
import net.jodah.typetools.TypeResolver;

public abstract class ContentBaseActivity<
		APP extends BaseApplication<?>,
		F extends BaseContentFragment<?, ?>,
		DF extends BaseDrawerFragment<?>,
		AS extends BaseActivityState>
	extends BaseActivity<APP, DF, AS>
		implements AdManagerEventsListener
{
	public F frag;

	@Override
	protected int getLayoutId()
	{
		return hasDrawer() ? R.layout.activity_basic_content_with_drawer : R.layout.activity_basic_content;
	}

	@Override
	protected void onPostCreate( Bundle savedInstanceState)
	{
		super.onPostCreate( savedInstanceState);

		// R.layout.activity_basic_content 's  R.id.container exists at this time
		if (frag != null && !frag.initialised)
			frag.onInitFinished();
	}

	@Override
	protected LinearLayout getAdHolderView()
	{
		if (frag != null && frag.getView() != null)
			return (LinearLayout) frag.getView().findViewById(R.id.adHolder);
		return null;
	}


	@Override
	protected void initContentLayout()
	{
		super.initContentLayout();

		initFragment();
	}

	@Override
	public void onDrawerItemSelected(int position)
	{
		super.onDrawerItemSelected(position);

		if (frag != null)
			frag.onDrawerItemSelected(position);
	}


	@Override
	protected void onDestroy()
	{
		frag = null;

		super.onDestroy();
	}

	protected void initFragment()
	{
		final FragmentManager fm = getSupportFragmentManager();

		// check if exists, because this code may have run before (onCreate on rotation)
		frag = (F)fm.findFragmentByTag("frag");
		if (frag == null)
		{
			frag = getNewFragment();

			// A subclass may return null to add no fragment at all.
			if (frag != null)
			{
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.container, frag, "frag");
				ft.commit();
			}
		}
	}

	// return the new fragment to be added to the activity if no  fragment exists.<br>
	// if you override this method make sure you append  stuff to the activity if necessary, other than the fragment
	// overridden version may not call super, if you have to add the fragment yourself, using  custom params
	protected F getNewFragment()
	{
		F f = null;

		try
		{
			// Index 1 is the F type argument of ContentBaseActivity; the resolved class needs an
			// accessible no-argument constructor or this throws.
			f = this.<F>_getBasicActivityGenericType(1).newInstance();
		}
		catch (InstantiationException e)
		{
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}

		return f;
	}

	private <T> Class<T> _getBasicActivityGenericType(int genericIndex)
	{
		return (Class<T>) TypeResolver.resolveRawArguments(ContentBaseActivity.class, getClass())[genericIndex];
	}
}
