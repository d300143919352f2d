/*
 * Robolectric tests of the settings screen and the user-translation flow: preference titles and
 * dialogs, the theme change, the translation screen, adding a language, the language dropdown and
 * its order, the About text and the placeholder a translation must keep. A change that needs it
 * ends in an ACTION_RELOAD intent for the same activity class, and the tests relaunch that intent
 * to check the outcome. User translations live in the default preferences under ut_ keys, so
 * writing them there before launch is enough for a translation to exist.
 */
package com.solvelin.appsupport.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.Languages;
import com.solvelin.appsupport.adapter.LanguagesAdapter;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.collections.MainActivity;
import com.zalvotec.collections.MainPreferenceActivity;
import com.zalvotec.debug.D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** The settings screen, translating the app, adding a language, the language dropdown. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTranslationTest {
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Advances the main looper by 100 ms, running the tasks due in that span.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }

	static MainActivity launch() {
		// Unlike the jobs test's launch, no extra looper time is given, so start-up tasks posted
		// with a delay have not run when this returns.
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	static ActivityController<MainPreferenceActivity> settings(Intent intent) {
		return Robolectric.buildActivity(MainPreferenceActivity.class, intent).setup();
	}

	static BasePreferenceFragment fragment(BaseActivity<?, ?, ?> activity) {
		// The preference fragment is found by its container id in the platform fragment manager.
		return (BasePreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
	}

	static void click(BaseActivity<?, ?, ?> settings, String key) {
		Preference pref = fragment(settings).findPreference(key);
		// Calls the click listener directly rather than through the list view; a preference
		// without one fails here with a NullPointerException.
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		idle();
	}

	static void pickLanguage(String code) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView list = dialog.getListView();
		// The dialog lists languages by their full description, so the wanted row is matched on
		// the same text LanguageItem builds for the code.
		String name = new LanguageItem(new Locale(code)).fullDescription;
		for(int i = 0; i < list.getCount(); i++)
			if(name.equals(list.getItemAtPosition(i).toString())) {
				// performItemClick with a null view still reaches the list's item-click listener.
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		throw new AssertionError(name + " not offered");
	}

	static void button(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	static void assertReloadedIn(BaseActivity<?, ?, ?> activity, String language) {
		// The next started intent must be a reload of this same activity class, with the
		// application's language already switched.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(BaseActivity.ACTION_RELOAD, next.getAction());
		assertEquals(activity.getClass().getName(), next.getComponent().getClassName());
		assertEquals(language, activity.app.settLanguage);
	}

	static int position(ArrayList<TranslationItem> items, String name) {
		for(int i = 0; i < items.size(); i++)
			if(items.get(i).name.equals(name)) return i;
		throw new AssertionError(name);
	}

	/**
	 * 14: every preference is on screen under its English title; version and report open their dialogs; a new
	 * theme reloads the screen with it.
	 */
	@Test
	public void settingsShowEveryPreferenceAndAThemeChangeReloadsWithIt() {
		// An empty intent opens the screen normally, not as a reload.
		MainPreferenceActivity activity = settings(new Intent()).get();
		BasePreferenceFragment fragment = fragment(activity);
		String[] keys = {"sett_group_developer_support", "show_ads", "sett_ad_type", "ad_removal", "sett_theme", "sett_language",
				"translation", "add_language", "thanksto", "more_apps", "report", "privacy_policy", "version"};
		String[] titles = {"Support the developer", "Show ads", "Ad type", "Remove ads", "Theme", "Language",
				"Translate", "Add language", "Say thanks: rate on the market", "More apps", "Report a bug", "Privacy policy", "Version"};
		// Keys and titles are parallel arrays; the key is the failure message, so a wrong title
		// names its preference.
		for(int i = 0; i < keys.length; i++)
			assertEquals(keys[i], titles[i], fragment.findPreference(keys[i]).getTitle().toString());

		click(activity, "version");
		AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(((TextView) about.findViewById(R.id.appMessage)).getText().toString().startsWith("Hearts Frames version 1.2.b25006\n"));
		assertEquals("Developed by Zalvotec", ((TextView) about.findViewById(R.id.devMessage)).getText().toString());
		click(activity, "report");
		// The report dialog's positive button sends a mail whose text contains what
		// D.getStandardInfo() returns.
		button(DialogInterface.BUTTON_POSITIVE);
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(D.getStandardInfo()));

		ListPreference theme = (ListPreference) fragment.findPreference("sett_theme");
		// The change listener must accept the value by returning true and at once start a reload
		// of the screen.
		assertTrue(theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "Material.Teal"));
		Intent reload = shadowOf(activity).getNextStartedActivity();
		assertEquals(BaseActivity.ACTION_RELOAD, reload.getAction());
		assertTrue(activity.isFinishing());

		MainPreferenceActivity reloaded = settings(reload).get();
		// The relaunched screen runs under the new theme, checked both by name and by the resolved
		// primary colour.
		assertEquals("Material.Teal", reloaded.currentTheme);
		TypedArray a = reloaded.getTheme().obtainStyledAttributes(new int[]{R.attr.colorPrimary});
		assertEquals(0xFF00796B, a.getColor(0, 0));
	}

	/**
	 * 15: in English, Translate asks for the terms and a language, then opens the translation screen; a saved
	 * translation is what getResources gives and what the settings show after they reload.
	 */
	@Test
	public void savedTranslationShowsAfterReload() {
		ActivityController<MainPreferenceActivity> controller = settings(new Intent());
		MainPreferenceActivity activity = controller.get();
		click(activity, "translation");
		button(DialogInterface.BUTTON_POSITIVE);// terms
		assertTrue(prefs().getBoolean("translation_terms_accepted", false));
		pickLanguage("fr");
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TranslationActivity.class.getName(), next.getComponent().getClassName());

		// The translation screen opens on the language picked, taken from the started intent.
		TranslationActivity translation = Robolectric.buildActivity(TranslationActivity.class, next).setup().get();
		assertEquals("fr", translation.currentLanguage);
		ListView list = (ListView) translation.findViewById(R.id.translations);
		// Rows are looked up by string name; getView builds a fresh row whose edit field writes
		// into that row's item.
		int pos = position(translation.items, "settings_theme");
		((EditText) list.getAdapter().getView(pos, null, list).findViewById(R.id.to_language)).setText("Thème");
		// Saving stores the text under ut_fr_ plus the string name.
		translation.findViewById(R.id.save).performClick();
		assertEquals("Thème", prefs().getString("ut_fr_settings_theme", null));

		// The pause and resume make the settings screen reload itself in fr.
		controller.pause().resume();
		assertReloadedIn(activity, "fr");
		MainPreferenceActivity reloaded = settings(shadowOf(activity).getNextStartedActivity()).get();
		// After the reload, getResources returns the user's text in place of the bundled string
		// and preference titles follow it, while untranslated ones stay English.
		assertEquals("Thème", reloaded.getResources().getString(R.string.t_settings_theme));
		assertEquals("Thème", fragment(reloaded).findPreference("sett_theme").getTitle().toString());
		assertEquals("Language", fragment(reloaded).findPreference("sett_language").getTitle().toString());
	}

	/** 15: on start, a saved translation that lost the app string's %1$s is removed and the screen reloads. */
	@Test
	public void fixTranslationsClearsATranslationThatLostItsPlaceholder() {
		// the install-time interstitial was seen before, so the first start (and so the check) runs at once
		prefs().edit().putInt("interstitial_ads_progress_dialog_shown", 1).putString("sett_language", "fr")
				.putString("ut_fr_Translate_into", "Traduire").putString("ut_fr_settings_theme", "Thème").commit();
		// The start-up check runs during this launch: the English Translate_into text holds %1$s
		// and the saved one does not, so only that key is removed.
		MainActivity activity = launch();
		assertFalse(prefs().contains("ut_fr_Translate_into"));
		assertEquals("Thème", prefs().getString("ut_fr_settings_theme", null));
		assertReloadedIn(activity, "fr");
	}

	/** 16: Add language, a language, "No" to translating: the app restarts in that language. */
	@Test
	public void addLanguageRestartsWithIt() {
		MainPreferenceActivity activity = settings(new Intent()).get();
		click(activity, "add_language");
		pickLanguage("de");
		// Declining to translate still makes the picked language the app's.
		button(DialogInterface.BUTTON_NEGATIVE);
		assertReloadedIn(activity, "de");
	}

	/** 17: the dropdown offers the translated language; picking it restarts with it. */
	@Test
	public void languageDropdownRestartsWithThePickedLanguage() {
		prefs().edit().putString("ut_fr_settings_theme", "Thème").commit();
		MainActivity activity = launch();
		// The spinner is added to the toolbar container so it is attached like one of the app's
		// own views.
		Spinner spinner = new Spinner(activity);
		((ViewGroup) activity.findViewById(R.id.top_toolbar_container)).addView(spinner);
		LanguagesAdapter.initLanguageSpinner(activity, spinner);
		idle();
		// Setting up the spinner must not restart the app by itself.
		assertNull(shadowOf(activity).getNextStartedActivity());
		SpinnerAdapter adapter = spinner.getAdapter();
		int fr = -1;
		// The entry is found by language code, because its position depends on the list order.
		for(int i = 0; i < adapter.getCount(); i++)
			if("fr".equals(((LanguageItem) adapter.getItem(i)).code)) fr = i;
		spinner.setSelection(fr);
		idle();
		assertReloadedIn(activity, "fr");
		// Once the restart is started, the spinner is back on its first entry, the current
		// language.
		assertEquals(0, spinner.getSelectedItemPosition());
	}

	/** Current language first, then English, the device's, the user's by English name; each code once. */
	@Test
	public void languagesAreOrderedAndEachListedOnce() {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		app.settLanguage = "de";
		// Mixed case and codes already listed check that codes are lower-cased and appear once.
		app.userTranslatedLanguageCodes = new String[]{"FR", "de", "es", "pt"};
		Languages.STARTUP_LANG_CODE = "pt";
		try {
			// Expected: de as the current language, then en, then pt from STARTUP_LANG_CODE, then
			// the remaining user codes by English name, French before Spanish; de and pt are not
			// repeated.
			assertArrayEquals(new String[]{"de", "en", "pt", "fr", "es"}, new Languages(app).getLanguagesCodes());
		} finally {
			// STARTUP_LANG_CODE is static, so it is reset for the tests that follow.
			Languages.STARTUP_LANG_CODE = null;
		}
	}

	/** On a German device set to English, the settings offer German from the first start on. */
	@Test
	@Config(qualifiers = "de")
	public void languageListOffersTheDeviceLanguage() {
		prefs().edit().putString("sett_language", "en").commit();
		// Cleared so a value left by another test does not take the place of the device language.
		Languages.STARTUP_LANG_CODE = null;
		try {
			ListPreference language = (ListPreference) fragment(settings(new Intent()).get()).findPreference("sett_language");
			// With the de qualifier, German is offered even though the app is set to English.
			assertTrue(Arrays.asList(language.getEntryValues()).contains("de"));
		} finally {
			Languages.STARTUP_LANG_CODE = null;
		}
	}

	/** About shows the free memory rounded up to the tenth of a MB; the privacy policy shows at 290 x 290 dp. */
	@Test
	public void aboutRoundsFreeMemoryUpAndPrivacyPolicyIs290dp() {
		MainPreferenceActivity activity = settings(new Intent()).get();
		for(int tries = 0; ; tries++) {
			// Free memory changes with every allocation; the retries are bounded so a busy heap
			// fails the test instead of looping forever.
			assertTrue("free memory kept changing", tries < 100);
			// A rise in the collection count between the reads means a collection ran, and the two
			// readings no longer bracket the one the dialog took.
			long gcs = collections(), before = Runtime.getRuntime().freeMemory();
			View about = activity.getAboutAppDialogView();// the About dialog's content
			// tenths is the free memory after the view was built, in whole tenths of a MB rounded
			// down: for 5,300,000 bytes it is 53,000,000 / 1,048,576 = 50.
			long after = Runtime.getRuntime().freeMemory(), tenths = after * 10 / (1024 * 1024);
			// the free memory read between lies in one tenth of a MB, above its start
			if(collections() != gcs || after > before || before * 10 / (1024 * 1024) != tenths || after * 10 % (1024 * 1024) == 0)
				continue;
			String text = ((TextView) about.findViewById(R.id.appMessage)).getText().toString();
			// Rounded up, a reading inside tenth 50 shows as (50 + 1) / 10 = 5.1MB; an exact
			// multiple is skipped above because rounding up would leave it unchanged.
			assertTrue(text, text.contains("\nFree memory: " + (tenths + 1) / 10D + "MB\n"));
			break;
		}
		click(activity, "privacy_policy");
		// The window's size in pixels must equal 290 dp converted for this screen, in both
		// dimensions.
		WindowManager.LayoutParams size = ShadowAlertDialog.getLatestDialog().getWindow().getAttributes();
		assertEquals(AH.px(activity, 290), size.width);
		assertEquals(AH.px(activity, 290), size.height);
	}

	static long collections() {
		long n = 0;
		// Sums the counts of all collectors, so any rise between two calls means a collection ran.
		for(GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) n += gc.getCollectionCount();
		return n;
	}

	/** A title matches its English string in any case; an unknown or missing title matches nothing. */
	@Test
	public void preferenceTitlesMatchTheirEnglishString() {
		MainPreferenceActivity activity = settings(new Intent()).get();
		BasePreferenceFragment fragment = fragment(activity);
		Preference pref = new Preference(activity);
		pref.setTitle("SHOW ADS");
		// Matching ignores case, so SHOW ADS still finds the show-ads string.
		assertEquals(R.string.t_settings_show_ads, fragment.findStringId(pref));
		pref.setTitle("Show adverts");
		// -1 means no string matched, both for unknown text and for a missing title.
		assertEquals(-1, fragment.findStringId(pref));
		pref.setTitle(null);
		assertEquals(-1, fragment.findStringId(pref));
	}

	/** The %1$s of a translation can be neither deleted nor typed into; the rest edits freely. */
	@Test
	public void translationKeepsItsPlaceholder() {
		prefs().edit().putString("sett_language", "fr").commit();
		TranslationActivity activity = Robolectric.buildActivity(TranslationActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.translations);
		int pos = position(activity.items, "Translate_into");
		EditText edit = (EditText) list.getAdapter().getView(pos, null, list).findViewById(R.id.to_language);
		Editable text = edit.getText();
		// With no translation saved, the row starts from the English text, placeholder included.
		assertEquals("Translate into %1$s", text.toString());
		// "Translate into " fills indices 0 to 14 and %1$s fills 15 to 18; deleting all of it, or
		// inserting at 16 inside it, leaves the text unchanged.
		text.delete(15, 19);
		text.insert(16, "x");
		assertEquals("Translate into %1$s", text.toString());
		text.delete(13, 17);// "o %1": only the letters go
		assertEquals("Translate int%1$s", text.toString());
		text.insert(13, "o ");// pasted just before it
		assertEquals("Translate into %1$s", text.toString());
		// Replacing the nine letters of "Translate" is free editing, and the row's item sees the
		// new text at once.
		text.replace(0, 9, "Traduire");
		assertEquals("Traduire into %1$s", activity.items.get(pos).foreignString);

		int other = position(activity.items, "settings_theme");
		Editable plain = ((EditText) list.getAdapter().getView(other, null, list).findViewById(R.id.to_language)).getText();
		// A string without a placeholder can be emptied entirely.
		plain.delete(0, 5);
		assertEquals("", activity.items.get(other).foreignString);
	}
}
