/*
 * Scans for nearby Bluetooth LE devices for one device slot, lets the user pick one from a dialog,
 * and then follows the connection attempt. onResume calls action(), which starts a circling search
 * animation, starts an SWDeviceScanManager scan that fills devicelist through callBack, and posts
 * stopSearchRunnable. That runnable either opens the help screen or shows the list dialog. Picking
 * an entry stores the BluetoothDevice on the slot's SwDeviceNew, broadcasts a reconnect request
 * and shows dotted progress text; a five-second check shows a failure dialog if the slot is still
 * not connected. The receiver registered in onCreate closes the screen on exit broadcasts and
 * moves on when the service reports the chosen slot connected.
 */
package com.pelvivo.device;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.DeviceInfo;
import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.raltanex.MApplication;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.service.MyBleService;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.util.Utils;
import com.pelvivo.view.MyDialog;
import com.pelvivo.xiaoyi.R;
import com.kl.ble.DeviceScanCallBack;
import com.kl.ble.SWDeviceScanManager;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements OnClickListener {

	/**
	 * Action string that makes the receiver below finish this screen; it is one of the three
	 * actions registered in regist().
	 */
	public static String SEARCH_FINISH = "com.pelvivo.search.exit";

	private int SCAN_DURATION = 10 * 1000;
	/**
	 * Delay before stopSearchRunnable ends the scan. It is 5 s by default and is raised to 10 s
	 * when action() has to switch the adapter on; it then stays at 10 s for later scans in this
	 * instance.
	 */
	private int SCAN_INTERVAL = 5* 1000;
	
	BluetoothManager bluetoothManager;

	BluetoothAdapter bluetoothAdapter;

	List<Animation> animations;

	ProgressBar progressBar_connecting;

	TextView tv_info, tv_connectting_caution;

	MySharedPreferences mySharedPreferences;

	float density;

	int screenHeigh;

	int screenWidth;

	ImageView image_search;

	SWDeviceScanManager scanManager;

	/**
	 * Devices found in the current scan. The list is cleared at the start of each action() and
	 * when the dialog is closed either way, and the list adapter reads it by position.
	 */
	List<BluetoothDevice> devicelist = new ArrayList<BluetoothDevice>();

	Dialog dialog;

	MApplication application;

	boolean name_flag;

	SwDeviceNew device;

	/**
	 * Index into application.swDevicesList of the slot this screen works on, read from the
	 * launching intent (default 0).
	 */
	int select_choice;

	IntentFilter filter;

	String action = "";

	int get_choice = -1;
	
	/**
	 * Slot status captured at creation. Cancelling the list dialog puts status 0 back only when
	 * the slot started at 0.
	 */
	int Fist_status;

	int duration = 800;

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			if (action.equals("broatcastall")) {
				finish();
			}else if (action.equals(SEARCH_FINISH)) {
				finish();
			}
			 else if (action.equals("com.pelvivo.genesis.ACTION_CONNECTED")) {
				// Only a connection report carrying this screen's slot index is acted on; a
				// missing extra yields -1 and is ignored.
				get_choice = intent.getIntExtra(MyBleService.CHOICE, -1);
				if (get_choice >= 0 && get_choice == select_choice) {
					// Status 5 leads back to the device list dialog rather than to the edit
					// screen.
					if(application.swDevicesList.get(select_choice).getDeviceStatus()==5){
						// 已经被用户主动断开，不让跳转到下一

						startDeviceInfoActivity();

					}
					else {
						startEditActivity();
					}
				}
			}
		}

	};

	/**
	 * 不支持BLE的提示
	 */
	String unsupportMessage = "";
	int deviceStatuc = 0;
	
	private DeviceScanCallBack callBack = new DeviceScanCallBack() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (device != null) {
				// A device matching the address stored for this slot is attached to the slot while
				// its status is 5, whether or not its name passes the filter below.
				if(device.getAddress().equals(mySharedPreferences.getBluetoohAddress())){
					if(application.swDevicesList.get(select_choice).getDeviceStatus() == 5){
						application.swDevicesList.get(select_choice).setBluetoothDevice(device);
					}
				}
				// Keeps only named devices whose name contains FW or iR, each at most once.
				// BluetoothDevice equality is by address, so repeated advertisements from one
				// device are not added again.
				if (!devicelist.contains(device) && device.getName()!=null
						&& !device.getName().equals("") && device.getName().toString().contains("FW")) {
					devicelist.add(device);
				}
				else if(!devicelist.contains(device) && device.getName()!=null
						&& !device.getName().equals("") && device.getName().toString().contains("iR")){
					devicelist.add(device);
				}
			}
		}
	};

	MyDialog myDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		application = (MApplication) getApplication();
		setupViews();
		regist();
	}

	void regist() {
		filter = new IntentFilter("broatcastall");
		filter.addAction("com.pelvivo.genesis.ACTION_CONNECTED");
		filter.addAction(SEARCH_FINISH);
		registerReceiver(receiver, filter);
	}

	private void setupViews() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		density = dm.density;
		screenHeigh = dm.heightPixels;
		screenWidth = dm.widthPixels;
		// 得到选择的哪个设备
		Intent intent = getIntent();
		select_choice = intent.getIntExtra(DeviceActivity.CHOICE_DEVICE, 0);
		Log.e("tag","select_1:"+select_choice);
		device = application.swDevicesList.get(select_choice);
		Fist_status = device.getDeviceStatus();
		
		// Preferences are per slot, so the stored Bluetooth address read by the scan callback and
		// by saveDb belongs to this slot.
		mySharedPreferences = MySharedPreferences.getInstance(this, select_choice);
		RelativeLayout btnback = (RelativeLayout) findViewById(R.id.btn_back);
		btnback.setOnClickListener(this);
		tv_info = (TextView) findViewById(R.id.tv_info);
		image_search = (ImageView) findViewById(R.id.image_search);
		progressBar_connecting = (ProgressBar) findViewById(R.id.device_search_refreshing);
		tv_connectting_caution = (TextView) findViewById(R.id.tv_device_search_connectting_caution);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 列表对话框还在时不重新搜索, 以免清空它正显示的设备
		if (dialog == null || !dialog.isShowing())
			action();

	}

	public void onBackPressed() {
		// After the default back handling the slot status is rewritten: 6 becomes 0 and 1 becomes
		// 5, and other statuses stay unchanged.
		super.onBackPressed();
		
		if(device.getDeviceStatus() == 6){//扫描中被用户终止掉，设置状态为未连接
			device.setDeviceStatus(0);
		}
		else if(device.getDeviceStatus() == 1){//扫描中被用户终止掉，设置状态为未连接
			device.setDeviceStatus(5);
		}

		finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending connection check so it cannot open a dialog on a destroyed screen,
		// then asks the service to disconnect this slot.
		handler.removeCallbacks(chechConnectRunnable);
		disConnect();
		stopProgressBar();
		
		// Pairs with registerReceiver in regist(), which is called from onCreate.
		unregisterReceiver(receiver);
		//停止搜索蓝牙
		if(scanManager!=null&&MyStatics.bluetoothEnabled){
			scanManager.stopScan();
		}
		if(myDialog!=null)myDialog.cancel();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		//停止搜索蓝牙
		if(scanManager!=null&&MyStatics.bluetoothEnabled){
			scanManager.stopScan();
		}
		
		// Cancels the pending end-of-scan step so neither the help screen nor the list dialog
		// opens while paused; onResume starts a fresh scan.
		handler.removeCallbacks(stopSearchRunnable);
		stopSearchAnimation();
	}





	@SuppressLint("NewApi") void action() {
		if(!MyStatics.canUse){//判断手机是否支持BLE
			unsupportMessage = this.getText(R.string.unsupport_ble).toString();
			// When BLE is unusable only this notice is shown, and neither a scan nor the stop
			// timer starts.
			showCanUseDialog(unsupportMessage);
		}
		else {
			deviceStatuc = device.getDeviceStatus();
			
					// 1 开始设备搜索动画
					startSearchAnimation();
					// 2 开始搜索设备
					if (devicelist != null) {
						devicelist.clear();
					}
					Log.i("tag", "-");
					
					
					Log.i("tag", "*");
					
					bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					if(bluetoothAdapter == null){
						bluetoothAdapter = bluetoothManager.getAdapter();
					}
					//在开始搜索之前打开蓝牙
					Log.i("tag", "/");
					// The scan starts right after enable() without waiting for the adapter to come
					// up, and the longer 10 s interval gives it more time.
					if(!bluetoothAdapter.isEnabled()){
						bluetoothAdapter.enable();
						SCAN_INTERVAL = 10*1000;
					}
					if(MyStatics.bluetoothEnabled){
						// An existing scan manager is stopped and reused, so repeated resumes do
						// not create a second one; the callback is set again each time.
						if (scanManager != null) {
							scanManager.stopScan();
						}
						else {
							scanManager = new SWDeviceScanManager(this);
						}
						scanManager.setScanCallBack(callBack);
					}
					
					// If MyStatics.bluetoothEnabled is false no scan runs, but the timer below
					// still fires and, with an empty list, opens the help screen.
					if(MyStatics.bluetoothEnabled)
					scanManager.startScan();
					// 3 定时关闭搜索
					handler.postDelayed(stopSearchRunnable, SCAN_INTERVAL);

		}
		
	}

	

	Runnable stopSearchRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs SCAN_INTERVAL ms after action(). It stops the scan, then chooses the next
			// screen by how many devices were collected.
			if(MyStatics.bluetoothEnabled&&scanManager!=null){
				scanManager.stopScan();
			}
			if (devicelist.size() == 0) {
				// 到此说明没有找到设备，显示设备帮助
				startDeviceHelpActivity();
			} else {
				showDeviceListDialog();
			}
		}
	};

	/**
	 * 展示蓝牙设备名称列表
	 */
	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			if (devicelist != null) {
				return devicelist.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int positon) {
			// The click handler reads devicelist by index, not through getItem or getItemId.
			return null;
		}

		@Override
		public long getItemId(int id) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_scan, null);
				holder = new ViewHolder();
				holder.textView_address = (TextView) convertView.findViewById(R.id.tv_device_address);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String address = devicelist.get(position).getAddress();
			Log.i("tag", "地址：" + address + "name:" + devicelist.get(position).getName());
			
			// Worked example: the name FW01-A with the address AA:BB:CC:DD:EE:FF gives FW01, then
			// iR01, and is shown as iR01_CCDDEEFF. The substrings keep the last four octets
			// without colons, which relies on the colon-separated 17-character address form.
			// getName() is not null-checked here because the scan callback only adds named
			// devices.
			String deviceName = devicelist.get(position).getName().split("-")[0];
			deviceName = deviceName.replaceAll("FW", "iR");
			
			holder.textView_address.setText(deviceName+"_" + address.substring(6, 8) + address.substring(9, 11)
					+ address.substring(12, 14) + address.substring(15));

			return convertView;

		}

		class ViewHolder {

			TextView textView_address;

			ImageView imageView;

		}

	};


	/**
	 * 展示扫描的列表
	 */
	private void showDeviceListDialog() {

		// The dialog is built once and reused. The adapter and both listeners are attached again
		// on every call and replace the earlier ones.
		if (dialog == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.dialog_scan_device, null);
			dialog = new Dialog(this,R.style.MyDialog);
			dialog.setContentView(view);
			dialog.setCancelable(false);
		}
		if(!dialog.isShowing()){
			dialog.show();
		}
		
		
		Button btn_dialgo_cancle = (Button)dialog.getWindow().findViewById(R.id.btn_dialog_scan_cancle);
		ListView listview_device = (ListView)dialog.getWindow().findViewById(R.id.listview_device);
		listview_device.setAdapter(adapter);
		listview_device.setOnItemClickListener( new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				dialog.dismiss();
				// The chosen device is read from devicelist before the list is emptied below. The
				// slot is then set to status 1 and its _id is cleared.
				device.setBluetoothDevice(devicelist.get(index));
				device.setDeviceStatus(1);
				device._id="";
				
				devicelist.clear();
				// Asks the service to reconnect the slot and tells the device screen to refresh.
				// It then shows the progress text through message 1 and schedules the 5 s
				// connection check.
				reconnect();
				updateDeviceUI();
				handler.sendEmptyMessage(1);
				handler.postDelayed(chechConnectRunnable, 5*1000);
			}
		});
		
		btn_dialgo_cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// Cancelling leaves without connecting. The slot status goes back to 0 only if it
				// was 0 when the screen opened.
				dialog.dismiss();
				devicelist.clear();
				if(Fist_status == 0){
					device.setDeviceStatus(0);
				}
				
				stopSearchAnimation();
				finish();
				overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			}
		});
	}

	/**
	 * 提示连接状态设备的对话框
	 */
	private void showCanUseDialog(String message) {
		
		// Any earlier notice is cancelled first, so myDialog holds only one dialog, which
		// onDestroy cancels.
		if(myDialog!=null){
			myDialog.cancel();
		}
		myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(message);
		myDialog.setLeftButtonText(this.getText(R.string.ok));
		myDialog.setCancelable(false);;

		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				myDialog.dismiss();
				
			}
		});
		myDialog.show();
	}

	/**
	 * Shown when the connection check fails; its OK button disconnects the slot and closes the
	 * screen.
	 */
	private void showResumeDialog(String message) {
		
		if(myDialog!=null){
			myDialog.cancel();
		}
		myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(message);
		myDialog.setLeftButtonText(this.getText(R.string.ok));
		myDialog.setCancelable(false);;

		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				myDialog.dismiss();
				disConnect();
				finish();
				overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			}
		});
		
		myDialog.show();
	}

	/**
	 * 当无法快速搜索到设备，界面跳转到设备帮助界面
	 */
	void startDeviceHelpActivity(){
		Intent intent = new Intent(this, DeviceHelpActivity.class);
		startActivity(intent);
	}


	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;

		default:
			break;
		}

	}

	private void startSearchAnimation() {
		startSearchingAnimation(image_search);
	}

	private void stopSearchAnimation() {
		if (animations != null)
			animations.clear();
		image_search.clearAnimation();
	}

	/**
	 * 搜索动画根据角度显示
	 * 
	 * @param view
	 */
	private void startSearchingAnimation(final View view) {
		// The circle is built and played only when no animation list exists, so a second call
		// while one is running does nothing. stopSearchAnimation clears the list so that a later
		// call can restart it.
		if (animations == null || animations.isEmpty()) {
			animations = new ArrayList<Animation>();
			// The radius is 20 dp in pixels. Each of the 360 steps moves the view from the
			// previous point to the next point on this circle; for example, step 0 ends at (0,
			// -radius), straight above the start.
			float radio = 20.0f * density;
			float dx = 0, dy = 0;
			float x, y;
			for (int i = 0; i < 360; i++) {
				// Each quadrant passes an offset from 0 to 90 to Utils.mSin and Utils.mCos and
				// picks the signs itself, so only that range is needed from them.
				if (i <= 90) {
					x = (radio * Utils.mSin(i));
					y = -(radio * Utils.mCos(i));
				} else if (i > 90 && i <= 180) {
					x = (radio * Utils.mCos(i - 90));
					y = (radio * Utils.mSin(i - 90));
				} else if (i > 180 && i <= 270) {
					x = -(radio * Utils.mSin(i - 180));
					y = (radio * Utils.mCos(i - 180));
				} else {
					x = -(radio * Utils.mCos(i - 270));
					y = -(radio * Utils.mSin(i - 270));
				}
				TranslateAnimation animation = new TranslateAnimation(dx, x, dy, y);
				animation.setDuration(6);
				animation.setFillAfter(true);
				animations.add(animation);
				dx = x;
				dy = y;
			}

			// 833 steps of 6 ms play for about 5 s (833 × 6 = 4998 ms), looping through the 360
			// steps a little over twice. Queued steps stay posted after stopSearchAnimation, but
			// they check the list size and do nothing once it is cleared.
			for (int i = 0; i < 833; i++) {
				final int index = i % 360;
				if (animations != null && animations.size() > 0) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (index < 360 && animations.size() > index) {
								view.startAnimation(animations.get(index));
							}
						}
					}, i * 6);
				} else {
					break;
				}
			}
		}
	}
	
	/**
	 * Message 1 shows the connecting progress and message 2 shows the failure dialog; other codes
	 * are ignored.
	 */
	Handler handler = new Handler() {
	
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				showProgressBar();
				break;
			case 2:
				showResumeDialog(SearchActivity.this.getString(R.string.device_un_connect));
				break;

			default:
				break;
			}
		}
	};
	
	Runnable progress_dialog_runnable = new Runnable() {
		String dialog_sString = "";
		@Override
		public void run() {
	
			// Cycles the suffix through one to six dots, resetting to one after six. The text is
			// redrawn every 200 ms until stopProgressBar removes this runnable.
			if(dialog_sString.length()<6){
				dialog_sString+=".";
			}
			else {
				dialog_sString = ".";
			}
			tv_connectting_caution.setText(SearchActivity.this.getResources().getString(R.string.device_connecting)+dialog_sString);
			handler.postDelayed(progress_dialog_runnable, 200);
			
		}
	};
	
	
	void showProgressBar(){
		tv_connectting_caution.setVisibility(View.VISIBLE);
		progressBar_connecting.setVisibility(View.VISIBLE);
		handler.post(progress_dialog_runnable);
	}
	
	void stopProgressBar(){
		handler.removeCallbacks(progress_dialog_runnable);
		tv_connectting_caution.setVisibility(View.GONE);
		progressBar_connecting.setVisibility(View.GONE);
	}
	
	Runnable chechConnectRunnable = new Runnable() {
		
		@Override
		public void run() {
			stopProgressBar();
			// Runs 5 s after a device is picked. The progress is always hidden, and the failure
			// dialog shows only if the slot has not connected by then.
			if (!application.swDevicesList.get(select_choice).isConnected()) {
				handler.sendEmptyMessage(2);
			}
		}
	};
	
	void reconnect(){
		Intent intent = new Intent("com.pelvivo.genesis.reconnect");
		intent.putExtra(MyBleService.CHOICE, select_choice);
		sendBroadcast(intent);
	}
	

	
	void disConnect(){
		Intent intent = new Intent("com.pelvivo.genesis.bleservice");
		// Broadcasts to the service with CHOICE set to 2 and the slot index under the select
		// extra.
		intent.putExtra(MyBleService.CHOICE, 2);
		intent.putExtra("select", select_choice);
		sendBroadcast(intent);
	}
	
	
	void updateDeviceUI(){		
		//刷新界面
		Intent intent = new Intent(DeviceActivity.ACTION_RefreshImage);
		intent.putExtra(MyBleService.CHOICE, select_choice);
		sendBroadcast(intent);
	}


