/*
 * Language helpers: they collect the app's translatable string resources with their English text,
 * build preference keys for user translations, and run the dialog flows that change the language
 * and open TranslationActivity. getEnglishTranslatableStrings switches the activity context to
 * "en", reads R$string by reflection, and sets the previous language back on both of its return
 * paths. The dialog flows form a chain: a terms dialog until it is accepted, a locale picker when
 * the current setting is "en", then setLanguage, and then either the translation screen or a
 * restart request.
 */
package com.solvelin.appsupport.helper;

import android.content.Intent;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.TranslationActivity;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.dialogs.DialogChooseLocale;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LG {
	public static String DEFAULT_LANGUAGE = "en";

	public static final String TRANSLATION_PREFERENCE_NAME_PREFIX = "ut_";
	public static final String TRANSLATION_RESOURCE_NAME_PREFIX = "t_";

	public static ArrayList<TranslationItem> getEnglishTranslatableStrings(BaseActivity activity) {
		return getEnglishTranslatableStrings(activity, true);
	}

	// Include/exclude automatic/autohide fields based on parameter
	public static ArrayList<TranslationItem> getEnglishTranslatableStrings(BaseActivity activity, boolean ignoreAutohide) {
		ArrayList<TranslationItem> out = new ArrayList<TranslationItem>();
		String prevLang = BaseApplication.getCurrentLanguage(activity);
		// With the context set to "en", getAppTranslatedString returns the English text for each
		// resource. The language saved just above is put back before each return.
		BaseApplication.setContextLanguage(activity, "en");
		Class<?> stringClass = null;
		try {
			stringClass = Class.forName(activity.getPackageName() + ".R$string");
		} catch (ClassNotFoundException e) {
			D.e("ERROR: R$string class could not be found. Maybe manifest > package differs from build.gradle > applicationId ?");
			e.printStackTrace();
			BaseApplication.setContextLanguage(activity, prevLang);
			return out;
		}
		// Each public field of R$string stands for one string resource.
		// app.isTranslatableResourceString chooses which ones to keep, and ignoreAutohide is
		// passed through to it.
		Field[] fields = stringClass.getFields();
		for (Field field : fields) {
			String resName = field.getName();
			if (activity.app.isTranslatableResourceString(resName, ignoreAutohide)) {
				String tName = getTranslationName(resName);
				// The id is looked up by resource name rather than read from the reflected field.
				int resId = activity.getResources().getIdentifier(resName, "string", activity.getPackageName());
				TranslationItem ti = new TranslationItem(tName);
				ti.resourceId = resId;
				ti.englishString = BaseResources.getAppTranslatedString(activity, resId);
				out.add(ti);
			}
		}
		// Texts that start with an ASCII letter come first, because false sorts before true.
		// Within each group the order ignores case. So "apple", "Zoo" and "123" sort as "apple",
		// "Zoo", "123". Any character above 'z', such as 'é', counts as a non-letter. An empty
		// text goes through plain compareTo, which puts it before any non-empty one.
		Collections.sort(out, new Comparator<TranslationItem>() {
			@Override
			public int compare(TranslationItem o1, TranslationItem o2) {
				String s1 = o1.englishString;
				String s2 = o2.englishString;
				if (s1.length() == 0 || s2.length() == 0)
					return s1.compareTo(s2);
				Boolean a1 = s1.charAt(0) < 'A' || (s1.charAt(0) < 'a' && s1.charAt(0) > 'Z') || s1.charAt(0) > 'z';
				Boolean a2 = s2.charAt(0) < 'A' || (s2.charAt(0) < 'a' && s2.charAt(0) > 'Z') || s2.charAt(0) > 'z';
				int res = a1.compareTo(a2);
				if (res != 0)
					return res;
				return o1.englishString.compareToIgnoreCase(o2.englishString);
			}
		});

		BaseApplication.setContextLanguage(activity, prevLang);
		return out;
	}

	/**
	 * Only one leading "t_" is removed: "t_Cancel" becomes "Cancel", and "title" stays "title".
	 */
	public static String getTranslationName(String resName) {
		if (resName.startsWith(TRANSLATION_RESOURCE_NAME_PREFIX))
			resName = resName.substring(TRANSLATION_RESOURCE_NAME_PREFIX.length());
		return resName;
	}

	/**
	 * For example, language "fr" and name "Cancel" give the key "ut_fr_Cancel".
	 * getTranslationPreferenceKeyFromResourceName builds the same key from the resource
	 * "t_Cancel".
	 */
	public static String getTranslationPreferenceKey(String language, String name) {
		return TRANSLATION_PREFERENCE_NAME_PREFIX + language + "_" + name;
	}

	public static String getTranslationPreferenceKeyFromResourceName(String language, String resName) {
		return getTranslationPreferenceKey(language, getTranslationName(resName));
	}

	/**
	 * When the language setting is "en", the user must first pick a locale. A pick switches to
	 * that locale and then opens the screen, and a cancel (null) does nothing. With any other
	 * setting the screen opens at once.
	 */
	private static void showTranslationActivity(final BaseActivity activity) {
		if (activity.app.settLanguage.equals("en")) {
			DialogChooseLocale.show(activity,
					activity.getText(R.string.t_translation_preference_title),
					new Function1<Boolean, LanguageItem>() {
						@Override
						public Boolean run(LanguageItem newLanguage) {
							if (newLanguage != null)
								changeLanguageAndGoToTranslation(activity, newLanguage.code);
							return true;
						}
					});
		} else
			startTranslationActivity(activity);
	}

	private static void changeLanguageAndGoToTranslation(final BaseActivity activity, final String newLang) {
		setLanguage(activity, newLang, false);
		startTranslationActivity(activity);
	}

	static void startTranslationActivity(BaseActivity activity) {
		activity.startActivity(new Intent(activity, TranslationActivity.class));
	}

	/**
	 * The language is changed right away. The activity reloads only if
	 * requestRestartActivityPermission reports true; otherwise the change waits until a later
	 * restart.
	 */
	public static void setLanguageAndSafelyRestartApp(final BaseActivity activity, final String newLang) {
		D.w("newLang.code=" + newLang);
		setLanguage(activity, newLang, false);
		activity.requestRestartActivityPermission(new Runnable1<Boolean>() {
			@Override
			public void run(Boolean done) {
				if (done)
					activity.reload();
			}
		});
	}

	/**
	 * The previous language is read before the change so the analytics event can record "old to
	 * new". confirmationMessageVisible only chooses the event label.
	 */
	private static void setLanguage(final BaseActivity activity, final String newLang, boolean confirmationMessageVisible) {
		String previousLang = BaseApplication.getCurrentLanguage(activity);

		activity.app.setLanguageAndUpdateContext(newLang);

		A.sendBehaviorEvent("language change", confirmationMessageVisible ? "with confirmation" : "without confirmation");
		A.sendBehaviorEvent("language code changes", previousLang + " to " + newLang);
	}

	/**
	 * Acceptance is saved both in the app field and in the "translation_terms_accepted" setting,
	 * so the terms dialog appears only until the first accept. Cancelling changes nothing.
	 */
	public static void showTranslationActivityWithTerms(final BaseActivity activity) {
		if (!activity.app.settTranslationTermsAccepted) {
			DialogConfirm.show(activity,
					"Translation Terms of Service",
					"The translations you will make will be immediately visible in your app, and will also be sent to the developers, together with some device information, in order to be used, for free, for commercial use and helping improve this app.\n\nThis is a BETA feature, and you might loose your translations forever at any time, so make sure you make a back-up!",
					activity.getText(R.string.t_Accept),
					activity.getText(R.string.t_Cancel),
					new Runnable1<Boolean>() {
						@Override
						public void run(Boolean accepted) {
							if (accepted) {
								activity.app.settTranslationTermsAccepted = true;
								AH.setSetting(activity, "translation_terms_accepted", activity.app.settTranslationTermsAccepted);
								showTranslationActivity(activity);
							}
						}
					});
		} else
			showTranslationActivity(activity);
	}

	/**
	 * After a locale is picked, accepting the prompt switches to it and opens translation.
	 * Declining still switches to it, but then asks for a restart instead. Cancelling the picker
	 * does nothing.
	 */
	public static void addLanguage(final BaseActivity activity) {
		DialogChooseLocale.show(
				activity,
				activity.getText(R.string.t_Add_language).toString(),
				new Function1<Boolean, LanguageItem>() {
					@Override
					public Boolean run(final LanguageItem newLang) {
						if (newLang != null) // User not canceled?
							DialogConfirm.show(activity,
									activity.getText(R.string.t_translation_preference_title),
									"This app is not translated in this language. Do you want to start translating it?",
									new Runnable1<Boolean>() {
										@Override
										public void run(Boolean confirmation_accepted) {
											if (confirmation_accepted)
												changeLanguageAndGoToTranslation(activity, newLang.code);
											else
												LG.setLanguageAndSafelyRestartApp(activity, newLang.code);
										}
									});
						return true;
					}
				});
	}
}
