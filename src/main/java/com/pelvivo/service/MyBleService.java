/*
 * Runs as a sticky Android service that owns up to six Bluetooth LE device slots in
 * application.swDevicesList and turns most DeviceListener callbacks from those slots into app
 * broadcasts, usually carrying the slot index under the CHOICE extra. onCreate builds the slots
 * from stored DeviceInfo and DeviceTypeinfo rows; per-slot preferences, 30-second reconnect
 * runnables and settings threads exist only for slots 0-2. The Receive receiver reacts to
 * Bluetooth state, connectivity, reconnect and notification broadcasts, and reconnects go through
 * reconnetTag on the shared main-thread handler. Every DBRecord access first waits for
 * MyStatics.dbFreeFlag to be true, clears it while working and sets it back. Footprint records and
 * ranking data are exchanged with a server through MyStatics.doPost on background threads.
 */
package com.pelvivo.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.LocationManagerProxy;
import com.pelvivo.database.DBRecord;
import com.pelvivo.device.DeviceActivity;
import com.pelvivo.entity.DeviceInfo;
import com.pelvivo.entity.DeviceTypeSimpleInfo;
import com.pelvivo.entity.DeviceTypeinfo;
import com.pelvivo.entity.FootInfo;
import com.pelvivo.raltanex.MApplication;
import com.pelvivo.raltanex.MainActivity;
import com.pelvivo.manager.MusicPlayer;
import com.pelvivo.manager.RingManager;
import com.pelvivo.manager.SKNotificationManager;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.util.LogUtils;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.util.Utils;
import com.pelvivo.xiaoyi.R;
import com.kl.ble.DeviceListener;
import com.kl.ble.DeviceScanCallBack;
import com.kl.ble.SWDeviceScanManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DeviceListener, so each SwDeviceNew slot reports back here with its slot index as the
 * first argument (tag or select), which is then forwarded to the UI as a broadcast extra.
 */
@SuppressLint("NewApi")
public class MyBleService extends Service implements DeviceListener  {

	private String tag = "MyBleService";
	/**
	 * Registered in the receiver's filter, but its branch in Receive does no work.
	 */
	private static final String ACTION_START = "com.pelvivo.genesis.ACTION_START";
	/**
	 * Set false in onCreate when the phone lacks the Bluetooth LE feature; then all slot setup in
	 * onCreate is skipped and the Bluetooth state branch in Receive is never taken.
	 */
	private boolean canUse = true;
	/**
	 * Holds one preferences object per slot, indices 0-2, filled once by addList; each stores that
	 * slot's saved Bluetooth address and distance counters, while mySharedPreferences holds the
	 * global values.
	 */
	private List<MySharedPreferences> list_preferences = new ArrayList<MySharedPreferences>();
	private RingManager ringManager;
	/**
	 * Left holding the last instance created by addList, which is the one for slot 2.
	 */
	private MySharedPreferences preferences;
	private MySharedPreferences mySharedPreferences;
	/**
	 * Command broadcast for this service: CHOICE 1 reconnects the slot in "select", 2 cancels that
	 * slot's retry, 15 handles a lost device while the app is in the background, and an extra
	 * "value" of 23 starts installApk.
	 */
	public static final String ACTION_BLESERVICE = "com.pelvivo.genesis.bleservice";
	/**
	 * 从系统内核拾到的*连接状态改变*监听器。并非连接成功的回调！
	 */
	public static final String CONNECTIVITY_CHANGE_ACTION ="android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * 连接完成
	 */
	public static final String ACTION_CONNECTED = "com.pelvivo.genesis.ACTION_CONNECTED";
	/**
	 * 断开连接
	 */
	public static final String ACTION_DISCONNECTED = "com.pelvivo.genesis.ACTION_DISCONNECTED";

	/**
	 * 设置骑行模式成功
	 */
	public static final String ACTION_RIDE_SUCCESS = "com.pelvivo.genesis.RIDE_SUCCESS";
	/**
	 * 设置定速巡航成功
	 */
	public static final String ACTION_RIDE_SU = "com.pelvivo.genesis.RIDE_SU";
	/**
	 * 读取设备信息
	 */
	public static final String ACTION_ReadDeviceInfo = "com.pelvivo.genesis.ReadDeviceInfo";
	/**
	 * 读取动态信息
	 */
	public static final String ACTION_ReadDynamicInfo = "com.pelvivo.genesis.ReadDynamicInfo";
	/**
	 * 切换前台通知
	 */
	public static final String ACTION_TOPCUT = "com.pelvivo.genesis.ACTION_TOPCUT";
	/**
	 * 升级进度
	 */
	public static final String ACTION_OAD_PROGRESS = "com.pelvivo.genesis.ACTION_OAD_PROGRESS";
	/**
	 * 获取程序状态
	 */
	public static final String ACTION_OAD_GETFOM = "com.pelvivo.genesis.ACTION_OAD_FOM";
	
	/**
	 * 设置亮度成功
	 */
	public static final String ACTION_BRIGHT_SUCCESS = "com.pelvivo.genesis.BATTERY_SUCCESS";
	
	/**
	 * 升级失败
	 */
	public static final String ACTION_OAD_FAIL = "com.pelvivo.genesis.ACTION_OAD_FAIL";
	/**
	 * Asks the service to reconnect the slot given in CHOICE, through reconnetTag.
	 */
	public static final String ACTION_RECONNECT_CHOICE = "com.pelvivo.genesis.reconnect";
	
	/**
	 * Sent by onOADRejected with the slot under CHOICE.
	 */
	public static final String ACTION_OAD_Rejected = "com.pelvivo.genesis.ACTION_OAD_Rejected"; 
	
	
	/**
	 * Sent by onAjustingOK and onAjustingRejected respectively, each with the slot under CHOICE.
	 */
	public static final String ACTION_LEVE_OK = "com.pelvivo.genesis.leve_ok";
	public static final String ACTION_LEVE_CANCE = "com.pelvivo.genesis.leve_cancer";
	
	
	
	
	
	/**
	 * Sent by onGasOK and onGasRejected respectively, each with the slot under CHOICE.
	 */
	public static final String ACTION_GAS_OK = "com.pelvivo.genesis.gas_ok";
	public static final String ACTION_GAS_CANCE = "com.pelvivo.genesis.gas_cancer";
	
	/**
	 * Sent by onSetLightColorSuccess with the slot under CHOICE.
	 */
	public static final String ACTION_COLOR_LIGHT = "com.pelvivo.genesis.color.light";

    
    /**
     * This and the other sensor and vehicle actions below are sent without a CHOICE extra; the
     * ones that report a result put it under "value".
     */
    public static final String ACTION_AutoSensitivitySuccess ="com.pelvivo.genesis.ACTION_AutoSensitivitySuccess";
    //设置速度模式
   public static final String ACTION_SPEEDMODE_SUCCESS = "com.pelvivo.genesis.SPEEDMODE_SUCCESS";
	public static final String ACTION_AutoHardnessSuccess = "com.pelvivo.genesis.AutoHardnessSuccess";
	public static final String ACTION_AutoZeroSuccess = "com.pelvivo.genesis.AutoZeroSuccess";
	public static final String ACTION_ReadSensorValueSuccess = "com.pelvivo.genesis.ACTION_ReadSensorValueSuccess" ;
	public static final String ACTION_SetSensitivitySuccess = "com.pelvivo.genesis.SetSensitivitySuccess";
	public static final String ACTION_SetHardnessSuccess = "com.pelvivo.genesis.SetHardnessSuccess";
	public static final String ACTION_SetZeroSuccess = "com.pelvivo.genesis.SetZeroSuccess";
    public static final String ACTION_COLOR_MODE = "com.pelvivo.genesis.color.mode";
	/**
	 * Shared by onRemoteControlAgreed and onRemoteControlRejected; CONTROL_STATUS is 1 when agreed
	 * and 0 when rejected.
	 */
	public static final String ACTION_CONTROL_RESULT = "com.pelvivo.genesis.control.result";
	/**
	 * Sent by onStopRemoteControlSuccess with the slot under CHOICE.
	 */
	public static final String ACTION_CONTROL_STOP_RESULT = "com.pelvivo.genesis.control.stop.result";
	public static final String ACTION_PowerCarSuccess = "com.pelvivo.genesis.ACTION_PowerCarSuccess";
	public static final String ACTION_LockCarSuccess = "com.pelvivo.genesis.ACTION_LockCarSuccess";
	public static final String ACTION_AutoZeroFailed = "com.pelvivo.genesis.ACTION_AutoZeroFailed";
	
	public static final String ACTION_SteeringSensitivitySuccess = "com.pelvivo.genesis.ACTION_SteeringSensitivitySuccess";
	
	public static final String ACTION_ReadSensorSBVValueSuccess ="com.pelvivo.genesis.ACTION_ReadSensorSBVValueSuccess";
	
	public static final String ACTION_SetSensitivitySBVSuccess = "com.pelvivo.genesis.SetSensitivitySBVSuccess";
	
