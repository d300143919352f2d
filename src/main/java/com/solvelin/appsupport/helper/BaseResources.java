package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.solvelin.appsupport.activity.BaseApplication;

/**
 * The app's resources with the user's translations in front: a text saved under
 * LG.getTranslationPreferenceKey(language, name) in the default settings replaces the app's
 * string of that name for that language (the language of this configuration).
 */
public class BaseResources extends Resources {
	private final Context appContext;

	public BaseResources(AssetManager assets, Resources base, Context appContext) {
		// Same assets, metrics and configuration as base, so only the text lookup differs.
		super(assets, base.getDisplayMetrics(), base.getConfiguration());
		this.appContext = appContext;
	}

	@Override
	public CharSequence getText(int id) throws NotFoundException {
		String language = BaseApplication.getLanguageCode(getConfiguration().locale);
		String key = LG.getTranslationPreferenceKeyFromResourceName(language, getResourceEntryName(id));
		// The settings are read on every call, so a newly saved translation applies at once; with
		// none saved, the app's text is used.
		String userText = PreferenceManager.getDefaultSharedPreferences(appContext).getString(key, null);
		return userText != null ? userText : super.getText(id);
	}

	// The app's own string, whatever the user translated.
	public static String getAppTranslatedString(Context context, int resId) {
		Resources res = context.getResources();
		if (res instanceof BaseResources)
			return ((BaseResources) res).getAppText(resId).toString();
		// Other Resources have no user translations, so their string already is the app's own.
		return res.getString(resId);
	}

	private CharSequence getAppText(int id) {
		return super.getText(id);
	}
}
