/*
 * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes of string; any failure, null input
 * included, is rethrown as RuntimeException.
 */
package com.pelvivo.util;

import java.security.MessageDigest;

public class MD5Util {
	public static String md5(String string) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
