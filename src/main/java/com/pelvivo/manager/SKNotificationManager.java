/*
 * Wakes the screen and posts one notification per call, using a lazily fetched static
 * NotificationManager. The notificationId argument picks the slot and id picks the behaviour.
 * showNotification holds a bright wake lock for the system screen-off timeout and cancels whatever
 * sits in that slot. It then builds a notification whose tap opens MainActivity, unless id 90 or
 * 103 replaces the tap with a broadcast. cancelNofication nulls the manager after cancelling,
 * while cancelAll keeps it.
 */
package com.pelvivo.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.pelvivo.raltanex.MainActivity;
import com.kl.ble.R;

public class SKNotificationManager {
	private static NotificationManager notificationManager;
	private static int notification_id;
	private static PowerManager.WakeLock wl;
	private static PowerManager pm;

	public static void showNotification(Context context, String title, String text, int id,
			boolean flag, int notificationId) {
		// 点击广播Intent
		Intent clickIntent = null;
		// 唤醒屏幕
		int screenOffTime = 15000;
		// If the setting is missing, the 15000 ms default stays.
		try {
			screenOffTime = Settings.System.getInt(context.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e1) {
			e1.printStackTrace();
		}
		pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
		// A timed acquire releases itself after screenOffTime ms, so no separate release call is
		// needed.
		wl.acquire(screenOffTime);
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		Notification notification = new Notification();
		PendingIntent pt;
		notification.icon = R.drawable.ic_launcher;
		notification_id = notificationId;
		notification.tickerText = title;
		// Cancelling the slot first makes a repost under the same notificationId replace the old
		// entry.
		notificationManager.cancel(notificationId);

		clickIntent = new Intent(Intent.ACTION_MAIN);
		clickIntent.setClass(context, MainActivity.class);
		clickIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// 进入主activity广播
		pt = PendingIntent.getActivity(context, 1, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// 88 only auto-cancels. 90 auto-cancels and broadcasts value 21 (request code 8). 103 also
		// plays the default sound and broadcasts value 23 (request code 9). Any other id stays
		// until cancelled and opens MainActivity.
		switch (id) {
			case 88:
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				break;
			case 90:
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				Intent findPhoneIntent = new Intent("com.pelvivo.genesis.bleservice");
				findPhoneIntent.putExtra("value", 21);
				pt = PendingIntent.getBroadcast(context, 8, findPhoneIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				break;
			case 103: {
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.defaults = Notification.DEFAULT_SOUND;
				Intent deviceServiceInt = new Intent("com.pelvivo.genesis.bleservice");
				deviceServiceInt.putExtra("value", 23);
				pt = PendingIntent.getBroadcast(context, 9, deviceServiceInt,
						PendingIntent.FLAG_UPDATE_CURRENT);
				break;
			}
			default:
				break;
		}
		// The body shows the ticker text, which holds title.
		notification.setLatestEventInfo(context, context.getText(R.string.app_name),
				notification.tickerText, pt);
		notificationManager.notify(notification_id, notification);
	}

	/**
	 * After this the manager is null, so cancelAll does nothing until showNotification runs again.
	 */
	public static void cancelNofication(int id) {
		if (notificationManager != null) {
			notificationManager.cancel(id);
			notificationManager = null;
		}
	}

	public static void cancelAll() {
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
	}

}
