/* Stand-in for the scanner of the scooter's vendor BLE SDK (not served by any registry): runs BluetoothAdapter's
   LE scan and hands every advertisement to the DeviceScanCallBack. */
package com.kl.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class SWDeviceScanManager {
	private final BluetoothAdapter adapter;
	private DeviceScanCallBack callBack;
	private final BluetoothAdapter.LeScanCallback leScanCallback = (device, rssi, scanRecord) -> {
		if (callBack != null)
			callBack.onLeScan(device, rssi, scanRecord);
	};

	public SWDeviceScanManager(Context context) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
	}

	public void setScanCallBack(DeviceScanCallBack callBack) {
		this.callBack = callBack;
	}

	public void startScan() {
		if (adapter != null)
			adapter.startLeScan(leScanCallback);
	}

	public void stopScan() {
		if (adapter != null)
			adapter.stopLeScan(leScanCallback);
	}

	/* The device with this address, or null for an empty or malformed one. */
	public BluetoothDevice retrieveBluetoothDeviceWithMac(String mac) {
		return adapter != null && mac != null && BluetoothAdapter.checkBluetoothAddress(mac)
				? adapter.getRemoteDevice(mac) : null;
	}
}
