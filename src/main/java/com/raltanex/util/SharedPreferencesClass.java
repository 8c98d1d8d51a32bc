/*
 * Stores, reads and clears string values in the private preferences file "SP".
 */
package com.raltanex.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesClass {
	private Context mContext;
	
	public SharedPreferencesClass(Context context) {
		this.mContext = context;
	}
	
	public void write_data(String key, String value){
		//获取一个文件
		SharedPreferences sp = mContext.getSharedPreferences("SP", Context.MODE_PRIVATE);
		//获取编辑器
		SharedPreferences.Editor editor = sp.edit();
		//存数据并提交
		editor.putString(key, value);
		// commit writes at once and blocks the caller until the write is done.
		editor.commit();
	}

	/**
	 * A missing key returns "", so a missing key and an empty value look alike.
	 */
	public String read_data(String key){
		//获取文件
		SharedPreferences sp = mContext.getSharedPreferences("SP", Context.MODE_PRIVATE);
		//取出数据
		return sp.getString(key, "");
	}

	public void clear_data(){
		//获取文件
		SharedPreferences sp = mContext.getSharedPreferences("SP", Context.MODE_PRIVATE);
		//清空数据
		SharedPreferences.Editor editor = sp.edit();
		// Removes every key in "SP", not only those written through this class.
		editor.clear().commit();
	}
}
