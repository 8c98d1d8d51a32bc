/* Stand-in for the scooter's vendor BLE SDK and the scooter itself (not served by any registry): connects through
   BluetoothDevice.connectGatt, keeps a simulated scooter per Bluetooth address that each command changes and each read
   returns, and answers through DeviceListener (res = location) on the main thread. */
package com.kl.ble;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SWDevice {
	public enum RideMode { RideMode_Comfot, RideMode_Sport }
	public enum RideSpeedMode { RideSpeed_Child, RideSpeed_Adult }
	public enum RideCruise { RideMode_Open, RideMode_Close }

	/* The scooter at one address. Readings no command sets (serial .. rider) are for a run or a test to set. */
	public static class Scooter {
		public String serial = "F0_FastWheel", hVersion = "IES0", sVersion = "V1.0";
		public byte programState;
		public int battery = 100, v_1, coolingT = 250, newLegend, totalLegend, error;
		public boolean rider;
		public int brightness, lightMode, lightColor, sensitivity = 50, hardness = 50, zero, alert, finds;
		public RideMode rideMode = RideMode.RideMode_Comfot;
		public RideSpeedMode speedMode = RideSpeedMode.RideSpeed_Adult;
		public boolean cruise, third, power, locked, autoSensitivity, autoHardness, levelled, gasCalibrated, remote;
		public int fwd, turn, limit;
		public byte[] image, image2;
	}

	private static final Map<String, Scooter> scooters = new HashMap<String, Scooter>();
	static final int OAD_MAX = 256 * 1024;

	public static synchronized Scooter scooter(String address) {
		Scooter s = scooters.get(address);
		if (s == null)
			scooters.put(address, s = new Scooter());
		return s;
	}

	public String _id = "", hVersion = "", sVersion = "";
	public byte programState;
	public int battery = -1, coolingT, v_1, newLegend, totalLegend, brightness, error;
	public boolean dingsu, sandang, zhuli, suoche, powerCar, lockCar;
	public int sensor_sensitivity, sensor_hardness, sensor_zero;
	public boolean autoSensitivity, autoHardness;
	public int OAD_STEP;

	private final Context context;
	private final int location;
	private final Handler main = new Handler(Looper.getMainLooper());
	private DeviceListener listener;
	private BluetoothDevice bluetoothDevice;
	private volatile BluetoothGatt gatt;
	private volatile Link link;
	private volatile boolean linked;
	private int sleepInterval = 35;
	private volatile Runnable oad;

	public SWDevice(Context context, int location) {
		this.context = context;
		this.location = location;
	}

	public SWDevice(Context context, int location, BluetoothDevice bluetoothDevice, DeviceListener listener) {
		this(context, location);
		this.bluetoothDevice = bluetoothDevice;
		this.listener = listener;
	}

	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (link != this)
				return;
			gatt = g;
			final boolean up = newState == BluetoothProfile.STATE_CONNECTED;
			linked = up;
			if (!up)
				stopOAD();
			final BluetoothDevice d = g.getDevice();
			ack(l -> {
				if (up)
					l.onConnected(location, d);
				else
					l.onDisconnected(location, d);
			});
		}
	}

	private interface Ack { void to(DeviceListener l); }

	private void ack(Ack a) {
		main.post(() -> {
			if (listener != null)
				a.to(listener);
		});
	}

	/* The scooter at the other end of the link, or null when not connected (commands are then lost). */
	private Scooter s() {
		BluetoothGatt g = gatt;
		return linked && g != null ? scooter(g.getDevice().getAddress()) : null;
	}

	private static boolean busy(Scooter s) {
		return s.rider || s.v_1 != 0;
	}

	public void setDeviceListener(DeviceListener listener) {
		this.listener = listener;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}

	public boolean connectGatt() {
		close();
		if (bluetoothDevice == null)
			return false;
		link = new Link();
		BluetoothGatt g = bluetoothDevice.connectGatt(context, false, link);
		if (g != null)
			gatt = g;
		return g != null;
	}

	public boolean justConnect() {
		return gatt != null && link != null && gatt.connect();
	}

	public boolean connect() {
		return justConnect() || connectGatt();
	}

	public void disconnect() {
		if (gatt != null)
			gatt.disconnect();
	}

	/* Drops the link without a callback and forgets the Bluetooth device. */
	public void remove() {
		close();
		bluetoothDevice = null;
	}

	private void close() {
		BluetoothGatt g = gatt;
		link = null;
		linked = false;
		gatt = null;
		stopOAD();
		if (g != null) {
			g.disconnect();
			g.close();
		}
	}

	public boolean readRssi() {
		BluetoothGatt g = gatt;
		return linked && g != null && g.readRemoteRssi();
	}

	public void discoveryService() {
		if (gatt != null)
			gatt.discoverServices();
	}

	/* A command: changes the scooter at the other end of the link, then acknowledges (a == null: no acknowledgement). */
	private boolean cmd(Consumer<Scooter> change, Ack a) {
		Scooter s = s();
		if (s == null)
			return false;
		change.accept(s);
		if (a != null)
			ack(a);
		return true;
	}

	public void sendToDevice(int value) {
		cmd(s -> s.alert = value, null);
	}

	public boolean readProgramState() {
		return cmd(s -> {
			programState = s.programState;
			hVersion = s.hVersion;
			sVersion = s.sVersion;
		}, l -> l.onReadProgramState(location));
	}

	public void readDeviceInfo() {
		cmd(s -> {
			programState = s.programState;
			hVersion = s.hVersion;
			sVersion = s.sVersion;
			_id = s.serial;
			totalLegend = s.totalLegend;
			brightness = s.brightness;
			dingsu = s.cruise;
			sandang = s.third;
			dynamic(s);
		}, l -> l.onReadDeviceInfo(location));
	}

	public void readDynamicInfo() {
		cmd(this::dynamic, l -> l.onReadDynamicInfo(location));
	}

	private void dynamic(Scooter s) {
		battery = s.battery;
		v_1 = s.v_1;
		coolingT = s.coolingT;
		newLegend = s.newLegend;
		error = s.error;
		zhuli = powerCar = s.power;
		suoche = lockCar = s.locked;
	}

	private void sensors(Scooter s) {
		sensor_sensitivity = s.sensitivity;
		sensor_hardness = s.hardness;
		sensor_zero = s.zero;
		autoSensitivity = s.autoSensitivity;
		autoHardness = s.autoHardness;
	}

	public void readSensor() {
		cmd(this::sensors, l -> l.onReadSensorValueSuccess(location));
	}

	public void readSensor_2() {
		cmd(this::sensors, l -> l.onReadSensorValueSuccess_2(location));
	}

	public void readSensorSBV() {
		cmd(this::sensors, l -> l.onReadSensorSBVValueSuccess(location));
	}

	public void readSensorSBV_2() {
		cmd(this::sensors, l -> l.onReadSensorSBVValueSuccess_2(location));
	}

	public void setSensitivity(int value) {
		cmd(s -> s.sensitivity = sensor_sensitivity = value, l -> l.onSetSensitivitySuccess(location, value));
	}

	public void setSensitivitySBV(int value) {
		cmd(s -> s.sensitivity = sensor_sensitivity = value, l -> l.onSetSensitivitySBVSuccess(location, value));
	}

	public void setHardness(int value) {
		cmd(s -> s.hardness = sensor_hardness = value, l -> l.onSetHardnessSuccess(location, value));
	}

	public void setHardnessSBV(int value) {
		cmd(s -> s.hardness = sensor_hardness = value, l -> l.onSetHardnessSBVSuccess(location, value));
	}

	public void setZero(int value) {
		cmd(s -> s.zero = sensor_zero = value, l -> l.onSetZeroSuccess(location, value));
	}

	public void sendAutoSensitivity(boolean on) {
		cmd(s -> s.autoSensitivity = autoSensitivity = on, l -> l.onAutoSensitivitySuccess(location));
	}

	public void sendSteeringSensitivity(boolean on) {
		cmd(s -> s.autoSensitivity = autoSensitivity = on, l -> l.onSteeringSensitivitySuccess(location));
	}

	public void sendAutoHardness(boolean on) {
		cmd(s -> s.autoHardness = autoHardness = on, l -> l.onAutoHardnessSuccess(location));
	}

	public void sendAutoHardnessSBV(boolean on) {
		cmd(s -> s.autoHardness = autoHardness = on, l -> l.onAutoHardnessSBVSuccess(location));
	}

	/* start: zero the level sensor, refused while someone stands on the scooter or it moves; !start ends it. */
	public void sendAutoZero(boolean start) {
		cmd(s -> {
			if (start && busy(s)) {
				ack(l -> l.onAutoZeroFailed(location, true));
				return;
			}
			if (start)
				s.zero = sensor_zero = 0;
			ack(l -> l.onAutoZeroSuccess(location, start));
		}, null);
	}

	public void setBrightness(int value) {
		cmd(s -> s.brightness = brightness = value, l -> l.onSetBrightnessSuccess(location));
	}

	public void setRideMode(RideMode mode) {
		cmd(s -> s.rideMode = mode, l -> l.onSetRideModeSuccess(location));
	}

	public void setRideSpeedMode(RideSpeedMode mode) {
		cmd(s -> s.speedMode = mode, l -> l.onSetRideSpeedSuccess(location));
	}

	public void setCruiseMode(RideCruise cruise) {
		cmd(s -> s.cruise = dingsu = cruise == RideCruise.RideMode_Open, l -> l.onSetCruise(location));
	}

	public void setThirdMode2() {
		cmd(s -> s.third = sandang = true, null);
	}

	public void setThirdMode3() {
		cmd(s -> s.third = sandang = false, null);
	}

	public void powerCar(boolean on) {
		cmd(s -> s.power = zhuli = powerCar = on, l -> l.onPowerCarSuccess(location, on));
	}

	public void lockCar(boolean locked) {
		cmd(s -> s.locked = suoche = lockCar = locked, l -> l.onLockCarSuccess(location, locked));
	}

	public void findCar() {
		cmd(s -> s.finds++, null);
	}

	public void setLightMode(int mode) {
		cmd(s -> s.lightMode = mode, l -> l.onSetLightModeSuccess(location));
	}

	public void setLightColorWithRGB(int r, int g, int b) {
		cmd(s -> s.lightColor = (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff), l -> l.onSetLightColorSuccess(location));
	}

	/* Refused while someone stands on the scooter. */
	public void startRemoteControl() {
		cmd(s -> {
			boolean ok = s.remote = !s.rider;
			ack(l -> {
				if (ok)
					l.onRemoteControlAgreed(location);
				else
					l.onRemoteControlRejected(location);
			});
		}, null);
	}

	public void stopRemoteControl() {
		cmd(s -> {
			s.remote = false;
			s.fwd = s.turn = 0;
		}, l -> l.onStopRemoteControlSuccess(location));
	}

	public void sendRemoteControlCMD(int fwd, int turn, int speed) {
		cmd(s -> {
			if (s.remote) {
				s.fwd = fwd;
				s.turn = turn;
				s.limit = speed;
			}
		}, null);
	}

	/* Calibrations start only while nobody stands on the scooter and it stands still. */
	public void sendGasStart() {
		cmd(s -> {
			boolean ok = !busy(s);
			ack(l -> {
				if (ok)
					l.onGasOK(location);
				else
					l.onGasRejected(location);
			});
		}, null);
	}

	public void sendGasOK() {
		cmd(s -> s.gasCalibrated = true, null);
	}

	public void sendAjustingStart() {
		cmd(s -> {
			boolean ok = !busy(s);
			ack(l -> {
				if (ok)
					l.onAjustingOK(location);
				else
					l.onAjustingRejected(location);
			});
		}, null);
	}

	public void sendAjustingOK() {
		cmd(s -> s.levelled = true, null);
	}

	/* True when a firmware built for hardware hversion fits this scooter. */
	public boolean isSupportVersion(String hversion) {
		return hversion != null && hversion.length() > 0 && hversion.equals(hVersion);
	}

	public void setSleepInterval(int ms) {
		sleepInterval = ms;
	}

	/* Writes the image(s) in 100 steps of sleepInterval ms from OAD_STEP on; empty or oversized images are rejected. */
	public void startOAD(final byte[] image, final byte[] image2) {
		stopOAD();
		final Scooter s = s();
		if (s == null) {
			ack(l -> l.onOADFailed(location));
			return;
		}
		if (image == null || image.length == 0 || image.length > OAD_MAX || image2 != null
				&& (image2.length == 0 || image2.length > OAD_MAX)) {
			ack(l -> l.onOADRejected(location));
			return;
		}
		oad = new Runnable() {
			@Override
			public void run() {
				if (oad != this)
					return;
				int step = OAD_STEP++;
				if (step >= 100) {
					s.image = image;
					s.image2 = image2;
					// the images of the server stand-in start with "PVFW <hversion> <sversion>": the scooter now runs that version
					String[] head = new String(image, 0, Math.min(64, image.length)).split("[ \n]");
					if (head.length > 2 && head[0].equals("PVFW"))
						s.sVersion = head[2];
					s.programState = programState = 0;
					oad = null;
				} else
					main.postDelayed(this, sleepInterval);
				float progress = step >= 100 ? 1f : (step + 0.5f) / 100;
				if (listener != null)
					listener.onGetOADProgress(location, progress);
			}
		};
		main.post(oad);
	}

	public void stopOAD() {
		Runnable r = oad;
		oad = null;
		if (r != null)
			main.removeCallbacks(r);
	}
}
