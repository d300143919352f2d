/*
 * Static Android helpers grouped by topic: theme and style attributes, dp, px and sp conversions,
 * views and the keyboard, main and background threads, the default shared preferences and store
 * pages. The theme section shares state through ThemeInfo's static fields, which
 * initializeThemeInfo fills once and getTheme reads for its default. Each attribute reader obtains
 * a TypedArray for one attribute and recycles it before returning.
 */
package com.solvelin.appsupport.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.components.helper.AttributesResolver;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Function1;

/**
 * Android helpers: theme attributes, units, settings, threads, keyboard, market links.
 */
public class AH {

	// ==== themes

	/**
	 * Runs the themes initialiser once per process and fills ThemeInfo's arrays. The initialiser may
	 * return the default theme's resource id; otherwise the first theme is the default.
	 */
	public static void initializeThemeInfo(Context context, Function1<String, Context> themesInitialiser) {
		// A non-null themesInfos means the work is done, so later calls return without running the
		// initialiser again.
		if (ThemeInfo.themesInfos != null)
			return;
		String defaultTheme = themesInitialiser.run(context);
		ThemeInfo.updateThemesInfo();
		// Runs after updateThemesInfo; with no name from the initialiser, the first entry of
		// themesResourceIds becomes the default.
		ThemeInfo.defaultThemeResourceId = defaultTheme != null ? defaultTheme : ThemeInfo.themesResourceIds[0];
	}

	// "Material.Red" -> R.style.Material_Red
	public static int getThemeResId(Context context, String themeName) {
		// getIdentifier returns 0 when no style has that name.
		return context.getResources().getIdentifier(themeName, "style", context.getPackageName());
	}

	// the saved theme key
	public static String getTheme(Activity activity, SharedPreferences prefs) {
		// With nothing saved under "sett_theme", the default set by initializeThemeInfo is
		// returned, so that should have run first.
		return prefs.getString("sett_theme", ThemeInfo.defaultThemeResourceId);
	}

