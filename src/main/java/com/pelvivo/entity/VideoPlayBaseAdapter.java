/*
 * Binds each comment to a recycled row: alias, comment text and date go straight into TextViews,
 * while the avatar is fetched through SyncImageLoader, keyed by row position. The position tag set
 * in getView and the findViewWithTag lookup in the listener together make a late image land only
 * in a row still showing that position.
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

import com.pelvivo.view.VideoPlayListView;
import com.pelvivo.xiaoyi.R;

/*
 * 视频评论列表适配器 (device_play_comment_list_line), 头像异步加载
 */
public class VideoPlayBaseAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private VideoPlayListView listView;
	private ArrayList<VideoPlayInfo> videoPlayInfos;
	/**
	 * One loader per adapter, so its URL cache lives only as long as this adapter.
	 */
	private SyncImageLoader syncImageLoader = new SyncImageLoader();

	public VideoPlayBaseAdapter(Context context, VideoPlayListView listView, ArrayList<VideoPlayInfo> videoPlayInfos) {
		this.inflater = LayoutInflater.from(context);
		this.listView = listView;
		this.videoPlayInfos = videoPlayInfos;
	}

	@Override
	public int getCount() {
		return videoPlayInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return videoPlayInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated only when the list offers no recycled row; attachToRoot is false because
			// the ListView adds the row itself.
			convertView = inflater.inflate(R.layout.device_play_comment_list_line, parent, false);
		}
		VideoPlayInfo info = videoPlayInfos.get(position);
		((TextView) convertView.findViewById(R.id.tv_comment_alias)).setText(info.getAlias());
		((TextView) convertView.findViewById(R.id.tv_comment_content)).setText(info.getComment());
		((TextView) convertView.findViewById(R.id.tv_comment_date)).setText(info.getDate());

		// 头像按行号标记, 回调时只更新仍显示该行的 ImageView
		ImageView imageView = (ImageView) convertView.findViewById(R.id.image_list_videoplay);
		imageView.setTag(position);
		// Clears the previous occupant's avatar; otherwise a reused row shows the old image until
		// the new one arrives.
		imageView.setImageDrawable(null);
		syncImageLoader.loadImage(position, info.getUserImageUrl(), imageLoadListener);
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
