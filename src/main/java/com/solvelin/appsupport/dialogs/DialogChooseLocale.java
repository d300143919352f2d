/*
 * Builds a list of languages, the app's own plus each bare language the device's locales offer,
 * and shows it in a dialog. Choosing a row passes its LanguageItem to onChosen; the Cancel button
 * or backing out passes null instead.
 */
package com.solvelin.appsupport.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.Languages;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.runnables.Function1;

import java.util.Locale;

/**
 * A list of languages to pick one from: those of Languages first, then every other language the device knows.
 */
public class DialogChooseLocale {

  /**
   * onChosen gets the picked language, or null when the dialog is cancelled.
   */
  public static void show(final BaseActivity<?, ?, ?> activity, CharSequence title, final Function1<Boolean, LanguageItem> onChosen) {
    final Languages languages = new Languages(activity.app);
    for (Locale locale : Locale.getAvailableLocales()) {
      // Keeps only bare languages: "fr" passes, while "fr_CA" or a locale with a variant is
      // skipped.
      if (locale.getLanguage().length() == 0 || locale.getCountry().length() > 0 || locale.getVariant().length() > 0)
        continue;
      LanguageItem item = new LanguageItem(locale, false, 0);
      // Skips codes already listed, so each language appears once.
      if (languages.getLanguage(item.code) == null)
        languages.languageItems.add(item);
    }
    languages.sort(activity.app);

    AlertDialog.Builder builder = new ExtAlertDialog.Builder(activity);
    builder.setTitle(title);
    // which indexes languageItems, so the names must come in the same order as that sorted list.
    builder.setItems(languages.getLanguagesNames(), new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        onChosen.run(languages.languageItems.get(which));
      }
    });
    builder.setNegativeButton(R.string.t_Cancel, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        // cancel rather than dismiss, so the cancel listener runs and onChosen gets null.
        dialog.cancel();
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialog) {
        onChosen.run(null);
      }
    });
    builder.show();
  }
}
