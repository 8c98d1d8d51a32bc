/*
 * Stores app settings as key-value pairs in Android SharedPreferences, with one getter and one
 * setter per key. A constructor opens either the default preference file or one of five
 * colour-named files chosen by type, and keeps one Editor for the whole life of the instance. Each
 * save puts one value and calls commit(), which writes to storage before it returns, so a run of
 * saves costs one write each. Each get reads its key with a fixed default, which is returned until
 * a value has been saved. Each file holds its own copy of every key, so a reader must open the
 * same file the writer used.
 */
package com.pelvivo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvivo.xiaoyi.R;

public class MySharedPreferences {

	/**
	 * Kept so getAntiLossVoicePath can read the package name when it builds its default URI.
	 */
	private Context mContext;

	private SharedPreferences preferences;

	/**
	 * Created once from preferences and reused by every save method; each put is committed at
	 * once, so no change waits for a later commit.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * The files named by BLUE_NAME through REDLOW_NAME are chosen by the type constructor with
	 * values 0 to 4, in that order.
	 */
	private final String BLUE_NAME = "blue";

	private final String GREEN_NAME = "green";

	private final String RED_NAME = "red";

	private final String YELLOW_NAME = "yellow";
	
	private final String REDLOW_NAME="redlow";

	/**
	 * Name of the file used by the one-argument constructor; renaming it, or any key string below,
	 * leaves values already stored under the old name unreachable.
	 */
	private final String PREFERENCE_NAME = "com.pelvivo.util.MySharedPreferences";
	
	private final String ADDRESS="ADDRESS";
	
	private final String BATTERY_VALUE="battery";
	
	private final String OUT_RANGE_TYPE="OUT_RANGE_TYPE";
	
	
	

