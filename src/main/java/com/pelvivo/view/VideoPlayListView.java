package com.pelvivo.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 视频评论列表: 与 AutoListView 相同 (OnRefreshListener / OnLoadListener 继承自 AutoListView),
 * 但评论页的 onLoad 不做事也不调用 onLoadComplete, 所以 footer 不进入加载状态
 */
public class VideoPlayListView extends AutoListView {

	public VideoPlayListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		showLoading = false;
	}
}
