// Stand-in for the billing helper's Base64 class (com.solvelin.payment.util): hands on to the platform's Base64.
package com.solvelin.payment.util;

public class Base64 {

	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
