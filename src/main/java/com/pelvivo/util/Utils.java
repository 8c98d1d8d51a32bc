/*
 * Small helpers: an SD-card mount check, sine and cosine of whole degrees, reading a whole file
 * into memory, and GPS-to-map coordinate conversion.
 */
package com.pelvivo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import android.os.Environment;

import com.amap.api.location.core.CoordinateConvert;
import com.amap.api.location.core.GeoPoint;
import com.google.android.gms.maps.model.LatLng;

public class Utils {
	//没有自定义照片
	public static final String Default_imageName = "default";

	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// 角度制正弦
	public static float mSin(int degree) {
		// Example: mSin(30) turns 30 degrees into π/6 and returns about 0.5.
		return (float) Math.sin(degree * Math.PI / 180);
	}

	// 角度制余弦
	public static float mCos(int degree) {
		return (float) Math.cos(degree * Math.PI / 180);
	}

	// 读不出或读不全时返回 null
	public static byte[] loadFile(String path) {
		// The buffer is sized from the file length and filled in a loop, because one read may
		// return fewer bytes. An empty file gives an empty array, and a missing file gives null.
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		try (FileInputStream in = new FileInputStream(file)) {
			int off = 0;
			for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; off += n) {
			}
			return off == data.length ? data : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	//GPS坐标 -> 地图坐标
	public static LatLng getLatLng(double latitude, double longitude) {
		// The converter returns integers scaled by a million, so 31230416 becomes 31.230416.
		GeoPoint point = CoordinateConvert.fromGpsToAMap(latitude, longitude);
		return new LatLng(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
	}
}
