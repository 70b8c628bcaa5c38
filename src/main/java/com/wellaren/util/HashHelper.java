/*
 * hashBytes returns the lowercase hex MD5 of any bytes, always 32 characters. hashText applies it
 * to a string's UTF-8 bytes.
 */
package com.wellaren.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashHelper {
	/**
	 * Hex MD5 of the bytes.
	 */
	public static String hashBytes(byte[] bytes) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				// Masking turns a negative byte into 0..255, so for example -1 is written as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String hashText(String text) {
		return hashBytes(text.getBytes(Charset.forName("UTF-8")));
	}
}
