/*
 * Appends timestamped lines to a log file per day under app storage and can read back today's
 * file. init must run first to set logPath. Until then, writes only report to logcat, and
 * readToFile fails and returns "". fileName is shared static state that every write and read
 * overwrites.
 */
package com.raltanex.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogToFile {
	private static final String TAG = "RaltaNex";
	private static final char VERBOSE = 'v';
	private static final char DEBUG = 'd';
	private static final char INFO = 'i';
	private static final char WARN = 'w';
	private static final char ERROR = 'e';
	/**
	 * Timestamp for each line, to the second, with an underscore between date and time.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd_HH-mm-ss", Locale.US);
	public static String fileName = null;
	public static String logPath = null;
	/**
	 * 请在APP刚开始启动时，开始初始化 LogToFile.init();
	 */
	public static void init(Context context) {
		// Logs go into a Logs subdirectory of the storage chosen below.
		LogToFile.logPath = LogToFile.getFilePath(context) + "/Logs";
		Log.d(TAG, "init logPath OK:" + logPath);

	}

	private static String getFilePath(Context context) {
		String cachePath;
		// Uses the external app files directory when external storage is mounted or is not
		// removable; otherwise it uses internal storage.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) {
			cachePath = context.getExternalFilesDir(null).getPath();
		} else {
			cachePath = context.getFilesDir().getPath();
		}
		return cachePath;
	}

	/**
	 * The five level methods differ only in the letter written into the line.
	 */
	public static void v(String tag, String msg) {
		writeToFile(VERBOSE, tag, msg);
	}

	public static void d(String tag, String msg) {
		writeToFile(DEBUG, tag, msg);
	}

	public static void i(String tag, String msg) {
		writeToFile(INFO, tag, msg);
	}

	public static void w(String tag, String msg) {
		writeToFile(WARN, tag, msg);
	}

	public static void e(String tag, String msg) {
		writeToFile(ERROR, tag, msg);
	}

	private static void writeToFile(char type, String tag, String msg) {
		// The file name carries the current date from a new formatter, so the first write on each
		// day starts a new file.
		if (null != LogToFile.logPath) {
			// 当前实期
			String nowdate = new SimpleDateFormat("yyyy-MM-dd")
					.format(new Date());

			// 日志文件路径
			LogToFile.fileName = LogToFile.logPath + "/log_" + nowdate
					+ ".log";
			// Each line holds the timestamp, level letter, tag and message, ending in "\n"; the
			// write below also adds "\r\n".
			String log = dateFormat.format(new Date()) + " " + type + " " + tag + " "
					+ msg + "\n";
			Log.d(TAG, "writeToFile fileName : " + LogToFile.fileName);
			// 写文件
			File logPathfile = new File(LogToFile.logPath); 
			// The result of mkdirs is not checked. If the folder is still missing,
			// FileOutputStream throws FileNotFoundException, which is caught below.
			if (!logPathfile.exists()) // 检查该路径文件夹是否存在
			{
				logPathfile.mkdirs(); // 不存在的话就建立对应的文件夹
			}
			BufferedWriter writer = null;
			// Opens the file in append mode with the default charset. Each call opens, writes and
			// closes the file.
			try {
				// 依次为：文件名，是否是追加模式
				writer = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(LogToFile.fileName, true)));
				writer.write(log + "\r\n");
				Log.d(TAG, "Write ok!");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.d(TAG, "Write NG: FileNotFoundException!");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, "Write NG: IOException!");
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		} else {
			Log.d(TAG, "logPath == null ，未初始化LogToFile");
		}

	}

	/**
	 * Joins lines with no separator, so line breaks are lost; each line is also printed to stdout.
	 * Any exception, such as a missing file, gives "".
	 */
	public static String readToFile() {
		try {

			// 当前实期
			String nowdate = new SimpleDateFormat("yyyy-MM-dd")
					.format(new Date());
			// 日志文件路径
			LogToFile.fileName = LogToFile.logPath + "/log_" + nowdate
					+ ".log";
			Log.d(TAG, "readToFile fileName : " + LogToFile.fileName);
			BufferedReader br = new BufferedReader(new FileReader(
					LogToFile.fileName));
			String readline = "";
			StringBuffer sb = new StringBuffer();
			while ((readline = br.readLine()) != null) { // readLine()方法每次读一行
				System.out.println("readline:" + readline);
				sb.append(readline);
			}
			br.close();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "log信息读取失败！");
		}
		return "";
	}
}
