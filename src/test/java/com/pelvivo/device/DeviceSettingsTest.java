/*
 * Tests the settings screens the dashboard opens, each against slot 2. Setup runs in a fixed
 * order: connect() writes pairing rows, starts MyBleService, requests a reconnect, and polls until
 * the connection's setup reads have been broadcast. Only then does open() build a screen, passing
 * the slot in its "choice" extra. Tests act by clicks, key presses and touches, then check the
 * SWDevice.Scooter fields, the device object, preferences, broadcasts and the topmost MyDialog.
 * Each test uses its own address, so its scooter starts from its own values.
 */
package com.pelvivo.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kl.ble.SWDevice;
import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.DeviceInfo;
import com.pelvivo.entity.DeviceTypeinfo;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.raltanex.MApplication;
import com.pelvivo.server.PelvivoServer;
import com.pelvivo.service.MyBleService;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyNumPicker;
import com.pelvivo.xiaoyi.R;

/* The settings screens (light, level, gas, third gear, sensor and SBV sensor tuning) as the dashboard opens them, slot 2. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
	/**
	 * All DB rows, reconnect requests and screen intents here use this slot.
	 */
	private static final int SLOT = 2;
	private final Application app = RuntimeEnvironment.getApplication();
	private PelvivoServer server;
	/**
	 * Set by connect() to the scooter for that test's address. It stays null in the test that
	 * never connects.
	 */
	private SWDevice.Scooter scooter;
	private SwDeviceNew device;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take any free port. Its URL goes into pelvivo.server, which
		// stopServer clears.
		server = PelvivoServer.start(0);
		System.setProperty("pelvivo.server", server.url());
	}

	@After
	public void stopServer() throws InterruptedException {
		// the service's settings thread posts its last read a second after connecting: not into the next test
		if (MyBleService.getInstance() != null)
			for (Thread t : ReflectionHelpers.<List<Thread>>getField(MyBleService.getInstance(), "sendSettingThreadList"))
				if (t != null)
					t.join(3000);
		server.stop();
		System.clearProperty("pelvivo.server");
	}

	@Test
	public void lightEffectAndColour() throws Exception {
		connect("F0:00:00:00:0A:01", "IES0", 4);
		DeviceColorActivity screen = open(DeviceColorActivity.class);
		// On opening, the screen reads the current effect, which is 1 before any change.
		assertEquals(1, scooter.lightMode);
		MyNumPicker picker = (MyNumPicker) screen.findViewById(R.id.number_pick);
		// NumberPicker.setValue does not call the change listener, so the test calls it by hand
		// with old value 1 and new value 4.
		picker.setValue(4);
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 1, 4);
		idle(0);
		// Picker position 4 is sent as light mode 7.
		assertEquals(7, scooter.lightMode);
		View wheel = screen.findViewById(R.id.colorpickview);
		// A touch two pixels inside the right edge, at half height of the colour wheel, sends
		// 0xff0000.
		touch(wheel, wheel.getWidth() - 2, wheel.getHeight() / 2);
		assertEquals(0xff0000, scooter.lightColor);
	}

	@Test
	public void levelCalibration() throws Exception {
		// calibrate() runs the whole flow. The scooter then reports that it was levelled.
		calibrate(DeviceLeveActivity.class, R.id.leve_center, R.string.device_leve_caution2);
		assertTrue(scooter.levelled);
	}

	@Test
	public void gasCalibration() throws Exception {
		calibrate(DeviceGasActivity.class, R.id.gas_center, R.string.device_gas_caution1);
		assertTrue(scooter.gasCalibrated);
	}

	@Test
	public void thirdGear() throws Exception {
		connect("F0:00:00:00:0A:04", "IES0", 4);
		Activity screen = open(DeviceThird2Activity.class);
		// Left confirms third gear: the scooter takes it, the device object's sandang becomes
		// true, and the screen closes at once.
		screen.findViewById(R.id.leve_left).performClick();
		assertTrue(scooter.third && device.sandang && screen.isFinishing());
		// A new screen is needed because the first one has finished.
		screen = open(DeviceThird2Activity.class);
		screen.findViewById(R.id.leve_right).performClick();
		assertFalse(scooter.third || device.sandang);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void sensorTuning() throws Exception {
		// Set before connect(), which looks the scooter up again by this address. It then reports
		// a zero of -12, shown as -1.2.
		SWDevice.scooter("F0:00:00:00:0A:05").zero = -12;
		connect("F0:00:00:00:0A:05", "IES0", 4);
		SensorActivity screen = open(SensorActivity.class);
		// Polled because the values come from the scooter after the screen opens.
		poll(() -> "-1.2".equals(text(screen, R.id.tv_zero)));
		assertEquals("50", text(screen, R.id.tv_sensitivity));
		// One step right takes sensitivity from 50 to 51, on the scooter and on the label.
		slide(screen, R.id.seekbar_sensitivity);
		assertEquals(51, scooter.sensitivity);
		assertEquals("51", text(screen, R.id.tv_sensitivity));
		View auto = screen.findViewById(R.id.switch_autoHardness);
		// Turning auto hardness on hides the manual hardness row.
		touch(auto, 5, 5);
		assertTrue(scooter.autoHardness);
		assertEquals(View.GONE, screen.findViewById(R.id.relative_hardness).getVisibility());
	}

	@Test
	public void sbvSensorTuningAndItsAcknowledgement() throws Exception {
		// The SBV scooter pairs as type 6 and is tuned on Sensor2Activity, which shows the
		// hardness of 40 set here.
		SWDevice.scooter("F0:00:00:00:0A:06").hardness = 40;
		connect("F0:00:00:00:0A:06", "SBV", 6);
		Sensor2Activity screen = open(Sensor2Activity.class);
		poll(() -> "40".equals(text(screen, R.id.tv_hardness)));
		slide(screen, R.id.seekbar_hardness);
		assertEquals(41, scooter.hardness);
		touch(screen.findViewById(R.id.switch_autoSensitivity), 5, 5);
		assertTrue(scooter.autoSensitivity);
		assertEquals(View.GONE, screen.findViewById(R.id.relative_sensitivity).getVisibility());
		// acknowledged: the screen stops resending, so a value the scooter takes afterwards stays
		scooter.hardness = 10;
		// A second passes with the test's value unchanged on the scooter.
		idle(1000);
		assertEquals(10, scooter.hardness);
	}

	@Test
	public void theUnusedThirdGearScreenOpens() throws Exception {
		// No rows are written, so slot 2 holds no scooter and the screen has nothing to send to.
		startService(null, 0);
		Activity screen = open(DeviceThirdActivity.class);
		screen.findViewById(R.id.radio_top).performClick();
		// Tapping an option while unconnected shows the device_un_connect dialog, and its left
		// button closes the screen.
		assertEquals(app.getString(R.string.device_un_connect), shownText());
		dialog().getLeftButton().performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theThirdGearScreenSavesItsOwnSetting() throws Exception {
		connect("F0:00:00:00:0A:09", "IES0", 4);
		MySharedPreferences prefs = MySharedPreferences.getInstance(app);
		// The cruise setting is saved true first, so the test can show the third-gear choice
		// leaves it alone.
		prefs.saveModelOpen(true);
		open(DeviceThirdActivity.class).findViewById(R.id.radio_down).performClick();
		assertFalse(prefs.getThirdOpen()); // saved under its own key: the cruise setting stays
		assertTrue(prefs.getModelOpen());
	}

	@Test
	public void autoZeroAndCalibrationsFailWhileSomeoneRides() throws Exception {
		connect("F0:00:00:00:0A:08", "IES0", 4);
		// With someone on the scooter, auto zero must refuse and leave the zero at -12.
		scooter.rider = true;
		scooter.zero = -12;
		SensorActivity screen = open(SensorActivity.class);
		// The auto-zero button is found by its label among the layout's direct children.
		Button autoZero = button(screen, "Auto zero");
		autoZero.performClick();
		// The right button of the confirmation dialog starts auto zero.
		dialog().getRighrButton().performClick();
		poll(() -> app.getString(R.string.get_off_car).equals(shownText()));
		assertEquals(-12, scooter.zero);
		dialog().getLeftButton().performClick();
		scooter.rider = false;
		// With the rider off, the same steps succeed: steering_sensor_ok is shown and the zero
		// becomes 0.
		autoZero.performClick();
		dialog().getRighrButton().performClick();
		poll(() -> app.getString(R.string.steering_sensor_ok).equals(shownText()));
		assertEquals(0, scooter.zero);
		dialog().getLeftButton().performClick();
		// With v_1 raised to 300, gas calibration is refused with device_leve_no_use and the
		// scooter is not marked calibrated.
		scooter.v_1 = 300;
		open(DeviceGasActivity.class).findViewById(R.id.gas_center).performClick();
		poll(() -> app.getString(R.string.device_leve_no_use).equals(shownText()));
		assertFalse(scooter.gasCalibrated);
	}

	/* Start, confirm, the 5 s bar, then the success dialog closes the screen and the dashboard. */
	private void calibrate(Class<? extends Activity> c, int start, int caution) throws Exception {
		// Gas uses address 0A:03 and level 0A:02, so the two calibration tests never share a
		// scooter.
		connect("F0:00:00:00:0A:" + (start == R.id.gas_center ? "03" : "02"), "IES0", 4);
		Activity screen = open(c);
		screen.findViewById(start).performClick();
		// The caution text changes only once the scooter answers the start, so it is polled.
		poll(() -> app.getString(caution).equals(text(screen, R.id.tv_leve_caution)));
		View confirm = screen.findViewById(R.id.leve_left);
		assertEquals(View.VISIBLE, confirm.getVisibility());
		confirm.performClick();
		// poll advances the looper 50 ms at a time, enough for the 5 s bar to run out and the
		// success dialog to appear.
		poll(() -> app.getString(R.string.device_leve_sucess).equals(shownText()));
		dialog().getLeftButton().performClick();
		assertTrue(screen.isFinishing());
		// The dashboard is told to close by this broadcast. Any copy sent during the test counts.
		assertTrue(sent(DeviceInfosActivity.DEVICEINFOSEXITT));
	}

	/* MyBleService, restoring slot SLOT from the DB rows pairing leaves (none when mac is null). */
	private void startService(String mac, int type) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		DBRecord db = new DBRecord(app);
		db.open();
		db.insertZiDuan(); // as WelcomeActivity does on first start
		// With mac null only the base rows exist, so the service restores slot 2 empty.
		if (mac != null) {
			db.insertDeviceInfos(new DeviceInfo(SLOT, 0, 0, "", mac, "Mine", ""));
			db.insertDeviceTypeInfo(new DeviceTypeinfo(SLOT, type, 0));
		}
		db.close();
		Robolectric.buildService(MyBleService.class).create();
		// The slot-2 object from MApplication, whose fields the tests read and set directly.
		device = ((MApplication) app).swDevicesList.get(SLOT);
	}

	/* The stand-in scooter at mac, paired in the slot of the type its hardware maps to, connected on a reconnect request. */
	private void connect(String mac, String hVersion, int type) throws Exception {
		scooter = SWDevice.scooter(mac);
		scooter.hVersion = hVersion;
		BluetoothDevice bd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		// Every GATT connection to this address reports connected at once.
		shadowOf(bd).setGattConnectionInterceptor(g -> shadowOf(g).notifyConnection(mac));
		startService(mac, type);
		app.sendBroadcast(new Intent(MyBleService.ACTION_RECONNECT_CHOICE).putExtra(MyBleService.CHOICE, SLOT));
		// An IES0 scooter's setup ends with a sensor-value read, any other with a device-info
		// read. Waiting for that broadcast means the values the screens show have been read.
		String last = hVersion.contains("IES0") ? MyBleService.ACTION_ReadSensorValueSuccess : MyBleService.ACTION_ReadDeviceInfo;
		poll(() -> device.isConnected() && sent(last));
	}

	private <T extends Activity> T open(Class<T> c) {
		T screen = Robolectric.buildActivity(c, new Intent(app, c).putExtra("choice", SLOT)).setup().get();
		// Runs what the screen posted while starting, without moving the clock.
		idle(0);
		return screen;
	}

	/* The user moves the slider one step right (keyboard), then lets go. */
	private void slide(Activity screen, int id) {
		SeekBar bar = (SeekBar) screen.findViewById(id);
		// A DPAD_RIGHT key-down steps a SeekBar without a drag. The 200 ms let the change and what
		// it sends run.
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		idle(200);
	}

	private static void touch(View v, float x, float y) {
		// Both events share the current uptime as down time. The UP follows 50 ms later in event
		// time, well short of a long press.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(200);
	}

	private static Button button(Activity screen, String label) {
		// Looks only at the direct children of the layout's root view, not deeper. Returns null
		// when no Button has exactly this label.
		ViewGroup g = (ViewGroup) screen.findViewById(android.R.id.content);
		g = (ViewGroup) g.getChildAt(0);
		for (int i = 0; i < g.getChildCount(); i++)
			if (g.getChildAt(i) instanceof Button && label.equals(((Button) g.getChildAt(i)).getText().toString()))
				return (Button) g.getChildAt(i);
		return null;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean sent(String action) {
		// Scans every broadcast sent so far in the test, so an earlier one with the same action
		// also counts.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				return true;
		return false;
	}

	private static MyDialog dialog() {
		// Searches newest first and skips dismissed dialogs and other dialog types. After a dialog
		// is closed, the next older MyDialog still showing is returned, or null.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof MyDialog && shown.get(i).isShowing())
				return (MyDialog) shown.get(i);
		return null;
	}

	private static String shownText() {
		MyDialog d = dialog();
		// Returns null when no MyDialog is showing, so a poll comparing it with equals just keeps
		// waiting.
		return d == null ? null : ((TextView) d.findViewById(R.id.text_content)).getText().toString();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void poll(BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of 50 ms looper time plus 20 ms real sleep, about 10 s of looper time
		// in all. It then fails if the condition is still false.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			idle(50);
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}
}
