/*
 * Like SyncImageGetLoader, but remembers each successful download by URL. A hit posts a callback
 * holding a new Drawable built from the stored ConstantState, so rows never share one Drawable
 * instance; a miss downloads on a new thread. The map is written only inside main-thread
 * callbacks. Failed images, or ones with no ConstantState, are not stored and are fetched again on
 * the next request.
 */
package com.pelvivo.entity;

import java.util.HashMap;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

/*
 * 列表图片异步加载 (t = 行号), 已下载的图片按 URL 缓存
 */
public class SyncImageLoader {
	private Handler handler = new Handler(Looper.getMainLooper());
	private HashMap<String, Drawable.ConstantState> imageCache = new HashMap<String, Drawable.ConstantState>();

	public interface OnImageLoadListener {
		void onImageLoad(Integer t, Drawable drawable);

		void onError(Integer t);
	}

	public void loadImage(final Integer t, final String url, final OnImageLoadListener listener) {
		final Drawable.ConstantState cached = imageCache.get(url);
		if (cached != null) {
			// 也在主线程稍后回调: 行视图此时可能还没加入列表
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onImageLoad(t, cached.newDrawable());
				}
			});
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Drawable drawable = SyncImageGetLoader.loadImageFromUrl(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (drawable == null) {
							listener.onError(t);
						} else {
							if (drawable.getConstantState() != null) {
								imageCache.put(url, drawable.getConstantState());
							}
							listener.onImageLoad(t, drawable);
						}
					}
				});
			}
		}).start();
	}
}
