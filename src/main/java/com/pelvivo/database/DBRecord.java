/*
 * Stores and reads the app's local SQLite data: user accounts, videos, devices, per-user
 * device-type selections, a plain device-type list, foot track records and a DEBUG log table.
 * Every method goes through one static database handle. open() fills that handle from the
 * inherited getWritableDatabase() and close() releases it, so open() has to run before any other
 * call, or db is still null. Writes copy entity getters into ContentValues keyed by the
 * column-name constants. Reads run a query, step through the cursor by position and build one
 * entity per row.
 */
package com.pelvivo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelvivo.entity.DeviceInfo;
import com.pelvivo.entity.DeviceTypeSimpleInfo;
import com.pelvivo.entity.DeviceTypeinfo;
import com.pelvivo.entity.FootInfo;
import com.pelvivo.entity.UserAccountInfo;
import com.pelvivo.entity.VideoInfo;

import java.util.ArrayList;

/**
 * Extends DBHelper and relies on its getWritableDatabase(), which open() calls. The constructor
 * opens nothing.
 */
public class DBRecord extends DBHelper{
	public static final String TABLE_USERINFO = "table_userinfo";
	public static final String TABLE_Videoinfo = "table_videoinfo";
	public static final String TABLE_Deviceinfo = "table_deviceinfo";
	/**
	 * This name is not final. Reassigning it would move every device-type-selection method, and
	 * the CREATE statement in insertZiDuan, onto another table.
	 */
	public static String TABLE_DeviceTypeInfo = "table_devicetypeinfo";
	public static final String TABLE_Footinfo = "table_footinfo";
	public static String TABLE_NEWINFO = "table_newinfo";
	public static String TABLE_DEVICETYPE ="table_devicetype";
	
	/**
	 * These three names and the static DeviceTypeSimpleColumns projection belong only to
	 * TABLE_DEVICETYPE, which the insert, delete and read methods near the end of the class use.
	 */
	public static String DeviceType_ID           ="_id";    //设备类型_id
	public static String DeviceType_Type        = "type";//设备类型表中的类型
	public static String DeviceType_Name        = "name";//设备类型表中的名字
	
	/**
	 * The order of a projection does not matter to the readers. Each value is found by name
	 * through getColumnIndex, not by position.
	 */
	public static String[] DeviceTypeSimpleColumns = new String[] { DeviceType_ID , DeviceType_Type
        ,DeviceType_Name};
	/**
	 * Static, so all DBRecord instances share one handle. close() on any instance nulls it for
	 * every other instance until open() runs again.
	 */
	private static SQLiteDatabase db;
	
	public final String Device_Type_ID = "_id";               //在数据数中的id
	public final String Device_Type_Select = "selectId";          //设备类型id
	public final String Device_Type_Type   = "type"; //设备类型――――――用户设置
	public final String Device_Type_UserId = "userid";  //用户id
	/**
	 * These names match the columns that insertZiDuan creates: selectId, type and userid, all
	 * integers. They are used only with TABLE_DeviceTypeInfo.
	 */
	public final String[] DeviceTypeColumns = new String[] { Device_Type_ID, Device_Type_Select, Device_Type_Type, Device_Type_UserId };
	
	public final String Device_Column_ID = "_id";               //在数据数中的id
	/**
	 * Holds the same selectId value kept in the device-type table. delectDeviceInfos(int, int) and
	 * getDeviceTagInfo filter device rows by it together with the user id.
	 */
	public final String Device_Column_Seclect = "selectId";          //设备类型id
	public final String Device_Column_UserId        = "userId";     //用户id
	public final String Device_Column_mac       = "mac";//设备mac
	public final String Device_Column_allways  = "allways";
	public final String Device_Column_deviceId = "deviceId";
	public final String Device_column_name = "devicename";
	public final String Device_Column_imagename = "imagename";
	
	/**
	 * Projection for TABLE_Deviceinfo. Every device reader asks for all eight columns, but it
	 * skips reading back whichever values it already has as arguments.
	 */
	public final String[] DeviceColumns = new String[] {  Device_Column_ID, Device_Column_Seclect
                , Device_Column_UserId,  Device_Column_mac,Device_Column_allways
                ,Device_Column_deviceId,Device_column_name
                ,Device_Column_imagename};           
	
	         //账户信息表
	public final String Login_ID = "_id";               //在数据数中的id
	/**
	 * Account rows are keyed two ways. The three single-field updaters match on userId, while
	 * updateUserAccountInfo matches on the row's _id.
	 */
	public final String Login_userId = "userId";     //用户id
	public final String Login_Alias = "alias";//用户别名
	/**
	 * This column and userimagename are the two that insertZiDuan adds with ALTER TABLE. Any query
	 * using LoginMsg needs both columns to exist first.
	 */
	public final String login_image_path = "userimagepath";
	public final String login_header_name = "userimagename";
	public final String Login_name = "username";
	public final String Login_passwd = "password";

	/**
	 * Projection shared by getUserAccountInfo and getAllUserAccountInfo. Both build
	 * UserAccountInfo from all seven values.
	 */
	public final String[] LoginMsg = new String[] {  Login_ID, Login_userId, Login_Alias,login_image_path,login_header_name,
			 Login_name, Login_passwd };


