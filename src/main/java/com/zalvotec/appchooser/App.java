package com.zalvotec.appchooser;

import android.content.Intent;

/**
 * An app that can take over from this one: its package, the activity to start and what it accepts.
 */
public class App
{
	/**
	 * The text of this app's entry in the chooser dialog.
	 */
	public String title;
	// name of a drawable resource
	public String iconName;
	public String packageName;
	public String activityClassName;
	public IFilter[] filters;

	public App(String title, String iconName, String packageName, String activityClassName, IFilter[] filters)
	{
		this.title = title;
		this.iconName = iconName;
		this.packageName = packageName;
		this.activityClassName = activityClassName;
		this.filters = filters;
	}

	/**
	 * True when any filter matches. An empty filter array accepts nothing, and a null one throws.
	 */
	public boolean accepts(Intent intent)
	{
		for(IFilter filter : filters)
			if(filter.matches(intent))
				return true;
		return false;
	}
}
