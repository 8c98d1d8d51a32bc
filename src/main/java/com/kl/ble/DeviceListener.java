/*
 * Declares the callbacks a listener implements to receive results. Every method takes an int
 * result code first, and some add a second argument: a BluetoothDevice, an int value, a boolean
 * flag or a float progress.
 */
package com.kl.ble;

import android.bluetooth.BluetoothDevice;

/**
 * An implementation must define every one of these methods, because the interface supplies no
 * default bodies.
 */
public interface DeviceListener {
	void onAutoHardnessSuccess(int res);
	void onReadDynamicInfo(int res);
	void onStopRemoteControlSuccess(int res);
	void onReadSensorValueSuccess(int res);
	void onOADFailed(int res);
	void getC(int res);
	void onLockCarSuccess(int res, boolean isLocked);
	void onReadSensorSBVValueSuccess_2(int res);
	/**
	 * Both connection callbacks pass the BluetoothDevice involved along with the result code.
	 */
	void onDisconnected(int res, BluetoothDevice device);
	void onReadSensorValueSuccess_2(int res);
	void onConnected(int res, BluetoothDevice device);
	void onReadDeviceInfo(int res);
	void onSetSensitivitySuccess(int res, int value);
	void onSetZeroSuccess(int res, int value);
	void onSteeringSensitivitySuccess(int res);
	void onReadSensorSBVValueSuccess(int res);
	void onAutoSensitivitySuccess(int res);
	void onSetBrightnessSuccess(int res);
	/**
	 * Progress arrives as a float, unlike the other second arguments here.
	 */
	void onGetOADProgress(int res, float progress);
	void onRemoteControlRejected(int res);
	void onAutoHardnessSBVSuccess(int res);
	void onRemoteControlAgreed(int res);
	void onOADRejected(int res);
	void onSetRideModeSuccess(int res);
	void onReadProgramState(int res);
	void onSetCruise(int res);
	void onAutoZeroSuccess(int res, boolean isJump);
	void onAutoZeroFailed(int res, boolean isJumpCurrent);
	void onSetHardnessSuccess(int res, int value);
	void onPowerCarSuccess(int res, boolean power);
	void onSetRideSpeedSuccess(int res);
	void onSetLightModeSuccess(int res);
	void onSetLightColorSuccess(int res);
	void onGasOK(int res);
	void onGasRejected(int res);
	void onAjustingOK(int res);
	void onAjustingRejected(int res);
	void onSetHardnessSBVSuccess(int res, int value);
	void onSetSensitivitySBVSuccess(int res, int value);
}