	//视频信息表
	public final String Video_Column_ID = "_id";               //在数据数中的id
	/**
	 * getVideoInfosByType and updateVideoInfosByTopId match rows on this value, so many rows may
	 * share one topId.
	 */
	public final String Video_video_TopId = "topId";     //主题视频associated 项目Id
	public final String Video_video_Id        = "videoId";     //视频ID
	public final String Video_video_ZanNum       = "zanNum";//点赞数
	/**
	 * Stored and read back as a string, not as a number.
	 */
	public final String Video_video_Date  = "date"; //发表时间
	public final String Video_image_url = "imageurl";        //视频缩略图
	public final String Video_video_url = "videourl";            //视频url
	public final String video_video_title = "videotitle";
	public final String Video_user_alias = "useralias";
	public final String Video_user_commentnum = "commentnum";
	public final String Video_user_playtimes = "playtimes";
	public final String Video_user_ID        = "userId";     //用户ID
	public final String Video_video_type = "type";

	/**
	 * Projection used by the three video readers. Each reader copies a value straight from its own
	 * arguments, instead of reading it back, when its WHERE clause fixes that column.
	 */
	public final String[] VideoColumns = new String[] {  Video_Column_ID, Video_video_TopId, Video_video_Id
		, Video_video_ZanNum, Video_video_Date,Video_image_url,Video_video_url,video_video_title
		,Video_user_alias,Video_user_commentnum,Video_user_playtimes
		,Video_user_ID,Video_video_type};
	
	
	/**
	 * The track table. Its row id is given by the database on insert and is what
	 * delectFootTotalInfosById and updateFootTotalInfosById match.
	 */
	public final String Foot_Total_ID = "_id";               //在数据数中的id
	public final String Foot_Total_UserId = "userId";    //用户id
	public final String Foot_Total_Title = "title";            //标题
	public final String Foot_Total_StartTime = "starttime";    //起始时间
	public final String Foot_Total_EendTime = "endtime";       //结束时间
	public final String Foot_Total_Distance = "distance";        //总距离
	public final String foot_Total_Latln = "latLngString";	     //点的经纬度信息
	/**
	 * getFootInfosByNeedUpdate returns only rows where this is non-zero. updateFootTotalInfosById
	 * is the only method here that changes it after insert.
	 */
	public final String Foot_Total_OperateTye = "operateType";
	
	/**
	 * Private projection for the two track readers.
	 */
	private final String[] FootTotalColumns = new String[] {  Foot_Total_ID, Foot_Total_UserId
                , Foot_Total_Title, Foot_Total_StartTime
                ,Foot_Total_EendTime, Foot_Total_Distance
                ,foot_Total_Latln
                ,Foot_Total_OperateTye };


