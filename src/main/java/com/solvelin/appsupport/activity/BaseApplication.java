package com.solvelin.appsupport.activity;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.payment.AdManager;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * The application: holds the user settings every activity applies (theme, language, ads,
 * analytics, translations), read from the default shared preferences.
 *
 * @param <S> the type of the app state that subclasses keep and persist
 */
public class BaseApplication<S> extends Application {
	/** Strings named with this prefix are translated automatically and hidden from the translator. */
	private static final String AUTOHIDE_RESOURCE_NAME_PREFIX = LG.TRANSLATION_RESOURCE_NAME_PREFIX + "auto_";

	/**
	 * The sett* fields are overwritten on every loadSettings call. Code that changes one of these
	 * preferences must also set the field or call loadSettings again.
	 */
	public String settTheme;
	public int settThemeResid;
	public String settLanguage;
	public boolean settShowAds;
	public String settAdType;
	public boolean settInAppPurchases;
	public boolean settEnableAnalytics;
	public int settWhatsNewOn;
	public boolean settTranslationTermsAccepted;
	/** Languages the user has saved translations for (preferences "ut_<language>_<name>"). */
	public String[] userTranslatedLanguageCodes;

	private final HashMap<String, Locale> locales = new HashMap<>();

	@Override
	public void onCreate() {
		super.onCreate();
		loadSettings();
	}

	public void loadSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme list is set up by the first activity (AH.initializeThemeInfo), so before that
		// no default theme is known yet.
		settTheme = prefs.getString("sett_theme", ThemeInfo.defaultThemeResourceId);
		// settThemeResid stays 0 while settTheme is null, so readers must treat 0 as no theme.
		settThemeResid = settTheme != null ? AH.getThemeResId(this, settTheme) : 0;
		// The default is the device's language, read from Resources.getSystem(), which
		// setContextLanguage does not change.
		settLanguage = prefs.getString("sett_language", getLanguageCode(Resources.getSystem().getConfiguration().locale));
		settShowAds = AdManager.initialiseShowAds(this);
		settAdType = prefs.getString("sett_ad_type", "banner");
		// This comes from a string resource, not from the preferences. Any value except exactly
		// "true" turns purchases off.
		settInAppPurchases = "true".equals(getString(R.string.in_app_purchases));
		settEnableAnalytics = prefs.getBoolean("sett_enable_analytics", true);
		settWhatsNewOn = prefs.getInt("whatsnew_on", 0);
		settTranslationTermsAccepted = prefs.getBoolean("translation_terms_accepted", false);

		LinkedHashSet<String> languages = new LinkedHashSet<>();
		// For keys of the form "ut_<language>_<name>", "ut_de_app_name" gives "de", because the
		// code ends at the first underscore after the prefix. Keys with nothing before that
		// underscore are skipped. The set drops duplicates, and its order follows getAll's
		// unsorted iteration.
		for(String key : prefs.getAll().keySet())
			if(key.startsWith(LG.TRANSLATION_PREFERENCE_NAME_PREFIX)) {
				String rest = key.substring(LG.TRANSLATION_PREFERENCE_NAME_PREFIX.length());
				int end = rest.indexOf('_');
				if(end > 0) languages.add(rest.substring(0, end));
			}
		userTranslatedLanguageCodes = languages.toArray(new String[0]);
	}

	/** Persists the app state; the base application keeps none. */
	public void persistState() { }

	/** Drops the app state before a restart that loses the work; the base application keeps none. */
	public void resetState() { }

	// ############ LANGUAGE #################################################################################

	/** Languages the app ships its strings in. */
	public String[] getSupportedAppLanguages() { return new String[]{LG.DEFAULT_LANGUAGE}; }

	/**
	 * When ignoreAutohide is true, auto_ strings do not count. resName must not be null.
	 */
	public boolean isTranslatableResourceString(String resName, boolean ignoreAutohide) {
		return resName.startsWith(LG.TRANSLATION_RESOURCE_NAME_PREFIX) &&
				!(ignoreAutohide && resName.startsWith(AUTOHIDE_RESOURCE_NAME_PREFIX));
	}

	/** Applies the settings language to the application context. */
	public void setContextLanguage() { setContextLanguage(this, settLanguage); }

	/** Saves the language to the settings and applies it to the application context. */
	public void setLanguageAndUpdateContext(String code) {
		AH.saveSetting(this, "sett_language", code);
		settLanguage = code;
		setContextLanguage();
	}

	/**
	 * Sets the locale of the context's resources and the default locale (which formatting and
	 * DialogWhatsNew read).
	 */
	@SuppressWarnings("deprecation")
	public static void setContextLanguage(Context context, String code) {
		// Only the language is set; the locale has no country or variant.
		Locale locale = new Locale(code);
		// setDefault changes the whole process, not only this context.
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.locale = locale;
		// The Resources object is changed in place. Texts that views already show keep the old
		// language.
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	@SuppressWarnings("deprecation")
	public static String getCurrentLanguage(Context context) {
		return getLanguageCode(context.getResources().getConfiguration().locale);
	}

	/** The language part of the locale, as the settings and the translation keys store it. */
	public static String getLanguageCode(Locale locale) { return locale.getLanguage(); }

	/**
	 * Locale.US keeps the lowercasing independent of the default locale, which setContextLanguage
	 * changes.
	 */
	public static String getLanguageCodeLowercase(Locale locale) { return getLanguageCode(locale).toLowerCase(Locale.US); }

	/** The locale of a language code, one shared instance per code. */
	public Locale getLocale(String code) {
		// The HashMap is not synchronized, so call this from one thread.
		Locale locale = locales.get(code);
		if(locale == null) {
			locale = getNewLocale(code);
			locales.put(code, locale);
		}
		return locale;
	}

	/**
	 * Subclasses can override this to build other locales; getLocale caches whatever it returns.
	 */
	public Locale getNewLocale(String code) { return new Locale(code); }
}
