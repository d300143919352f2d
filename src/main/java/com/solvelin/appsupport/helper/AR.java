/*
 * Turns bytes into a String in the named charset; an unknown name throws.
 */
package com.solvelin.appsupport.helper;

import java.io.UnsupportedEncodingException;

public class AR {
	public static String getString(byte[] bytes, String charset) throws UnsupportedEncodingException {
		return new String(bytes, charset);
	}
}
