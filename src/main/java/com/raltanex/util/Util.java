/*
 * Groups small app helpers: a network check that delegates to MyStatics, a short toast, a loading
 * dialog kept in a static field, fixed-length string splitting and a blocking sleep.
 */
package com.raltanex.util;

import android.content.Context;
import android.widget.Toast;

import com.pelvivo.util.MyStatics;

import java.util.ArrayList;
import java.util.List;

public class Util {
	/** 正在显示的加载对话框 */
	public static MyProgressDialog xh_pDialog;

	public static boolean isNetworkConnected(Context context) {
		return MyStatics.hasNetwork(context);
	}

	public static void showTips(Context context, String tips) {
		Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示加载对话框
	 */
	public static void showprogressdialog(Context context, String text, boolean isTouchOut, boolean isCanCeable) {
		// Each call replaces the static reference, so only the latest dialog stays reachable for
		// closing.
		xh_pDialog = new MyProgressDialog(context);
		xh_pDialog.isTouchOut(isTouchOut);
		xh_pDialog.isCanCeable(isCanCeable);
		xh_pDialog.initDialog(text);
	}

	/**
	 * 按长度切分字符串，最后一段可以更短
	 */
	public static List<String> getStrList(String s, int length) {
		List<String> list = new ArrayList<String>();
		// "ABCDE" with length 2 gives "AB", "CD", "E"; an empty string gives an empty list.
		for (int i = 0; i < s.length(); i += length) {
			list.add(s.substring(i, Math.min(i + length, s.length())));
		}
		return list;
	}

	public static void delay(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
