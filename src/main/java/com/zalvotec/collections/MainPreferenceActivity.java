/*
 * Preference screen class returned by MainActivity.getPreferenceClass; its onCreatePrefereces hook
 * adds no preferences.
 */
package com.zalvotec.collections;

import android.content.SharedPreferences;
import android.preference.PreferenceFragment;

import com.solvelin.appsupport.activity.PreferenceBaseActivity;

public class MainPreferenceActivity extends PreferenceBaseActivity
{

	@Override
	public void onCreatePrefereces(PreferenceFragment fragment, SharedPreferences sharedPreferences)
	{

	}

}