	public static final String ACTION_SetHardnessSBVSuccess = "com.pelvivo.genesis.SetHardnessSBVSuccess";
	public static final String ACTION_AutoHardnessSBVSuccess = "com.pelvivo.genesis.AutoHardnessSBVSuccess";
	
	/**
	 * Sent when onReadDeviceInfo moves a device to another slot; OLDDEVICE_UPDATE holds the slot
	 * it left and NEWDEVICE_UPDATE the slot it now occupies.
	 */
	public static final String ACTION_UPDATEDEVICE = "com.pelvivo.genesis.updatedevice";
	/**
	 * Sent by getC only after three calls for one slot within 4 seconds.
	 */
	public static final String ACTION_GET_C = "com.pelvivo.genesis.get_c";
	/**
	 * Extra key for ACTION_CONTROL_RESULT, holding 1 or 0.
	 */
	public static final String CONTROL_STATUS = "controlstatus";
	public static  String mDeviceName="";
	/**
	 * Extra keys used by ACTION_UPDATEDEVICE for the source and destination slot indices.
	 */
	public static String OLDDEVICE_UPDATE = "oldselect";
	public static String NEWDEVICE_UPDATE = "newselect";
	public static int CONNECT_TIME_OUT = 12000;
	public static String PROGRESS = "progress";
	/**
	 * Extra key carrying the slot index in almost every broadcast this service sends or reads.
	 */
	public static String CHOICE = "choice";
	/**
	 * Sent by onKeyValueSendSuccess, with the slot under "select" rather than CHOICE.
	 */
	public static String BROADCASECALLALL = "com.example.callall";
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	BluetoothManager bluetoothManager;
	public BluetoothGatt mBluetoothGatt;
	/**
	 * Used to turn a stored MAC address into a BluetoothDevice, both in onCreate and when
	 * Bluetooth is switched back on.
	 */
	public  SWDeviceScanManager scanManager;
	/**
	 * Holds the image file most recently resolved for a slot in onCreate.
	 */
	private File tempFile;
	/**
	 * Evaluated when the service object is constructed, before onCreate; getPath creates the
	 * FastWheel directory on external storage if it is missing.
	 */
	private String PHOTO_FILE_PATH = getPath(Environment.getExternalStorageDirectory()+"/FastWheel/");
	/**
	 * Its swDevicesList is the slot list shared with the activities; index i here is the same i
	 * sent as CHOICE.
	 */
	public MApplication application;
	/**
	 * Refreshed on every Bluetooth state change and copied into MyStatics.bluetoothEnabled, which
	 * the retry runnables check before reconnecting.
	 */
	boolean bluetoothEnabled = true;
	int p = 0;
	public int lastBattery = 105;
	int hour;
	int min;
	boolean isStable;
	// 图片获得
	public static final String Extra_ImageType = "com.pelvivo.sdk.ImageType";
	//初始化本地文件路径
	private static String getPath(String path)
	{
		// Creates the directory and any missing parents when absent; the absolute path is returned
		// whether or not mkdirs succeeded.
		File f = new File(path);
		if(!f.exists())
			f.mkdirs();

		return f.getAbsolutePath();
	}

