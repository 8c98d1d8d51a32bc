/*
 * Receives a scanned device, its RSSI and the raw scan record bytes.
 */
package com.kl.ble;

import android.bluetooth.BluetoothDevice;

public interface DeviceScanCallBack {
	void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord);
}
