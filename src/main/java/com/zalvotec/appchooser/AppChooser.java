package com.zalvotec.appchooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.solvelin.appsupport.helper.AH;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands an intent to one of the integrated apps that accept it.
 */
public class AppChooser
{
	/**
	 * Starts the intent in the matching app, asking the user to pick when several match. An app that
	 * is not installed opens its market page instead.
	 *
	 * @param requestCode   negative: no result is expected
	 * @param installedOnly leave out the apps that are not installed
	 * @param alwaysAsk     ask the user even when only one app matches
	 */
	public static void startActivity(final Activity activity, List<App> apps, final Intent intent, final int requestCode,
			boolean installedOnly, boolean alwaysAsk)
	{
		// Keeps the order of apps, so the dialog lists them in that order and "which" indexes into
		// this same list.
		final List<App> matching = new ArrayList<App>();
		for(App app : apps)
			if(app.accepts(intent) && (!installedOnly || isInstalled(activity, app)))
				matching.add(app);
		// No match: nothing is started and nothing is shown.
		if(matching.isEmpty())
			return;
		// A single match starts at once unless alwaysAsk is set. With installedOnly false it may
		// be an app that only opens its market page.
		if(matching.size() == 1 && !alwaysAsk)
		{
			start(activity, matching.get(0), intent, requestCode);
			return;
		}
		String[] titles = new String[matching.size()];
		for(int i = 0; i < titles.length; i++)
			titles[i] = matching.get(i).title;
		new AlertDialog.Builder(activity).setItems(titles, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				start(activity, matching.get(which), intent, requestCode);
			}
		}).show();
	}

	private static boolean isInstalled(Activity activity, App app)
	{
		try
		{
			// Flags 0: only whether the package is known matters.
			activity.getPackageManager().getPackageInfo(app.packageName, 0);
			return true;
		} catch(PackageManager.NameNotFoundException ex)
		{
			return false;
		}
	}

	private static void start(Activity activity, App app, Intent intent, int requestCode)
	{
		// Installation is checked again here, since the dialog may be answered later. The copied
		// intent gets the explicit component, so the caller's intent is left unchanged.
		if(isInstalled(activity, app))
			activity.startActivityForResult(new Intent(intent).setClassName(app.packageName, app.activityClassName), requestCode);
		else
			AH.launchMarketUrl(activity, app.packageName);
	}
}