	//初始化本地文件
	private File getFile(String path)
	{
		// Creates an empty file when none exists; an IOException is only printed, so the returned
		// File may still not exist on disk.
		File f = new File(path);

		if(!f.exists())
		{
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return f;
	}
	Thread bluThread = null;
	Thread greenThread = null;
	Thread redThread = null;
	Thread yellowThread = null;
	Thread redlowThread = null;
	ArrayList<Thread> list = new ArrayList<Thread>();

	/**
	 * ringManager is created only in onCreate's Bluetooth LE branch; onDestroy calls stopSound on
	 * it.
	 */
	public RingManager getRingManager() {
		return ringManager;
	}

	public void setRingManager(RingManager ringManager) {
		this.ringManager = ringManager;
	}

	private LocationManagerProxy mAMapLocationManager = null;//高德。

	/**
	 * Bound clients receive the LocalBinder and call getService to reach this instance directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	
	@Override
	public void onCreate() {
		// Publishes this instance for the static getInstance; before onCreate runs, getInstance
		// returns null.
		this.myBleService = this;

		Log.i("tag", "1:2");
		// Collects the app actions, connectivity changes and Bluetooth adapter state changes that
		// Receive handles.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_BLESERVICE);
		filter.addAction(MainActivity.EXIT);
		filter.addAction(ACTION_START);
		filter.addAction(ACTION_TOPCUT);
		filter.addAction(ACTION_RECONNECT_CHOICE);
		filter.addAction(CONNECTIVITY_CHANGE_ACTION);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction("ACTION_WOCAOVALUE");
		// 只收本应用和系统的广播
		if (Build.VERSION.SDK_INT >= 33)
			this.registerReceiver(new Receive(), filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(new Receive(), filter);

		mySharedPreferences = mySharedPreferences.getInstance(this);
		// When the stored top-icon setting is on, any previous foreground state is dropped and the
		// running notification is posted again through notication.
		if(mySharedPreferences.getTopIcon()){
			stopForeground(true);
		   notication();
		}
		aManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		MyStatics.userId = mySharedPreferences.getUserId();
		// Removing before posting keeps a single footprint sync chain; the first run is 2 minutes
		// after creation, and the runnable then reposts itself every hour.
		handler.removeCallbacks(tongbuFootInfosRunnable);
		handler.postDelayed(tongbuFootInfosRunnable, 120000);
		// Without Bluetooth LE support the rest of the setup, including initRunnables and the slot
		// list, is skipped.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			canUse = false;
			MyStatics.canUse = false;
		}
		else{
			MyStatics.canUse = true;
			application = (MApplication) getApplication();
			init();
			addList();
			if (scanManager == null)
				scanManager = new SWDeviceScanManager(this);
			this.bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (this.mBluetoothAdapter == null)
				this.mBluetoothAdapter = this.bluetoothManager.getAdapter();
			// BluetoothAdapter.enable returns before the radio is on, so the flag read right after
			// can still be false; the ACTION_STATE_CHANGED branch updates it once the state
			// actually changes.
			if (!this.mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			}
			MyStatics.bluetoothEnabled=mBluetoothAdapter.isEnabled();
		   
			// The slot list lives on the Application object, so it is built only once per process
			// even when the service is recreated.
			if(application.swDevicesList==null){
			Log.i("tag", "start_select1:start 777777");
			application.swDevicesList = new ArrayList<SwDeviceNew>();
			List<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();
			List<DeviceTypeinfo> deviceTypeinfos = new ArrayList<DeviceTypeinfo>();
			// Waits in 10 ms steps until no other code holds the database, then claims it by
			// clearing dbFreeFlag.
			while(true){
				if(MyStatics.dbFreeFlag){
					break;
				}
				else{
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// The flag is cleared before opening and set back after close, so other waiters stay
			// blocked for the whole read.
			MyStatics.dbFreeFlag = false;
			DBRecord records_one = new DBRecord(this);
			records_one.open();
			deviceInfos = records_one.getAllDeviceColumns(MyStatics.userId);
			records_one.close();
			MyStatics.dbFreeFlag = true;
			
			while(true){
				if(MyStatics.dbFreeFlag){
					break;
				}
				else{
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
		   
			MyStatics.dbFreeFlag = false;
			DBRecord records_type = new DBRecord(this);
			records_type.open();
			deviceTypeinfos = records_type.getAllDeviceTypeinfos(MyStatics.userId);
			records_type.close();
			MyStatics.dbFreeFlag = true;
			Log.i("tag", "start_select1:start 8888888");
			// Builds six slots; a slot takes its type from any DeviceTypeinfo row with the same
			// select_id, and a later matching row overwrites an earlier one.
			for (int i = 0; i < 6; i++) {
				Log.i("tag", "start_select1:"+i);
				SwDeviceNew device = new SwDeviceNew(this,i);
				device.setDeviceListener(this);
				if(deviceTypeinfos!=null&&deviceTypeinfos.size()>0){
					for(int k=0;k<deviceTypeinfos.size();k++){
						if (deviceTypeinfos.get(k).getSelect_id()==i){
							device.deviceType = deviceTypeinfos.get(k).getType();
						}
					}
				}
				
				
				// For a stored DeviceInfo row of this slot, the alias, image, saved MAC, total
				// distance and BluetoothDevice are restored, and the status is set to 5, the same
				// value onDisconnected uses.
				if(deviceInfos!=null&&deviceInfos.size()>0){
					Log.i("tag", "start_select2:"+i);
					for (int j = 0; j < deviceInfos.size(); j++) {
						if (deviceInfos.get(j).getSelect_id() == i) {
							device.alias = deviceInfos.get(j).getDeviceName();
							String image_name = deviceInfos.get(j).getImageName();
							// An empty stored image name keeps the slot's default image; otherwise
							// the image path is resolved under PHOTO_FILE_PATH, and getFile
							// creates an empty file there if none exists.
							if (!image_name.equals("")) {
								device.imageName = image_name;
								tempFile = getFile(PHOTO_FILE_PATH+ "/" + device.imageName );
								device.imagePath = tempFile.getAbsolutePath();
							}
							Log.i("tag", "start_select3:"+i+" device.imageName:"+device.imageName);
							BluetoothDevice myDevice = scanManager.retrieveBluetoothDeviceWithMac(deviceInfos.get(j).getMac());
							list_preferences.get(i).saveBluetoohAddress(deviceInfos.get(j).getMac());
							device.totalLegend = deviceInfos.get(j).getAllways();
							device.alias = deviceInfos.get(j).getDeviceName();
							device.setBluetoothDevice(myDevice);
							device.setDeviceStatus(5);
						}
					}					
				}
				// Each slot gets its own MusicPlayer; the listener is set again so slots with no
				// stored rows are also wired to this service.
				device.musicPlayer = new MusicPlayer(this);
				device.setDeviceListener(MyBleService.this);
				application.swDevicesList.add(device);
				}
			}
		   
			// Must run before any reconnetTag or onConnected call, because those index
			// runnable30sList and the thread lists by slot.
			initRunnables();

			// Only slots 0-2 restored with status 5 get an image-refresh broadcast here.
			for (int i = 0; i < 3; i++) {
				if (application.swDevicesList.get(i).getDeviceStatus() == 5)
					updateFist(i);
			}
			if (this.ringManager == null) {
				this.ringManager = new RingManager(this);
			}
		// The scan callback installed here ignores all scan results.
		scanManager.setScanCallBack(callBack);

		// The brand check decides whether reconnects use justConnect without a 30-second retry, or
		// connectGatt with one.
		isSamsung=CheckIsSamsung();
		// Brings MainActivity to the front only when the app is already in the foreground.
		if (MyStatics.isAppOnForeground(this)) {
			Intent mainIntent = new Intent(this,MainActivity.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					             |Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(mainIntent);
		}
		//结束后给首页发送刷新图片的广播
		Intent intent_one_1 = new Intent(DeviceActivity.ACTION_RefreshImage);
		// The closing refresh always names slot 1, whatever was restored.
		intent_one_1.putExtra(CHOICE, 1);
		sendBroadcast(intent_one_1);		 
	  }
	}

	/**
	 * Guarded by the size check, so calling it again does not add duplicate preferences objects.
	 */
	void addList() {
		if (list_preferences.size() == 0) {
			for (int i = 0; i < 3; i++) {
				preferences = MySharedPreferences.getInstance(this, i);
				list_preferences.add(preferences);
			}
		}
	}
boolean isSamsung = false;
int currentVer;
int resourceVer;
int SCAN_INTERVAL = 5000;
/**
 * Index i holds the 30-second retry runnable of slot i; initRunnables adds three.
 */
private List<Runnable> runnable30sList = new ArrayList<Runnable>();
/**
 * The three thread lists are padded with nulls by initRunnables so that set(tag, ...) and get(tag)
 * work for slots 0-2.
 */
private List<Thread> sendSettingThreadList = new ArrayList<Thread>();
private List<Thread> checkSendSettingThreadList = new ArrayList<Thread>();
private List<Thread> warningCheckThreadList = new ArrayList<Thread>();

boolean hasScaned;
/**
 * Created on the service's main thread and used to run the reconnect, sync and ranking runnables;
 * handleMessage adds nothing to the default handling, so messages such as those from
 * one_way_wain_ring have no effect.
 */
Handler handler = new Handler(){
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
	}
};
/**
 * Any pending retry for slot i is removed first, so repeated calls leave at most one scheduled;
 * for example slot 2 on a non-matching brand gets runnable30s_2 at +30 s, which then repeats every
 * 30 s until the slot connects, since onConnected cancels it.
 */
void reconnetTag(int i){
	handler.removeCallbacks(runnable30sList.get(i));
	// On the special-cased brand no 30-second retry is armed and the attempt uses justConnect
	// instead of connectGatt.
	if(!isSamsung){//samsung特殊处理
		handler.postDelayed(runnable30sList.get(i), 30*1000);
	}

	handler.post(new Runnable() {
		
		@Override
		public void run() {
			if(isSamsung){
				application.swDevicesList.get(i).justConnect();
			}
			else{
				application.swDevicesList.get(i).connectGatt();
			}
			Log.e("tag", "开始重连--i："+i);
		}
	});
	
}
AlarmManager aManager; 
/**
 * 定时同步足迹信息
 */
Runnable tongbuFootInfosRunnable = new Runnable() {
	// Syncs only when a network is available, but always reposts itself one hour later, so the
	// hourly chain continues even while offline.
	public void run() {
		if (MyStatics.hasNetwork(MyBleService.this)) {
			Log.e("tag", "检测足迹数据同步");
			startTongBuFootInfos();
		}
		handler.postDelayed(this, 3600000);// 1h
	}
};
/**
 * Progress of the current three-call sequence tracked by getC.
 */
boolean firstPress = false, secondPress = false, thirdPress = false;
/**
 * Slot of the sequence getC is counting; onConnected resets it to -1 so the next call always
 * starts a new sequence.
 */
int get_c_tag = -1;
long startTime = 0, endTime = 0;

int INTERVAL1 = 100;

/**
 * Scheduled 10 s after each onReadDeviceInfo; the removeCallbacks before every post collapses
 * bursts of device-info reads into one request.
 */
Runnable TongBuToService = new Runnable() {
	public void run() {
		// The HTTP call runs on a new thread because the handler executes this runnable on the
		// main thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONObject param = new JSONObject();
					// Sends the locally stored total distance; on err 1 the server's rank values
					// and TotalDistance are saved, replacing the local total.
					param.put("Distance", mySharedPreferences.getAllWays());
					param.put("userId", MyStatics.userId);
					JSONObject resultObject = MyStatics.doPost(param,"getRank", "requestString", 0);
					if(resultObject.getInt("err")==1){
						mySharedPreferences.saveRankNum(resultObject.getInt("rank1"));
						mySharedPreferences.saverankString(resultObject.getString("rank2"));
						mySharedPreferences.saveAllWays(resultObject.getInt("TotalDistance"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
					
			}
		}).start();
	
	}
};

/**
 * Time of the last connectivity-triggered footprint sync, in seconds; with last 3600 and now 7200
 * the difference is 3600, so a sync runs and last becomes 7200.
 */
long net_lasttTime = 0;
long net_nowTime = 0;
/**
 * Reused by startTongBuFootInfos; the worker thread receives a copy, so clearing this list later
 * does not affect an upload in progress.
 */
ArrayList<FootInfo> footInfosList = new ArrayList<FootInfo>();

/**
 * Each of the three retry runnables reconnects its slot and reposts itself after 30 s only while
 * that slot is disconnected and Bluetooth is on; once either condition fails, the chain stops
 * until reconnetTag arms it again.
 */
private void initRunnables() {
	Runnable runnable30s_0 = new Runnable() {//0
		@SuppressLint("NewApi")
		@Override
		public void run() {
			if (!application.swDevicesList.get(0).isConnected()) {
				if (MyStatics.bluetoothEnabled) {
					application.swDevicesList.get(0).connectGatt();
					handler.postDelayed(this, 30 * 1000);
					Log.e("tag", "30s重连：0");
				}
			}
		}
	};
	Runnable runnable30s_1 = new Runnable() {//1
		@SuppressLint("NewApi")
		@Override
		public void run() {
			if (!application.swDevicesList.get(1).isConnected()) {
				if (MyStatics.bluetoothEnabled) {
					Log.e("tag", "30s重连1");
					application.swDevicesList.get(1).connectGatt();
					handler.postDelayed(this, 30 * 1000);
				}
			}
		}
	};
	Runnable runnable30s_2 = new Runnable() {//2
		@SuppressLint("NewApi")
		@Override
		public void run() {
			if (!application.swDevicesList.get(2).isConnected()) {
				if (MyStatics.bluetoothEnabled) {
					application.swDevicesList.get(2).connectGatt();
					handler.postDelayed(this, 30 * 1000);
				}
			}
		}
	};
	
	runnable30sList.add(runnable30s_0);
	runnable30sList.add(runnable30s_1);
	runnable30sList.add(runnable30s_2);

	// Pads each thread list with one null per slot so startSendSettings can set(tag, ...) and
	// stopSendSettings can test for null.
	for(int i=0;i<3;i++){
		sendSettingThreadList.add(null);
		warningCheckThreadList.add(null);
		checkSendSettingThreadList.add(null);
	}
}

//刷新img
void updateFist(int j) {
	// Tells the UI to redraw slot j's image and status.
	Intent intent_one_1 = new Intent(DeviceActivity.ACTION_RefreshImage);
	intent_one_1.putExtra(CHOICE, j);
	sendBroadcast(intent_one_1);		 
}


	/**
	 * Cancels all notifications and stops the ring, then starts this service again with an
	 * explicit intent.
	 */
	@Override
	public void onDestroy() {
		
		LogUtils.logD(tag, "hehe onDestroy");
		Log.e(tag, "hehe onDestroy");
		
		SKNotificationManager.cancelAll();
		ringManager.stopSound();
		Intent intent  = new Intent();
		intent.setClass(this, MyBleService.class);
		this.startService(intent);
	}
	
