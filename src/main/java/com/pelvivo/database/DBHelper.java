/*
 * Defines the SQLite schema for a local database file: on first creation it builds four tables,
 * holding user accounts, videos, paired devices and recorded trips. Subclasses supply the open and
 * close logic, and the inherited SQLiteOpenHelper machinery calls onCreate when the file has no
 * schema yet.
 */
package com.pelvivo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public abstract class DBHelper extends SQLiteOpenHelper {

	/**
	 * The file name and version are handed to SQLiteOpenHelper; onUpgrade is called only when the
	 * stored version is lower than DATABASE_VERSION.
	 */
	public static final String DATABASE_NAME = "fastwheel.db";
	public static final int DATABASE_VERSION = 1;

	// 新建用户信息表
	private static final String DATABASE_CREATE_userinfo = "CREATE TABLE IF NOT EXISTS "
			+ DBRecord.TABLE_USERINFO
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "userId integer,"
			+ "alias varchar,"
			+ "username varchar,"
			+ "password varchar"
			+ ")";

	// 新建视频信息表
	private static final String DATABASE_CREATE_Videoinfo = "CREATE TABLE IF NOT EXISTS "
			+ DBRecord.TABLE_Videoinfo
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "videoId integer,"
			+ "topId integer,"
			+ "zanNum integer,"
			+ "date varchar,"
			+ "imageurl varchar,"
			+ "videourl varchar,"
			+ "videotitle varchar,"
			+ "useralias varchar,"
			+ "commentnum integer,"
			+ "playtimes integer,"	
			+ "userId integer,"				 // 用户ＩＤ
			+ "type integer"				
			+ ")";
	
	//新建设备信息表
	private static final String DATABASE_CREATE_Deviceinfo = "CREATE TABLE IF NOT EXISTS "
			+ DBRecord.TABLE_Deviceinfo
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "selectId integer,"			 // 选择的蓝牙设备号
			+ "userId integer,"              // 用户ＩＤ
			+ "mac varchar,"                 // 安全卡地址
			+ "allways integer,"             // 是否一直显示
			+ "deviceId varchar," 			 // 设备的ＳＮ
			+ "devicename varchar,"          // 设备备注
			+ "imagename varchar"			 // 图片的名字
			+ ")";
	
	// 新建足迹信息表
	private static final String DATABASE_CREATE_Footinfo = "CREATE TABLE IF NOT EXISTS "
			+ DBRecord.TABLE_Footinfo
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "userId integer,"                  // 用户ＩＤ
			+ "title varchar,"                   // 足迹名称
			+ "starttime long,"                  // 开始时间
			+ "endtime long,"                    // 结束时间
			+ "distance integer,"                // 行车距离
			+ "latLngString varchar,"                // 经纬度
			+ "operateType integer"					// 操纵类型
			+ ")";
	
	/**
	 * A null cursor factory makes SQLite use its default cursors.
	 */
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Abstract, so each subclass decides how it obtains and releases its database handle.
	 */
	public abstract void open();
	@Override
	public abstract void close();

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS in each statement keeps a rerun from failing on a table that is already
		// present.
		db.execSQL(DATABASE_CREATE_userinfo);
		db.execSQL(DATABASE_CREATE_Videoinfo);
		db.execSQL(DATABASE_CREATE_Deviceinfo);
		Log.e("tag", "db creat");
		db.execSQL(DATABASE_CREATE_Footinfo);
	}

	/**
	 * Empty, so raising DATABASE_VERSION changes no existing table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
