/*
 * Null-safe string helpers: an emptiness test, and capitalising only the first character.
 */
package com.zalvotec.helpers;

public class Str {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	// "english" -> "English"
	public static String capitalize(String s) {
		if (isEmpty(s))
			return s;
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}
}