	/**
	 * A new theme from the context's resources with only themeRes applied, so the readers below
	 * see that style and not the context's current theme.
	 */
	private static Resources.Theme _newTheme(Context context, int themeRes) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeRes, true);
		return theme;
	}

	public static int getThemeColor(Context context, int themeRes, int attr) {
		TypedArray a = _newTheme(context, themeRes).obtainStyledAttributes(new int[]{attr});
		// 0 when the theme does not set the attribute.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	public static ColorStateList getThemeColorStateList(Context context, int themeRes, int attr) {
		TypedArray a = _newTheme(context, themeRes).obtainStyledAttributes(new int[]{attr});
		ColorStateList colors = a.getColorStateList(0);
		a.recycle();
		return colors;
	}

	/**
	 * A dimension of the theme. With more than one attribute, each one but the last names a style
	 * read from the previous one (e.g. actionBarStyle, titleTextStyle, textSize).
	 */
	public static float getThemeDimension(Context context, int themeRes, int... attrs) {
		Resources.Theme theme = _newTheme(context, themeRes);
		// styleRes 0 reads from the theme itself; each loop step replaces it with the style the
		// attribute names. For actionBarStyle, titleTextStyle, textSize the loop ends holding the
		// title text style, and the last read takes its textSize. With one attribute the loop does
		// not run; attrs must hold at least one.
		int styleRes = 0;
		for (int i = 0; i < attrs.length - 1; i++) {
			TypedArray a = theme.obtainStyledAttributes(styleRes, new int[]{attrs[i]});
			// A missing style gives 0, so the next read falls back to the theme itself.
			styleRes = a.getResourceId(0, 0);
			a.recycle();
		}
		TypedArray a = theme.obtainStyledAttributes(styleRes, new int[]{attrs[attrs.length - 1]});
		float dimension = a.getDimension(0, 0);
		a.recycle();
		return dimension;
	}

	/**
	 * Same lookup as getCurrentThemeAttrColor, in the context's current theme.
	 */
	public static int getColorFromThemeAttr(Context context, int attrRes) {
		return AttributesResolver.resolveAttrColor(context, attrRes);
	}

	public static int getCurrentThemeAttrColor(Context context, int attrRes) {
		return AttributesResolver.resolveAttrColor(context, attrRes);
	}

	// Style 0 reads the attribute from the context's theme.
	public static int getCurrentThemeAttrDimensionPixelSize(Context context, int attrRes) {
		return getPxFromStyleAttr(context, 0, attrRes);
	}

	public static int getResIdFromThemeAttr(Context context, int attr) {
		return getResIdFromStyleAttr(context, 0, attr);
	}

	public static int getResIdFromStyleAttr(Context context, int styleRes, int attr) {
		TypedArray a = context.obtainStyledAttributes(styleRes, new int[]{attr});
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	public static int getPxFromStyleAttr(Context context, int styleRes, int attr) {
		TypedArray a = context.obtainStyledAttributes(styleRes, new int[]{attr});
		int px = a.getDimensionPixelSize(0, 0);
		a.recycle();
		return px;
	}

	public static int getAttributeSetResourceId(Context context, AttributeSet attrs, int attr, int defaultValue) {
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
		// defaultValue stands when the attribute set lacks the attribute.
		int resId = a.getResourceId(0, defaultValue);
		a.recycle();
		return resId;
	}

	// ==== units and sizes

	public static int px(Context context, float dp) {
		// Rounds to whole pixels: 3 dp at density 1.5 is 4.5, which Math.round makes 5.
		return Math.round(pxFromDp(context, dp));
	}

	public static float pxFromDp(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static float pxToSp(Context context, float px) {
		// scaledDensity includes the user's font scale, so the same px gives fewer sp with larger
		// system fonts.
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}

	public static Size getDeviceSize(Context context) {
		android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Size(dm.widthPixels, dm.heightPixels);
	}

	public static int getStatusBarHeight(Activity activity) {
		// Looks up the platform's own status_bar_height dimension; getIdentifier gives 0 when it
		// is absent, and the height is then 0.
		int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
	}

	// ==== views

	// Adds the view as the first child of a linear parent, or over the other children otherwise.
	public static void addViewToParent(View view, ViewGroup parent, boolean parentIsLinear, ViewGroup.LayoutParams layoutParams) {
		if (parentIsLinear)
			parent.addView(view, 0, layoutParams);
		else
			parent.addView(view, layoutParams);
	}

	public static void setHeightInPx(View view, int px) {
		// The view must already have layout params; setting them back makes the view lay out again
		// with the new height.
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.height = px;
		view.setLayoutParams(lp);
	}

	// A tiled bitmap background can lose its tile mode; set it again.
	public static void fixTiledBackground(View view) {
		Drawable bg = view.getBackground();
		if (bg instanceof BitmapDrawable) {
			// mutate gives this view its own drawable state, so other views sharing the same
			// bitmap keep their tile mode.
			BitmapDrawable bitmap = (BitmapDrawable) bg.mutate();
			bitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}

	// Throws on a value that does not parse or lies outside [min, max].
	public static float parseEditFloat(EditText et, float min, float max) {
		// Surrounding spaces are dropped; text that is not a number throws NumberFormatException.
		// With range 0..10, " 2.5 " returns 2.5 while 12 throws.
		float value = Float.parseFloat(et.getText().toString().trim());
		if (value < min || value > max)
			throw new IllegalArgumentException("value " + value + " outside " + min + ".." + max);
		return value;
	}

	public static void showKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Shows the keyboard for whichever view has focus at the moment of the call.
		imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void requestFocusWithoutKeyboard(Activity activity, View view) {
		// Focus first, then hide, so the view ends focused while the keyboard stays hidden.
		view.requestFocus();
		hideKeyboard(activity, view);
	}

	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void msg(Context context, String text) {
		toast(context, text);
	}

	public static boolean isKnownDestroyed(Activity activity) {
		// isDestroyed exists from API 17; on older versions this answers false, as it cannot know.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
	}

	// ==== threads

	// Runs at once on the main thread, otherwise posts to it (as AdHelper._runOnMainThread).
	public static void runOnUiThread(Runnable runnable) {
		// On the main thread the runnable runs before this returns; from any other thread it runs
		// later, from the main looper's queue.
		if (Looper.myLooper() == Looper.getMainLooper())
			runnable.run();
		else
			new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static void runOnUiThread(Activity activity, Runnable runnable) {
		activity.runOnUiThread(runnable);
	}

	public static void runOnUIDelayed(Activity activity, int delayMs, Runnable runnable) {
		// Posts to the main looper whichever thread calls it; the delay counts from now.
		new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
	}

	public static void runOnNonUiThread(final Runnable runnable, final int delayMs) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each call starts a new thread; an interrupt during the sleep ends it without
				// running the runnable.
				try {
					Thread.sleep(delayMs);
				} catch (InterruptedException e) {
					return;
				}
				runnable.run();
			}
		}).start();
	}

	// ==== settings (the default shared preferences)

	public static SharedPreferences getSettings(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void saveSetting(Context context, String key, String value) {
		getSettings(context).edit().putString(key, value).apply();
	}

	public static void saveSetting(Context context, String key, int value) {
		getSettings(context).edit().putInt(key, value).apply();
	}

	public static void setSetting(Context context, String key, boolean value) {
		getSettings(context).edit().putBoolean(key, value).apply();
	}

	// True only the first time it is called for this key.
	public static boolean setOneTimeSetting(Context context, String key) {
		SharedPreferences prefs = getSettings(context);
		// The first call finds false, stores true and returns true; later calls for the key find
		// true and return false.
		if (prefs.getBoolean(key, false))
			return false;
		prefs.edit().putBoolean(key, true).apply();
		return true;
	}

	// ==== market

	public static void launchMarketUrl(Context context, String packageName) {
		// market: links open in an app that handles them; with none installed, startActivity
		// throws ActivityNotFoundException.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}

	public static void launchDeveloperMarketUrl(Context context, String developerName) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + developerName)));
	}

	// No key is kept in this build; the billing stand-in needs none.
	public static String getBase64EncodedPublicKey() {
		return "";
	}
}
