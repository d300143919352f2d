package com.solvelin.appsupport.adapter;

import android.content.res.Resources;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.adapter.item.LanguageItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/** Collects and sorts the languages offered by the app */
public class Languages {

    /** Language code detected on app startup */
    public static String STARTUP_LANG_CODE;

    /** List of languages that will be used in dropdowns */
    public ArrayList<LanguageItem> languageItems = new ArrayList<>();

    /**
     * Lower values sort first, so the current settings language (-300) comes before English
     * (-200), then the device language (-100), then user languages (-1); items keep their own
     * priority otherwise.
     */
    private static int SORT_PRIORITY_USER_LANG = -1; // languages declared by user
    private static int SORT_PRIORITY_DEVICE_LANG = -100;
    private static int SORT_PRIORITY_ENGLISH_LANG = -200;
    public static int SORT_PRIORITY_CURRENT_LANG = -300;

    public Languages(BaseApplication app) {
        this(app, null);
    }

    /**
     * The order of the add steps matters: each later step adds a language only when no earlier
     * item has the same code, ignoring case, so app languages and custom items win over settings,
     * startup and translated entries.
     */
    public Languages(BaseApplication app, Collection<LanguageItem> afterEditItems) {
        addAppLanguages(app);
        addCustomLanguages(afterEditItems);
        addSettingsLanguage(app);
        addStartupLanguage(app);
        addTranslatedLanguages(app);
        sort(app);
    }

    public Languages() {}

    private void addAppLanguages(BaseApplication app) {
        // Languages supported by the app
        for (String supportedAppLanguage : app.getSupportedAppLanguages()) {
            LanguageItem languageItem = new LanguageItem(app, supportedAppLanguage);
            languageItems.add(languageItem);
        }
    }

    private void addCustomLanguages(Collection<LanguageItem> afterEditItems) {
        // Languages added with an extra, for example a button to edit translations for user
        if (afterEditItems != null)
            languageItems.addAll(afterEditItems);
    }

    private void addSettingsLanguage(BaseApplication app) {
        // User settings language is added even if it isn't among the app languages
        addLanguageIfNotExists(app, app.settLanguage, SORT_PRIORITY_USER_LANG);
    }

    /**
     * The new item is built from the app's locale for the code and marked as not an app language,
     * which the dropdown shows greyed.
     */
    private void addLanguageIfNotExists(BaseApplication app, String code, int sortPriority) {
        if (getLanguage(code) == null) {
            languageItems.add(new LanguageItem(app.getLocale(code), false, sortPriority));
        }
    }

    void addStartupLanguage(BaseApplication app) {
        Locale locale;
        String code;

        // The first call after startup stores the device locale's code, so later calls keep
        // offering the startup language even after the app has switched its own locale.
        if (STARTUP_LANG_CODE == null) {
            // first call since app startup: use the device locale (the default one is the settings language)
            locale = Resources.getSystem().getConfiguration().locale;
            code = BaseApplication.getLanguageCode(locale);
            STARTUP_LANG_CODE = code;
        } else {
            // reuse the language detected on startup
            code = STARTUP_LANG_CODE;
            locale = app.getNewLocale(code);
        }

        if (getLanguage(code) == null)
            languageItems.add(new LanguageItem(locale, false, SORT_PRIORITY_DEVICE_LANG));
    }

    /** Adds the languages the user has translated. */
    private void addTranslatedLanguages(BaseApplication app) {
        // languages declared by the user with translations
        if (app.userTranslatedLanguageCodes != null)
            for (String lang : app.userTranslatedLanguageCodes)
                addLanguageIfNotExists(app, lang, SORT_PRIORITY_USER_LANG);
    }

    public void sort(final BaseApplication app) {
        Collections.sort(languageItems, new Comparator<LanguageItem>() {
            @Override
            public int compare(LanguageItem lhs, LanguageItem rhs) {
                // Ties in boost score are broken by subtitle, so every item reaching the
                // comparator needs a non-null subtitle.
                int boostCompare = getBoostScore(lhs).compareTo(getBoostScore(rhs));
                if (boostCompare == 0)
                    return lhs.subtitle.compareTo(rhs.subtitle);
                else
                    return boostCompare;
            }

            Integer getBoostScore(LanguageItem lang) {
                // The settings language is boosted above every other item regardless of the
                // priority it was created with.
                if (lang.code.equals(app.settLanguage))
                    return SORT_PRIORITY_CURRENT_LANG;

                if (lang.code.equals("en"))
                    return SORT_PRIORITY_ENGLISH_LANG;

                return lang.sortPriority;
            }
        });
    }

    public String getCurrentLanguageName(BaseActivity activity) {
        String currentLang = BaseApplication.getCurrentLanguage(activity);
        LanguageItem languageItem = getLanguage(currentLang);

        // Falls back to the raw code when the language is not in the list.
        return languageItem != null
                ? languageItem.fullDescription
                : currentLang;
    }


    // =======
    // Getters
    // =======

    public String[] getLanguagesNames() {
        final String[] langNames = new String[languageItems.size()];
        for (int i = 0; i < languageItems.size(); i++)
            langNames[i] = languageItems.get(i).fullDescription;

        return langNames;
    }

    public String[] getLanguagesCodes() {
        final String[] langCodes = new String[languageItems.size()];
        for (int i = 0; i < languageItems.size(); i++)
            langCodes[i] = languageItems.get(i).code;

        return langCodes;
    }

    public String getLanguageTitle(String languageCode) {
        LanguageItem languageItem = getLanguage(languageCode);
        return languageItem != null
                ? languageItem.title
                : languageCode;
    }

    /**
     * Returns the first match ignoring case, or null when absent; a null code never matches.
     */
    public LanguageItem getLanguage(String code) {
        for (LanguageItem languageItem : languageItems)
            if (languageItem.code.equalsIgnoreCase(code))
                return languageItem;

        return null;
    }
}
