/*
 * Fills each recycled list_video_line row with a video's title, name, date, play count and comment
 * count, then loads its thumbnail asynchronously through SyncImageLoader. getView tags the
 * ImageView with the row position, and the listener looks that tag up in the list. An image that
 * arrives after the row was reused for another position finds no match and is dropped.
 */
package com.pelvivo.entity;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivo.view.AutoListView;
import com.pelvivo.xiaoyi.R;

/*
 * 视频列表适配器 (list_video_line), 缩略图异步加载
 */
public class VideokBaseAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private AutoListView listView;
	private ArrayList<VideoInfo> videoInfos;
	/**
	 * Each adapter has its own loader and so its own URL cache.
	 */
	private SyncImageLoader syncImageLoader = new SyncImageLoader();

	public VideokBaseAdapter(Context context, AutoListView listView, ArrayList<VideoInfo> videoInfos) {
		this.inflater = LayoutInflater.from(context);
		this.listView = listView;
		this.videoInfos = videoInfos;
	}

	@Override
	public int getCount() {
		return videoInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return videoInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when there is no recycled view; attachToRoot is false because
			// the list attaches the row itself.
			convertView = inflater.inflate(R.layout.list_video_line, parent, false);
		}
		VideoInfo info = videoInfos.get(position);
		((TextView) convertView.findViewById(R.id.tv_list_title)).setText(info.getTitle());
		((TextView) convertView.findViewById(R.id.tv_list_name)).setText(info.getName());
		((TextView) convertView.findViewById(R.id.tv_list_date)).setText(info.getDate());
		((TextView) convertView.findViewById(R.id.tv_list_num)).setText("" + info.getPlayTimes());
		((TextView) convertView.findViewById(R.id.tv_list_count)).setText("" + info.getCommentsNum());

		// 图片按行号标记, 回调时只更新仍显示该行的 ImageView
		ImageView imageView = (ImageView) convertView.findViewById(R.id.image_list_video);
		imageView.setTag(position);
		// Clears the image left from the row's previous position.
		imageView.setImageDrawable(null);
		syncImageLoader.loadImage(position, info.getImagePath(), imageLoadListener);
		return convertView;
	}

	SyncImageLoader.OnImageLoadListener imageLoadListener = new SyncImageLoader.OnImageLoadListener() {

		@Override
		public void onImageLoad(Integer t, Drawable drawable) {
			View view = listView.findViewWithTag(t);
			if (view instanceof ImageView) {
				((ImageView) view).setImageDrawable(drawable);
			}
		}

		@Override
		public void onError(Integer t) {
		}
	};
}
