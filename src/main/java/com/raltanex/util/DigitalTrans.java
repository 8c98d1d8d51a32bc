/*
 * Converts between numbers, byte arrays and uppercase hex text for the Bluetooth packets, each
 * method being a standalone static helper.
 */
package com.raltanex.util;

/**
 * 数字与十六进制字符串的转换（数据包用大写十六进制，不带空格）
 */
public class DigitalTrans {

	/**
	 * 十六进制字符串转为数字："1A2B" → 6699；八位的 "FFFFFFFF" → -1
	 */
	public static int hexStringToAlgorism(String hex) {
		// Parsed as a long so that eight hex digits do not overflow, and the cast then keeps the
		// low 32 bits.
		return (int) Long.parseLong(hex, 16);
	}

	/**
	 * 数字转为两位十六进制字符串：10 → "0A"
	 */
	public static String algorismToHEXString(int algorism) {
		return String.format("%02X", algorism);
	}

	/**
	 * 字节数组转为十六进制字符串：{0x06, 0x43} → "0643"
	 */
	public static String bytes2HexString(byte[] b) {
		StringBuilder hex = new StringBuilder();
		for (byte one : b) {
			hex.append(String.format("%02X", one & 0xff));
		}
		return hex.toString();
	}

	/**
	 * 十六进制字符串转为字节数组："0643" → {0x06, 0x43}
	 */
	public static byte[] hex2byte(String hex) {
		// An odd trailing digit is dropped: "ABC" gives {0xAB}. A pair that is not hex throws
		// NumberFormatException.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	/**
	 * 字符串的字节转为十六进制字符串："SN1" → "534E31"
	 */
	public static String string2HexString(String s) {
		return bytes2HexString(s.getBytes());
	}
}