	/**
	 * Columns of the table named by the literal "DEBUG", which has no constant of its own.
	 */
	public final String DebugColumn_ID = "_id";               //在数据数中的id
	public final String DebugColumn_time = "debug_time";
	public final String DebugColumn_str = "str";
	public final String[] DebugInfo = new String[] { DebugColumn_ID, DebugColumn_time, DebugColumn_str};


	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	public long insertDebugInfo(String time,String str) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(DebugColumn_time, time);
		initialValues.put(DebugColumn_str, str);
		return db.insert("DEBUG", null, initialValues);
	}
	/**
	 * Returns null only when the query gives no cursor. If the table has no rows, the result is an
	 * empty list.
	 */
	public ArrayList<String> getDebugInfoRecords(){
		ArrayList<String> debugInfoList=null;
			// Sorts by "_id" descending. Foot_Total_ID holds the same "_id" string as
			// DebugColumn_ID, so the rows with the highest ids come first.
			Cursor mCursor=db.query("DEBUG", DebugInfo, null, null, null,
				null, Foot_Total_ID + " desc");
			if(mCursor!=null){
			debugInfoList = new ArrayList<String>();
			int nCounts = mCursor.getCount();
			int i=0;
			for (i = 0; i < nCounts; i++) {
			if(mCursor.moveToPosition(i)){
				String bdTime = mCursor.getString(mCursor.getColumnIndex(DebugColumn_time));
				String str = mCursor.getString(mCursor.getColumnIndex(DebugColumn_str));
				// Joins time and text with one space and adds a trailing space. For example, time
				// "10:05" and str "start" give "10:05 start ".
				String item = bdTime+" "+str+" ";
				debugInfoList.add(item);
				}
			}
			}
		return  debugInfoList;
	}
	/**
	 * Only passes the context up. No database is open until open() is called.
	 */
	public DBRecord(Context context) {
		super(context);
	}
	/**
	 * Each ALTER TABLE ADD throws an SQLException if the column already exists. If the first
	 * statement throws, the later ones never run, so this only succeeds once on a user table that
	 * lacks both columns.
	 */
	public void insertZiDuan(){
		db.execSQL("alter table table_userinfo add userimagepath varchar ");
		db.execSQL("alter table table_userinfo add userimagename varchar ");
		// IF NOT EXISTS makes this step a no-op when the table is already there. The column list
		// must stay in step with DeviceTypeColumns.
		String deviceTypeTable = "CREATE TABLE IF NOT EXISTS "+TABLE_DeviceTypeInfo+"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+"selectId integer,"
				+"type integer,"
				+"userid integer)";
		db.execSQL(deviceTypeTable);
	}
	/**
	 * The entity's own id is not written. The value returned is the new row id, or -1 on failure.
	 */
	public long insertFootTotalTInfos(FootInfo footTotalDistanceInfo) {
		ContentValues values = new ContentValues();
		values.put(Foot_Total_UserId, footTotalDistanceInfo.getUserId());
		values.put(Foot_Total_Title, footTotalDistanceInfo.getTitle());
		values.put(Foot_Total_StartTime, footTotalDistanceInfo.getStartTime());
		values.put(Foot_Total_EendTime, footTotalDistanceInfo.getEndTime());
		values.put(Foot_Total_Distance, footTotalDistanceInfo.getTotalDistance());
		values.put(foot_Total_Latln, footTotalDistanceInfo.getLatLngString());
		values.put(Foot_Total_OperateTye, footTotalDistanceInfo.getOperateType());

		return db.insert(TABLE_Footinfo, null, values);
	}

	/**
	 * Deletes the one track row with this _id. Returns the number of rows removed, so 0 means
	 * nothing matched.
	 */
	public  long delectFootTotalInfosById(int id) {
		return db.delete(TABLE_Footinfo,Foot_Total_ID + " = ? ",
				new String[] { id + "" });
	}
	/**
	 * Deletes every track row of the user and returns how many were removed.
	 */
	public  long delectFootTotalInfosByUserId(int userId) {
		return db.delete(TABLE_Footinfo,Foot_Total_UserId + " = ? ",
				new String[] { userId + "" });
	}
	/**
	 * Changes only operateType on the row with this _id. Setting it to 0 takes the row out of
	 * getFootInfosByNeedUpdate's results. Returns the number of rows changed.
	 */
	public long updateFootTotalInfosById(int id,int type) {
		ContentValues values = new ContentValues();
		values.put(Foot_Total_OperateTye , type);
		return db.update(TABLE_Footinfo, values, Foot_Total_ID+"="+ id , null);
	}
	
	/**
	 * Returns the user's tracks with the highest _id first. userId is not read from the row; every
	 * entity gets the argument.
	 */
	public  ArrayList<FootInfo> getFootTotalInfos(int userId) {
		Cursor mCursor = db.query(TABLE_Footinfo, FootTotalColumns,
				Foot_Total_UserId+" = ? " , new String[] { userId + ""}, null, null,
				Foot_Total_ID + " desc");

		// A null cursor gives null, while a user with no tracks gives an empty list. Callers must
		// handle both cases.
		if (mCursor == null)
			return null;
		ArrayList<FootInfo> footinfos = new ArrayList<FootInfo>();
		int nCounts = mCursor.getCount();
		for (int i = 0; i < nCounts; i++) {
			// Rows are visited by index from 0 to count - 1. The moveToPosition check skips any
			// position the cursor cannot reach.
			if (mCursor.moveToPosition(i)) {
				int id = mCursor.getInt(mCursor.getColumnIndex(Foot_Total_ID));
				String title = mCursor.getString(mCursor.getColumnIndex(Foot_Total_Title));
				long startTime = mCursor.getLong(mCursor.getColumnIndex(Foot_Total_StartTime));
				long endTime = mCursor.getLong(mCursor.getColumnIndex(Foot_Total_EendTime));
				// Distance is read with getInt, so the FootInfo gets an int from this column.
				int totalDistance = mCursor.getInt(mCursor.getColumnIndex(Foot_Total_Distance));
				String latLngString = mCursor.getString(mCursor.getColumnIndex(foot_Total_Latln));
				int operateType = mCursor.getInt(mCursor.getColumnIndex(Foot_Total_OperateTye));
				FootInfo footInfos = new FootInfo(id, userId, title, startTime, endTime,
						totalDistance, latLngString,operateType);

				footinfos.add(footInfos);
			}
		}
		return footinfos;
	}
	/**
	 * Picks the user's rows whose operateType is not 0. There is no ORDER BY, so which rows come
	 * first is up to SQLite.
	 */
	public  ArrayList<FootInfo> getFootInfosByNeedUpdate(int userId) {
		Cursor mCursor = db.query(TABLE_Footinfo, FootTotalColumns,
				Foot_Total_UserId+" = ? and "+Foot_Total_OperateTye+"!=0" , new String[] { userId + ""}, null, null,
				null);

		if (mCursor == null)
			return null;
		ArrayList<FootInfo> footinfos = new ArrayList<FootInfo>();
		int nCounts = mCursor.getCount();
		// Caps the batch at ten rows. With 25 matching rows, only the first ten come back. The
		// rest appear only after earlier rows are set to 0 with updateFootTotalInfosById or
		// deleted.
		if(nCounts>10)
			nCounts=10;
		for (int i = 0; i < nCounts; i++) {
			if (mCursor.moveToPosition(i)) {
				int id = mCursor.getInt(mCursor.getColumnIndex(Foot_Total_ID));
				String title = mCursor.getString(mCursor.getColumnIndex(Foot_Total_Title));
				long startTime = mCursor.getLong(mCursor.getColumnIndex(Foot_Total_StartTime));
				long endTime = mCursor.getLong(mCursor.getColumnIndex(Foot_Total_EendTime));
				int totalDistance = mCursor.getInt(mCursor.getColumnIndex(Foot_Total_Distance));
				String latLngString = mCursor.getString(mCursor.getColumnIndex(foot_Total_Latln));
				int operateType = mCursor.getInt(mCursor.getColumnIndex(Foot_Total_OperateTye));
				FootInfo footInfos = new FootInfo(id, userId, title, startTime, endTime,
						totalDistance, latLngString,operateType);

				footinfos.add(footInfos);
			}
		}
		return footinfos;
	}
	/**
	 * Writes all twelve video fields. The database gives the _id, and the returned row id (or -1)
	 * is the only link back to it.
	 */
	public long insertVideoInfos(VideoInfo videoInfo) {
		ContentValues values = new ContentValues();
		values.put(Video_video_Id, videoInfo.getVideoId());
		values.put(Video_video_TopId, videoInfo.getTopId());
		values.put(Video_video_ZanNum, videoInfo.getZanNum());
		values.put(Video_video_Date, videoInfo.getDate());
		values.put(Video_image_url, videoInfo.getImagePath());
		values.put(Video_video_url, videoInfo.getPath());
		values.put(video_video_title, videoInfo.getTitle());
		values.put(Video_user_ID, videoInfo.getUserId());
		values.put(Video_user_alias, videoInfo.getName());
		values.put(Video_user_commentnum, videoInfo.getCommentsNum());
		values.put(Video_user_playtimes,videoInfo.getPlayTimes());
		values.put(Video_video_type,videoInfo.getVideoType());

		return db.insert(TABLE_Videoinfo, null, values);
	}

	/**
	 * Matches on the entity's local row id from getId(), not on its videoId.
	 */
	public  long deleteVideoInfos(VideoInfo videoInfo) {
		return db.delete(TABLE_Videoinfo,Video_Column_ID + " = ?",
				new String[] { String.valueOf(videoInfo.getId()) });
	}
	/**
	 * Passing a null WHERE clause empties the whole video table. Returns how many rows were
	 * removed.
	 */
	public  long deleteAllVideoInfos() {
		return db.delete(TABLE_Videoinfo,null,null);
	}
	/**
	 * Overwrites all twelve fields of the row whose _id equals index. index is compared with the
	 * row id, not with a list position, and is joined straight into the WHERE text.
	 */
	public long updateVideoInfos(VideoInfo videoInfo,int index) {
		ContentValues values = new ContentValues();
		values.put(Video_video_Id, videoInfo.getVideoId());
		values.put(Video_video_TopId, videoInfo.getTopId());
		values.put(Video_video_ZanNum, videoInfo.getZanNum());
		values.put(Video_video_Date, videoInfo.getDate());
		values.put(Video_image_url, videoInfo.getImagePath());
		values.put(Video_video_url, videoInfo.getPath());
		values.put(video_video_title, videoInfo.getTitle());
		values.put(Video_user_ID, videoInfo.getUserId());
		values.put(Video_user_alias, videoInfo.getName());
		values.put(Video_user_commentnum, videoInfo.getCommentsNum());
		values.put(Video_user_playtimes,videoInfo.getPlayTimes());
		values.put(Video_video_type,videoInfo.getVideoType());
		return db.update(TABLE_Videoinfo, values, Video_Column_ID+"="+ index , null);
	}
	/**
	 * Overwrites every row whose topId equals the entity's topId with the same values, videoId
	 * included. If three rows share topId 7, all three end up the same apart from _id.
	 */
	public long updateVideoInfosByTopId(VideoInfo videoInfo) {
		ContentValues values = new ContentValues();
		values.put(Video_video_Id, videoInfo.getVideoId());
		values.put(Video_video_TopId, videoInfo.getTopId());
		values.put(Video_video_ZanNum, videoInfo.getZanNum());
		values.put(Video_video_Date, videoInfo.getDate());
		values.put(Video_image_url, videoInfo.getImagePath());
		values.put(Video_video_url, videoInfo.getPath());
		values.put(video_video_title, videoInfo.getTitle());
		values.put(Video_user_ID, videoInfo.getUserId());
		values.put(Video_user_alias, videoInfo.getName());
		values.put(Video_user_commentnum, videoInfo.getCommentsNum());
		values.put(Video_user_playtimes,videoInfo.getPlayTimes());
		values.put(Video_video_type,videoInfo.getVideoType());
		return db.update(TABLE_Videoinfo, values, Video_video_TopId+"="+ videoInfo.getTopId() , null);
	}
	/**
	 * Filters on the videoId column, not on _id. Each entity gets the argument as its videoId.
	 */
	public  ArrayList<VideoInfo> getVideoInfos(int videoId) {
		Cursor mCursor = db.query(TABLE_Videoinfo, VideoColumns,
				Video_video_Id+"=?" , new String[] {String.valueOf(videoId)}, null, null,
				null);

		// A null cursor gives null. When nothing matches, the result is an empty list.
		if (mCursor == null)
			return null;
		ArrayList<VideoInfo> nameInfos = new ArrayList<VideoInfo>();
		int nCounts = mCursor.getCount();
		for (int i = 0; i < nCounts; i++) {
			if (mCursor.moveToPosition(i)) {
				int id = mCursor.getInt(mCursor.getColumnIndex(Video_Column_ID));
				int topId = mCursor.getInt(mCursor.getColumnIndex(Video_video_TopId));
				
				int zanNum = mCursor.getInt(mCursor.getColumnIndex(Video_video_ZanNum));
				String date = mCursor.getString(mCursor.getColumnIndex(Video_video_Date));
				
				String imagePath = mCursor.getString(mCursor.getColumnIndex(Video_image_url));
				String path = mCursor.getString(mCursor.getColumnIndex(Video_video_url));
				
				String title =mCursor.getString(mCursor.getColumnIndex(video_video_title));
				
				String name = 
						mCursor.getString(mCursor.getColumnIndex(Video_user_alias));
				int commentsNum =       mCursor.getInt(mCursor.getColumnIndex(Video_user_commentnum));
				 int playTimes = mCursor.getInt(mCursor.getColumnIndex(Video_user_playtimes));
				int userId =  mCursor.getInt(mCursor.getColumnIndex(Video_user_ID));
				int type =  mCursor.getInt(mCursor.getColumnIndex(Video_video_type));
				VideoInfo nameInfo = new VideoInfo(id, topId, videoId,
						zanNum, date,imagePath,path,title,name,commentsNum,playTimes,userId,type);
				nameInfos.add(nameInfo);
			}
		}
		return nameInfos;
	}