/**
 * 连接到设备信息界面
 */
void startDeviceInfoActivity(){
	// Reopens the device list dialog on this screen instead of starting another screen.
	showDeviceListDialog();
}



/**
 * 连接到编辑界面
 */
void startEditActivity() {
	// 当界面还在的时候就直接跳转
	Intent intent_two = new Intent(SearchActivity.this,
			EditActivity.class);
	intent_two.putExtra(MyBleService.CHOICE, select_choice);
	startActivity(intent_two);
	// The screen finishes after starting the edit screen, which receives only the slot index.
	finish();
	overridePendingTransition(R.anim.enter_right, R.anim.exit_left);

}




int saveDb() {
	// Waits in 10 ms sleeps until the shared flag is free, then holds it while the database is in
	// use and releases it before returning; the result is always 1.
	while (!MyStatics.dbFreeFlag) {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	MyStatics.dbFreeFlag = false;
	List<DeviceInfo> deviceInfo_list = new ArrayList<DeviceInfo>();

	DBRecord dbRecord = new DBRecord(this.getApplicationContext());
	dbRecord.open();
	
	
	deviceInfo_list = dbRecord.getDeviceNewname(MyStatics.userId,mySharedPreferences.getBluetoohAddress());
	
	// A record for this user and the stored address gets its legend and _id updated. Otherwise a
	// new record is inserted with the default alias, which is also written onto the slot.
	if (deviceInfo_list != null && deviceInfo_list.size() > 0) {
		// 有该设备，直接更新legend
		dbRecord.updateDeviceAllways(deviceInfo_list.get(0).getId(), device.totalLegend, device._id);
	} else {
		// 没有该设备，直接插入
		device.alias = this.getString(R.string.alias);
		DeviceInfo deviceInfo = new DeviceInfo(select_choice,MyStatics.userId, 0, "", mySharedPreferences.getBluetoohAddress().toString(),device.alias,"");
		Log.e("tag","search_select:"+select_choice);
		dbRecord.insertDeviceInfos(deviceInfo);
	}
	dbRecord.close();
	MyStatics.dbFreeFlag = true;
	return 1;
}


}
