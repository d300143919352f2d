/*
 * Reads two facts about the running app: its screen size class and the number in its build flavor.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.Configuration;

/**
 * App resources helper.
 */
public class ARH {
	public static String getConfigurationScreenSizeName(Context context) {
		// The mask keeps only the size bits of screenLayout; any other value gives "undefined".
		switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL: return "small";
			case Configuration.SCREENLAYOUT_SIZE_NORMAL: return "normal";
			case Configuration.SCREENLAYOUT_SIZE_LARGE: return "large";
			case Configuration.SCREENLAYOUT_SIZE_XLARGE: return "xlarge";
			default: return "undefined";
		}
	}

	// The number of the app's build flavor "R<n>" (BuildConfig.FLAVOR of the app's package).
	public static String getApkResolutionVersion(Context context) throws Exception {
		// Reads FLAVOR reflectively from the BuildConfig class in the app's package; a missing
		// class or field throws.
		String flavor = (String) Class.forName(context.getPackageName() + ".BuildConfig").getField("FLAVOR").get(null);
		// "R3" gives "3"; a flavor without the leading R is returned whole.
		return flavor.startsWith("R") ? flavor.substring(1) : flavor;
	}
}
