/*
 * Encodes bytes as Base64 text on a single line, with no line breaks.
 */
package com.ralviria.mobile.util;

import android.util.Base64;

public class Base64Utils {

	/**
	 * 字节数组转Base64字符串(不换行)
	 */
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
