/*
 * Holds one BLE connection for clients bound in the same process. When the link comes up, the
 * callback broadcasts it and starts service discovery. Discovery then enables notifications on the
 * serial characteristic and keeps that characteristic for writes. Each notification is broadcast
 * as a hex string of its bytes, WriteValue returns false until the characteristic is found, and
 * unbinding closes the connection.
 */
package com.raltanex.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.raltanex.util.DigitalTrans;

import java.util.UUID;

/**
 * 与车的 BLE 连接：连接一个地址，打开特征值的通知，写入面板给的数据，
 * 收到的数据以大写十六进制字符串广播出去。
 */
public class BluetoothLeService extends Service {
	/** 车的串口服务（搜索时的过滤条件）和它的读写特征值 */
	public static String Service_uuid = "0000ffe0-0000-1000-8000-00805f9b34fb";
	public static String Characteristic_uuid = "0000ffe1-0000-1000-8000-00805f9b34fb";
	/**
	 * The standard client characteristic configuration descriptor; writing it tells the device to
	 * start sending notifications.
	 */
	static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mCharacteristic;

	/**
	 * Returns the service object itself, which works only for callers in the same process.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
				// The characteristic can be looked up only after services are known, so discovery
				// starts as soon as the link is up.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Cleared under the same lock as WriteValue, so a write cannot use the
				// characteristic of a link that is gone.
				synchronized (BluetoothLeService.this) {
					mCharacteristic = null;
				}
				sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(UUID.fromString(Service_uuid));
			if (status != BluetoothGatt.GATT_SUCCESS || service == null)
				return;
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(Characteristic_uuid));
			// This only enables delivery on the phone; the descriptor write below asks the device
			// to send.
			gatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
			// Set last, so writes stay refused until notifications have been requested.
			mCharacteristic = characteristic;
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, DigitalTrans.bytes2HexString(characteristic.getValue())));
		}
	};

	public boolean connect(String address) {
		BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		if (adapter == null || address == null)
			return false;
		// Any earlier connection is closed first, so one GATT object is held at a time;
		// autoConnect false asks for a direct connection.
		close();
		mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null)
			mBluetoothGatt.disconnect();
	}

	/**
	 * Synchronized with WriteValue, so a write never runs on a GATT object while it is being
	 * closed.
	 */
	public synchronized void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mCharacteristic = null;
	}

	/**
	 * 写一包数据（界面线程和定时器线程轮流写）；未连接时丢弃
	 */
	public synchronized boolean WriteValue(byte[] value) {
		if (mBluetoothGatt == null || mCharacteristic == null)
			return false;
		mCharacteristic.setValue(value);
		return mBluetoothGatt.writeCharacteristic(mCharacteristic);
	}
}
