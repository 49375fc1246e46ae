/*
 * Stand-in for the string helper of the Dahua client SDK (not available here). A zipped body
 * ("Content-Base: zip") is text: Base64 of the gzip-compressed content.
 */
package com.dh.mm.android.utilty;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

public class StringUtilty {

	/** 解压：Base64 解码后 gunzip，按 charset 还原为字符串 */
	public static String decodZipData(String strData, String charset)
			throws UnsupportedEncodingException {
		byte[] zipped = Base64.decode(strData, Base64.DEFAULT);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped));
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
		} catch (IOException e) {
			throw new IllegalArgumentException("bad zip data", e);
		}
		return new String(out.toByteArray(), charset);
	}
}
