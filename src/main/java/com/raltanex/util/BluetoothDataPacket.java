/*
 * Builds and takes apart framed hex-string packets. Pack strips spaces, adds a one-byte length,
 * escapes marker bytes, appends a checksum and wraps the result in AA…AC. unPack undoes only the
 * escaping, and reverseHexString flips byte order. All three read the input as pairs of hex digits
 * and drop a trailing odd digit.
 */
package com.raltanex.util;

import android.util.Log;

public class BluetoothDataPacket {
	private static final String TAG = "RaltaNex";

	/**
	 * 表格打包方法
	 * 
	 * @param stringInput
	 *            要打包的字符串
	 * @return 打包好的字符串
	 */
	public static String Pack(String stringInput) {
		// 1 清除stringInput的所有空格
		stringInput = stringInput.replaceAll(" ", "").toUpperCase();
		// 3 写入数据长度
		String stringLength = Integer.toHexString(stringInput.length() / 2)
				.toUpperCase();
		// The length is the byte count in hex, padded to two digits; for example, 3 bytes gives
		// "03". Above 255 bytes it takes three or more digits.
		if (stringLength.length() == 1) {
			stringLength = "0" + stringLength;
		}
		// 4 计算校验码
		int CK = 0;// 校验码
		char[] stringArray = stringInput.toCharArray();
		// Sums every byte before escaping; for example, the bytes 01 02 FF sum to 0x102.
		for (int i = 0; i < stringArray.length / 2; i++) {
			CK = CK
					+ Integer.valueOf("" + stringArray[i * 2] + stringArray[i
							* 2 + 1], 16);
		}
		String strHexCK = Integer.toHexString(CK);
		// Keeps only the low byte of the sum, so 0x102 becomes "02".
		if (strHexCK.length() > 2) {
			strHexCK = strHexCK.substring(strHexCK.length() - 2, strHexCK
					.length());
		}
		// The checksum is 0xFF minus that low byte, so "02" gives "fd".
		String stringCK = Integer.toHexString(0xff
				- Integer.parseInt(strHexCK, 16));
		if (stringCK.length() == 1) {
			stringCK = "0" + stringCK;
		}
		// 5 转义

		String stringInputNew = null;
		// Each two-character chunk is escaped on its own, so a match never spans two bytes: AA
		// becomes ABA1, AB becomes ABA2 and AC becomes ABA3. The chunk holds one byte, so at most
		// one rule applies.
		for (int i = 0; i < stringArray.length / 2; i++) {
			String tmp = ("" + stringArray[i * 2] + stringArray[i * 2 + 1])
					.replaceAll("AB", "ABA2").replaceAll("AA", "ABA1")
					.replaceAll("AC", "ABA3");
			if (stringInputNew == null) {
				stringInputNew = tmp;
			} else {
				stringInputNew = stringInputNew + tmp;
			}
		}
		// 6 打包
		String return_str = "AA" + stringLength + stringInputNew + stringCK
				+ "AC";
		// Needed because toHexString gives lowercase for the checksum.
		return_str = return_str.toUpperCase();
		Log.d(TAG, "指令打包：" + return_str);
		return return_str;

	}

	/**
	 * 拆包
	 * 
	 * @param stringInput
	 *            要拆包的字符串
	 * @return 去除转义后的字符串
	 */
	public static String unPack(String stringInput) {
		// Strips the outer AA and AC and puts a space after every digit pair, so escapes match
		// only on byte boundaries. Placeholders become bytes only after all three escape patterns
		// have run. The length and checksum stay in place. For example, AA01ABA155AC gives "01 AB
		// A1 55 ", then "01 <1>55 ", and finally AA01AA55AC.
		String tmp = stringInput;
		// 逐字节 (先在每个字节后加空格) 去转义, 不跨字节匹配
		tmp = tmp.replaceAll("^(AA)", "").replaceAll("(AC)$", "").replaceAll("(..)", "$1 ").replaceAll(
				"AB A1 ", "<1>").replaceAll("AB A2 ", "<2>").replaceAll("AB A3 ",
				"<3>").replaceAll("<1>", "AA").replaceAll("<2>", "AB")
				.replaceAll("<3>", "AC").replaceAll(" ", "");
		return "AA" + tmp + "AC";
	}

	/**
	 * 倒序输出
	 * 
	 * @param stringInput
	 *            十六进制字符串
	 * @return 按字节倒序后的字符串
	 */
	public static String reverseHexString(String stringInput) {
		// Each pair is put in front of what came before, so "0A0B0C" becomes "0C0B0A". Empty input
		// returns "".
		String stringNew = "";
		char[] stringArray = stringInput.toCharArray();
		for (int i = 0; i < stringArray.length / 2; i++) {
			String tmp = "" + stringArray[i * 2] + stringArray[i * 2 + 1];
			if (stringNew == "") {
				stringNew = tmp;
			} else {
				stringNew = tmp + stringNew;
			}
		}
		return stringNew;
	}
}