/**
 * Filters on both type and topId and passes both arguments into every VideoInfo, so neither is
 * read back from the row.
 */
public  ArrayList<VideoInfo> getVideoInfosByType(int type ,int topId) {
		Cursor mCursor = db.query(TABLE_Videoinfo, VideoColumns,
				Video_video_type+"=? and "+Video_video_TopId+"=?" , new String[] {type+"",topId+""}, null, null,
				null);

		if (mCursor == null)
			return null;
		ArrayList<VideoInfo> nameInfos = new ArrayList<VideoInfo>();
		int nCounts = mCursor.getCount();
		// Logs the number of matching rows before they are turned into objects.
		Log.e("tag", "llllllllllllll:"+nCounts);
		for (int i = 0; i < nCounts; i++) {
			if (mCursor.moveToPosition(i)) {
				int id = mCursor.getInt(mCursor.getColumnIndex(Video_Column_ID));
				int zanNum = mCursor.getInt(mCursor.getColumnIndex(Video_video_ZanNum));
				String date = mCursor.getString(mCursor.getColumnIndex(Video_video_Date));
				String imagePath = mCursor.getString(mCursor.getColumnIndex(Video_image_url));
				String path = mCursor.getString(mCursor.getColumnIndex(Video_video_url));
				String title =mCursor.getString(mCursor.getColumnIndex(video_video_title));
				String name = 
						mCursor.getString(mCursor.getColumnIndex(Video_user_alias));
				int commentsNum =       mCursor.getInt(mCursor.getColumnIndex(Video_user_commentnum));
				 int playTimes = mCursor.getInt(mCursor.getColumnIndex(Video_user_playtimes));
				int userId =  mCursor.getInt(mCursor.getColumnIndex(Video_user_ID));
				int videoId =  mCursor.getInt(mCursor.getColumnIndex(Video_video_Id));
				VideoInfo nameInfo = new VideoInfo(id, topId, videoId,
						zanNum, date,imagePath,path,title,name,commentsNum,playTimes,userId,type);
				nameInfos.add(nameInfo);
			}
		}
		return nameInfos;
	}
	/**
	 * No filter and no ORDER BY, so the list follows whatever order SQLite returns.
	 */
	public  ArrayList<VideoInfo> getAllVideoInfos() {
		Cursor mCursor = db.query(TABLE_Videoinfo, VideoColumns,null, null, null, null,
				null);

		if (mCursor == null)
			return null;
		ArrayList<VideoInfo> nameInfos = new ArrayList<VideoInfo>();
		int nCounts = mCursor.getCount();
		for (int i = 0; i < nCounts; i++) {
			if (mCursor.moveToPosition(i)) {
				int id = mCursor.getInt(mCursor.getColumnIndex(Video_Column_ID));
				int topId = mCursor.getInt(mCursor.getColumnIndex(Video_video_TopId));
				
				int zanNum = mCursor.getInt(mCursor.getColumnIndex(Video_video_ZanNum));
				int videoId =  mCursor.getInt(mCursor.getColumnIndex(Video_video_Id));
				String date = mCursor.getString(mCursor.getColumnIndex(Video_video_Date));
				
				String imagePath = mCursor.getString(mCursor.getColumnIndex(Video_image_url));
				String path = mCursor.getString(mCursor.getColumnIndex(Video_video_url));
				
				String title =mCursor.getString(mCursor.getColumnIndex(video_video_title));
				
				String name = 
						mCursor.getString(mCursor.getColumnIndex(Video_user_alias));
				int commentsNum =       mCursor.getInt(mCursor.getColumnIndex(Video_user_commentnum));
				 int playTimes = mCursor.getInt(mCursor.getColumnIndex(Video_user_playtimes));
				int userId =  mCursor.getInt(mCursor.getColumnIndex(Video_user_ID));
				int type =  mCursor.getInt(mCursor.getColumnIndex(Video_video_type));
				VideoInfo nameInfo = new VideoInfo(id, topId, videoId,
						zanNum, date,imagePath,path,title,name,commentsNum,playTimes,userId,type);
				nameInfos.add(nameInfo);
			}
		}
		return nameInfos;
	}

	/**
	 * Copies all six account fields. The _id comes from the database.
	 */
	public long insertUserAccountInfo(UserAccountInfo userAccountInfo) {
		ContentValues values = new ContentValues();
		values.put(Login_userId, userAccountInfo.getUserId());
		values.put(Login_Alias, userAccountInfo.getAlias());
		values.put(login_image_path, userAccountInfo.getUserImagePath());
		values.put(login_header_name,userAccountInfo.getHeadImageName());
		values.put(Login_name, userAccountInfo.getUsername());
		values.put(Login_passwd, userAccountInfo.getPasswd());
		return db.insert(TABLE_USERINFO, null, values);
	}
	/**
	 * Changes the password on every row whose userId matches. Returns the number of rows changed.
	 */
	public long updateUserAccountInfoByPassWd(int userId,String passwd){
		ContentValues values = new ContentValues();
        values.put(Login_passwd,passwd);
        return db.update(TABLE_USERINFO,values,Login_userId+"="+userId,null);
	}
	
	/**
	 * Changes only the image path, for every row with this userId.
	 */
	public long updateUserAccountInfoByheadImageUrl(int userId,String url){
		ContentValues values = new ContentValues();
        values.put(login_image_path,url);
        return db.update(TABLE_USERINFO,values,Login_userId+"="+userId,null);
	}
	/**
	 * Changes only the image name, for every row with this userId.
	 */
	public long updateUserAccountInfoByheadImageName(int userId,String headname){
		ContentValues values = new ContentValues();
        values.put(login_header_name,headname);
        return db.update(TABLE_USERINFO,values,Login_userId+"="+userId,null);
	}
	/**
	 * Unlike the three updaters above, this one finds its row by _id from getId() and writes both
	 * image fields at once.
	 */
	public long updateUserAccountInfo(UserAccountInfo accountInfo){
		ContentValues values = new ContentValues();
		values.put(login_header_name,accountInfo.getHeadImageName());
        values.put(login_image_path,accountInfo.getUserImagePath());
		int rowId = accountInfo.getId();
		return db.update(TABLE_USERINFO,values,Login_ID+"="+rowId,null);
	}
	/**
	 * Looks up accounts by username and builds an object only from the first row. It returns null
	 * when no row matches or when there is no cursor.
	 */
	public  UserAccountInfo  getUserAccountInfo(String name) { 
		Cursor mCursor = db.query(TABLE_USERINFO,
				LoginMsg,  Login_name + "=?" , new String[] { name }, null, null,
				null);
		UserAccountInfo userInfo = null;
		if (mCursor != null) {
			if (mCursor.moveToPosition(0)) {
				int id = mCursor.getInt(mCursor.getColumnIndex(Login_ID));
				int userId = mCursor.getInt(mCursor.getColumnIndex(Login_userId));
				String alias = mCursor.getString(mCursor.getColumnIndex(Login_Alias));
				String imagePath = mCursor.getString(mCursor.getColumnIndex(login_image_path));
				String headName = mCursor.getString(mCursor.getColumnIndex(login_header_name));
				String username = mCursor.getString(mCursor.getColumnIndex(Login_name));
				String passwd = mCursor.getString(mCursor.getColumnIndex(Login_passwd));
				userInfo = new UserAccountInfo(id, userId, alias, imagePath, headName, username, passwd);
			}	
			// Closed here once the single row has been copied out.
			mCursor.close();
		}
		return userInfo;
	}
	
	/**
	 * Returns every stored account, or null only if the query gives no cursor.
	 */
	public   ArrayList<UserAccountInfo> getAllUserAccountInfo() {
		Cursor mCursor = db.query(TABLE_USERINFO,
				LoginMsg, null, null, null, null, null);
		if (mCursor != null) {
			ArrayList<UserAccountInfo> userAccountInfoSList = new ArrayList<UserAccountInfo>();
			int count = mCursor.getCount();
			for (int i = 0; i < count; i++) {
				if (mCursor.moveToPosition(i)) {
					int id = mCursor.getInt(mCursor.getColumnIndex(Login_ID));
					int userId = mCursor.getInt(mCursor.getColumnIndex(Login_userId));
					String alias = mCursor.getString(mCursor.getColumnIndex(Login_Alias));
					String imagePath = mCursor.getString(mCursor.getColumnIndex(login_image_path));
					String headName = mCursor.getString(mCursor.getColumnIndex(login_header_name));
					String username = mCursor.getString(mCursor.getColumnIndex(Login_name));
					String passwd = mCursor.getString(mCursor.getColumnIndex(Login_passwd));
					UserAccountInfo userInfo = new UserAccountInfo(id, userId, alias, imagePath, headName,
							username, passwd);
					userAccountInfoSList.add(userInfo);

				}
			}
			return userAccountInfoSList;
		}
		return null;
	}
	
	/**
	 * Deletes every account row with this username and returns how many were removed.
	 */
	public long deleteUserAccountInfo(String name) {
		return db.delete(TABLE_USERINFO,Login_name + "=?",
				new String[] { name});
	}
	
	 /**
     * 获取登录信息的条目数
     * @return 
     */
    public long getAccountRecordsLenth(){
        // count(*) always gives exactly one row, even for an empty table, so moveToFirst succeeds
        // and column 0 holds the number, which may be 0.
        String sql = "select count(*) from " + TABLE_USERINFO;        
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;        
    }
	

    /**
     * The _id is left to the database. The returned row id is what the device updaters and
     * delectDeviceInfos(DeviceInfo) later match.
     */
    public long insertDeviceInfos(DeviceInfo deviceInfo) {
		ContentValues values = new ContentValues();
		values.put(Device_Column_Seclect,deviceInfo.getSelect_id());
		values.put(Device_Column_UserId, deviceInfo.getUserId());
		values.put(Device_Column_allways, deviceInfo.getAllways());
		values.put(Device_Column_deviceId,deviceInfo.getDeviceId());
		values.put(Device_Column_mac,deviceInfo.getMac());
		values.put(Device_column_name,deviceInfo.getDeviceName());
		values.put(Device_Column_imagename,deviceInfo.getImageName());

		return db.insert(TABLE_Deviceinfo, null, values);
	}
	/**
	 * Matches on the entity's row id.
	 */
	public long delectDeviceInfos(DeviceInfo deviceInfo) {
		return db.delete(TABLE_Deviceinfo,Device_Column_ID + " = ?",
				new String[] { String.valueOf(deviceInfo.getId())});
	}
	/**
	 * Removes all of a user's device rows that carry this selectId. Returns the number of rows
	 * deleted.
	 */
	public long delectDeviceInfos(int userId,int select_Id) {
		return db.delete(TABLE_Deviceinfo,Device_Column_UserId +" = ? and "
				+ Device_Column_Seclect +" =?",
				new String[] { userId+"",select_Id+""});
	}
	/**
	 * Writes the alias argument into the devicename column of the row with this _id.
	 */
	public long updateDeviceNewName(int id,String alias) {
		ContentValues values = new ContentValues();
		values.put(Device_column_name, alias);
		return db.update(TABLE_Deviceinfo, values, Device_Column_ID+"=?", new String[]{id+""});
	}
	public long updateDeviceImageName(int id,String imageName) {
		ContentValues values = new ContentValues();
		values.put(Device_Column_imagename,imageName);
		return db.update(TABLE_Deviceinfo, values, Device_Column_ID+"=?", new String[]{id+""});
	}
	/**
	 * Changes only the mac of the row with this _id. The id is joined into the WHERE text instead
	 * of being bound as an argument.
	 */
	public long updateDeviceMac(int id,String mac) {
		ContentValues values = new ContentValues();
		values.put(Device_Column_mac,mac);
		return db.update(TABLE_Deviceinfo, values, Device_Column_ID + "=" + id, null);
	}
	/**
	 * Writes allways and deviceId together, so a caller changing one must pass the current value
	 * of the other.
	 */
	public long updateDeviceAllways(int id, int allways,String deviceId) {
		ContentValues values = new ContentValues();
		values.put(Device_Column_allways,allways);
		values.put(Device_Column_deviceId,deviceId);
		return db.update(TABLE_Deviceinfo, values, Device_Column_ID + "=" + id, null);
	}
		/**
		 * Returns all device rows for the user. userId comes from the argument, not from the row.
		 */
		public  ArrayList<DeviceInfo> getAllDeviceColumns(int userId) { 
			Cursor mCursor = db.query(TABLE_Deviceinfo,
					DeviceColumns, Device_Column_UserId+"=? ", new String[]{""+userId}, null, null,
					null);
		// A null cursor gives null. A user with no devices gives an empty list.
		if (mCursor == null)
			return null;
		ArrayList<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();
		int nCounts = mCursor.getCount();
		for (int i = 0; i < nCounts; i++) {
			if (mCursor.moveToPosition(i)) {
				  int id = mCursor.getInt(mCursor.getColumnIndex(Device_Column_ID));
				  int select_id = mCursor.getInt(mCursor.getColumnIndex(Device_Column_Seclect));
				  int allways=  mCursor.getInt(mCursor.getColumnIndex(Device_Column_allways));
				  String deviceId= mCursor.getString(mCursor.getColumnIndex(Device_Column_deviceId));
			      String mac = mCursor.getString(mCursor.getColumnIndex(Device_Column_mac));
			      String deviceName= mCursor.getString(mCursor.getColumnIndex(Device_column_name));
			      String imageName= mCursor.getString(mCursor.getColumnIndex(Device_Column_imagename));

				DeviceInfo deviceInfo =new DeviceInfo
				(id, select_id, userId,allways,deviceId, mac, deviceName, imageName);
				deviceInfos.add(deviceInfo);
			}
		}
		return deviceInfos;
	}
		/**
		 * Despite returning full DeviceInfo objects, it matches on user and mac together. Every
		 * matching row is returned, and the mac argument is reused in each one.
		 */
		public  ArrayList<DeviceInfo> getDeviceNewname(int userId,String mac) { 
			Cursor mCursor = db.query(TABLE_Deviceinfo,
					DeviceColumns, Device_Column_UserId+"=? and "+Device_Column_mac+"=?",
					new String[]{userId+"",mac}, null, null,
					null);
		if (mCursor == null)
			return null;
		ArrayList<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();
		int nCounts = mCursor.getCount();
		for (int i = 0; i < nCounts; i++) {
			if (mCursor.moveToPosition(i)) {
				  int id = mCursor.getInt(mCursor.getColumnIndex(Device_Column_ID));
				  int select_id = mCursor.getInt(mCursor.getColumnIndex(Device_Column_Seclect));
				  String deviceId= mCursor.getString(mCursor.getColumnIndex(Device_Column_deviceId));
				  int allways= mCursor.getInt(mCursor.getColumnIndex(Device_Column_allways));
			      String deviceName= mCursor.getString(mCursor.getColumnIndex(Device_column_name));
			      String imageName= mCursor.getString(mCursor.getColumnIndex(Device_Column_imagename));
				DeviceInfo deviceInfo =new DeviceInfo
				(id, select_id, userId,allways,deviceId, mac, deviceName, imageName);
				deviceInfos.add(deviceInfo);
			}
		}
		return deviceInfos;
	}
	/**
	 * Matches on user and selectId. Both arguments are copied into each DeviceInfo.
	 */
	public  ArrayList<DeviceInfo> getDeviceTagInfo(int userId,int selectId) { 
			Cursor mCursor = db.query(TABLE_Deviceinfo,
					DeviceColumns, Device_Column_UserId+"=? and "+Device_Column_Seclect+"=?",
					new String[]{""+userId,""+selectId}, null, null,
					null);
		if (mCursor == null)
			return null;
		ArrayList<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();
		int nCounts = mCursor.getCount();
		for (int i = 0; i < nCounts; i++) {
			if (mCursor.moveToPosition(i)) {
				  int id = mCursor.getInt(mCursor.getColumnIndex(Device_Column_ID));
				  String mac = mCursor.getString(mCursor.getColumnIndex(Device_Column_mac));
				  String deviceId= mCursor.getString(mCursor.getColumnIndex(Device_Column_deviceId));
				  int allways= mCursor.getInt(mCursor.getColumnIndex(Device_Column_allways));
			      String deviceName= mCursor.getString(mCursor.getColumnIndex(Device_column_name));
			      String imageName= mCursor.getString(mCursor.getColumnIndex(Device_Column_imagename));
				DeviceInfo deviceInfo = new DeviceInfo
				(id, selectId, userId,allways,deviceId, mac, deviceName, imageName);
				deviceInfos.add(deviceInfo);
			}
		}
		return deviceInfos;
	}
	/**
	 * Writes into the table that insertZiDuan creates. Returns the new row id, or -1 if the insert
	 * fails, including when that table does not exist.
	 */
	public long insertDeviceTypeInfo(DeviceTypeinfo deviceTypeinfo) {
		ContentValues values = new ContentValues();
		values.put(Device_Type_Select, deviceTypeinfo.getSelect_id());
		values.put(Device_Type_Type,deviceTypeinfo.getType());
		values.put(Device_Type_UserId,deviceTypeinfo.getUserId());

		return db.insert(TABLE_DeviceTypeInfo, null, values);
	}
	/**
	 * Deletes by the entity's row id and returns the number of rows removed.
	 */
	public  long delectDeviceTypeInfo(DeviceTypeinfo deviceTypeinfo) {
		return db.delete(TABLE_DeviceTypeInfo,Device_Type_ID + " = ?",
				new String[] { String.valueOf(deviceTypeinfo.getId())});
	}
	/**
	 * Changes only the type of the row with this _id and leaves selectId and userid as they are.
	 */
	public long updateDeviceTypeInfo(int id,int type) {
		ContentValues values = new ContentValues();
		values.put(Device_Type_Type,type);
		return db.update(TABLE_DeviceTypeInfo, values, Device_Type_ID + "=" + id, null);	
	}
	/**
	 * Every selection row for the user, in table order. userId comes from the argument.
	 */
	public  ArrayList<DeviceTypeinfo> getAllDeviceTypeinfos(int userId) { 
		Cursor mCursor = db.query(TABLE_DeviceTypeInfo,
				DeviceTypeColumns, Device_Type_UserId+"=? ", new String[]{""+userId}, null, null,
				null);
	if (mCursor == null)
		return null;
	ArrayList<DeviceTypeinfo> deviceTypeinfos = new ArrayList<DeviceTypeinfo>();
	int nCounts = mCursor.getCount();
	for (int i = 0; i < nCounts; i++) {
		if (mCursor.moveToPosition(i)) {
			  int id = mCursor.getInt(mCursor.getColumnIndex(Device_Type_ID));
			  int select_id = mCursor.getInt(mCursor.getColumnIndex(Device_Type_Select));
			  int type=  mCursor.getInt(mCursor.getColumnIndex(Device_Type_Type));
			  DeviceTypeinfo deviceTypeinfo =new DeviceTypeinfo(id, select_id, type, userId);
			  deviceTypeinfos.add(deviceTypeinfo);
			}
		}
		return deviceTypeinfos;
	}
	/**
	 * Narrows the lookup to one selectId for the user. More than one row can match if more than
	 * one was inserted, so the result is a list.
	 */
	public  ArrayList<DeviceTypeinfo> getDeviceTypeinfos(int userId,int select_id) { 
		Cursor mCursor = db.query(TABLE_DeviceTypeInfo,
				DeviceTypeColumns, Device_Type_UserId+"=? and "+Device_Type_Select+"=?", new String[]{""+userId,""+select_id}, null, null,
				null);
	if (mCursor == null)
		return null;
	ArrayList<DeviceTypeinfo> deviceTypeinfos = new ArrayList<DeviceTypeinfo>();
	int nCounts = mCursor.getCount();
	for (int i = 0; i < nCounts; i++) {
		if (mCursor.moveToPosition(i)) {
			  int id = mCursor.getInt(mCursor.getColumnIndex(Device_Type_ID));
			  int type=  mCursor.getInt(mCursor.getColumnIndex(Device_Type_Type));
			  DeviceTypeinfo deviceTypeinfo =new DeviceTypeinfo(id, select_id, type, userId);
			  deviceTypeinfos.add(deviceTypeinfo);
			}
		}
		return deviceTypeinfos;
	}
	 /* 插入数据 */
	 public long insertDeviceSimpleInfo(DeviceTypeSimpleInfo info){
	        // Only type and name are written, and the _id comes from the database.
	        ContentValues values = new ContentValues();
	 
	        values.put(DeviceType_Type, info.getDeviceType());
	        values.put(DeviceType_Name, info.getDeviceTypeName());
	 
	        return db.insert(TABLE_DEVICETYPE, null, values);
	    }
	 /*删除所有行*/
	 public long deleteDeviceSimpleInfo(){
	        // A null WHERE clause clears the whole list. Returns the number of rows removed.
	        return db.delete(TABLE_DEVICETYPE, null, null);
	    }
	 /**
	  * Reads the whole list with no filter or ORDER BY. Returns null only when there is no cursor.
	  */
	 public ArrayList<DeviceTypeSimpleInfo> getDeviceTypeSimpleInfos(){
	        Cursor mCursor =  db.query(TABLE_DEVICETYPE, DeviceTypeSimpleColumns, null, 
	                                   null, null, null, null);
	        if (mCursor == null)
	        {
	            return null;
	        }
	 
	        ArrayList<DeviceTypeSimpleInfo> deviceInfos = new ArrayList<DeviceTypeSimpleInfo>();
	        int nCounts = mCursor.getCount();
	        for (int i = 0; i < nCounts; i++)
	        {
	            if(mCursor.moveToPosition(i)){
	            	int id = mCursor.getInt(mCursor.getColumnIndex(DeviceType_ID));
	                int deviceType = mCursor.getInt(mCursor.getColumnIndex(DeviceType_Type));
	                String deviceTypeName = mCursor.getString(mCursor.getColumnIndex(DeviceType_Name));
	                DeviceTypeSimpleInfo deviceInfo = new DeviceTypeSimpleInfo(id,deviceType,deviceTypeName);
	                deviceInfos.add(deviceInfo);
	            }
	        }
	        return deviceInfos;
	    }
	 
  
	 /**
	  * Closing also sets the shared handle to null, so open() can later fetch a new one. Because
	  * the field is static, this ends access for every instance.
	  */
	 @Override
	public void close() {
			if (db != null) {
				db.close();
				db = null;
			}
	}
	/**
	 * Calling it again while open does nothing. After close(), it fetches a fresh handle from
	 * getWritableDatabase().
	 */
	@Override
	public void open() {
		if (db == null) {
			db = this.getWritableDatabase();
		}
	}
	
	
}
