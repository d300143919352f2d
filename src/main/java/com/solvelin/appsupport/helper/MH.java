/*
 * Static numeric helpers for rounding, float comparison in units in the last place, lenient int
 * parsing, counting and formatting decimals, clamping, linear mixing, and converting between
 * degrees and radians.
 */
package com.solvelin.appsupport.helper;

import java.text.NumberFormat;

public class MH {
	public static double round(double value, int places) {
		if (places < 0) throw new IllegalArgumentException();

		// The value is scaled by 10^places, rounded to a long, then scaled back: round(3.14159, 2)
		// gives 314.159 → 314 → 3.14. From 19 places on, the cast of the factor saturates at
		// Long.MAX_VALUE.
		long factor = (long) Math.pow(10, places);
		value = value * factor;
		long tmp = Math.round(value);
		return (double) tmp / factor;
	}

	/* @param value1 A floating-point number.
	 * @param value2 Another floating-point number.
	 * @return True if the numbers differ by less than 5 units in the last place.
	 */
	public static boolean almostEqual(float value1, float value2) {
		return almostEqual(value1, value2, 5);
	}

	/**
	 * The maxUlps(Units in the Last Place) parameter controls how close the two floats should be.
	 */
	public static boolean almostEqual(float value1, float value2, int maxUlps) {
		// Exact equality is checked first because equal infinities would give a NaN difference,
		// and NaN fails the < test.
		if (value1 == value2) return true;

		float delta = Math.abs(value1 - value2);

		// The allowed gap grows with the size of the numbers. Near 1.0f one ulp is about 1.19e-7,
		// so five ulps allow a difference of up to about 6e-7.
		return delta < maxUlps * Math.max(
				Math.ulp(value1),
				Math.ulp(value2));
	}

	public static int getInt(Object stringOrNumber) {
		try {
			// Any input that does not print as a plain integer gives 0. For example, 3.0 prints as
			// "3.0", and null prints as "null".
			return Integer.parseInt(String.valueOf(stringOrNumber));
		} catch (Throwable e) {
			return 0;
		}
	}

	// Get the number of decimal points can have a float (27.29 -> 2)
	// A number as 27 has zero decimal
	public static int getDecimalsCount(double decimal) {
		// 27.29 prints as "27.29" and gives 2. 27.0 prints as "27.0", and its lone "0" fraction
		// counts as 0 decimals. The sign is dropped first, so negative numbers count the same way.
		String[] split = Double.toString(Math.abs(decimal)).split("\\.");
		int res = split.length == 1 || split[1].equals("0") ? 0 : split[1].length();
		return res;
	}

	public static String numberFormat(double d, int maxDecimals) {
		// Uses the default locale's grouping and decimal separators. Extra fraction digits are
		// rounded with NumberFormat's default half-even mode.
		NumberFormat f = NumberFormat.getInstance();
		f.setMaximumFractionDigits(maxDecimals);
		String out = f.format(d);
		return out;
	}

	public static String toString(float number) {
		// Whole values print without ".0": 5.0f gives "5" and 5.5f gives "5.5".
		return ((number - (int) number) == 0) ? String.valueOf((int) number) : String.valueOf(number);
	}

	public static String toString(double number) {
		return ((number - (int) number) == 0) ? String.valueOf((int) number) : String.valueOf(number);
	}

	@Deprecated
	public static double crop(double value, double minValue, double maxValue) {
		return clamp(value, minValue, maxValue);
	}

	public static double clamp(double value, double minValue, double maxValue) {
		if (value < minValue) return minValue;
		if (value > maxValue) return maxValue;
		return value;
	}

	public static float clamp(float value, float minValue, float maxValue) {
		if (value < minValue) return minValue;
		if (value > maxValue) return maxValue;
		return value;
	}

	public static int clamp(int value, int minValue, int maxValue) {
		if (value < minValue) return minValue;
		if (value > maxValue) return maxValue;
		return value;
	}

	public static double degFromRad(double r) {
		return r * 180.0 / Math.PI;
	}

	public static float degFromRad(float r) {
		return (float) (r * 180.0f / Math.PI);
	}

	@Deprecated
	public static double getPercentValue(double percent, double minValue, double maxValue) {
		return minValue + percent * (maxValue - minValue);
	}

	@Deprecated
	public static double getValuePercent(double value, double minValue, double maxValue) {
		return (value - minValue) / (maxValue - minValue);
	}

	/**
	 * An alpha of 0 gives floorValue and an alpha of 1 gives topValue. For example, mix(0.25, 10,
	 * 20) = 12.5. Alpha is not clamped, so values outside 0 to 1 extrapolate.
	 */
	public static double mix(double alpha, double floorValue, double topValue) {
		return floorValue + (topValue - floorValue) * alpha;
	}

	public static float mix(float alpha, float floorValue, float topValue) {
		return floorValue + (topValue - floorValue) * alpha;
	}

	@Deprecated
	public static double nanoSec(double seconds) {
		return seconds * 1e9;
	}

	public static double radFromDeg(double deg) {
		return deg * Math.PI / 180.0;
	}

	public static float radFromDeg(float deg) {
		return (float) (deg * Math.PI / 180.0);
	}
}
