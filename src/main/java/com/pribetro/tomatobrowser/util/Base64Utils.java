/*
 * encodeBase64 and decodeBase64 are inverses for any text.
 */
package com.pribetro.tomatobrowser.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64 of UTF-8 text, standard alphabet, on one line.
 */
public class Base64Utils {

	public static String encodeBase64(String text) throws UnsupportedEncodingException {
		// NO_WRAP keeps the output free of line breaks.
		return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
	}

	public static String decodeBase64(String text) throws UnsupportedEncodingException {
		// DEFAULT decodes the standard alphabet that encodeBase64 writes.
		return new String(Base64.decode(text, Base64.DEFAULT), "UTF-8");
	}
}
