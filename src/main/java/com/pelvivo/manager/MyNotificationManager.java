/*
 * Posts and cancels status-bar notifications through one static NotificationManager, which
 * showNotification fetches lazily and the close methods drop. By default showNotification builds a
 * notification whose tap opens MainActivity. Ids 103 and 104 are instead posted in fixed slots 6
 * and 7, and 103 also swaps the tap action for a broadcast. A close call made before any show does
 * nothing, because the manager reference is still null.
 */
package com.pelvivo.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.pelvivo.raltanex.MainActivity;
import com.kl.ble.R;

public class MyNotificationManager {
	private static NotificationManager notificationManager;
	/**
	 * Slot of the most recently posted notification; each showNotification call overwrites it.
	 */
	private static int notification_id = 2;
	private static PowerManager.WakeLock wl;
	private static PowerManager pm;

	/**
	 * Cancels the fixed ids 2, 3, 4, 5 and 7, then nulls the manager so the next showNotification
	 * fetches it again.
	 */
	public static void closeNofication() {
		if (notificationManager != null) {
			notificationManager.cancel(2);
			notificationManager.cancel(3);
			notificationManager.cancel(4);
			notificationManager.cancel(5);
			notificationManager.cancel(7);
			notificationManager = null;
		}
	}

	public static void closeNofication(int id) {
		if (notificationManager != null) {
			notificationManager.cancel(id);
			notificationManager = null;
		}
	}

	/**
	 * When flag is true, the vibration pattern below is added; desc is only used as ticker text
	 * for ids 103 and 104.
	 */
	public static void showNotification(Context context, String desc, String content, int id,
			boolean flag) {
		// 点击广播Intent
		Intent clickIntent = null;
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context.getSystemService(
					Context.NOTIFICATION_SERVICE);
		}
		Notification notification = new Notification();
		PendingIntent pt;
		notification.icon = R.drawable.ic_launcher;

		clickIntent = new Intent(Intent.ACTION_MAIN);
		clickIntent.setClass(context, MainActivity.class);
		clickIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// 进入主activity广播
		pt = PendingIntent.getActivity(context, 1, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Maps the caller's id to a slot and cancels that slot first, so a repeat replaces the old
		// entry: 103 goes to slot 6, 104 to slot 7, and any other id such as 5 is posted under 5.
		switch (id) {
			case 103:
				notificationManager.cancel(6);
				notification = new Notification();
				// A fresh Notification resets the fields set earlier. A tap here sends a broadcast
				// with value 23 (request code 9) instead of opening MainActivity.
				notification.defaults = Notification.DEFAULT_SOUND;
				notification.tickerText = desc;
				notification.icon = R.drawable.ic_launcher;
				Intent deviceServiceInt = new Intent("com.pelvivo.genesis.bleservice");
				deviceServiceInt.putExtra("value", 23);
				pt = PendingIntent.getBroadcast(context, 9, deviceServiceInt,
						PendingIntent.FLAG_UPDATE_CURRENT);
				notification_id = 6;
				break;
			case 104:
				notificationManager.cancel(7);
				notification = new Notification();
				// Auto-cancel removes this one on tap, and the tap still opens MainActivity.
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.tickerText = desc;
				notification.icon = R.drawable.ic_launcher;
				notification_id = 7;
				break;
			default:
				notification_id = id;
				break;
		}
		if (flag) {
			// Waits 50 ms, vibrates 500 ms, waits 50 ms, vibrates 500 ms, and does not repeat.
			long[] pattern = { 50, 500, 50, 500 };
			notification.vibrate = pattern;
		}
		notification.setLatestEventInfo(context, context.getText(R.string.app_name),
				content, pt);

		notificationManager.notify(notification_id, notification);
	}
}
