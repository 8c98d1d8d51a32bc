/*
 * Shows one Bluetooth LE device's name and address from the starting intent and follows its
 * connection state. onCreate registers for the service's connected and disconnected broadcasts and
 * binds BluetoothLeService. Once the service is bound, the connection callback connects to the
 * address, and the receiver updates the status text. The running instance is kept in a static
 * field so other code can send packets through ExternalTxxx or close the link with SystemExit.
 * onDestroy undoes the receiver, the binding and the static field.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;
import android.widget.TextView;

import com.pelvivo.xiaoyi.R;
import com.raltanex.bluetooth.BluetoothLeService;
import com.raltanex.util.DigitalTrans;

/**
 * 车的面板：经 BluetoothLeService 连接 DEVICE_ADDRESS，显示名称、地址和连接状态。
 * 详细、遥控和固件更新页面都经正在运行的面板发送数据包。
 */
public class DevicePanelActivity extends Activity {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this instance, so a
	 * newer panel created before an older one is destroyed stays reachable.
	 */
	private static DevicePanelActivity mDevicePanelActivity;

	private String mDeviceAddress;
	private TextView mConnectionState;
	private BluetoothLeService mBluetoothLeService;

	public static DevicePanelActivity getDevicePanelActivity() {
		return mDevicePanelActivity;
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// Connecting must wait for this callback, because the service object exists only from
			// here on.
			mBluetoothLeService.connect(mDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(intent.getAction())) {
				mConnectionState.setText(R.string.Connected);
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(intent.getAction())) {
				mConnectionState.setText(R.string.Disconnected);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_panel);

		Intent intent = getIntent();
		mDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
		((TextView) findViewById(R.id.device_name)).setText(intent.getStringExtra("DEVICE_NAME"));
		((TextView) findViewById(R.id.device_address)).setText(mDeviceAddress);
		mConnectionState = (TextView) findViewById(R.id.connection_state);
		mConnectionState.setText(R.string.device_connecting);

		mDevicePanelActivity = this;
		IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_GATT_CONNECTED);
		filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		registerReceiver(mGattUpdateReceiver, filter);
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * 发送一包数据（十六进制字符串），定时器线程也会调用
	 */
	public void ExternalTxxx(String hex) {
		// Read once into a local because onServiceDisconnected can null the field on the main
		// thread while a timer thread is in here; packets are dropped silently while no service is
		// bound.
		BluetoothLeService service = mBluetoothLeService;
		if (service != null) {
			service.WriteValue(DigitalTrans.hex2byte(hex));
		}
	}

	/**
	 * 断开连接并关闭面板
	 */
	public void SystemExit() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
			mBluetoothLeService.close();
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mGattUpdateReceiver);
		unbindService(mServiceConnection);
		if (mDevicePanelActivity == this) {
			mDevicePanelActivity = null;
		}
	}
}
