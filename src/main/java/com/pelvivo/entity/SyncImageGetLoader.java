/*
 * Downloads one image per call on a fresh background thread and hands the result to the listener
 * on the main thread, so the listener may touch views directly. The token t comes back unchanged
 * so the caller can tell which request finished. SyncImageLoader reuses loadImageFromUrl.
 */
package com.pelvivo.entity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

/*
 * 后台下载一张图片, 在主线程回调
 */
public class SyncImageGetLoader {
	/**
	 * Bound to the main looper whichever thread creates the loader.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface OnImageLoadListener {
		void onImageLoad(Integer t, Drawable drawable);

		void onError(Integer t);
	}

	public void loadImage(final Integer t, final String url, final OnImageLoadListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Drawable drawable = loadImageFromUrl(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (drawable == null) {
							listener.onError(t);
						} else {
							listener.onImageLoad(t, drawable);
						}
					}
				});
			}
		}).start();
	}

	static Drawable loadImageFromUrl(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200, for example 404, yields null, which loadImage turns into
			// onError.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return Drawable.createFromStream(in, "src");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
