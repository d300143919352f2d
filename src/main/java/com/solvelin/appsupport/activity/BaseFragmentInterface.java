package com.solvelin.appsupport.activity;

/**
 * What a content fragment offers its activity.
 */
public interface BaseFragmentInterface
{
	/**
	 * Whether the fragment has finished setting itself up.
	 */
	boolean isInitialised();

	/** Forwarded from the activity's drawer. */
	void onDrawerItemSelected(int id);
}
