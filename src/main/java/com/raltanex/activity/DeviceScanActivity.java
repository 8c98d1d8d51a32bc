/*
 * Scans for BLE devices advertising BluetoothLeService.Service_uuid and lists each one once with
 * its name, address and signal strength; tapping an entry opens DevicePanelActivity for that
 * device. Scanning starts in onResume and stops in onPause, when the stop button is pressed, or
 * after SCAN_PERIOD through the stopScan runnable posted to mHandler. updateProgressBarStates
 * swaps the scan button, the stop button and the progress bar according to mScanning. Scan results
 * arrive on a Bluetooth callback and are posted to the UI thread before the adapter changes. If
 * Bluetooth is off, a scan request asks the user to enable it, and the state receiver restarts
 * scanning 800 ms after Bluetooth reports STATE_ON.
 */
package com.raltanex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelvivo.xiaoyi.R;
import com.raltanex.bluetooth.BluetoothLeService;
import com.raltanex.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

public class DeviceScanActivity extends Activity implements View.OnClickListener {

	private BluetoothAdapter mBluetoothAdapter;
	ToggleButton tb_on_off;
	Timer timer;
	Button btn_aboutUs;
	TextView btn_searchDev;
	
	ListView lv_bleList;
	private DeviceListAdapter mDevListAdapter;
	private Handler mHandler;
	private Runnable stopScan;
	
	private static final int REQUEST_ENABLE_BT = 1;
	// 搜索BLE终端
	private static boolean mScanning;
	// 一毫秒乘以一千是一秒。所以，10000毫秒是十秒钟。
	private static final long SCAN_PERIOD = 10000;

