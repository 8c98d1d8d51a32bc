/*
 * Static helpers shared across the app: a form-encoded POST that returns JSON, and checks on
 * network, GPS, language, foreground state and Google Play services. It also gives app version
 * lookup, unit conversions rounded half-up, distance between map points and time formatting. Each
 * public static field holds one value per process, which every caller reads and overwrites alike.
 */
package com.pelvivo.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;

public class MyStatics {
	//服务器地址：系统属性 pelvivo.server，缺省为调用处写定的主机
	public static String server(String own) {
		// Setting the pelvivo.server system property sends every request to that host; when it is
		// unset, the caller's own host is used.
		return System.getProperty("pelvivo.server", own);
	}

	public static final boolean UMENG_SDK_OPEN = false;

	public static int userId;
	public static String Alais;
	public static String headImageNetUrl;
	public static String headImageName;
	public static String headImageLoadPath;
	public static int height;
	public static boolean showFlag;
	public static boolean canUse;
	public static boolean bluetoothEnabled;
	/**
	 * Volatile, so a write on one thread is seen by reads on other threads.
	 */
	public static volatile boolean dbFreeFlag = true;

	public static JSONObject doPost(JSONObject param, String action, String paramKey, int flag) throws JSONException {
		return doPost2(param.toString(), action, paramKey, flag);
	}

	/**
	 * Sends one form field, paramKey=URL-encoded value, to server/action and parses the whole
	 * response body as one JSON object. An I/O or HTTP error status gives {"err":0} instead of
	 * null, while a body that is not valid JSON throws JSONException to the caller.
	 */
	public static JSONObject doPost2(String value, String action, String paramKey, int flag) throws JSONException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(server("http://updates.example") + "/" + action).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write((paramKey + "=" + URLEncoder.encode(value, "UTF-8")).getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// The bytes are decoded as UTF-8 only after all have arrived, so a multi-byte
			// character split across two buffers stays intact.
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (java.io.IOException e) {
			//网络失败：调用者不判空，返回失败码
			return new JSONObject().put("err", 0);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static boolean hasNetwork(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isGpsOn(Context context) {
		return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean isChinese(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage().equals("zh");
	}

	/**
	 * True only when a running process named exactly as the package has foreground importance; a
	 * null process list counts as background.
	 */
	public static boolean isAppOnForeground(Context context) {
		List<RunningAppProcessInfo> list = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		if (list == null) {
			return false;
		}
		for (RunningAppProcessInfo info : list) {
			if (info.processName.equals(context.getPackageName())
					&& info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	public static boolean checkGooglePlayServicesAvailable(Context context) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == 0;
	}

	/**
	 * When the lookup throws, an empty PackageInfo comes back, so the version code reads 0 and the
	 * version name null.
	 */
	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return new PackageInfo();
		}
	}

	public static int getAppVersionCode(Context context) {
		return packageInfo(context).versionCode;
	}

	public static String getAppVersionName(Context context) {
		return packageInfo(context).versionName;
	}

	/**
	 * BigDecimal(double) keeps the double's exact binary value before rounding half-up; for
	 * example, getOne(1234) takes 1.234 to 1.2.
	 */
	private static double round(double value, int scale) {
		return new java.math.BigDecimal(value).setScale(scale, java.math.BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	//米 -> 公里，一位小数
	public static double getOne(int metre) {
		return round(metre / 1000.0, 1);
	}

	//米 -> 英里，两位小数（地图以 /0.6213712 换算为公里）
	public static double getTwo(int metre) {
		return round(metre / 1609.344, 2);
	}

	public static double getTwoDouble(double value) {
		return round(value, 2);
	}

	//毫米/秒 -> 公里/小时
	public static double getSpeedTwo(int speed) {
		// Example: 5000 mm/s is 5.0 m/s, which times 3.6 gives 18.0 km/h.
		return round(speed / 1000.0 * 3.6, 2);
	}

	//(米/毫秒)*100000 -> 英里/小时
	public static double getFootSpeedTwo(int speed) {
		// Example: 1000 gives 1000 × 0.036 = 36, and times 0.6213712 that is 22.3693632, rounded
		// to 22.37.
		return round(speed * 0.036 * 0.6213712, 2);
	}

	public static double getDistance(LatLng start, LatLng end) {
		float[] results = new float[1];
		android.location.Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, results);
		return results[0];
	}

	public static String formatTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
	}

	/**
	 * Example: 3,725,000 ms is 3725 s, shown as 01:02:05; hours do not wrap at 24, so 90,000,000
	 * ms shows 25:00:00.
	 */
	public static String formatTimeToHourAndMinAndSecond(long time) {
		long second = time / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", second / 3600, second / 60 % 60, second % 60);
	}
}
