package com.solvelin.appsupport.activity;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.adapter.TranslationAdapter;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.BaseResources;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.runnables.Runnable1;

import java.util.ArrayList;

/**
 * Lets the user translate the app into the current language: every translatable string in English beside its
 * translation. The translations stay on the device, in the default preferences under
 * LG.getTranslationPreferenceKey(language, name), where BaseResources reads them.
 */
public class TranslationActivity extends BaseActivity<BaseApplication, BaseDrawerFragment<?>, BaseActivityState> {
	/**
	 * A missing value counts as 0.
	 */
	static final String USER_TRANSLATION_VERSION = "user_translation_version";

	ArrayList<TranslationItem> items;
	TranslationAdapter adapter;

	@Override
	protected int getLayoutId() { return R.layout.activity_translation; }

	@Override
	protected boolean hasDrawer() { return false; }

	@Override
	public Class<?> getPreferenceClass() { return PreferenceBaseActivity.class; }

	@Override
	public String getActionbarTitle() { return getString(R.string.t_Translate_into, new LanguageItem(app, currentLanguage).title); }

	@Override
	protected void onCreateFinished() {
		items = loadTranslations(this, currentLanguage);
		adapter = new TranslationAdapter(this, R.layout.translation_item, items);
		((ListView) findViewById(R.id.translations)).setAdapter(adapter);
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				save();
			}
		});
	}

	/**
	 * Stores the changed translations; a translation emptied or equal to the app's own string is removed.
	 * The new user_translation_version makes the other screens reload with them.
	 */
	void save() {
		SharedPreferences prefs = AH.getSettings(this);
		SharedPreferences.Editor editor = prefs.edit();
		boolean changed = false;
		for(TranslationItem item : items) {
			// Only rows the user edited are written.
			if(!item.modified) continue;
			changed = true;
			// This must run before isDeleted and the write, which then see the validated string.
			item.validateForeignString();
			String key = LG.getTranslationPreferenceKey(currentLanguage, item.name);
			boolean deleted = item.isDeleted();
			if(deleted) editor.remove(key);
			else editor.putString(key, item.foreignString);
			// A removed translation shows the app's own string again, the same value
			// loadTranslations would give.
			item.setSavedString(deleted ? item.appForeignString : item.foreignString);
			item.setTranslated(!deleted);
		}
		if(changed) {
			// The getInt call reads the stored value, since this editor has not committed yet.
			editor.putInt(USER_TRANSLATION_VERSION, prefs.getInt(USER_TRANSLATION_VERSION, 0) + 1);
			// commit writes synchronously, so a screen that reads the version right after sees the
			// new value.
			editor.commit();
			adapter.notifyDataSetChanged();
		}
		// The toast shows even when nothing was changed.
		toast(R.string.t_Translations_saved);
	}

	/**
	 * The English strings, each with the app's own string and the user's saved translation for the language.
	 */
	static ArrayList<TranslationItem> loadTranslations(BaseActivity<?, ?, ?> activity, String language) {
		SharedPreferences prefs = AH.getSettings(activity);
		ArrayList<TranslationItem> items = LG.getEnglishTranslatableStrings(activity);
		for(TranslationItem item : items) {
			item.appForeignString = BaseResources.getAppTranslatedString(activity, item.resourceId);
			String saved = prefs.getString(LG.getTranslationPreferenceKey(language, item.name), null);
			// Without a saved translation, the row starts with the app's own string and translated
			// is false.
			item.setSavedString(saved != null ? saved : item.appForeignString);
			item.setTranslated(saved != null);
		}
		return items;
	}

	/**
	 * Removes the saved translations of the current language that no longer fit the app's strings (see
	 * TranslationItem.validateForeignString); done gets true when any was removed.
	 */
	public static void fixTranslations(BaseActivity<?, ?, ?> activity, Runnable1<Boolean> done) {
		String language = activity.currentLanguage;
		SharedPreferences.Editor editor = AH.getSettings(activity).edit();
		boolean fixed = false;
		for(TranslationItem item : loadTranslations(activity, language)) {
			// Rows with no saved translation have nothing to remove.
			if(!item.translated) continue;
			item.validateForeignString();
			if(item.modified) {
				// Only the preference is removed; the loaded items are thrown away.
				editor.remove(LG.getTranslationPreferenceKey(language, item.name));
				fixed = true;
			}
		}
		if(fixed) editor.commit();
		// done always runs, on the calling thread, before this method returns.
		done.run(fixed);
	}
}
