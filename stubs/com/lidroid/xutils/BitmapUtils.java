/* Stand-in for xUtils 2.x BitmapUtils (not served by any registry): loads an image URL on a background thread
 * and shows it in the view on the main thread (ImageView: its image; other views: the background). */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class BitmapUtils {
	public BitmapUtils(Context context) {
	}

	public <T extends View> void display(final T container, final String uri) {
		if (uri == null || uri.isEmpty()) {
			return;
		}
		new Thread(() -> {
			try {
				byte[] data = HttpUtils.fetch(uri, 15000);
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap == null) {
					return;
				}
				HttpUtils.post(() -> {
					if (container instanceof ImageView) {
						((ImageView) container).setImageBitmap(bitmap);
					} else {
						container.setBackground(new BitmapDrawable(container.getResources(), bitmap));
					}
				});
			} catch (Exception e) {
				Log.w("BitmapUtils", uri + ": " + e);
			}
		}).start();
	}
}
