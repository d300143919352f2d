package com.solvelin.appsupport.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.Languages;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.dialogs.DialogBugReportFragment;
import com.solvelin.appsupport.dialogs.DialogPrivacyPolicy;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class BasePreferenceFragment extends PreferenceFragment
{
	SharedPreferences sPrefs;
	PreferenceBaseActivity activity;

	public class RequestExtra
	{
		public final static String THEME_CHANGED = "THEME_CHANGED";
		public final static String LANGUAGE_CHANGED = "LANGUAGE_CHANGED";
	}


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Throws ClassCastException unless the host activity is a PreferenceBaseActivity; every
		// listener below relies on this field.
		this.activity = (PreferenceBaseActivity) activity;
	}

	ArrayList<PreferenceParameters> prefArrEN = new ArrayList<PreferenceParameters>();// created in english language, used to find the title string ids
	ArrayList<PreferenceParameters> prefArrNewLang = new ArrayList<PreferenceParameters>();// created always for the current language
	ArrayList<TranslationItem> translationItems;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		D.w();

		// Get the list of english translatable strings
		translationItems = LG.getEnglishTranslatableStrings(activity, false);

		// Get current lang string before setting to "en"
		String myLang = BaseApplication.getCurrentLanguage(activity);
		// Set english language to the Context, then add preference screen from res/xml/settings.xml
		BaseApplication.setContextLanguage(activity, "en");
		// Inflated with the English context so findStringId can match each title against the
		// English translatable strings.
		this.addPreferencesFromResource(R.xml.settings);

		PreferenceScreen screen = this.getPreferenceScreen();
		// This will iterate every preference in the preference screen in the xml as always
		iterate(screen, prefArrEN, false);

		// Set the saved language code to update the Context labels
		BaseApplication.setContextLanguage(activity, myLang);
		// Remove the views
		screen.removeAll();
		// And add again
		this.addPreferencesFromResource(R.xml.settings);
		// Passing true keeps title_resource_id at -1 here: these entries are matched only by
		// position, never by title text.
		iterate(screen, prefArrNewLang, true);// Create the prefArrNewLang with references to the new screen items (having the current language strings)
		// Now each entry references the PREF in the prefArrEN with the label in the main language and title_resource_id TO FIND THE CORRESPONDING PREF IN THE CURRENT LANGUAGE
		for (int i = 0; i< prefArrEN.size(); i++)
		{
			// Pairs the two lists by index, which only works because both passes walk the same
			// settings.xml in the same depth-first order; if the second inflation yields a
			// different tree, the indexes drift or this throws IndexOutOfBoundsException.
			prefArrEN.get(i).pref = prefArrNewLang.get(i).pref;
		}
		// Set the titles with current language
		setTitles();
		// end of the language specific code

		
		sPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Runs after the titles are set, so subclass code sees the preferences in the current
		// language.
		activity.onCreatePrefereces(this, sPrefs);

		AH.getTheme(getActivity(), sPrefs);

		// === SHOW ADS + ADS TYPE
		CheckBoxPreference pref = (CheckBoxPreference) findPreference("show_ads");
		if (pref != null)
		{
			pref.setChecked(sPrefs.getBoolean("show_ads", false));

			if (activity.getResources().getString(R.string.app_release).equals("Pro"))
				pref.setEnabled(false);
		}

		// Theme
		final ListPreference themePref = (ListPreference) findPreference("sett_theme");
		if (themePref != null)
		{
			themePref.setEntries(ThemeInfo.themesNames);
			themePref.setEntryValues(ThemeInfo.themesResourceIds);

			// Only seeds the default when nothing was ever saved, so a user's choice is not
			// overwritten.
			if (!sPrefs.contains("sett_theme"))
				themePref.setValue(ThemeInfo.defaultThemeResourceId);

			// Save the theme and apply the settings again
			themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					String newThemeResKey = (String) newValue;
					AH.saveSetting(activity, "sett_theme", newThemeResKey);

					activity.loadAndApplySettings();
					return true;
				}
			});
		}

		// Language
		final ListPreference langPref = (ListPreference) findPreference("sett_language");
		if (langPref != null)
		{
			final Languages l = new Languages(activity.app);
			final String lang =  BaseApplication.getCurrentLanguage(activity);

			langPref.setSummary(l.getCurrentLanguageName(activity));

			langPref.setEntries(l.getLanguagesNames());
			langPref.setEntryValues(l.getLanguagesCodes());
			langPref.setDefaultValue(lang);

			// Change the language and apply the settings again
			langPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					String newLangCode = (String) newValue;

					activity.app.setLanguageAndUpdateContext(newLangCode);

					activity.loadAndApplySettings();

					return true;
				}
			});
		}

		// === TRANSLATION Language Pack
		findPreference("translation").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				LG.showTranslationActivityWithTerms(activity);

				return true;
			}
		});

		// === TRANSLATION Add new Language
		findPreference("add_language").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				LG.addLanguage(activity);

				return true;
			}
		});

		// === THANKS TO
		findPreference("thanksto").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				try
				{
					AH.launchMarketUrl(activity, activity.getApplicationInfo().packageName);
				}
				catch (Throwable t)
				{
					Toast.makeText(activity.getApplicationContext(), t.getMessage(), Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});

		// === MORE APPS
		findPreference("more_apps").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				try
				{
					AH.launchDeveloperMarketUrl(activity, activity.t(R.string.market_developers_name_escaped));
				}
				catch (Throwable t)
				{
					Toast.makeText(activity, t.getMessage(), Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});

		// === REPORT BUG
		findPreference("report").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				DialogBugReportFragment.show(activity);

				return true;
			}
		});

		// === Privacy policy
		findPreference("privacy_policy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				DialogPrivacyPolicy.show(activity, null);
				return true;
			}
		});

		// === Version
		final Preference versionPref = findPreference("version");
		versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				activity.showDialog(activity.DIALOG_ABOUT_APP);
				return true;
			}
		});
		// === Version Number
		try
		{
			final PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getApplicationInfo().packageName, 0);
			versionPref.setSummary(activity.t(R.string.t_app_title) + " " + getResources().getString(R.string.t_version) + " " + pInfo.versionName);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		// AD TYPE
		final PreferenceCategory generalGroup = (PreferenceCategory) findPreference("sett_group_developer_support");
		final CheckBoxPreference show_ads = (CheckBoxPreference) findPreference("show_ads");
		final ListPreference sett_ad_type = (ListPreference) findPreference("sett_ad_type");
		boolean inAppRelease = getString(R.string.in_app_purchases).equals("true");
		final Preference ad_removal = findPreference("ad_removal");
		if (ad_removal != null)
		{
			if (inAppRelease)
			{
				Boolean canAnswer = InAppBillingHelper.canShowAds(activity);
				// A null answer means unknown; only an explicit false hides the ad options,
				// otherwise purchase stays offered.
				if (canAnswer != null && !canAnswer)
				{
					// Ads can't be shown: hide the ads options and the buy option
					generalGroup.removePreference(show_ads);
					generalGroup.removePreference(sett_ad_type);
					generalGroup.removePreference(ad_removal);
				}
				else
				{
					// Enable the IAB option
					ad_removal.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
					{
						@Override
						public boolean onPreferenceClick(Preference preference)
						{
							InAppBillingHelper.launchNoAdsPurchaseFlow(activity, new Runnable()
							{
								@Override
								public void run()
								{
									// On remove ad purchase, hide the ads options and buy option
									generalGroup.removePreference(show_ads);
									generalGroup.removePreference(sett_ad_type);
									generalGroup.removePreference(ad_removal);
								}
							});
							return true;
						}
					});
				}
			}
			else
			{
				// Not an inApp release
				// Remove the option for in-app purchases
				if (generalGroup != null)
				{
					generalGroup.removePreference(ad_removal);
				}
			}
		}
	}

	/**
	 *
	 * @param pref Check this preference instance
	 * @param arr The list to add the preference into
	 * @param excludePrefLang If set, the prefArr item will have resourceId==-1, so that the item could only be found based on it's instance, not string resource id
	 */
	private void iterate(Preference pref, ArrayList<PreferenceParameters> arr, boolean excludePrefLang)
	{
		int resourceId = -1;
		if (!excludePrefLang)
			resourceId = findStringId(pref);

		// Groups are added before their children (pre-order); setTitles and the index pairing in
		// onCreate depend on this order.
		if (pref instanceof PreferenceCategory || pref instanceof PreferenceScreen)
		{
			arr.add(new PreferenceParameters(pref, resourceId));
			PreferenceGroup group = (PreferenceGroup)pref;
			for (int i = 0, ct = group.getPreferenceCount(); i < ct; i++)
			{
				iterate(group.getPreference(i), arr, excludePrefLang);
			}
		}
		else
		{
			arr.add(new PreferenceParameters(pref, resourceId));
		}
	}

	// Set to each preference the title in current language
	public void setTitles()
	{
		for (PreferenceParameters pref : prefArrEN)
		{
			try
			{
				// Preferences whose English title had no match carry -1, which getString rejects
				// with NotFoundException; they keep the title they were inflated with.
				String prefTitle = activity.getResources().getString(pref.title_resource_id);

				pref.pref.setTitle(prefTitle);
			}
			catch (Resources.NotFoundException e)
			{
				D.w("Not found exception");
			}
		}
	}

	/**
	 * Searches the english translationItems list for the preference title
	 *
	 * @return the string resource id of the title, or -1 if not found
	 */
	public int findStringId(Preference pref)
	{
		int id = -1;

		// The title is cast to String, so a styled CharSequence title would throw
		// ClassCastException.
		String title = (String)pref.getTitle();

		for (int i = 0; i< translationItems.size(); i++)
		{
			// Matching ignores case and takes the first hit, so two strings differing only in case
			// resolve to whichever comes first in translationItems.
			if (title != null && title.equalsIgnoreCase(translationItems.get(i).englishString))
			{
				id = translationItems.get(i).resourceId;
				break;
			}
		}

		return id;
	}

	class PreferenceParameters
	{
		Preference pref;
		int title_resource_id;

		PreferenceParameters(Preference pref, int title_resource_id)
		{
			this.pref = pref;
			this.title_resource_id = title_resource_id;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registered in onResume and removed in onPause so the activity gets change events only
		// while visible.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(activity);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(activity);
	}

}