	/**
	 * No-argument wrapper used by the EXIT branch; passing true also removes the foreground
	 * notification.
	 */
	public void stopForeground(){
		stopForeground(true);
	}

	private final IBinder binder = new LocalBinder();

	/**
	 * START_STICKY asks the system to recreate the service after it is killed; the incoming intent
	 * itself is not used.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_STICKY;
	}
	/**
	 * Lets bound components get this service object directly, without going through broadcasts.
	 */
	public class LocalBinder extends Binder {
		public MyBleService getService()
		{

			Log.i("tag", "1:1");
			return MyBleService.this;
		}
	}
	/**
	 * Dispatches every action registered in onCreate; apart from the first check, the actions are
	 * tested as one else-if chain, so at most one branch of that chain runs per broadcast.
	 */
	class Receive extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String str = intent.getAction();
			intent.getExtras();
			Log.e(tag, "hehe " + str);
			
			// Shows the string extra "WOCAOVALUE" in a long toast; this check is separate from the
			// else-if chain below.
			if(str.equals("ACTION_WOCAOVALUE"))
			{

				Toast.makeText(MyBleService.this,"读取到传感器数据："+intent.getStringExtra("WOCAOVALUE"),Toast.LENGTH_LONG).show();
				
			}
			
			// The "cuttop" extra defaults to false, which drops the foreground state and clears
			// notifications; true posts the running notification again.
			if(str.equals(ACTION_TOPCUT)){
				boolean cutTop = intent.getBooleanExtra("cuttop", false);
				if(!cutTop){
					stopForeground(true);
					SKNotificationManager.cancelAll();
				}
				else{
					notication();
				}
			}
             else if(str.equals(CONNECTIVITY_CHANGE_ACTION)){
				Log.e("tag",  "有网或没网："+ MyStatics.hasNetwork(MyBleService.this));
				  // When a network is present, getDeviceType is called and a footprint sync runs
				  // at most once per hour, measured with net_lasttTime.
				  if (MyStatics.hasNetwork(MyBleService.this)) {
					  getDeviceType();
					  net_nowTime = System.currentTimeMillis()/1000;
					  if(net_nowTime-net_lasttTime>=60*60){
						  net_lasttTime = net_nowTime;
						  startTongBuFootInfos();
					}
				}
			}
			else if (str.equals(MainActivity.EXIT)) {
				stopForeground();
			} else if (str.equals(ACTION_START)) {
			} else if (str.equals(ACTION_RECONNECT_CHOICE)) {

				// A missing CHOICE extra defaults to slot 0.
				int select_choice = intent.getIntExtra(CHOICE, 0);
				reconnetTag(select_choice);
			} else if (str.equals(ACTION_BLESERVICE)) {
				int value = intent.getIntExtra(CHOICE, 0);
				LogUtils.logD(tag, "hehe onReceive value:" + value);
				
				switch (value) {
				case 1:
					//重连
					int select = intent.getIntExtra("select", 0);
					// Case 1 reads the slot from "select", defaulting to 0, and reconnects it.
					reconnetTag(select);
					break;
				case 2:
					//丢失链接
					int select_disconnec = intent.getIntExtra("select", 0);
					 // Case 2 cancels the pending 30-second retry of the slot in "select", so a
					 // lost slot stops being retried.
					 handler.removeCallbacks(runnable30sList.get(select_disconnec));
					break;
				case 15:
					// Case 15 acts only when the app is in the background: it launches
					// MainActivity in a new task and broadcasts "com.smartkee.MAINACTIVITY" with
					// KEY set to "LOST".
					if(!MyStatics.isAppOnForeground(MyBleService.this))
					{	
					Log.d(tag, "hehe lostlocation");

					Intent intent15= new Intent(MyBleService.this.getBaseContext(), MainActivity.class);
					intent15.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MyBleService.this.getApplication().startActivity(intent15);
					
					intent = new Intent("com.smartkee.MAINACTIVITY");
					intent.putExtra("KEY", "LOST");
					MyBleService.this.sendBroadcast(intent);
					}

					break;
				}
				// Reads the extra "value" independently of CHOICE; in case 15 with the app in the
				// background, intent has been replaced by the LOST broadcast, which has no such
				// extra, so installApk is not reached on that path.
				if(intent.getIntExtra("value", 0)==23)
					installApk();
			}
			else if(str.equals(BluetoothAdapter.ACTION_STATE_CHANGED)&&canUse)
			{
				// Runs only when Bluetooth LE is supported; it updates the shared enabled flag
				// that the retry runnables read.
				bluetoothEnabled = mBluetoothAdapter.isEnabled();
				MyStatics.bluetoothEnabled = bluetoothEnabled;
				boolean bluflag = false;
				// Nothing more happens unless at least one of slots 0-2 has a saved address.
				for(int i = 0;i < 3;i++)
				{
				if(!list_preferences.get(i).getBluetoohAddress().equals(""))
				{	
					bluflag = true;
					break;
				}
				}
				if(bluflag)
				{
				if (bluetoothEnabled) {
					for(int i = 0;i < 3;i++)
					{

						// When Bluetooth comes on, each slot with a saved address is set to status
						// 1, gets its BluetoothDevice from the MAC if it has none, is redrawn and
						// is reconnected through reconnetTag.
						if(!list_preferences.get(i).getBluetoohAddress().toString().equals("")&&list_preferences.get(i).getBluetoohAddress().toString()!=null){
							if (scanManager == null)
								scanManager = new SWDeviceScanManager(MyBleService.this);
							application.swDevicesList.get(i).setDeviceStatus(1);
							if(application.swDevicesList.get(i).getBluetoothDevice()==null){
								BluetoothDevice device = scanManager.retrieveBluetoothDeviceWithMac(list_preferences.get(i).getBluetoohAddress().toString());
								application.swDevicesList.get(i).setBluetoothDevice(device);
							}
							updateFist(i);
							reconnetTag(i);
						}
					}
				} else {
					// When Bluetooth goes off, each slot that holds a BluetoothDevice is removed,
					// set to status 5 with battery -1 and redrawn; saved addresses stay in place
					// for the next switch-on.
					for(int i = 0;i < 3;i++)
					{
						if(application.swDevicesList.get(i).getBluetoothDevice()!=null){
							application.swDevicesList.get(i).remove();
							application.swDevicesList.get(i).setDeviceStatus(5);
							application.swDevicesList.get(i).battery = -1;
							Intent intent_disconnect = new Intent(DeviceActivity.ACTION_RefreshImage);
							intent_disconnect.putExtra(CHOICE,i);
							sendBroadcast(intent_disconnect);
							Log.i("tag", "断开线程："+i);
					    }
					}
				}
				}
			}
		}
	}
	
	/**
	 * Fetches the BluetoothManager and its adapter into the fields; onCreate ignores the returned
	 * value and fetches the adapter again itself if it is still null.
	 */
	private boolean init() {
		if (this.mBluetoothManager == null) {
			this.mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (this.mBluetoothManager == null) {
				return false;
			}
		}
		this.mBluetoothAdapter = this.mBluetoothManager.getAdapter();

		if (this.mBluetoothAdapter == null) {
		}

		return false;
	}

	/**
	 * Records the connection time, resets the triple-call tracking, stores the device on the slot
	 * and cancels its 30-second retry before any database work.
	 */
	@Override
	public void onConnected(int tag, BluetoothDevice device) {
		mySharedPreferences.saveLastSystemTime(System.currentTimeMillis());
		get_c_tag = -1;
		Log.e("", "连接成功");
		application.swDevicesList.get(tag).setBluetoothDevice(device);
		handler.removeCallbacks(runnable30sList.get(tag));
		// 该位置原先保存的是另一台设备，清除旧记录
		if (list_preferences.get(tag).getBluetoohAddress() != null
				&& !list_preferences.get(tag).getBluetoohAddress().equals("")
				&& !list_preferences.get(tag).getBluetoohAddress().equals(device.getAddress())) {
			while (!MyStatics.dbFreeFlag) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Deletes this slot's stored DeviceInfo rows and resets its image and alias to
			// defaults, because the slot now holds a different device.
			MyStatics.dbFreeFlag = false;
			DBRecord record = new DBRecord(this);
			record.open();
			record.delectDeviceInfos(MyStatics.userId, tag);
			record.close();
			MyStatics.dbFreeFlag = true;
			application.swDevicesList.get(tag).imageName = Utils.Default_imageName;
			application.swDevicesList.get(tag).imagePath = "";
			application.swDevicesList.get(tag).alias = getString(R.string.alias);
		}
		list_preferences.get(tag).saveBluetoohAddress(device.getAddress().toString());
		// Status 2 marks the slot as connected; the ACTION_CONNECTED broadcast carries the slot
		// under CHOICE.
		application.swDevicesList.get(tag).setDeviceStatus(2);
		Intent intent = new Intent(ACTION_CONNECTED);
		intent.putExtra(CHOICE, tag);
		sendBroadcast(intent);
		// Starts the timed read of program state and device info, which later leads to
		// onReadDeviceInfo.
		startSendSettings(tag);
	}

	@Override
	public void onDisconnected(int tag, BluetoothDevice device) {
		Log.i("tag", "disconnect:" + tag);
		application.swDevicesList.get(tag).setDeviceStatus(5);
		Intent intent = new Intent(ACTION_DISCONNECTED);
		intent.putExtra(CHOICE, tag);
		sendBroadcast(intent);
		Log.i("tag", "断开线程：" + tag);
	}

	@Override
	public void onReadDeviceInfo(int tag) {
		Intent intent = new Intent(ACTION_ReadDeviceInfo);
		intent.putExtra(CHOICE, tag);
		sendBroadcast(intent);
		SwDeviceNew device = application.swDevicesList.get(tag);
		list_preferences.get(tag).saveBluetoohAddress(device.getBluetoothDevice().getAddress());
		// The device total is compared with the slot's stored distance but written to the global
		// preferences; for example a totalLegend of 1200 against a stored 1000 sets the global
		// total to 1200.
		if (device.totalLegend > list_preferences.get(tag).getAllWays()) {
			mySharedPreferences.saveAllWays(device.totalLegend);
		}
		Log.i("tag", "device.programState:" + device.programState);
		String mac = list_preferences.get(tag).getBluetoohAddress();
		handler.removeCallbacks(TongBuToService);
		handler.postDelayed(TongBuToService, 10000);
		int type_this = application.swDevicesList.get(tag).getDeviceType();
		Log.i("tag", "device.hVersion:" + device.hVersion + " SN:" + device._id);
		// 根据硬件版本判断设备类型
		int type = 0;
		if (device.hVersion.contains("EVA")) {
			type = 1;
		} else if (device.hVersion.contains("RING")) {
			type = 2;
		} else if (device.hVersion.contains("SHB")) {
			type = 3;
		} else if (device.hVersion.contains("IES0")) {
			type = 4;
		} else if (device.hVersion.contains("IES6")) {
			type = 5;
		} else if (device.hVersion.contains("SBV")) {
			type = 6;
		}
		// When the type fits, the slot's first DeviceInfo row is updated with the stored distance
		// and the serial _id, unless the device total is larger; with no row, a new one is
		// inserted with the default alias and an empty image name.
		if (type_this == type) {
			while (!MyStatics.dbFreeFlag) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			MyStatics.dbFreeFlag = false;
			DBRecord record = new DBRecord(this);
			record.open();
			ArrayList<DeviceInfo> arrayList = record.getDeviceTagInfo(MyStatics.userId, tag);
			if (arrayList != null && arrayList.size() > 0) {
				if (device.totalLegend <= list_preferences.get(tag).getAllWays()) {
					record.updateDeviceAllways(arrayList.get(0).getId(), list_preferences.get(tag).getAllWays(),
							device._id);
				}
			} else {
				device.alias = getString(R.string.alias);
				DeviceInfo deviceInfo = new DeviceInfo(tag, MyStatics.userId, device.totalLegend, device._id, mac,
						device.alias, "");
				record.insertDeviceInfos(deviceInfo);
			}
			record.close();
			MyStatics.dbFreeFlag = true;
			Intent intent_one_1 = new Intent(DeviceActivity.ACTION_RefreshImage);
			intent_one_1.putExtra(CHOICE, tag);
			sendBroadcast(intent_one_1);
			return;
		}
		// 类型不符，把设备移到对应类型的位置
		boolean moved = false;
		// Looks for another slot among 0-2 whose type equals the detected one; the first found
		// takes over the BluetoothDevice, saved address, serial and alias, and the source slot is
		// reset to status 0 with an empty address.
		for (int i = 0; i < 3; i++) {
			if (i != tag && application.swDevicesList.get(i).getDeviceType() == type) {
				application.swDevicesList.get(i).remove();
				application.swDevicesList.get(i).setBluetoothDevice(device.getBluetoothDevice());
				list_preferences.get(i).saveBluetoohAddress(list_preferences.get(tag).getBluetoohAddress());
				application.swDevicesList.get(i).setDeviceStatus(5);
				application.swDevicesList.get(i)._id = device._id;
				if (device.alias != null && !device.alias.equals("")) {
					application.swDevicesList.get(i).alias = device.alias;
				} else {
					application.swDevicesList.get(i).alias = getString(R.string.alias);
				}
				Intent intent_one_1 = new Intent(DeviceActivity.ACTION_RefreshImage);
				intent_one_1.putExtra(CHOICE, i);
				sendBroadcast(intent_one_1);
				device.remove();
				device.setDeviceStatus(0);
				device._id = "";
				device.alias = getString(R.string.alias);
				list_preferences.get(tag).saveBluetoohAddress("");
				Intent intent_one = new Intent(DeviceActivity.ACTION_RefreshImage);
				intent_one.putExtra(CHOICE, tag);
				sendBroadcast(intent_one);
				Log.e("tag", "type2:" + type_this + " tag:" + tag);
				// A custom image moves with the device and is renamed to photo<i>.jpg, for example
				// photo2.jpg for slot 2; the new path and name are assigned even when the old file
				// did not exist.
				if (device.imagePath != null && !device.imagePath.equals("")) {
					File oldFile = new File(device.imagePath);
					File newFile = new File(Environment.getExternalStorageDirectory() + "/FastWheel/photo" + i
							+ ".jpg");
					if (oldFile.exists()) {
						oldFile.renameTo(newFile);
					}
					application.swDevicesList.get(i).imagePath = newFile.getAbsolutePath();
					application.swDevicesList.get(i).imageName = "photo" + i + ".jpg";
				} else {
					application.swDevicesList.get(i).imageName = Utils.Default_imageName;
					application.swDevicesList.get(i).imagePath = "";
				}
				Intent intent_update = new Intent(ACTION_UPDATEDEVICE);
				intent_update.putExtra(OLDDEVICE_UPDATE, tag);
				intent_update.putExtra(NEWDEVICE_UPDATE, i);
				sendBroadcast(intent_update);
				// The first stored row with the same MAC is deleted first, then all rows of slot i
				// are replaced by one row carrying the global distance, the moved serial and the
				// alias.
				while (!MyStatics.dbFreeFlag) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				MyStatics.dbFreeFlag = false;
				DBRecord db_delete = new DBRecord(this);
				db_delete.open();
				ArrayList<DeviceInfo> deleteList = db_delete.getDeviceNewname(MyStatics.userId, mac);
				if (deleteList != null && deleteList.size() > 0) {
					db_delete.delectDeviceInfos(deleteList.get(0));
				}
				db_delete.close();
				MyStatics.dbFreeFlag = true;
				while (!MyStatics.dbFreeFlag) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				MyStatics.dbFreeFlag = false;
				DBRecord record = new DBRecord(this);
				record.open();
				record.delectDeviceInfos(MyStatics.userId, i);
				DeviceInfo deviceInfo;
				// A slot showing the default image is stored with an empty image name, matching
				// the empty check used when restoring in onCreate.
				if (application.swDevicesList.get(i).imageName.equals(Utils.Default_imageName)) {
					deviceInfo = new DeviceInfo(i, MyStatics.userId, mySharedPreferences.getAllWays(), application.swDevicesList.get(i)._id,
							mac, application.swDevicesList.get(i).alias, "");
				} else {
					deviceInfo = new DeviceInfo(i, MyStatics.userId, mySharedPreferences.getAllWays(), application.swDevicesList.get(i)._id,
							mac, application.swDevicesList.get(i).alias,
							application.swDevicesList.get(i).imageName);
				}
				record.insertDeviceInfos(deviceInfo);
				record.close();
				MyStatics.dbFreeFlag = true;
				// The destination slot connects at once, using the same brand-dependent method as
				// reconnetTag.
				if (isSamsung) {
					application.swDevicesList.get(i).justConnect();
				} else {
					application.swDevicesList.get(i).connectGatt();
				}
				moved = true;
				Intent intent_two = new Intent(DeviceActivity.ACTION_RefreshImage);
				intent_two.putExtra(CHOICE, i);
				sendBroadcast(intent_two);
				break;
			}
		}
		// No slot of the detected type exists, so the first other slot with type 0 is taken, and
		// slot 1 is preferred when it is free and is not the source; for example with tag 2 and
		// slots 0 and 1 free, slot 0 is found first and then replaced by 1.
		if (!moved) {
			// 没有对应类型的位置，放到第一个空位
			for (int i = 0; i < 3; i++) {
				if (i != tag && application.swDevicesList.get(i).getDeviceType() == 0) {
					if (tag != 1 && application.swDevicesList.get(1).getDeviceType() == 0) {
						i = 1;
					}
					Log.e("tag", "t_status1:" + device.getDeviceStatus());
					application.swDevicesList.get(i).remove();
					application.swDevicesList.get(i).setBluetoothDevice(device.getBluetoothDevice());
					list_preferences.get(i).saveBluetoohAddress(list_preferences.get(tag).getBluetoohAddress());
					// The new slot receives the detected type, which is persisted further down as
					// a DeviceTypeinfo row for that slot.
					application.swDevicesList.get(i).setDeviceType(type);
					application.swDevicesList.get(i).setDeviceStatus(5);
					application.swDevicesList.get(i)._id = device._id;
					if (device.alias != null && !device.alias.equals("")) {
						application.swDevicesList.get(i).alias = device.alias;
					} else {
						application.swDevicesList.get(i).alias = getString(R.string.alias);
					}
					Intent intent_one_1 = new Intent(DeviceActivity.ACTION_RefreshImage);
					intent_one_1.putExtra(CHOICE, i);
					sendBroadcast(intent_one_1);
					device.remove();
					device.setDeviceStatus(0);
					device._id = "";
					list_preferences.get(tag).saveBluetoohAddress("");
					Intent intent_one = new Intent(DeviceActivity.ACTION_RefreshImage);
					intent_one.putExtra(CHOICE, tag);
					sendBroadcast(intent_one);
					Intent intent_update = new Intent(ACTION_UPDATEDEVICE);
					intent_update.putExtra(OLDDEVICE_UPDATE, tag);
					intent_update.putExtra(NEWDEVICE_UPDATE, i);
					sendBroadcast(intent_update);
					while (!MyStatics.dbFreeFlag) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					MyStatics.dbFreeFlag = false;
					DBRecord db_delete = new DBRecord(this);
					db_delete.open();
					ArrayList<DeviceInfo> deleteList = db_delete.getDeviceNewname(MyStatics.userId, mac);
					if (deleteList != null && deleteList.size() > 0) {
						db_delete.delectDeviceInfos(deleteList.get(0));
					}
					db_delete.close();
					MyStatics.dbFreeFlag = true;
					// Unlike the matching-type branch, a missing old image file here makes the new
					// slot fall back to the default image.
					if (device.imagePath != null && !device.imagePath.equals("")) {
						File oldFile = new File(device.imagePath);
						File newFile = new File(Environment.getExternalStorageDirectory() + "/FastWheel/photo" + i
								+ ".jpg");
						if (oldFile.exists()) {
							oldFile.renameTo(newFile);
							application.swDevicesList.get(i).imagePath = newFile.getAbsolutePath();
							application.swDevicesList.get(i).imageName = "photo" + i + ".jpg";
						} else {
							application.swDevicesList.get(i).imageName = Utils.Default_imageName;
							application.swDevicesList.get(i).imagePath = "";
						}
					} else {
						application.swDevicesList.get(i).imageName = Utils.Default_imageName;
						application.swDevicesList.get(i).imagePath = "";
					}
					while (!MyStatics.dbFreeFlag) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					MyStatics.dbFreeFlag = false;
					DBRecord record = new DBRecord(this);
					record.open();
					// Resets the source slot's alias; the stored row uses the alias of the new
					// slot.
					device.alias = getString(R.string.alias);
					DeviceInfo deviceInfo;
					if (application.swDevicesList.get(i).imageName.equals(Utils.Default_imageName)) {
						deviceInfo = new DeviceInfo(i, MyStatics.userId, mySharedPreferences.getAllWays(),
								application.swDevicesList.get(i)._id, mac, application.swDevicesList.get(i).alias, "");
					} else {
						deviceInfo = new DeviceInfo(i, MyStatics.userId, mySharedPreferences.getAllWays(),
								application.swDevicesList.get(i)._id, mac, application.swDevicesList.get(i).alias,
								application.swDevicesList.get(i).imageName);
					}
					record.insertDeviceInfos(deviceInfo);
					record.close();
					MyStatics.dbFreeFlag = true;
					if (isSamsung) {
						application.swDevicesList.get(i).justConnect();
					} else {
						application.swDevicesList.get(i).connectGatt();
					}
					// After connecting, the slot's DeviceTypeinfo row is updated to the new type,
					// or inserted if none exists, so onCreate restores the type next time.
					while (!MyStatics.dbFreeFlag) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					MyStatics.dbFreeFlag = false;
					DBRecord db = new DBRecord(this);
					db.open();
					ArrayList<DeviceTypeinfo> deviceTypeinfos = db.getDeviceTypeinfos(MyStatics.userId, i);
					if (deviceTypeinfos != null && deviceTypeinfos.size() > 0) {
						db.updateDeviceTypeInfo(deviceTypeinfos.get(0).getId(), type);
					} else {
						DeviceTypeinfo deviceTypeinfo = new DeviceTypeinfo(i, type, MyStatics.userId);
						db.insertDeviceTypeInfo(deviceTypeinfo);
					}
					db.close();
					MyStatics.dbFreeFlag = true;
					Intent intent_two = new Intent(DeviceActivity.ACTION_RefreshImage);
					intent_two.putExtra(CHOICE, i);
					sendBroadcast(intent_two);
					// Returns after the first empty slot is used; if no empty slot exists, the
					// device stays where it is and nothing is stored.
					return;
				}
			}
		}
	}

	@Override
	public void onReadDynamicInfo(int tag) {
		Intent intent = new Intent(ACTION_ReadDynamicInfo);
		intent.putExtra(CHOICE, tag);
		sendBroadcast(intent);
		SwDeviceNew deviceNew = application.swDevicesList.get(tag);
		Log.e("tag", "battery:" + deviceNew.battery);
		list_preferences.get(tag).saveNowWays(deviceNew.newLegend);
		list_preferences.get(tag).saveAllWays(deviceNew.totalLegend + deviceNew.newLegend);
	}

	@Override
	public void onGetOADProgress(int tag, float progress) {
		if (progress > 0) {
			application.swDevicesList.get(tag).setSleepInterval(40);
		}
		Intent intent = new Intent(ACTION_OAD_PROGRESS);
		int progressNow = (int) (100 * progress);
		intent.putExtra(CHOICE, tag);
		intent.putExtra(PROGRESS, progressNow);
		sendBroadcast(intent);
	}

	@Override
	public void onOADFailed(int tag) {
		Intent intent = new Intent(ACTION_OAD_FAIL);
		intent.putExtra(CHOICE, tag);
		sendBroadcast(intent);
	}

	@Override
	public void onSetRideModeSuccess(int tag) {
		Intent intent = new Intent(ACTION_RIDE_SUCCESS);
		intent.putExtra(CHOICE, tag);
		sendBroadcast(intent);
	}

	@Override
	public void onReadProgramState(int tag) {
		Intent intent = new Intent(ACTION_OAD_GETFOM);
		intent.putExtra(CHOICE, tag);
		sendBroadcast(intent);
	}

	@Override
	public void onSetBrightnessSuccess(int tag) {
		Intent intent = new Intent(ACTION_BRIGHT_SUCCESS);
		intent.putExtra(CHOICE, tag);
		sendBroadcast(intent);
	}

	@Override
	public void onAjustingOK(int tag) {
		Intent intent = new Intent(ACTION_LEVE_OK);
		intent.putExtra(CHOICE, tag);
		sendBroadcast(intent);
	}

	@Override
	public void onAjustingRejected(int tag) {
		Intent intent = new Intent(ACTION_LEVE_CANCE);
		intent.putExtra(CHOICE, tag);
		sendBroadcast(intent);
	}

	@Override
	public void onGasOK(int tag) {
		Intent intent = new Intent(ACTION_GAS_OK);
		intent.putExtra(CHOICE, tag);
		sendBroadcast(intent);
	}

	@Override
	public void onGasRejected(int tag) {
		Intent intent = new Intent(ACTION_GAS_CANCE);
		intent.putExtra(CHOICE, tag);
		sendBroadcast(intent);
	}

	@Override
	public void onRemoteControlAgreed(int tag) {
		Log.i("tag", "onRemoteControlAgreed:");
		Intent intent = new Intent(ACTION_CONTROL_RESULT);
		intent.putExtra(CHOICE, tag);
		intent.putExtra(CONTROL_STATUS, 1);
		sendBroadcast(intent);
	}

	@Override
	public void onRemoteControlRejected(int tag) {
		Log.i("tag", "onRemoteControlRejected:");
		Intent intent = new Intent(ACTION_CONTROL_RESULT);
		intent.putExtra(CHOICE, tag);
		intent.putExtra(CONTROL_STATUS, 0);
		sendBroadcast(intent);
	}

	// 同一设备在4秒内连续触发三次时发送广播
	@Override
	public void getC(int tag) {
		// A new sequence starts on another slot, after a finished sequence or once 4 s have passed
		// since its start; calls at 0, 1500 and 3000 ms broadcast, while a third call at 4200 ms
		// restarts counting from 4200.
		if (get_c_tag != tag || !firstPress || System.currentTimeMillis() - startTime >= 4000) {
			get_c_tag = tag;
			firstPress = true;
			secondPress = false;
			thirdPress = false;
			startTime = System.currentTimeMillis();
		} else {
			if (secondPress) {
				thirdPress = true;
				endTime = System.currentTimeMillis();
			} else {
				secondPress = true;
			}
			// Clearing firstPress after the broadcast makes the next call open a fresh sequence,
			// so a fourth quick call does not broadcast again.
			if (firstPress && secondPress && thirdPress && endTime - startTime < 4000) {
				Intent intent = new Intent(ACTION_GET_C);
				intent.putExtra(CHOICE, tag);
				sendBroadcast(intent);
				firstPress = false;
			}
		}
	}

	/**
	 * Ignores the sent bytes and the device, and reports only the slot under "select".
	 */
	public void onKeyValueSendSuccess(int tag, byte[] b, BluetoothDevice device) {
		Intent intent = new Intent(BROADCASECALLALL);
		intent.putExtra("select", tag);
		sendBroadcast(intent);
	}

	/**
	 * Interrupts any earlier read sequence for the slot and marks it not stable, then on a new
	 * thread waits 1 s, reads program state, waits 200 ms, reads device info, waits 200 ms and
	 * reads the sensor only for "IES0" hardware.
	 */
	private void startSendSettings(int tag) {
		stopSendSettings(tag);
		list_preferences.get(tag).saveIsStable(false);
		Log.e("", "------startSendSettings-------");
		sendSettingThreadList.set(tag, new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					application.swDevicesList.get(tag).readProgramState();
					Thread.sleep(200);
					application.swDevicesList.get(tag).readDeviceInfo();
					Thread.sleep(200);
					if (application.swDevicesList.get(tag).hVersion.contains("IES0")) {
						application.swDevicesList.get(tag).readSensor();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}));
		sendSettingThreadList.get(tag).start();
	}

	/**
	 * Only interrupts the thread; a slot with no sequence started still holds the null padding
	 * from initRunnables.
	 */
	public void stopSendSettings(int tag) {
		if (sendSettingThreadList.get(tag) != null) {
			sendSettingThreadList.get(tag).interrupt();
		}
	}

	/**
	 * Posts a message whose what is the slot; the handler adds no handling for it.
	 */
	void one_way_wain_ring(int tag) {
		Message message = new Message();
		message.what = tag;
		handler.sendMessage(message);
	}
	
	/**
	 * Set only in onCreate; it keeps pointing to this instance after onDestroy.
	 */
	private static MyBleService myBleService = null;
	
	public static MyBleService getInstance()
	{
		return myBleService;
	}

	private void installApk() {
		File apkfile = new File(getExternalFilesDir(null), getString(com.kl.ble.R.string.app_name)+ ".apk");
		if (!apkfile.exists()) {
			SKNotificationManager.cancelNofication(6);
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(
					Uri.parse("file://" + apkfile.toString()),
					"application/vnd.android.package-archive");
			startActivity(i);
		}

	}
	
	 /**
	  * Builds the running notification whose tap reopens MainActivity through PendingIntent
	  * request code 1112, and makes the service foreground with notification id 1.
	  */
	 void notication() {
		 final Notification notification = new Notification(
				com.kl.ble.R.drawable.ic_launcher,getText(R.string.service_running),
				System.currentTimeMillis());

		Intent intent = new Intent(MyBleService.this,
		MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent pendingIntent = PendingIntent.getActivity(
		this, 1112, intent,
		PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(this,
		getText(com.kl.ble.R.string.app_name), getText(R.string.slogan),
		pendingIntent);
		startForeground(1, notification);
	}

	 List<BluetoothDevice> devicelist = new ArrayList<BluetoothDevice>();


	    /**
	     * Scan results are ignored; devices are reached through stored MAC addresses instead.
	     */
	    private DeviceScanCallBack callBack = new DeviceScanCallBack() {
	        @Override
	        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
	        }
	    };

	/**
	 * Reads the footprint rows marked for sync while holding the database flag, then hands a copy
	 * of the list to threadTongBuFootInfos; nothing is sent when offline or when no rows are
	 * marked.
	 */
	void startTongBuFootInfos() {
		if (MyStatics.hasNetwork(this)) {
			if (footInfosList != null) {
				footInfosList.clear();
			}
			while (!MyStatics.dbFreeFlag) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			MyStatics.dbFreeFlag = false;
			DBRecord record = new DBRecord(this);
			record.open();
			footInfosList = record.getFootInfosByNeedUpdate(MyStatics.userId);
			record.close();
			MyStatics.dbFreeFlag = true;
			if (footInfosList != null && footInfosList.size() > 0) {
				Log.e("tag", "检测需要足迹数据同步数目" + footInfosList.size());
				threadTongBuFootInfos(new ArrayList<FootInfo>(footInfosList));
			}
		}
	}

	// operateType 1 为待上传，2 为待删除
	void threadTongBuFootInfos(ArrayList<FootInfo> footInfosList) {
		Log.e("tag", "footInfo.starttime:" + footInfosList.size());
		// Operation type 1 rows are uploaded with operationType 1 and full track data, type 2 rows
		// are sent with operationType 3 and only their startTime; the userId comes from the first
		// row.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean b_add = false;
				boolean b_delete = false;
				JSONArray addArray = new JSONArray();
				JSONArray deleteArray = new JSONArray();
				try {
					for (int i = 0; i < footInfosList.size(); i++) {
						if (footInfosList.get(i).getOperateType() == 1) {
							b_add = true;
							JSONObject addObject = new JSONObject();
							addObject.put("title", footInfosList.get(i).getTitle());
							addObject.put("points", footInfosList.get(i).getLatLngString());
							addObject.put("startTime", footInfosList.get(i).getStartTime());
							addObject.put("endTime", footInfosList.get(i).getEndTime());
							addObject.put("distance", footInfosList.get(i).getTotalDistance());
							addArray.put(addObject);
						} else if (footInfosList.get(i).getOperateType() == 2) {
							b_delete = true;
							JSONObject deleteObject = new JSONObject();
							deleteObject.put("startTime", footInfosList.get(i).getStartTime());
							deleteArray.put(deleteObject);
						}
					}
					if (b_add) {
						JSONObject param_add = new JSONObject();
						param_add.put("operationType", 1);
						param_add.put("userId", footInfosList.get(0).getUserId());
						param_add.put("Footprints", addArray);
						Log.e("tag", "time:" + param_add.toString());
						JSONObject resultObject_add = MyStatics.doPost(param_add, "footprint", "requestString", 0);
						Log.i("tag", "resultObject.getInt:" + resultObject_add.toString());
						// An err of 1 or more counts as success, and each uploaded row is marked
						// with 0 so the next sync does not pick it up again.
						if (resultObject_add.getInt("err") >= 1) {
							Log.e("tag", "\u59ab\ufffd\u5a34\u5b2e\u6e36\u7455\u4f7d\u51bb\u6769\u89c4\u669f\u93b9\ue1bc\u6093\u59dd\u30e6\u579a\u9354\ufffd");
							while (!MyStatics.dbFreeFlag) {
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							MyStatics.dbFreeFlag = false;
							DBRecord record = new DBRecord(MyBleService.this);
							record.open();
							for (int i = 0; i < footInfosList.size(); i++) {
								if (footInfosList.get(i).getOperateType() == 1) {
									record.updateFootTotalInfosById(footInfosList.get(i).getId(), 0);
								}
							}
							record.close();
							MyStatics.dbFreeFlag = true;
						} else {
							Log.e("tag", "\u59ab\ufffd\u5a34\u5b2e\u6e36\u7455\u4f7d\u51bb\u6769\u89c4\u669f\u93b9\ue1bc\u6093\u59dd\u30e5\u3051\u7490\ufffd");
						}
					}
					// The delete request runs after the upload whatever the upload's result; on
					// success the deleted rows are removed locally.
					if (b_delete) {
						JSONObject param_detele = new JSONObject();
						param_detele.put("operationType", 3);
						param_detele.put("userId", footInfosList.get(0).getUserId());
						param_detele.put("Footprints", deleteArray);
						Log.e("tag", "time:" + param_detele.toString());
						JSONObject resultObject_detele = MyStatics.doPost(param_detele, "footprint", "requestString", 0);
						Log.i("tag", "resultObject.getInt:" + resultObject_detele.toString());
						if (resultObject_detele.getInt("err") >= 1) {
							Log.e("tag", "\u59ab\ufffd\u5a34\u5b2e\u6e36\u7455\u4f7d\u51bb\u6769\u89c4\u669f\u93b9\ue1bc\u6093\u59dd\u30e6\u579a\u9354\ufffd");
							while (!MyStatics.dbFreeFlag) {
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							MyStatics.dbFreeFlag = false;
							DBRecord record = new DBRecord(MyBleService.this);
							record.open();
							for (int i = 0; i < footInfosList.size(); i++) {
								if (footInfosList.get(i).getOperateType() == 2) {
									record.delectFootTotalInfosById(footInfosList.get(i).getId());
								}
							}
							record.close();
							MyStatics.dbFreeFlag = true;
							return;
						}
						Log.e("tag", "检测需要足迹数据同步失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

/**
 * Requests the user's footprints with operationType 2; err 0 or an empty "items" array ends the
 * thread, otherwise each item becomes a FootInfo with operate type 0 and is inserted locally.
 */
void thread(int user_Id){

	new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				JSONObject param = new JSONObject();
				param.put("operationType", 2);
				param.put("userId", user_Id);
				JSONObject resultObject = MyStatics.doPost(param, "footprint", "requestString", 0);
				Log.i("tag2", resultObject.toString());
				if (resultObject.getInt("err") == 0) {
					return;
				} else {
					JSONArray jsonArray_1 = resultObject.getJSONArray("items");
					if (jsonArray_1 == null || jsonArray_1.length() == 0) {
						return;
					}
					FootInfo footInfo = null;
					JSONObject jo = null;
					ArrayList<FootInfo> footInfosList = new ArrayList<FootInfo>();
					for (int i = 0; i < jsonArray_1.length(); i++) {
						jo = (JSONObject) jsonArray_1.opt(i);
						String latLngString = jo.getString("points");
						String title = jo.getString("title");
						long startTime = jo.getLong("startTime");
						long endTime = jo.getLong("endTime");
						int totalDistance = jo.getInt("distance");
						footInfo = new FootInfo(user_Id, title, startTime, endTime, totalDistance, latLngString,0);
						footInfosList.add(footInfo);
					}
					if (footInfosList != null && footInfosList.size() > 0) {
						while (true) {
							if (MyStatics.dbFreeFlag) {
								break;
							} else {
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						MyStatics.dbFreeFlag = false;
						DBRecord db = new DBRecord(getApplicationContext());
						db.open();
						for (int i = 0; i < footInfosList.size(); i++) {
							db.insertFootTotalTInfos(footInfosList.get(i));
						}
						db.close();
						MyStatics.dbFreeFlag = true;
					}
				}
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	}).start();
}

/**
 * Lower-cases Build.BRAND before comparing, so any capitalisation of the fixed brand name matches.
 */
boolean CheckIsSamsung() {
	String mtype = android.os.Build.BRAND;
 
	if (mtype.toLowerCase().equals("samsung")) {
		return true;
	}
	return false;
}

@SuppressLint("NewApi")
void getDeviceType(){
  }


/**
 * Waits for the database flag in 20 ms steps, clears the stored simple type rows when the read
 * returns a list, then inserts every given item; an empty list leaves the table cleared.
 */
void saveDeviceSimpleType(ArrayList<DeviceTypeSimpleInfo> infos){
	 while(true){
		 if(MyStatics.dbFreeFlag){
			 break;
			 }
		 else{
		       try {
			   Thread.sleep(20);
		     } catch (InterruptedException e) {
		    	 e.printStackTrace();
					 }
		     }
			  }
			    MyStatics.dbFreeFlag = false;
		        DBRecord record = new DBRecord(MyBleService.this);
				record.open();
		  if(record.getDeviceTypeSimpleInfos()!=null)
				 record.deleteDeviceSimpleInfo();
			  for(int i=0;i<infos.size();i++){
				  record.insertDeviceSimpleInfo(infos.get(i));
			  }
			  record.close();
			  MyStatics.dbFreeFlag = true;
}

	@Override
	public void onSetLightColorSuccess(int select) {
		Intent light = new Intent(ACTION_COLOR_LIGHT);
		light.putExtra(CHOICE, select);
		sendBroadcast(light);		
	}

	public void onSetLightModeSuccess(int select) {
		Intent color_mode = new Intent(ACTION_COLOR_MODE);
		color_mode.putExtra(CHOICE, select);
		sendBroadcast(color_mode);		
	}
	public void onSetRideSpeedSuccess(int select) {
		Intent intent = new Intent(ACTION_SPEEDMODE_SUCCESS);
		intent.putExtra(CHOICE, select);
		sendBroadcast(intent);
	}
	@Override
	public void onStopRemoteControlSuccess(int select) {
		
		Log.i("tag", "stop control sucess :"+select);
		
		Intent stopControl = new Intent(ACTION_CONTROL_STOP_RESULT);
		stopControl.putExtra(CHOICE, select);
		sendBroadcast(stopControl);		
		
	}
	
@Override

	public void onOADRejected(int select) {
		Intent intent = new Intent
				(ACTION_OAD_Rejected);
		intent.putExtra(CHOICE, select);
		sendBroadcast(intent);
		
	}
//自动灵敏度成功
public void onAutoSensitivitySuccess(int select) {
	// Carries no slot index, so receivers cannot tell which slot succeeded; the same holds for the
	// other sensor and vehicle callbacks below.
	Intent AutoSensitivity = new Intent
			(ACTION_AutoSensitivitySuccess);
	sendBroadcast(AutoSensitivity);
		
	}

public void onAutoHardnessSuccess(int select) {
	//自动硬度成功
	Intent AutoHardness = new Intent
			(ACTION_AutoHardnessSuccess);
	sendBroadcast(AutoHardness);
}

/**
 * The boolean isJump is sent under "value"; onAutoZeroFailed uses the same key for its flag.
 */
public void onAutoZeroSuccess(int select, boolean isJump) {
	Intent AutoZero = new Intent
			(ACTION_AutoZeroSuccess);
	AutoZero.putExtra("value", isJump);
	sendBroadcast(AutoZero);
		
	}
public void onAutoZeroFailed(int select, boolean isJumpCurrent) {
	Intent AutoZero = new Intent
			(ACTION_AutoZeroFailed);
	AutoZero.putExtra("value", isJumpCurrent);
	sendBroadcast(AutoZero);
		
	}

/**
 * The new sensitivity is sent under "value"; the hardness and zero callbacks below report their
 * result under the same key.
 */
public void onSetSensitivitySuccess(int select, int sensit) {
	Intent SensitValue = new Intent
			(ACTION_SetSensitivitySuccess);
	SensitValue.putExtra("value", sensit);
	sendBroadcast(SensitValue);
	
}

public void onSetHardnessSuccess(int select, int hardness) {
	Intent HardnessValue = new Intent
			(ACTION_SetHardnessSuccess);
	HardnessValue.putExtra("value", hardness);
	sendBroadcast(HardnessValue);
		
	}


public void onSetZeroSuccess(int select, int zeroValue) {
	Intent intent = new Intent
			(ACTION_SetZeroSuccess);
	intent.putExtra("value", zeroValue);
	sendBroadcast(intent);
	
}

public void onReadSensorValueSuccess(int select) {
	Intent intent = new Intent
			(ACTION_ReadSensorValueSuccess);
	sendBroadcast(intent);
	
}
/**
 * Broadcasts the same action as onReadSensorValueSuccess, so receivers cannot tell the two
 * callbacks apart.
 */
@Override
public void onReadSensorValueSuccess_2(int select) {
	
	Intent intent = new Intent
			(ACTION_ReadSensorValueSuccess);
	sendBroadcast(intent);
}
/**
 * The power state is sent as a boolean under "value"; onLockCarSuccess does the same for the lock
 * state.
 */
public void onPowerCarSuccess(int select, boolean power) {
	Intent intent = new Intent
			(ACTION_PowerCarSuccess);
	intent.putExtra("value", power);
	sendBroadcast(intent);
	
}

public void onLockCarSuccess(int select, boolean isLocked) {
	Intent intent = new Intent
			(ACTION_LockCarSuccess);
	intent.putExtra("value", isLocked);
	sendBroadcast(intent);
		
	}

/**
 * Uses ACTION_RIDE_SU and, unlike the sensor callbacks, includes the slot under CHOICE.
 */
public void onSetCruise(int select) {
	Intent intent = new Intent
			(ACTION_RIDE_SU);
	intent.putExtra(CHOICE, select);
	sendBroadcast(intent);
}
public void onSteeringSensitivitySuccess(int select) {
	Intent intent = new Intent
			(ACTION_SteeringSensitivitySuccess);
	sendBroadcast(intent);
}
public void onReadSensorSBVValueSuccess(int select) {
	Intent intent = new Intent
			(ACTION_ReadSensorSBVValueSuccess);

	sendBroadcast(intent);
}
/**
 * Sends the same action as onReadSensorSBVValueSuccess, so both callbacks look identical to
 * receivers.
 */
@Override
public void onReadSensorSBVValueSuccess_2(int select) {
	
	Intent intent = new Intent
			(ACTION_ReadSensorSBVValueSuccess);

	sendBroadcast(intent);
	
}
/**
 * The SBV sensitivity is reported under "value", as the hardness value is in
 * onSetHardnessSBVSuccess.
 */
public void onSetSensitivitySBVSuccess(int select, int sensit) {
	Intent intent = new Intent
			(ACTION_SetSensitivitySBVSuccess);
	intent.putExtra("value", sensit);
	sendBroadcast(intent);
}
public void onSetHardnessSBVSuccess(int select, int hardness) {
	Intent intent = new Intent
			(ACTION_SetHardnessSBVSuccess);
	intent.putExtra("value", hardness);
	sendBroadcast(intent);
}
public void onAutoHardnessSBVSuccess(int select) {
	Intent intent = new Intent
			(ACTION_AutoHardnessSBVSuccess);

	sendBroadcast(intent);
}

}
