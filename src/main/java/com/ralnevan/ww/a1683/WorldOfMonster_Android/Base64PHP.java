package com.ralnevan.ww.a1683.WorldOfMonster_Android;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64 as PHP's base64_encode and base64_decode do it: the UTF-8 bytes of the text, standard
 * alphabet, padded, one line.
 */
public final class Base64PHP {

	public static String encode(String text) throws UnsupportedEncodingException {
		return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
	}

	public static String decode(String text) throws UnsupportedEncodingException {
		return new String(Base64.decode(text, Base64.DEFAULT), "UTF-8");
	}
}
