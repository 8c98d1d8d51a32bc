/*
 * Downloads a new APK from the URL saved in preferences into the app's external files directory on
 * a background thread, with a progress notification. The worker thread never touches the
 * notification itself. It posts message 100 with the percent in arg1, 101 when finished or 102 on
 * failure to a handler on the service's own thread. That handler updates or replaces the
 * notification and stops the service.
 */
package com.pelvivo.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.pelvivo.manager.SKNotificationManager;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.xiaoyi.R;

/*
 * 下载新版本 APK (地址取自 MySharedPreferences.getAPKUrl()) 到 MyBleService.installApk() 读取的位置,
 * 通知栏显示进度, 完成后发出点击即安装的通知 (SKNotificationManager case 103)
 */
public class DownloadService extends Service {
	// 与 SKNotificationManager / MyBleService.installApk() 使用的通知号相同
	private static final int NOTIFY_ID = 6;

	private NotificationManager notificationManager;
	private Notification.Builder builder;
	private Thread downloadThread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only one download thread is started per service instance, and later start commands are
		// ignored; START_NOT_STICKY keeps the system from restarting the service after it is
		// killed.
		if (downloadThread == null) {
			startDownload(MySharedPreferences.getInstance(this).getAPKUrl());
		}
		return START_NOT_STICKY;
	}

	private void startDownload(final String url) {
		// Both notificationManager and builder must be set before the first showProgress call,
		// since it uses both.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(getText(R.string.downloading))
				.setOngoing(true);
		showProgress(0);

		// The file is named after the app name string with an .apk suffix, and each download
		// truncates and rewrites it.
		final File apkFile = new File(getExternalFilesDir(null), getString(com.kl.ble.R.string.app_name) + ".apk");
		downloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(download(url, apkFile) ? 101 : 102);
			}
		});
		downloadThread.start();
	}

	// 返回是否下载完整; 失败时删除残缺文件, installApk() 据此判断
	private boolean download(String url, File apkFile) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				apkFile.delete();
				return false;
			}
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(apkFile);
			try {
				byte[] buf = new byte[8192];
				int len, done = 0, lastPercent = 0;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
					done += len;
					// Progress is sent only when the length is known and the whole percent rises.
					// For example, a 2,000,000-byte file sends at most 100 messages, the first
					// after 20,000 bytes. The product is taken as long so done * 100 cannot
					// overflow int.
					if (total > 0 && done * 100L / total > lastPercent) {
						lastPercent = (int) (done * 100L / total);
						handler.obtainMessage(100, lastPercent, 0).sendToTarget();
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			apkFile.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Rebuilds the custom layout with the text and bar at the given percent, reusing the same
	 * builder and id so the shown notification is updated in place.
	 */
	private void showProgress(int percent) {
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_download);
		contentView.setTextViewText(R.id.tv_progress, percent + "%");
		contentView.setProgressBar(R.id.progressbar, 100, percent, false);
		notificationManager.notify(NOTIFY_ID, builder.setContent(contentView).build());
	}

	/**
	 * Built with the default constructor while the service object is created, so messages are
	 * handled on that thread's looper and not on the download thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				// 进度
				showProgress(msg.arg1);
				break;
			case 101:
				// 完成: 点击通知安装
				SKNotificationManager.showNotification(DownloadService.this,
						getString(R.string.download_complete), getString(R.string.app_name), 103, true, NOTIFY_ID);
				stopSelf();
				break;
			case 102:
				notificationManager.cancel(NOTIFY_ID);
				stopSelf();
				break;
			}
		}
	};
}
