/*
 * Holds version strings, a description and two URLs for an update, and builds file paths in the
 * private app directory OAD_bin. Both isDownload methods return false. getFilePath names the file
 * by sversion and getFilePath2 adds "_sub", so sversion "1.2" gives files named 1.2 and 1.2_sub.
 */
package com.raltanex.util;

import android.content.Context;

import java.io.File;

public class UpdateVersion {
	public String sversion;

	public String hversion;

	public String desc;

	public String url;

	public String url_2;

	public boolean isDownload(Context context) {
		return false;
	}

	public boolean isDownload_2(Context context) {
		return false;
	}

	public String getFilePath(Context context) {
		File directoryFile = context.getDir("OAD_bin", Context.MODE_PRIVATE);
		File oadFile = new File(directoryFile, sversion);

		return oadFile.getAbsolutePath();
	}

	public String getFilePath2(Context context) {
		File directoryFile = context.getDir("OAD_bin", Context.MODE_PRIVATE);
		File oadFile = new File(directoryFile, sversion + "_sub");

		return oadFile.getAbsolutePath();
	}

}
