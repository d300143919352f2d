/*
 * Holds one language choice for a list: its code, a title in the language itself, a subtitle in US
 * English, whether it is an app language, and a sort priority. Items are built from a locale
 * string resolved by the application, from a Locale, or from ready-made strings. Every constructor
 * builds fullDescription as the title alone for code "en", and otherwise as the title and subtitle
 * on two lines.
 */
package com.solvelin.appsupport.adapter.item;

import com.solvelin.appsupport.activity.BaseApplication;
import com.zalvotec.helpers.Str;

import java.util.Locale;

public class LanguageItem {
	public String code;
	public String title, subtitle;
	public boolean isAppLanguage;
	public int sortPriority;
	public Locale locale;
	public String fullDescription;

	public LanguageItem(BaseApplication app, String localeStr) {
		this(app.getLocale(localeStr));
	}

	public LanguageItem(Locale locale) {
		// A bare Locale counts as an app language with priority 0.
		this(locale, true, 0);
	}
	public LanguageItem(Locale locale, boolean isAppLanguage, int sortPriority) {
		this.locale = locale;
		this.code = BaseApplication.getLanguageCodeLowercase(locale);
		this.title = Str.capitalize(locale.getDisplayName(locale));
		this.subtitle = locale.getDisplayName(Locale.US);
		this.isAppLanguage = isAppLanguage;
		this.sortPriority = sortPriority;
		// For a German locale with code "de", title is "Deutsch", subtitle is "German" and
		// fullDescription is "Deutsch\nGerman". A null code also gets the subtitle line.
		fullDescription = title + ((code != null && code.equals("en")) ? "" : "\n" + subtitle);
	}
	public LanguageItem(String code, String title, String subtitle, boolean isAppLanguage, int sortPriority) {
		this.code = code;
		this.title = title;
		this.subtitle = subtitle;
		this.isAppLanguage = isAppLanguage;
		this.sortPriority = sortPriority;
		fullDescription = title + ((code != null && code.equals("en")) ? "" : "\n" + subtitle);
	}

	@Override
	public String toString() {
		return "Language{" +
				"code=" + code +
				'}';
	}
}
