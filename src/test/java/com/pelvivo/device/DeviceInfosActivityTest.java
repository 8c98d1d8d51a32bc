/*
 * Drives the scooter dashboard (DeviceInfosActivity) and its remote-control screen end to end
 * under Robolectric. Each test pairs a scooter in slot 0 by writing DB rows, starts MyBleService,
 * asks it to reconnect, and only then opens the dashboard. The tests act through clicks, touches
 * and seek-bar moves. They check three things: the widgets, the fields of the SWDevice.Scooter
 * object that the commands reach, and the slot-0 preferences the screen saves. Time moves only
 * through run() and until(), which step the main looper, and until() also sleeps so the service's
 * threads can progress.
 */
package com.pelvivo.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kl.ble.SWDevice;
import com.kl.ble.SWDevice.RideMode;
import com.kl.ble.SWDevice.RideSpeedMode;
import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.DeviceInfo;
import com.pelvivo.entity.DeviceTypeinfo;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.raltanex.MApplication;
import com.pelvivo.server.PelvivoServer;
import com.pelvivo.service.MyBleService;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.xiaoyi.R;

/* The scooter dashboard driven through MyBleService and the scooter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfosActivityTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own address: the first is
	 * 00:11:22:33:88:01, the second 00:11:22:33:88:02, and so on in two hex digits.
	 */
	private static int macs;
	private final Application app = RuntimeEnvironment.getApplication();
	private final String mac = String.format("00:11:22:33:88:%02X", ++macs);
	/**
	 * Fetched for this test's address before setUp runs, so setUp and the test itself can set
	 * readings before connect().
	 */
	private final SWDevice.Scooter scooter = SWDevice.scooter(mac);
	private PelvivoServer server;
	private MyBleService service;
	private SwDeviceNew device;
	private BluetoothDevice bt;
	private ActivityController<DeviceInfosActivity> screen;

	@Before
	public void setUp() throws Exception {
		ShadowChoreographer.setPaused(true); // the gauge animates on every reading: frames only as time passes
		// Port 0 lets the server take any free port. Its URL is published in the pelvivo.server
		// system property, which tearDown clears again.
		server = PelvivoServer.start(0);
		System.setProperty("pelvivo.server", server.url());
		// These are the readings every test starts from. The dashboard expects 80%, a total of
		// 100000 + 12345 = 112345 shown as 112.3, and a trip of 12345 shown as 12.3.
		scooter.battery = 80;
		scooter.v_1 = 5000; // 18 km/h
		scooter.totalLegend = 100000;
		scooter.newLegend = 12345;
	}

	@After
	public void tearDown() throws InterruptedException {
		// the service's settings thread posts its last read a second after connecting: not into the next test
		if (MyBleService.getInstance() != null)
			for (Thread t : ReflectionHelpers.<List<Thread>>getField(MyBleService.getInstance(), "sendSettingThreadList"))
				if (t != null)
					t.join(3000);
		server.stop();
		System.clearProperty("pelvivo.server");
	}

	/* The scooter paired in slot 0 (DB rows as pairing leaves them), connected by the service on a reconnect request. */
	private void connect(String hVersion, int type) {
		// Set before connecting, because the version the scooter reports decides which buttons the
		// dashboard builds (see layoutChosenByHardwareVersion).
		scooter.hVersion = hVersion;
		// BLE is declared present and the adapter turned on, so the service has a radio to connect
		// through.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		bt = adapter.getRemoteDevice(mac);
		// Every GATT connection to this address reports connected at once, including the reconnect
		// after the drop in the first test.
		shadowOf(bt).setGattConnectionInterceptor(g -> shadowOf(g).notifyConnection(mac));
		DBRecord db = new DBRecord(app);
		db.open();
		db.insertZiDuan(); // as WelcomeActivity does on first start
		// The alias "Mine" is what the dashboard title shows. The type row gives the slot its
		// product type.
		db.insertDeviceInfos(new DeviceInfo(0, 0, 0, "", mac, "Mine", ""));
		db.insertDeviceTypeInfo(new DeviceTypeinfo(0, type, 0));
		db.close();
		// Created only after the rows exist, so the service restores slot 0 from them into
		// MApplication.swDevicesList.
		service = Robolectric.buildService(MyBleService.class).create().get();
		device = ((MApplication) app).swDevicesList.get(0);
		app.sendBroadcast(new Intent(MyBleService.ACTION_RECONNECT_CHOICE).putExtra(MyBleService.CHOICE, 0));
		// A non-empty _id means the first read after connecting has come back, not just the link.
		until(() -> device.isConnected() && !device._id.isEmpty());
		// Drops the activities started while connecting, so getNextStartedActivity later sees only
		// what the test's own taps started.
		shadowOf(app).clearNextStartedActivities();
	}

	/* The dashboard as DeviceActivity opens it for slot 0, after its first readings. */
	private DeviceInfosActivity open() {
		screen = Robolectric.buildActivity(DeviceInfosActivity.class,
				new Intent(app, DeviceInfosActivity.class).putExtra(DeviceActivity.CHOICE_DEVICE, 0)).setup();
		// 600 ms lets the first readings arrive and reach the texts before the test reads them.
		run(600);
		return screen.get();
	}

	/* Lets ms of time pass, in 10 ms steps as frames and tasks would come. */
	private static void run(long ms) {
		// run(600) means 60 advances of 10 ms, each running only the tasks that became due in that
		// slice.
		for (long t = 0; t < ms; t += 10)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/**
	 * Waits for work on other threads: up to 500 rounds, each running the main looper's due tasks
	 * and then sleeping 20 ms of real time (about 10 s in all). It fails through assertTrue if the
	 * condition still doesn't hold.
	 */
	private static void until(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue(done.getAsBoolean());
		// One more idle, so whatever the last round posted to the main thread has run before the
		// test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// The 300 ms let what the tap sends, and the screen update it leads to, finish before the
		// caller checks.
		run(300);
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time, event time and meta state are all 0. Each call is one event, so callers send
		// DOWN, MOVE and UP themselves.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private MySharedPreferences slot() {
		// Preferences of slot 0, where the dashboard keeps its settings and distance counters.
		return MySharedPreferences.getInstance(app, 0);
	}

	@Test
	public void dashboardShowsTheReadingsAndReconnects() {
		connect("IES0", 4);
		DeviceInfosActivity a = open();
		assertEquals("Mine", text(a, R.id.deviceinfos_title));
		// 18.0 comes from v_1 = 5000 and 80% from the battery. 25°C is what the scooter reports,
		// since setUp sets no temperature.
		assertEquals("18.0", text(a, R.id.tv_speed));
		assertEquals("(km/h)", text(a, R.id.miles));
		assertEquals("80%", text(a, R.id.tv_battery));
		assertEquals("25°C", text(a, R.id.tv_temperature));
		assertEquals("112.3", text(a, R.id.tv_allways));
		assertEquals("12.3", text(a, R.id.tv_nowways));
		// The total is also saved to the slot's preferences: 100000 + 12345 = 112345.
		assertEquals(112345, slot().getAllWays());

		// The newest GATT is the live connection. After it drops, a GATT list longer than one
		// proves the service made a new connection.
		BluetoothGatt gatt = shadowOf(bt).getBluetoothGatts().get(shadowOf(bt).getBluetoothGatts().size() - 1);
		shadowOf(gatt).notifyDisconnection(mac);
		until(() -> device.isConnected() && shadowOf(bt).getBluetoothGatts().size() > 1);
		// A changed battery shows within 600 ms, so readings keep being polled over the new link.
		scooter.battery = 60;
		run(600);
		assertEquals("60%", text(a, R.id.tv_battery));
	}

	@Test
	public void headlightBrightnessAndOff() {
		connect("IES0", 4);
		DeviceInfosActivity a = open();
		CompoundButton light = (CompoundButton) a.findViewById(R.id.radio_light);
		assertFalse(light.isChecked());
		// The first tap opens the brightness popup instead of switching the light.
		click(a, R.id.radio_light);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		((SeekBar) popup.getContentView().findViewById(R.id.seek_bar)).setProgress(60);
		run(300);
		// Slider value 60 is sent as brightness 60, saved in the slot under getBatteryValue, and
		// ticks the light button.
		assertEquals(60, scooter.brightness);
		assertEquals(60, slot().getBatteryValue());
		assertTrue(light.isChecked());
		click(a, R.id.radio_light); // closes the popup
		assertFalse(popup.isShowing());
		assertTrue(light.isChecked());
		// With the popup closed, the next tap switches the light off: brightness 0 and the button
		// unticked.
		click(a, R.id.radio_light);
		assertEquals(0, scooter.brightness);
		assertFalse(light.isChecked());
	}

	@Test
	public void rideModeComfortOrSport() {
		connect("IES0", 4);
		DeviceInfosActivity a = open();
		// The mode button opens the two-choice panel, whose top and bottom buttons are relabelled
		// for each feature.
		click(a, R.id.radio_model);
		assertEquals(View.VISIBLE, a.findViewById(R.id.relate_all_two).getVisibility());
		assertEquals("Comfort", text(a, R.id.radio_top));
		assertEquals("Sport", text(a, R.id.radio_down));
		click(a, R.id.radio_down);
		assertEquals(RideMode.RideMode_Sport, scooter.rideMode);
		assertFalse(slot().getModelComfort());
		// Tapping the panel itself hides it again.
		click(a, R.id.relate_all_two);
		assertEquals(View.GONE, a.findViewById(R.id.relate_all_two).getVisibility());
	}

	@Test
	public void speedModeChildOrAdultStopsAtItsAcknowledgement() {
		connect("IES0", 4);
		slot().saveModelComfort(true);
		slot().saveModelChild(false);
		DeviceInfosActivity a = open();
		click(a, R.id.radio_model); // its Comfort ticks the button Child is on
		// Cleared so the next check shows that opening the speed panel itself sends the saved
		// mode. That mode is Adult, since Child was saved false.
		scooter.speedMode = null;
		click(a, R.id.radio_speed);
		assertEquals("Child", text(a, R.id.radio_top));
		assertTrue(((CompoundButton) a.findViewById(R.id.radio_down)).isChecked());
		assertFalse(slot().getModelChild());
		assertTrue(slot().getModelComfort());
		assertEquals(RideSpeedMode.RideSpeed_Adult, scooter.speedMode);
		// Choosing Child sends it and saves it in the slot.
		click(a, R.id.radio_top);
		assertEquals(RideSpeedMode.RideSpeed_Child, scooter.speedMode);
		assertTrue(slot().getModelChild());
		scooter.speedMode = RideSpeedMode.RideSpeed_Adult; // acknowledged: not sent again
		run(1000);
		assertEquals(RideSpeedMode.RideSpeed_Adult, scooter.speedMode);
	}

	@Test
	public void cruiseOnAndOff() {
		connect("IES0", 4);
		DeviceInfosActivity a = open();
		CompoundButton cruise = (CompoundButton) a.findViewById(R.id.radio_cruise);
		// The cruise panel labels its top button On, and tapping the cruise button already
		// switches cruise on.
		click(a, R.id.radio_cruise);
		assertEquals("On", text(a, R.id.radio_top));
		assertTrue(scooter.cruise);
		assertTrue(cruise.isChecked());
		click(a, R.id.radio_down);
		assertFalse(scooter.cruise);
		assertFalse(cruise.isChecked());
		// Off is also saved to the slot as getModelOpen false.
		assertFalse(slot().getModelOpen());
	}

	@Test
	public void powerAssistOnAndOff() {
		connect("IES0", 4);
		DeviceInfosActivity a = open();
		CompoundButton help = (CompoundButton) a.findViewById(R.id.radio_help);
		click(a, R.id.radio_help);
		assertTrue(scooter.power);
		click(a, R.id.radio_help);
		// After the second tap the test waits a full second before expecting power off on the
		// scooter.
		run(1000);
		assertFalse(scooter.power);
		assertFalse(help.isChecked());
	}

	@Test
	public void lockAndUnlock() {
		connect("IES0", 4);
		DeviceInfosActivity a = open();
		CompoundButton lock = (CompoundButton) a.findViewById(R.id.radio_lock);
		click(a, R.id.radio_lock);
		// Lock and unlock each get a second to reach the scooter before the checks.
		run(1000);
		assertTrue(scooter.locked);
		assertTrue(lock.isChecked());
		click(a, R.id.radio_lock);
		run(1000);
		assertFalse(scooter.locked);
		assertFalse(lock.isChecked());
	}

	@Test
	public void findTheScooter() {
		connect("IES0", 4);
		DeviceInfosActivity a = open();
		click(a, R.id.radio_looking);
		// One tap sends exactly one find command.
		assertEquals(1, scooter.finds);
	}

	@Test
	public void remoteControlJoystickSpeedLimitAndBack() {
		connect("IES0", 4);
		DeviceInfosActivity a = open();
		// Entering remote control puts the scooter in remote mode and starts
		// DeviceControlActivity, which the test builds from the started intent.
		click(a, R.id.radio_control);
		assertTrue(scooter.remote);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(DeviceControlActivity.class.getName(), started.getComponent().getClassName());
		DeviceControlActivity c = Robolectric.buildActivity(DeviceControlActivity.class, started).setup().get();
		run(800);
		// The control screen shows the current speed, 18, without a decimal.
		assertEquals("18", text(c, R.id.tv_num));

		View stick = c.dragview;
		// Dragging from (10, 10) to (10, -20) is straight up: the forward value is positive and
		// there is no turn, since x is unchanged.
		touch(stick, MotionEvent.ACTION_DOWN, 10, 10);
		touch(stick, MotionEvent.ACTION_MOVE, 10, -20);
		run(300);
		assertTrue(scooter.fwd > 0);
		assertEquals(0, scooter.turn);
		// Releasing the stick sets forward motion back to 0.
		touch(stick, MotionEvent.ACTION_UP, 10, -20);
		run(300);
		assertEquals(0, scooter.fwd);

		// Dragging the limit button far right (x = 10000) pins it at its top: limit 100, labelled
		// 7.0km/h.
		touch(c.button, MotionEvent.ACTION_DOWN, 0, 0);
		touch(c.button, MotionEvent.ACTION_MOVE, 10000, -5);
		run(300);
		assertEquals(100, scooter.limit);
		assertEquals("7.0km/h", c.button.getText().toString());

		((ViewGroup) c.findViewById(R.id.r1)).getChildAt(0).performClick();
		run(600);
		// The first child of r1 closes the control screen and takes the scooter out of remote
		// mode.
		assertTrue(c.isFinishing());
		assertFalse(scooter.remote);
		scooter.remote = true; // stop acknowledged: not sent again
		run(1000);
		assertTrue(scooter.remote);
	}

	@Test
	public void layoutChosenByHardwareVersion() {
		connect("IES0", 4);
		// Each case pairs a hardware version with the space-separated names of the buttons its
		// layout must have. Any name left out must be absent.
		String[][] cases = { { "X1", "cruise looking" }, { "EVA", "" }, { "SBU", "" }, { "RING", "" }, { "SHB", "cruise" },
				{ "IES0", "cruise looking third sensor" }, { "IES6", "cruise looking third" }, { "SBV", "cruise looking sensor2" } };
		int[] ids = { R.id.radio_cruise, R.id.radio_looking, R.id.radio_third, R.id.radio_sensor, R.id.radio_sensor2 };
		String[] names = { "cruise", "looking", "third", "sensor", "sensor2" };
		for (String[] c : cases) {
			// Set on the device object too, so the next screen sees the version without
			// reconnecting.
			device.hVersion = scooter.hVersion = c[0];
			DeviceInfosActivity a = open();
			// Names are matched with a space on each side, so "sensor" is not found inside
			// "sensor2": " cruise looking sensor2 " contains " sensor2 " but not " sensor ".
			for (int i = 0; i < ids.length; i++)
				assertEquals(c[0] + " " + names[i], (" " + c[1] + " ").contains(" " + names[i] + " "), a.findViewById(ids[i]) != null);
			if (c[0].equals("SBV")) { // SBV: the light is on/off only
				click(a, R.id.radio_light);
				// A single tap sends full brightness, 100, with no popup.
				assertEquals(100, scooter.brightness);
			}
			// Each screen is torn down before the next case, and open() replaces screen with the
			// new one.
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void milesWhenSetToMiles() {
		// The app-wide preferences (no slot) hold the unit switch, and false selects miles.
		MySharedPreferences.getInstance(app).saveMiSwich(false);
		connect("IES0", 4);
		DeviceInfosActivity a = open();
		assertEquals("(mile/h)", text(a, R.id.miles));
		assertEquals("(mi)", text(a, R.id.all_miles));
		// The same readings as in the km test, converted: 18 km/h shows as 11.18, the 112.3 km
		// total as 69.8 and the 12.3 km trip as 7.6.
		assertEquals("11.18", text(a, R.id.tv_speed));
		assertEquals("69.8", text(a, R.id.tv_allways));
		assertEquals("7.6", text(a, R.id.tv_nowways));
	}

	@Test
	public void commandResentUntilAcknowledged() {
		connect("IES0", 4);
		DeviceInfosActivity a = open();
		device.setDeviceListener(null); // acknowledgements lost
		click(a, R.id.radio_model);
		click(a, R.id.radio_down);
		// The command reaches the scooter once, even without an acknowledgement.
		assertEquals(RideMode.RideMode_Sport, scooter.rideMode);
		// Finding Sport again 300 ms after overwriting it shows that the unacknowledged command
		// was resent.
		scooter.rideMode = RideMode.RideMode_Comfot;
		run(300);
		assertEquals(RideMode.RideMode_Sport, scooter.rideMode);
		device.setDeviceListener(service);
		// With the listener back, 400 ms lets an acknowledgement land. After that, a value the
		// test writes is left alone for a full second.
		run(400);
		scooter.rideMode = RideMode.RideMode_Comfot;
		run(1000);
		assertEquals(RideMode.RideMode_Comfot, scooter.rideMode);
	}

	@Test
	public void errorCodeDialogAndNoInfoDialog() {
		// Set before connecting, so the first readings carry error 3 and the dashboard shows its
		// message in a dialog.
		scooter.error = 3;
		connect("IES0", 4);
		DeviceInfosActivity a = open();
		TextView content = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_content);
		assertEquals(a.getString(R.string.error_3), content.getText().toString());
		// The left button dismisses the error dialog without closing the dashboard.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_mydialog_left).performClick();
		assertFalse(a.isFinishing());

		screen.pause().stop().destroy();
		device.setDeviceListener(null); // the scooter stays silent
		// With no answers for six seconds, the dashboard shows a dialog that has an OK button but
		// no text_content view, unlike the error dialog.
		open();
		run(6000);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.button_ok));
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.text_content));
	}
}
