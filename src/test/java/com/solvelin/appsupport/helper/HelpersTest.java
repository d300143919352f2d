/*
 * Runs the app's launcher activity under Robolectric at xxhdpi density and checks three helpers
 * against it. The first is the static theme table in ThemeInfo, with the preview action each entry
 * carries. The second is the list of translatable strings from LG, together with the language
 * switch BaseApplication applies to resource lookups. The third is IS reading a content URI
 * registered with the shadow content resolver. The first two tests start the activity before
 * reading theme and string data, while the third uses only the application context.
 */
package com.solvelin.appsupport.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.zalvotec.collections.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** LG's translatable strings, ThemeInfo's list and previews and IS's content reads, in the started app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class HelpersTest {
	/**
	 * Builds MainActivity with the MAIN/LAUNCHER intent a home screen would send. It drives the
	 * activity through create, start and resume with setup() and returns the resumed instance.
	 */
	private static MainActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void themesAreListedOnceAndPreviewsPaintTheThemesActionBar() {
		// Launches twice, then checks that the theme arrays still hold exactly 20 entries, so a
		// second start must not add to the static tables again.
		launch();
		MainActivity activity = launch();
		assertEquals(20, ThemeInfo.themesInfos.length);
		assertEquals("Red", ThemeInfo.themesNames[0]);
		assertEquals("Material.Grey", ThemeInfo.themesResourceIds[19]);
		assertEquals("Material.Red", ThemeInfo.defaultThemeResourceId);

		// A minimal preview: a one-pixel-high view for the bar background followed by a title,
		// both of which the theme's action resizes and colours.
		LinearLayout preview = new LinearLayout(activity);
		View titleBack = new View(activity);
		TextView title = new TextView(activity);
		preview.addView(titleBack, new LinearLayout.LayoutParams(-1, 1));
		preview.addView(title);
		// Finds the theme by its resource id rather than by position, so the assertions do not
		// depend on the order of the table.
		ThemeInfo blue = ThemeInfo.themesInfos[Arrays.asList(ThemeInfo.themesResourceIds).indexOf("Material.Blue")];
		blue.action.run(preview, titleBack, title, blue);
		// Material.Blue's colorPrimary; 56 dp bar and 20 dp title at xxhdpi; inverse (white) text
		assertEquals(0xFF1976D2, ((ColorDrawable) titleBack.getBackground()).getColor());
		// 168 px is 56 dp times the xxhdpi factor of 3. Likewise the 60 px below is 20 dp times 3,
		// with 0.5 px allowed for rounding.
		assertEquals(168, titleBack.getLayoutParams().height);
		assertEquals(60f, title.getTextSize(), 0.5f);
		assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
	}

	@Test
	public void translatableStringsAreTheAppsEnglishOnesAndUserTextsShowInTheirLanguage() {
		MainActivity activity = launch();
		// Stores user translations under LG's preference keys: an English override for Cancel and
		// a French text for Accept. commit() writes synchronously, so the lookups that follow see
		// both.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString(LG.getTranslationPreferenceKey("en", "Cancel"), "Abort")
				.putString(LG.getTranslationPreferenceKey("fr", "Accept"), "Accepter")
				.commit();
		// In English the stored override replaces the resource text, while Accept has no English
		// override and keeps its own text.
		assertEquals("Abort", activity.getString(R.string.t_Cancel));
		assertEquals("Accept", activity.getString(R.string.t_Accept));
		// Unlike getString, getAppTranslatedString ignores the user's override and returns the
		// app's own English string.
		assertEquals("Cancel", BaseResources.getAppTranslatedString(activity, R.string.t_Cancel));
		try {
			// Switching to French changes what getString returns. The finally block restores
			// English because the language setting outlives this test.
			BaseApplication.setContextLanguage(activity, "fr");
			assertEquals("Accepter", activity.getString(R.string.t_Accept));
			// Cancel has only an English override, so in French it falls back to the resource
			// text.
			assertEquals("Cancel", activity.getString(R.string.t_Cancel));

			// The list is built while French is active, yet it must carry the English texts and
			// leave the current language as French.
			ArrayList<TranslationItem> items = LG.getEnglishTranslatableStrings(activity);
			assertEquals("fr", BaseApplication.getCurrentLanguage(activity));
			ArrayList<String> texts = new ArrayList<>();
			for (TranslationItem item : items) {
				// Each item's resourceId must equal the id of the string resource named "t_" plus
				// the item's name.
				assertEquals(activity.getResources().getIdentifier("t_" + item.name, "string", activity.getPackageName()), item.resourceId);
				texts.add(item.name + "=" + item.englishString);
			}
			assertTrue(texts.containsAll(Arrays.asList("Accept=Accept", "Cancel=Cancel", "app_title=Hearts Frames")));
			assertFalse(texts.toString().contains("Free")); // app_release is not translatable
			// Compares neighbours case-insensitively, so the list must be sorted by English text
			// regardless of case; on failure the message prints the whole list.
			for (int i = 1; i < items.size(); i++)
				assertTrue(texts.toString(), items.get(i - 1).englishString.compareToIgnoreCase(items.get(i).englishString) <= 0);
		} finally {
			BaseApplication.setContextLanguage(activity, "en");
		}
	}

	@Test
	public void contentUriIsReadWholeAndClosed() throws Exception {
		Uri uri = Uri.parse("content://frames/heart.png");
		final boolean[] closed = {false};
		// Registers a stream whose close() only records that it ran, so the test can check that
		// the reader closes the stream it opened.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}) {
			@Override public void close() { closed[0] = true; }
		});
		assertArrayEquals(new byte[]{1, 2, 3}, IS.getByteArrayFromContentUri(uri, RuntimeEnvironment.getApplication(), null));
		assertTrue(closed[0]);
	}
}
