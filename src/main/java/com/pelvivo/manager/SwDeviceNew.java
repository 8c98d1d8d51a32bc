/*
 * Extends SWDevice with app-side fields (alias, type, status, update flags, image) and gates most
 * Bluetooth calls on MyStatics.bluetoothEnabled. When that flag is false, connect,
 * discoveryService, sendToDevice and setBluetoothDevice skip the parent call, and readRssi returns
 * false. connect and justConnect return true in every case, so callers cannot learn from them
 * whether anything happened.
 */
package com.pelvivo.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.pelvivo.util.MyStatics;
import com.pelvivo.util.Utils;
import com.kl.ble.DeviceListener;
import com.kl.ble.SWDevice;

public class SwDeviceNew extends SWDevice {
	public String alias;

	public boolean phone_shake_ison = true;// 提醒 手机防丢
	public MusicPlayer musicPlayer;
	public int lastStatus = 0;

	public int deviceType = 0;// 0 watch 1 shoes 2 ring
	public boolean IsOAD = false;// watch need oad ?
	public boolean runOAD = false;// watch need oad ?

	public String imagePath = "";
	public String imageName = Utils.Default_imageName;

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getDeviceType() {
		return deviceType;
	}
	/**
	 * Numeric connection status read by isConnected.
	 */
	int deviceStatus = 0;

	public int getDeviceStatus() {
		return deviceStatus;
	}

	public void setDeviceStatus(int deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public SwDeviceNew(Context context, int location) {
		super(context, location);

	}

	public SwDeviceNew(Context context, int location, BluetoothDevice bluetoothDevice,
			DeviceListener listener) {
		super(context, location, bluetoothDevice, listener);
    		
	}

	/**
	 * Statuses 2, 3 and 4 count as connected; 0, 1 and 5 or higher do not.
	 */
	public boolean isConnected() {
		return deviceStatus >= 2 && deviceStatus < 5;
	}

	public boolean readProgramState() {
		return super.readProgramState();
	}

	public boolean connect() {
		if (MyStatics.bluetoothEnabled) {
			super.connect();
		}
		return true;
	}

	public void disconnect() {
		super.disconnect();
		Log.e("", "主动  disconnect  ");
	}

	public boolean readRssi() {
		if (MyStatics.bluetoothEnabled) {
			return super.readRssi();
		} else {
			return false;
		}
	}

	public void remove() {
		super.remove();
	}

	public void discoveryService() {
		if (MyStatics.bluetoothEnabled) {
			super.discoveryService();
		}
	}

	/**
	 * Falls back to connectGatt when the parent's justConnect returns false.
	 */
	public boolean justConnect() {
		if (super.justConnect()) {

		} else {
			super.connectGatt();
		}
		return true;
	}

	public void sendToDevice(int value) {
		if (MyStatics.bluetoothEnabled) {
			super.sendToDevice(value);
		}
	}

	/**
	 * When Bluetooth is disabled the device is not stored, and the parent keeps its earlier one.
	 */
	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		if (MyStatics.bluetoothEnabled) {
			super.setBluetoothDevice(bluetoothDevice);
		}
	}

}
