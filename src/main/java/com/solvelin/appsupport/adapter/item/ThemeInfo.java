/*
 * Describes one selectable theme and keeps a static registry of them. Each entry has a style name
 * string, a short display name, flags for light and dark-action-bar, and a preview action. Each
 * preview action calls styleThemeView with a style resource and a text colour attribute.
 * styleThemeView reads the title size, text colour and bar colour from that style and applies them
 * to a sample title bar. themesListInitialiser fills the shared themes list. updateThemesInfo must
 * run afterwards to copy the list into the parallel arrays that callers index.
 */
package com.solvelin.appsupport.adapter.item;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable4;

import java.util.ArrayList;

public class ThemeInfo extends Item {
	public String resourceId;
	public Runnable4<View, View, TextView, ThemeInfo> action;

	public boolean isLightTheme = true;
	public boolean isDarkActionBarTheme = true;


	public ThemeInfo(String resourceId, String shortName, Runnable4<View, View, TextView, ThemeInfo> themeAction) {
		// Both flags default to true.
		this(resourceId, shortName, themeAction, true, true);
	}

	public ThemeInfo(String resourceId, String shortName,
	                 Runnable4<View, View, TextView, ThemeInfo> themeAction,
	                 boolean isLightTheme, boolean isDarkActionBarTheme) {
		this.resourceId = resourceId;
		this.name = shortName;
		this.action = themeAction;
		this.isLightTheme = isLightTheme;
		this.isDarkActionBarTheme = isDarkActionBarTheme;
	}

	// ==== available themes
	public static String defaultThemeResourceId;

	/* ==== preview action implementations ==== */

	public static Runnable4<View, View, TextView, ThemeInfo> darkPreviewAction = new Runnable4<View, View, TextView, ThemeInfo>() {
		@Override
		public void run(View previewView, View titleBack, TextView title, ThemeInfo theme) {
			// Always previews the fixed Dark style, whatever the entry's resourceId. The light
			// action differs only in using the Light style.
			styleThemeView(previewView, titleBack, title, theme,
					com.solvelin.appsupport.R.style.Dark, android.R.attr.textColorPrimary);
		}
	};
	public static Runnable4<View, View, TextView, ThemeInfo> lightPreviewAction = new Runnable4<View, View, TextView, ThemeInfo>() {
		@Override
		public void run(View previewView, View titleBack, TextView title, ThemeInfo theme) {
			styleThemeView(previewView, titleBack, title, theme,
					com.solvelin.appsupport.R.style.Light, android.R.attr.textColorPrimary);
		}
	};
	public static Runnable4<View, View, TextView, ThemeInfo> darkBarPreviewAction = new Runnable4<View, View, TextView, ThemeInfo>() {
		@Override
		public void run(View previewView, View titleBack, TextView title, ThemeInfo theme) {
			// The dark-bar style draws its title on a dark bar, so it uses the inverse primary
			// text colour.
			styleThemeView(previewView, titleBack, title, theme,
					com.solvelin.appsupport.R.style.DarkActionBar, android.R.attr.textColorPrimaryInverse);
		}
	};
	public static Runnable4<View, View, TextView, ThemeInfo> materialPreviewAction = new Runnable4<View, View, TextView, ThemeInfo>() {
		@Override
		public void run(View previewView, View titleBack, TextView title, ThemeInfo theme) {
			// Only this action looks up the entry's own style by its resourceId string at run
			// time. So each Material entry previews its own colours.
			styleThemeView(previewView, titleBack, title, theme,
					AH.getThemeResId(previewView.getContext(), theme.resourceId), android.R.attr.textColorPrimaryInverse);
		}
	};

	/**
	 * This is a shared, mutable list. The initialiser appends to it without clearing, so each run
	 * adds twenty more entries.
	 */
	public static ArrayList<ThemeInfo> themes = new ArrayList<>();