	public MySharedPreferences(Context context) {
		mContext = context;
		// MODE_PRIVATE keeps the file readable only by this app.
		preferences = mContext.getSharedPreferences(PREFERENCE_NAME,Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	public MySharedPreferences(Context context, int type) {
		mContext = context;
		// type must be 0 to 4, e.g. 2 opens the "red" file; any other value leaves preferences
		// null, and the edit() call below then throws a NullPointerException.
		if (type == 0) {
			preferences = mContext.getSharedPreferences(BLUE_NAME,Context.MODE_PRIVATE);
		} else if (type == 1) {
			preferences = mContext.getSharedPreferences(GREEN_NAME,Context.MODE_PRIVATE);
		} else if (type == 2) {
			preferences = mContext.getSharedPreferences(RED_NAME,Context.MODE_PRIVATE);
		} else if (type == 3) {
			preferences = mContext.getSharedPreferences(YELLOW_NAME,Context.MODE_PRIVATE);
		}
		else if (type == 4) {
			preferences = mContext.getSharedPreferences(REDLOW_NAME,Context.MODE_PRIVATE);
		}
		editor = preferences.edit();
	}

	/**
	 * Returns a new wrapper on every call rather than a cached one; wrappers opened with the same
	 * type read and write the same file.
	 */
	public static MySharedPreferences getInstance(Context context, int type) {
		return new MySharedPreferences(context, type);
	}

	public static MySharedPreferences getInstance(Context context) {
		return new MySharedPreferences(context);
	}

	public void saveIsFirstUse(boolean value) {
		editor.putBoolean("IsFirstUse", value);
		// commit() reports whether the write succeeded; that result is dropped here and in every
		// other save method.
		editor.commit();
	}

	public boolean getIsFirstUse() {
		// Defaults to true, so a fresh install reads as first use until saveIsFirstUse(false) is
		// called.
		return preferences.getBoolean("IsFirstUse", true);
	}
	public void saveBluetoohAddress(String value) {
		editor.putString(ADDRESS, value);
		editor.commit();
	}

	public String getBluetoohAddress() {
		// An empty string means no address has been saved.
		return preferences.getString(ADDRESS, "");
	}
	public void saveBatteryValue(int value) {
		editor.putInt(BATTERY_VALUE, value);
		editor.commit();
	}

	public int getBatteryValue() {
		// -1 is returned until a battery value is saved, which tells "never stored" apart from a
		// real reading of 0.
		return preferences.getInt(BATTERY_VALUE, -1);
	}
	
	public void saveK(float value) {
		editor.putFloat("K", value);
		editor.commit();
	}

	public float getK()
	{
		// The factor 2 applies until saveK stores another value.
		return preferences.getFloat("K", 2);
	}
	public void saveWidth(int width)
	{
		editor.putInt("Width", width);
		editor.commit();
	}
	
	public int getWidth()
	{ 
		// Together with getHeight's default, this gives a size of 720 by 1280 until saveWidth and
		// saveHeight are called.
		return preferences.getInt("Width", 720);
	}
	public void saveHeight(int height)
	{
		editor.putInt("Height", height);
		editor.commit();
	}
	
	public int getHeight()
	{ 
		return preferences.getInt("Height", 1280);
	}
	
	public String getAPKUrl()
	{
		return preferences.getString("APKUrl", "");
	}
	public void saveAPKUrl(String value)
	{
		editor.putString("APKUrl", value);
		editor.commit();
	}
	
	public String getPushSensitivity()
	{
		// "Normal" is the sensitivity returned until a value is saved.
		return preferences.getString("PushSensitivity", "Normal");
	}
	public void savePushSensitivity(String value)
	{
		editor.putString("PushSensitivity", value);
		editor.commit();
	}
	
	public void saveNewDeviceName(String value)
	{
		editor.putString("NewDeviceName", value);
		editor.commit();
	}
	
	public String getNewDeviceName()
	{
		return preferences.getString("NewDeviceName", "");
	}
	public boolean getHasUserInfoInsertZiduan() {
		return preferences.getBoolean("HasInsertUserinfoZiduan", false);
	}

	public void saveHasUserInfoInsertZiduan(boolean value) {
		editor.putBoolean("HasInsertUserinfoZiduan", value);
		editor.commit();
	}
	public void saveMainChoice(int sValue) {

		editor.putInt("mainchoice", sValue);
		editor.commit();
	}

	public int getMainChoice() {
		return preferences.getInt("mainchoice", 1);
	}
	
	public void saveTopIcon(boolean sValue) {

		editor.putBoolean("top_status", sValue);
		editor.commit();
	}

	public boolean getTopIcon() {
		return preferences.getBoolean("top_status", true);
	}
	
	public void saveDeviceName(String sValue) {

		editor.putString("device_name", sValue);
		editor.commit();
	}

	public String getDeviceName() {
		// Returns a fixed name string when no device name has been saved; saveNewDeviceName writes
		// a different key and does not change this value.
		return preferences.getString("device_name", "SmartKeePro");
	}
	
	
	
	public long getLastSystemTime()
	{
		// Stored under the key "lastbatterytime"; 0 means nothing has been saved yet.
		return preferences.getLong("lastbatterytime", 0);
	}

	public void saveLastSystemTime(long sValue) {

		editor.putLong("lastbatterytime", sValue);
		editor.commit();
	}
	
	public void saveIsStable(boolean sValue) {

		editor.putBoolean("stable", sValue);
		editor.commit();
	}

	public boolean getIsStable() {
		return preferences.getBoolean("stable", false);
	}
	
	
	public void saveEmailAccount(String sValue) {

		editor.putString("emailaccount", sValue);
		editor.commit();
	}

	public String getEmailAccount() {
		return preferences.getString("emailaccount","");
	}
	public void saveFistTry(boolean sValue) {

		editor.putBoolean("fisttry", sValue);
		editor.commit();
	}

	public boolean getFistTry() {
		return preferences.getBoolean("fisttry", true);
	}
	
	public void saveLastCode(int sValue) {

		editor.putInt("lastcode", sValue);
		editor.commit();
	}

	public int getLastCode() {
		// lastcode and nowcode both default to 0, so a pair that was never saved compares equal.
		return preferences.getInt("lastcode", 0);
	}
	public void saveNowCode(int sValue) {

		editor.putInt("nowcode", sValue);
		editor.commit();
	}

	public int getNowCode() {
		return preferences.getInt("nowcode", 0);
	}
	public void saveAntiLossVoicePath(String value) {
		editor.putString("AntiLossVoicePath", value);
		editor.commit();
	}

	public String getAntiLossVoicePath() {
		return preferences.getString("AntiLossVoicePath", "android.resource://" + mContext.getPackageName() + "/" + R.raw.bd_02);
	}
	
	public void saveCustomRecordNum(int value) {
		editor.putInt("CustomRecordNum", value);
		editor.commit();
	}

	public int getCustomRecordNum() {
		return preferences.getInt("CustomRecordNum", 0);
	}
	
	public void saveShakeCanelRing(boolean value)
	{
		editor.putBoolean("shakecanelring", value);
		editor.commit();
	}
	
	public boolean getShakeCanelRing()
	{
		return preferences.getBoolean("shakecanelring", true);
	}
	public void saveUserId(int value)
	{
		editor.putInt("userid", value);
		editor.commit();
	}
	
	public int getUserId()
	{
		// 0 is returned when no user id has been stored.
		return preferences.getInt("userid", 0);
	}
	
	public void saveAlais(String value)
	{
		editor.putString("Alais", value);
		editor.commit();
	}
	
	public String getAlais()
	{
		return preferences.getString("Alais", "");
	}
	
	public void saveAllWays(int value)
	{
		editor.putInt("allways", value);
		editor.commit();
	}
	
	public int getAllWays()
	{
		return preferences.getInt("allways", 0);
	}
	
	public void saveNowWays(int value)
	{
		editor.putInt("nowway", value);
		editor.commit();
	}
	
	public int getNowWays()
	{
		return preferences.getInt("nowway", 0);
	}
	
	public void saveRankNum(int value)
	{
		editor.putInt("rank", value);
		editor.commit();
	}
	
	public int getRankNum()
	{
		return preferences.getInt("rank", 0);
	}
	public void saverankString(String value)
	{
		editor.putString("rankb", value);
		editor.commit();
	}
	
	public String getrankString()
	{
		return preferences.getString("rankb", "");
	}
	
	public void saveUserImageUrl(String value)
	{
		editor.putString("userimageurl", value);
		editor.commit();
	}
	
	public String getUserImageUrl()
	{
		return preferences.getString("userimageurl", "");
	}
	
	public void saveHeadImageName(String value)
	{
		editor.putString("headimagename", value);
		editor.commit();
	}
	
	public String getHeadImageName()
	{
		return preferences.getString("headimagename", "");
	}
	
	public void saveModelChild(boolean value)
	{
		editor.putBoolean("modelchild", value);
		editor.commit();
	}
	
	public boolean getModelChild()
	{
		// The four mode switches (modelchild, modelcomfort, modelopen, thirdopen) all default to
		// true, so each reads as on until it is saved as false.
		return preferences.getBoolean("modelchild", true);
	}
	public void saveModelComfort(boolean value)
	{
		editor.putBoolean("modelcomfort", value);
		editor.commit();
	}
	
	public boolean getModelComfort()
	{
		return preferences.getBoolean("modelcomfort", true);
	}
	public void saveModelOpen(boolean value)
	{
		editor.putBoolean("modelopen", value);
		editor.commit();
	}
		
	public boolean getModelOpen()
	{
		return preferences.getBoolean("modelopen", true);
	}
	public void saveThirdOpen(boolean value)
	{
		editor.putBoolean("thirdopen", value);
		editor.commit();
	}
		
	public boolean getThirdOpen()
	{
		return preferences.getBoolean("thirdopen", true);
	}
	
	public void saveMiSwich(boolean value){
		editor.putBoolean("MiSwich", value);
		editor.commit();
	}
	public boolean getMiSwich(){
		return preferences.getBoolean("MiSwich", true);
	}
	
}