	/**
	 * Static view references are assigned again each time onCreate runs.
	 */
	private static Button button_scan, button_stop;
	private static ProgressBar progressBar_bluetooth_scan;


	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bluetooth_device_list);

		// 初始化一个消息混合器。
		mHandler = new Handler();
		// 保证设备不支持BLE时直接返回。
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "Error : bluetooth 4.0 BLE not supported",
					Toast.LENGTH_SHORT).show();
			finish();
		}

		// 初始化一个蓝牙适配器。
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

		// 初始化一个连接BLE设备所需的蓝牙适配器。
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// 检查蓝牙是否支持。
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Error : bluetooth 4.0 BLE not supported",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		} else {

			//连接状态广播侦听器
			IntentFilter filter = new IntentFilter(
					BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(receiver, filter);

			// 初始化设备列表.
			lv_bleList = (ListView) findViewById(R.id.lv_bleList);
			mDevListAdapter = new DeviceListAdapter();
			lv_bleList.setAdapter(mDevListAdapter);

			// 定义listview上的点击事件
			lv_bleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (mDevListAdapter.getCount() > 0) {
						final BluetoothDevice device = mDevListAdapter.getItem(position);
						if (device != null) {
							// 新建intent
							Intent intent = new Intent(DeviceScanActivity.this,DevicePanelActivity.class);
							intent.putExtra("DEVICE_NAME",device.getName()+" ");
							intent.putExtra("DEVICE_ADDRESS",device.getAddress());
							
							// 关闭搜寻
							if (mScanning) {
								mHandler.removeCallbacks(stopScan);
								mScanning = false;
								mBluetoothAdapter.stopLeScan(mLeScanCallback);
							}

							// 打开下一个界面
							startActivity(intent);
							System.exit(0);
							finish();
						}
					}
				}
			});

			// 进度条变量定义
			button_scan = (Button) findViewById(R.id.button_scan);
			button_stop = (Button) findViewById(R.id.button_stop);
			progressBar_bluetooth_scan = (ProgressBar) findViewById(R.id.progressBar_bluetooth_scan);
			// Applies the initial visibility before the button listeners are attached.
			updateProgressBarStates();
			button_scan.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v) 
					{
						scanLeDevice(true);
					}																
				}
			);
			
			button_stop.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v) 
					{
						scanLeDevice(false);
					}																
				}
			);
		}
	}
	
    @Override
    protected void onDestroy() {  
        if (mBluetoothAdapter != null) // 没有蓝牙时 onCreate 未注册
            unregisterReceiver(receiver);  
        super.onDestroy();  
        
    }

	// 用户不肯打开蓝牙时关闭界面, 不再在 onResume 里反复请求
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			finish();
			return;
		}
		// Other request codes, and any result other than a cancelled enable request, fall through
		// to the default handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 按钮的动态显示
	public void updateProgressBarStates() {
		// When not scanning, only the scan button shows; while scanning, the stop button and the
		// progress bar show instead.
		if (!mScanning) {
			button_stop.setVisibility(View.GONE);
			button_scan.setVisibility(View.VISIBLE);
			progressBar_bluetooth_scan.setVisibility(View.GONE);
		} else {
			button_stop.setVisibility(View.VISIBLE);
			button_scan.setVisibility(View.GONE);
			progressBar_bluetooth_scan.setVisibility(View.VISIBLE);
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	// 关闭的时候停止搜索
	@Override
	protected void onPause() {
		super.onPause();
		scanLeDevice(false);
	}

	// 展开的时候搜索
	@Override
	protected void onResume() {
		super.onResume();
		scanLeDevice(true);
	}

	// 搜索开始
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mDevListAdapter.clear();
			mDevListAdapter.notifyDataSetChanged();
			
			// If Bluetooth is disabled, no scan starts and mScanning is left unchanged; the enable
			// prompt appears instead, and scanning resumes through the next onResume or the
			// STATE_ON broadcast.
			if (mBluetoothAdapter.isEnabled()) {
				
				// Each scan creates a new timeout runnable; when it fires after SCAN_PERIOD, it
				// clears mScanning, stops the scan and refreshes the buttons.
				stopScan = new Runnable() {
					@Override
					public void run() {
						mScanning = false;
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						invalidateOptionsMenu();
						updateProgressBarStates();
					}
				};
				mHandler.postDelayed(stopScan, SCAN_PERIOD);
				
				mScanning = true;
				// The service UUID filter means only devices advertising that service reach
				// mLeScanCallback.
				UUID[] serviceUuids = new UUID[] { UUID.fromString(BluetoothLeService.Service_uuid) };
				mBluetoothAdapter.startLeScan(serviceUuids, mLeScanCallback);
			} else {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}
		} else {
			// The stop path removes the pending timeout before stopping, so a later timeout cannot
			// flip the state again.
			mHandler.removeCallbacks(stopScan);
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		invalidateOptionsMenu();
		updateProgressBarStates();
	}

	// 设备列表适配器
	class DeviceListAdapter extends BaseAdapter {
		/**
		 * Three parallel lists share the same index; addDevice appends to all of them or to none.
		 */
		private List<BluetoothDevice> mBleArray = new ArrayList<BluetoothDevice>();
		private ArrayList<byte[]> mRecords = new ArrayList<byte[]>();
		private ArrayList<Integer> mRSSIs = new ArrayList<Integer>();

		private ViewHolder viewHolder;

		public DeviceListAdapter() {
			super();
		}

		public void addDevice(BluetoothDevice device, int rssi, byte[] record) {
			// BluetoothDevice equality compares addresses, so a device seen again is skipped and
			// its first RSSI and scan record are kept.
			if (!mBleArray.contains(device)) {
				mBleArray.add(device);
				mRSSIs.add(rssi);
				mRecords.add(record);
			}
		}

		public void clear() {
			mBleArray.clear();
			mRSSIs.clear();
			mRecords.clear();
		}

		public int getCount() {
			return mBleArray.size();
		}

		public BluetoothDevice getItem(int position) {
			return mBleArray.get(position);
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(int position, View view, ViewGroup viewgroup) {
			// A row view is inflated only when none is recycled; its ViewHolder is stored in the
			// tag and reused on later calls.
			if (view == null) {
				view = LayoutInflater.from(DeviceScanActivity.this).inflate(R.layout.activity_bluetooth_device_adapter, null);
				viewHolder = new ViewHolder();
				viewHolder.tv_devName = (TextView) view.findViewById(R.id.device_name);
				viewHolder.tv_devAddress = (TextView) view.findViewById(R.id.device_address);
				viewHolder.tv_devRssi = (TextView) view.findViewById(R.id.device_rssi);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			final BluetoothDevice device = mBleArray.get(position);
			final String deviceName = device.getName();
			final int rssi = mRSSIs.get(position);
			// An RSSI of 0 is shown as "N/A".
			final String rssi_string = rssi ==0 
							? "N/A"  
							: rssi + " db";
			// 信号强度显示计算
			final int rssi2 = rssi > -50
							? 100
							: (rssi + 100) * 2;
			
			String rssi_string_2 = rssi2 + "%" + " / " + rssi_string;
			// 如果有这个名字可以读取名字的值。
			if (deviceName != null && deviceName.length() > 0)
				viewHolder.tv_devName.setText(deviceName);
			else
				viewHolder.tv_devName.setText("unknow-device");
			viewHolder.tv_devAddress.setText(device.getAddress());
			viewHolder.tv_devRssi.setText(rssi_string_2);
			return view;
		}

	}

	// 扫描蓝牙回调函数
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			// The scan callback is not guaranteed to run on the UI thread, so the adapter update
			// is posted there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {						
					mDevListAdapter.addDevice(device, rssi, scanRecord);
					mDevListAdapter.notifyDataSetChanged();
				}
			});
		}

	};

	// 适配器内定义
	class ViewHolder {
		TextView tv_devName;
		TextView tv_devAddress;
		TextView tv_devRssi;
	}

	//连接状态广播侦听器
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// If the state extra is missing, the default -1 falls through to the "Unkown STATE"
			// toast.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			switch (state) {
				case BluetoothAdapter.STATE_OFF:
					break;
				case BluetoothAdapter.STATE_ON:
					Toast.makeText(DeviceScanActivity.this, "STATE_ON", Toast.LENGTH_SHORT).show();
					// When Bluetooth turns on, this stops any scan and then starts a fresh one
					// after 800 ms on the thread that handles the broadcast.
					scanLeDevice(false);
					try {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								scanLeDevice(true);
							}
						}, 800);
					}catch (Exception e) {
						Util.showTips( DeviceScanActivity.this, "Exception = " + e);
					}
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					break;
				default:
					Toast.makeText(DeviceScanActivity.this, "Unkown STATE", Toast.LENGTH_SHORT).show();
			}

		}

	};

}