	public static void styleThemeView(View previewView, View titleBack, TextView title, ThemeInfo theme,
											  int themeRes, int textColorAttr) {
		Context context = previewView.getContext();
		// The title size is found by going from the action bar style to its title text style, then
		// to textSize. Before API 15, these attributes come from the library's R; from API 15 on,
		// from the platform.
		float titleFontSize = AH.getThemeDimension(context, themeRes,
				Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? com.solvelin.appsupport.R.attr.actionBarStyle : android.R.attr.actionBarStyle,
				Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? com.solvelin.appsupport.R.attr.titleTextStyle : android.R.attr.titleTextStyle,
				android.R.attr.textSize);
		int textColor = AH.getThemeColor(context, themeRes, textColorAttr);
		// The bar height always comes from the DarkActionBar style, not themeRes, so every preview
		// has the same height.
		int height = (int)AH.getThemeDimension(context, com.solvelin.appsupport.R.style.DarkActionBar,
				com.solvelin.appsupport.R.attr.actionBarSize);
		AH.setHeightInPx(titleBack, height);
		// Before Lollipop, colorPrimary is a library attribute. From Lollipop on, the platform
		// attribute is read as a colour state list and its default colour is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			titleBack.setBackgroundColor(AH.getThemeColor(context, themeRes, com.solvelin.appsupport.R.attr.colorPrimary));
		} else {
			titleBack.setBackgroundColor(AH.getThemeColorStateList(context, themeRes, android.R.attr.colorPrimary).getDefaultColor());
		}
		AH.fixTiledBackground(titleBack);
		// The size is read in pixels but setTextSize(float) expects sp, so it is converted first.
		title.setTextSize(AH.pxToSp(context, titleFontSize));
		title.setTextColor(textColor);
		// The default typeface is set and any shadow is removed (radius 0), so the sample title is
		// plain text.
		title.setTypeface(Typeface.DEFAULT);
		title.setShadowLayer(0, 0, 0, 0);
	}

	/**
	 * The context argument is not used, and the result is always null. The twenty Material themes
	 * are added in the order shown, each with materialPreviewAction.
	 */
	public static Function1<String, Context> themesListInitialiser = new Function1<String, Context>() {
		@Override
		public String run(Context context) {
				themes.add(new ThemeInfo("Material.Red", "Red", materialPreviewAction));
				themes.add(new ThemeInfo("Material.Pink", "Pink", materialPreviewAction));
				themes.add(new ThemeInfo("Material.Purple", "Purple", materialPreviewAction));
				themes.add(new ThemeInfo("Material.DeepPurple", "Deep Purple", materialPreviewAction));
				themes.add(new ThemeInfo("Material.Indigo", "Indigo", materialPreviewAction));
				themes.add(new ThemeInfo("Material.Blue", "Blue", materialPreviewAction));
				themes.add(new ThemeInfo("Material.LightBlue", "Light Blue", materialPreviewAction));
				themes.add(new ThemeInfo("Material.Cyan", "Cyan", materialPreviewAction));
				themes.add(new ThemeInfo("Material.Teal", "Teal", materialPreviewAction));
				themes.add(new ThemeInfo("Material.Green", "Green", materialPreviewAction));
				themes.add(new ThemeInfo("Material.LightGreen", "Light Green", materialPreviewAction));
				themes.add(new ThemeInfo("Material.Lime", "Lime", materialPreviewAction));
				themes.add(new ThemeInfo("Material.Yellow", "Yellow", materialPreviewAction));
				themes.add(new ThemeInfo("Material.Amber", "Amber", materialPreviewAction));
				themes.add(new ThemeInfo("Material.Orange", "Orange", materialPreviewAction));
				themes.add(new ThemeInfo("Material.DeepOrange", "Deep Orange", materialPreviewAction));
				themes.add(new ThemeInfo("Material.Brown", "Brown", materialPreviewAction));
				themes.add(new ThemeInfo("Material.DarkGrey", "Dark Grey", materialPreviewAction));
				themes.add(new ThemeInfo("Material.BlueGrey", "Blue Grey", materialPreviewAction));
				themes.add(new ThemeInfo("Material.Grey", "Grey", materialPreviewAction));
				return null;
		}
	};

	public static ThemeInfo[] themesInfos = null;
	public static String[] themesNames = null;
	public static String[] themesResourceIds = null;

	/**
	 * The three arrays are rebuilt with the same indexes as themes. After initialisation, index 0
	 * gives the entry, "Red" and "Material.Red". Until this runs, the arrays stay null.
	 */
	public static void updateThemesInfo() {
		themesInfos = new ThemeInfo[themes.size()];
		for (int i = 0; i < themes.size(); i ++) {
			themesInfos[i] = themes.get(i);
		}

		themesNames = new String[themes.size()];
		for (int i = 0; i < themes.size(); i ++) {
			themesNames[i] = themes.get(i).name;
		}

		themesResourceIds = new String[themes.size()];
		for (int i = 0; i < themes.size(); i ++) {
			themesResourceIds[i] = themes.get(i).resourceId;
		}
	}

	/**
	 * Returns the short name, for example "Deep Purple".
	 */
	@Override
	public String toString() { return name; }

}
