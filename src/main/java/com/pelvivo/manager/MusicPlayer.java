package com.pelvivo.manager;

import android.content.Context;

/*
 * 设备报警音播放器 (每个 SwDeviceNew 一个); 现有代码只创建它
 */
public class MusicPlayer {
	private Context mContext;

	public MusicPlayer(Context context) {
		mContext = context;
	}
}
