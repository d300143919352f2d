/*
 * Base settings activity that uses the settings layout with no drawer, shows the about dialog and
 * reports ad-preference changes to analytics. BasePreferenceFragment casts its host to this class
 * and calls onCreatePrefereces once its titles are translated. The fragment registers this
 * activity as a shared-preference listener in onResume and unregisters it in onPause, so changes
 * are only reported while the screen is in the foreground. The fragment's version item calls
 * showDialog(DIALOG_ABOUT_APP), which reaches onCreateDialog and builds its content from
 * getAboutAppDialogView.
 */
package com.solvelin.appsupport.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceFragment;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ARH;
import com.zalvotec.analytics.A;

import java.util.Locale;

public abstract class PreferenceBaseActivity extends BaseActivity<BaseApplication, BaseDrawerFragment<?>, BaseActivityState> implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Used as a case label in onCreateDialog; that only compiles because a final field with a
	 * constant initializer is a compile-time constant.
	 */
	public final int DIALOG_ABOUT_APP = 0;


	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_settings;
	}


	// Preference access
	@Override
	public Class<?> getPreferenceClass()
	{
		return PreferenceBaseActivity.class;
	}

	/**
	 * Called from the fragment's onCreate after titles are set and before it wires its own items,
	 * so subclasses can add or adjust preferences first.
	 */
	public abstract void onCreatePrefereces(PreferenceFragment fragment, SharedPreferences sPrefs);

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Only these two keys are reported; changes to any other key are ignored.
		if (key.equals("show_ads"))
		{
			boolean showAds = sharedPreferences.getBoolean("show_ads", false);
			A.sendBehaviorEvent("show_ads changed", showAds ? "enabled ads" : "disabled ads");
		}
		else if (key.equals("sett_ad_type"))
		{
			String adType = sharedPreferences.getString("sett_ad_type", null);
			A.sendBehaviorEvent("sett_ad_type changed", adType);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toolbar home button closes the settings screen instead of navigating up.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public String t(int id)
	{
		return getResources().getString(id);
	}

	@Override
	protected boolean hasDrawer()
	{
		return false;
	}

	protected View getAboutAppDialogView()
	{
		final ScrollView layout = (ScrollView) getLayoutInflater().inflate(R.layout.dialog_about_app, null);
		layout.setBackgroundColor(AH.getCurrentThemeAttrColor(this, R.attr.dialogBackgroundColor));

		final TextView appmessage = (TextView) layout.findViewById(R.id.appMessage);
		// Append version name and device info
		try
		{
			// Free heap of the running VM, not the device's free RAM.
			final long freeMemory = Runtime.getRuntime().freeMemory();

			final PackageInfo pInfo = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
			// Same text as the version item's summary in the fragment.
			String message = t(R.string.t_app_title) + " " + getResources().getString(R.string.t_version) + " " + pInfo.versionName;

			final DisplayMetrics dm = getResources().getDisplayMetrics();
			final Locale l = Locale.getDefault();

			message += "\nPackage: " + getPackageName();
			message += "\nLanguage: " + l.getDisplayLanguage() + " (" + l.getLanguage() + ")";
			message += "\nCountry: " + l.getDisplayCountry() + " (" + l.getCountry() + ")";
			message += "\nScreen Rez.: " + dm.widthPixels + "x" + dm.heightPixels;
			message += "\nDensity: " + dm.density;
			message += "\nScreen size: " + ARH.getConfigurationScreenSizeName(this);
			// Rounded up to the tenth of a MB: 5,452,595 bytes gives ceil(51.99...) = 52, so 5.2 MB.
			message += "\nFree memory: " + (Math.ceil(10D * freeMemory / (1024L * 1024)) / 10D) + "MB";
			message += "\nFlavor: R" + ARH.getApkResolutionVersion(this);
			message += "\nApi version: " + Build.VERSION.SDK_INT;

			appmessage.setText(message);
		}
		catch (Throwable t)
		{
			// Any failure, such as a failed package lookup, leaves appMessage with its layout text
			// while the rest of the dialog is still built.
			t.printStackTrace();
		}

		final TextView devMessage = (TextView) layout.findViewById(R.id.devMessage);
		// The developer title fills the $1 placeholder of the message.
		devMessage.setText(t(R.string.t_dialog_about_developer_message, t(R.string.developer_title)));

		final CharSequence[] cs = getResources().getTextArray(R.array.credits);
		// With an empty credits array the label and the list container are both hidden.
		if (cs.length > 0)
		{
			final LinearLayout parent = (LinearLayout) layout.findViewById(R.id.licenses);
			// 8dp converted to pixels, used as top padding between credit entries.
			final int height = (int) AH.pxFromDp(this, 8);
			for (int i = 0; i < cs.length; i++)
			{
				final CharSequence s = cs[i];

				final TextView text = new TextView(this);
				text.setPadding(0, height, 0, 0);
				text.setText(s);
				// Makes links inside the credit text clickable.
				text.setMovementMethod(LinkMovementMethod.getInstance());
				parent.addView(text);
			}
		}
		else
		{
			layout.findViewById(R.id.creditsLabel).setVisibility(View.GONE);
			layout.findViewById(R.id.licenses).setVisibility(View.GONE);
		}
		return layout;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_ABOUT_APP:
				final ExtAlertDialog.Builder aboutDialog = new ExtAlertDialog.Builder(this);
				aboutDialog.setIcon(android.R.drawable.ic_dialog_info);
				aboutDialog.setTitle(R.string.t_settings_about_app_title);
				aboutDialog.setView(getAboutAppDialogView());
				aboutDialog.setPositiveButton(R.string.t_button_text_close, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Cancel only dismisses the dialog; because it comes from onCreateDialog,
						// the activity keeps it and shows it again on later showDialog calls.
						dialog.cancel();
					}
				});

				return aboutDialog.create();
			default:
				// Other ids are left to the base class.
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Translate with replacement
	 * @param id - the string resource id
	 * @param sReplacement - replaces the keys $1, $2 etc inside the string
	 * @return the string with the keys replaced
	 */
	protected String t(int id, String... sReplacement)
	{
		String localizedString = getResources().getString(id);
		// With no replacements the resource string is returned unchanged.
		if (sReplacement.length > 0)
		{
			for (int i = 0; i< sReplacement.length; i++)
			{
				// Replacement i fills placeholder $(i+1): "$1 of $2" with ("3", "5") becomes "3 of
				// 5".
				localizedString = localizedString.replace("$" + (i + 1), sReplacement[i]);
			}
		}
		return localizedString;
	}
}
