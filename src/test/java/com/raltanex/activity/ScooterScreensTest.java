/*
 * Runs the detail, remote and firmware-update screens against a RaltanexScooter reached through a
 * connected panel, with a local HTTP server supplying firmware lists and images. setUp starts the
 * server on a free port, puts its URL in a system property, opens the panel and loads fixed
 * figures into the scooter. tearDown closes every screen opened through open, then disconnects the
 * scooter and stops the server. The screens update from background timers, so checks on their text
 * go through waitFor, which advances the main looper and real time together. The last group of
 * tests checks frame packing, escapes and the CRC directly.
 */
package com.raltanex.activity;

import static com.raltanex.activity.Radio.MAC;
import static com.raltanex.activity.Radio.exits;
import static com.raltanex.activity.Radio.idle;
import static com.raltanex.activity.Radio.idleFor;
import static com.raltanex.activity.Radio.text;
import static com.raltanex.activity.Radio.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import com.pelvivo.raltanex.MainActivity;
import com.pelvivo.server.PelvivoServer;
import com.pelvivo.xiaoyi.R;
import com.raltanex.bluetooth.OADDataManager;
import com.raltanex.bluetooth.RaltanexScooter;
import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.SharedPreferencesClass;
import com.raltanex.util.Util;
import com.sun.net.httpserver.HttpServer;

/* The other version's detail, remote and firmware screens against the scooter stand-in, through a connected panel. */
@RunWith(RobolectricTestRunner.class)
public class ScooterScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The panel controller from Radio.panel. It stays open for the whole test and is not in
	 * screens.
	 */
	private ActivityController<DevicePanelActivity> panel;
	private RaltanexScooter scooter;
	private PelvivoServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and url() reports the address actually bound.
		server = PelvivoServer.start(0);
		System.setProperty("pelvivo.server", server.url());
		RaltanexScooter[] s = new RaltanexScooter[1];
		panel = Radio.panel(s);
		scooter = s[0];
		// The figures are chosen so the expected texts can be traced. For example, 12345 is shown
		// as 12.3Km, and totalRuntime 3725 is 3600 + 120 + 5 seconds, shown as 1 h 2 m 5 s.
		scooter.odometer = 12345;
		scooter.temperature = 253;
		scooter.totalRuntime = 3725;
		scooter.currentRuntime = 65;
		scooter.maxSpeed = 5000;
		scooter.batteryState = 1;
		scooter.batteryTemperature = 301;
		scooter.errorCode = 3;
		scooter.speed = 2500;
		scooter.voltage = 540;
		scooter.current = 25;
		scooter.battery = 80;
	}

	/* The screens' Timer threads poll through the running panel: they end with their screens, not into the next test. */
	@After
	public void tearDown() {
		// Each screen goes through pause, stop and destroy. A test that closes a screen itself
		// removes it from screens first, so it is not torn down twice.
		for (ActivityController<?> c : screens)
			c.pause().stop().destroy();
		scooter.disconnect();
		server.stop();
		System.clearProperty("pelvivo.server");
	}

	/**
	 * Although declared after the methods, this field is initialised when the instance is
	 * constructed, before setUp runs.
	 */
	private final java.util.List<ActivityController<?>> screens = new java.util.ArrayList<ActivityController<?>>();

	/**
	 * Every screen opened here is recorded so that tearDown can end it along with its timers.
	 */
	private <T extends android.app.Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		screens.add(c);
		return c;
	}

	private DeviceDetailActivity detail() throws InterruptedException {
		Intent intent = new Intent(app, DeviceDetailActivity.class).putExtra("DEVICE_NAME", "RX-1 ").putExtra("DEVICE_ADDRESS", MAC)
				.putExtra("Connect_Status", "Connected").putExtra("SoftwareVersion", "V1.0").putExtra("HardwareVersion", "IES0")
				.putExtra("SN", "SN0001");
		DeviceDetailActivity detail = open(DeviceDetailActivity.class, intent).get();
		// The helper treats the residual-mileage row becoming visible as the point where the
		// polled figures are on screen.
		waitFor(() -> detail.findViewById(R.id.RelativeLayout_Residual_mileage).getVisibility() == View.VISIBLE);
		return detail;
	}

	private ActivityController<DeviceFirmwareUpdateActivity> firmware() throws InterruptedException {
		Intent intent = new Intent(app, DeviceFirmwareUpdateActivity.class).putExtra("HardwareVersion", "IES0")
				.putExtra("SoftwareVersion", "V1.0").putExtra("SN", "SN0001");
		ActivityController<DeviceFirmwareUpdateActivity> c = open(DeviceFirmwareUpdateActivity.class, intent);
		ListView list = (ListView) c.get().findViewById(R.id.device_update_listview);
		// Waits until the server's two rows are listed, then checks that the loading dialog has
		// closed.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertFalse(Util.xh_pDialog.isShowing()); // "Loading..." while the list came
		return c;
	}

	/* Taps Update on the V2.0 row and confirms: the image is downloaded and the transfer begins. */
	private void update(DeviceFirmwareUpdateActivity fw) throws InterruptedException {
		ListView list = (ListView) fw.findViewById(R.id.device_update_listview);
		// Row 1 is the V2.0 entry. Confirming the dialog starts the download.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("IES0 / V2.0", text(row, R.id.tv_sversion));
		row.findViewById(R.id.btn_update_fw).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		// OAD_State holds the string "NULL" until the image has been downloaded and the transfer
		// starts.
		waitFor(() -> !"NULL".equals(ReflectionHelpers.getField(fw, "OAD_State"))); // downloaded: the transfer starts
	}

	/* A button of the latest dialog: AlertDialog hands its clicks on through the main looper. */
	private static void click(int button) {
		// The click is handed on through the main looper, so idle runs the listener before the
		// caller goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	private static byte[] served(String name) throws Exception {
		// The file is read relative to the working directory and gives the bytes the scooter is
		// expected to end up with.
		return Files.readAllBytes(new File("stubs/server-data/firmware/" + name).toPath());
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void detailPollsTheScooterAndShowsItsFigures() throws Exception {
		// Worked figures: 2500 becomes 9.0Km/h, and 5000 becomes 18.0Km/h (times 3.6 over 1000).
		// The power of 135.0W is 54.0V times 2.5A. Residual mileage scales with the battery:
		// 16.0Km at 80% becomes 10.0Km at 50%.
		DeviceDetailActivity d = detail();
		assertEquals("IES0", text(d, R.id.hardware_version));
		assertEquals("SN0001", text(d, R.id.sn));
		String[][] shown = { { "12.3Km", "" + R.id.tv_nowways }, { "25.3°C", "" + R.id.tv_temperature },
				{ "1 h 2 m 5 s", "" + R.id.tv_runtime }, { "0 h 1 m 5 s", "" + R.id.tv_CurrentRuntime },
				{ "18.0Km/h", "" + R.id.tv_MaxSpeed }, { "01", "" + R.id.tv_battery_state }, { "30.1°C", "" + R.id.tv_battery_temperature },
				{ "3", "" + R.id.tv_ErrorCode }, { "9.0Km/h", "" + R.id.tv_speed }, { "54.0V", "" + R.id.tv_Voltage },
				{ "2.5A", "" + R.id.tv_Electric_current }, { "80%", "" + R.id.tv_battery }, { "135.0W", "" + R.id.tv_Current_Power },
				{ "4.4AH", "" + R.id.tv_Battery_Capacity }, { "16.0Km", "" + R.id.tv_Residual_mileage } };
		for (String[] s : shown)
			assertEquals(s[0], text(d, Integer.parseInt(s[1])));
		scooter.battery = 50;
		waitFor(() -> text(d, R.id.tv_battery).equals("50%"));
		assertEquals("10.0Km", text(d, R.id.tv_Residual_mileage));
		scooter.odometer = 40970; // bytes 0A A0: a start marker's value across two bytes
		// 40970 is shown as 41.0Km, rounded to one decimal.
		waitFor(() -> text(d, R.id.tv_nowways).equals("41.0Km"));
	}

	@Test
	public void remoteDrivesByStickAndTiltShowsTheScooterAndStopsOnLeaving() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// The sensors are added before the screen opens, so the screen can find both of them when
		// it is created.
		shadowOf(sensors).addSensor(acc);
		shadowOf(sensors).addSensor(mag);
		ActivityController<DeviceRemoteActivity> c = open(DeviceRemoteActivity.class, new Intent());
		DeviceRemoteActivity r = c.get();
		assertEquals("Km/h", text(r, R.id.tv_UnitSpeed));
		assertEquals("2.0Km/h", text(r, R.id.tv_speed_limit));
		// Half a second of looper time lets the screen switch the scooter to remote mode.
		idleFor(500);
		assertTrue(scooter.remote);

		((SeekBar) r.findViewById(R.id.seekbar_speed_limit)).setProgress(100);
		// Progress 100 raises the limit from 2.0 to 7.0 Km/h.
		assertEquals("7.0Km/h", text(r, R.id.tv_speed_limit));
		View stick = r.findViewById(R.id.rockerView);
		// A down at the top centre of the stick is full ahead: forward 100, no turn, limit 100.
		stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, 0, 0)); // full ahead
		assertEquals(100, scooter.fwd);
		assertEquals(0, scooter.turn);
		assertEquals(100, scooter.limit);
		waitFor(() -> text(r, R.id.tv_speed).equals("7.0"));
		assertEquals("80%", text(r, R.id.tv_battery));
		assertEquals("25.3°C", text(r, R.id.tv_temperature));
		stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, stick.getWidth() / 2f, 0, 0));
		assertEquals(0, scooter.fwd);

		CheckBox tilt = (CheckBox) r.findViewById(R.id.use_sensor);
		tilt.performClick();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag).setValues(new float[] { 0, 20, -40 }).build());
		// The accelerometer reads (0, -5, 8.66), and 5 over 8.66 is tan 30°, so the tilt maps to a
		// forward value of 30. The magnetic event goes first so that both readings are present.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 0, -5, 8.66f }).build());
		assertEquals(30, scooter.fwd); // tipped forward 30°
		stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, stick.getHeight() / 2f, 0));
		assertFalse(tilt.isChecked()); // the stick takes over

		// This test ends the screen itself, so it leaves screens. Pausing alone must drop remote
		// mode and zero the forward value.
		screens.remove(c);
		c.pause();
		assertFalse(scooter.remote);
		assertEquals(0, scooter.fwd);
		c.stop().destroy();
	}

	@Test
	public void firmwareUpdateTransfersTheImageAndReturnsToTheMainScreen() throws Exception {
		ActivityController<DeviceFirmwareUpdateActivity> c = firmware();
		DeviceFirmwareUpdateActivity fw = c.get();
		assertEquals("IES0", text(fw, R.id.tv_fw_h));
		update(fw);
		waitFor(() -> text(fw, R.id.tv_debug).equals("SUCCESS"));
		// The scooter's received image must match the served file byte for byte, along with the
		// image name and serial it recorded.
		assertArrayEquals(served("IES0_V2.0.bin"), scooter.image);
		assertEquals("MaBoardAES_x.bin", scooter.imageName);
		assertEquals("SN0001", scooter.serial);
		assertTrue(message().startsWith(fw.getString(R.string.device_oad_success)));
		// OK on the success dialog ends in System.exit after MainActivity is started, and both
		// this screen and the panel are finishing.
		exits(() -> click(DialogInterface.BUTTON_POSITIVE));
		assertEquals(MainActivity.class.getName(), shadowOf(fw).getNextStartedActivity().getComponent().getClassName());
		assertTrue(fw.isFinishing());
		assertTrue(panel.get().isFinishing());
	}

	@Test
	public void firmwareUpdateFailsOnNoNetworkADisconnectOrAForcedQuit() throws Exception {
		ActivityController<DeviceFirmwareUpdateActivity> c = firmware();
		DeviceFirmwareUpdateActivity fw = c.get();
		update(fw);
		// Back during a transfer asks first. The positive button keeps the screen and the negative
		// button forces it to quit.
		fw.onBackPressed(); // during the transfer: asked first
		assertEquals(fw.getString(R.string.oad_caution_content), message());
		click(DialogInterface.BUTTON_POSITIVE); // Continue
		assertFalse(fw.isFinishing());
		fw.onBackPressed();
		click(DialogInterface.BUTTON_NEGATIVE); // Forced quit
		assertTrue(fw.isFinishing());

		// The first screen is destroyed here and dropped from screens before a second update
		// starts.
		screens.remove(c);
		c.pause().stop().destroy();
		DeviceFirmwareUpdateActivity second = firmware().get();
		update(second);
		// Disconnecting mid-transfer brings up the Disconnected dialog, and its OK starts
		// MainActivity before exiting.
		scooter.disconnect();
		idle();
		assertEquals(second.getString(R.string.Disconnected), message());
		exits(() -> click(DialogInterface.BUTTON_POSITIVE));
		assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());

		// With the server stopped the list request fails, the loading dialog closes, and the list
		// stays empty.
		server.stop(); // the list can't be fetched: the wait ends
		DeviceFirmwareUpdateActivity fourth = open(DeviceFirmwareUpdateActivity.class, new Intent().putExtra("HardwareVersion", "IES0")).get();
		waitFor(() -> !Util.xh_pDialog.isShowing());
		assertEquals(0, ((ListView) fourth.findViewById(R.id.device_update_listview)).getAdapter().getCount());

		// A null active network makes the screen show the connection-failed dialog at once, and
		// its OK finishes the screen.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		DeviceFirmwareUpdateActivity third = open(DeviceFirmwareUpdateActivity.class, new Intent().putExtra("HardwareVersion", "IES0")).get();
		assertEquals(third.getString(R.string.Network_connection_failed), message());
		exits(() -> click(DialogInterface.BUTTON_POSITIVE));
		assertTrue(third.isFinishing());
	}

	// ---- the rules the screens rest on: frames, escapes and the firmware checksum

	@Test
	public void framesArePackedEscapedAndReadByTheScooter() {
		assertEquals("AA0303A50156AC", BluetoothDataPacket.Pack("03 A5 01"));
		String packed = BluetoothDataPacket.Pack("01 AA AB AC");
		// The payload bytes AA, AB and AC are escaped as AB A1, AB A2 and AB A3, and the byte
		// after AA counts the unescaped payload, 04 for four bytes. unPack restores the payload
		// bytes.
		assertEquals("AA0401ABA1ABA2ABA3FDAC", packed);
		assertEquals("AA0401AAABACFDAC", BluetoothDataPacket.unPack(packed));
		assertEquals(packed, BluetoothDataPacket.Pack("01 aa ab ac")); // lower case escaped the same
		// The characters ABA1 occur here only across the bytes 0A BA 1C, so unPack leaves the
		// frame unchanged.
		assertEquals("AA030ABA1C01AC", BluetoothDataPacket.unPack("AA030ABA1C01AC")); // no escape across bytes
		// reverseHexString reverses the byte order, turning 30 39 into 39 30.
		assertEquals("3930", BluetoothDataPacket.reverseHexString("3039"));
		panel.get().ExternalTxxx(BluetoothDataPacket.Pack("03 11 AB 00 64")); // full stick backwards: 0xAB = -85
		// The scooter records the unescaped payload, so the AB that was escaped in transit arrives
		// as AB.
		assertEquals("0311AB0064", scooter.commands.get(scooter.commands.size() - 1));
		assertEquals(-85, scooter.fwd);
		assertEquals(0x31C3, OADDataManager.crc16("123456789".getBytes())); // CRC-16/XMODEM check value
	}

	@Test
	public void theScreenStaysFreeWhileTheImageDownloads() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		AtomicBoolean served = new AtomicBoolean();
		// A loopback server on a free port. Every path answers with a two-row list whose download
		// URL points back at /fw.bin, while /fw.bin waits on the latch for up to 5 s and then
		// serves 256 zero bytes.
		HttpServer own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String b = "http://127.0.0.1:" + own.getAddress().getPort();
		String row = "{\"desc\":\"d\",\"hversion\":\"IES0\",\"sversion\":\"V2.0\",\"downloadURL\":\"" + b + "/fw.bin\",\"downloadURL_2\":\"\"}";
		own.createContext("/", ex -> {
			byte[] body = ("[" + row + "," + row + "]").getBytes(StandardCharsets.UTF_8);
			if (ex.getRequestURI().getPath().equals("/fw.bin")) {
				try {
					// An interrupt only ends the wait early, and the image is still served.
					release.await(5, TimeUnit.SECONDS); // the image comes when the test lets it
				} catch (InterruptedException e) {
				}
				served.set(true);
				body = new byte[256];
			}
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		// A cached pool runs each request on its own thread, so a blocked image request cannot
		// hold up the list request.
		own.setExecutor(Executors.newCachedThreadPool());
		own.start();
		// This replaces the URL set in setUp, and tearDown clears it.
		System.setProperty("pelvivo.server", b);
		try {
			DeviceFirmwareUpdateActivity fw = firmware().get();
			ListView list = (ListView) fw.findViewById(R.id.device_update_listview);
			list.getAdapter().getView(1, null, list).findViewById(R.id.btn_update_fw).performClick();
			click(DialogInterface.BUTTON_POSITIVE);
			// The confirm click has returned while the image request is still blocked, so the
			// download is not done on the main thread.
			assertFalse(served.get()); // confirmed: back on the screen before the image came
			release.countDown();
			waitFor(() -> !"NULL".equals(ReflectionHelpers.getField(fw, "OAD_State")));
		} finally {
			own.stop(0);
		}
	}

	@Test
	public void backOnTheLoadingDialogEndsItsAnimation() throws Exception {
		// A loading dialog is shown over the panel, then a back key is sent to the inner dialog,
		// which must close it.
		Util.showprogressdialog(panel.get(), "Loading...", true, false);
		Util.xh_pDialog.GetKeyBack();
		Dialog dialog = ReflectionHelpers.getField(Util.xh_pDialog, "dialog");
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
		// Real sleeps around an idle give the dialog's own thread time to stop, after which no
		// message 0 remains on its handler.
		Thread.sleep(700);
		idle();
		Thread.sleep(700);
		assertFalse(ReflectionHelpers.<android.os.Handler>getField(Util.xh_pDialog, "handler").hasMessages(0)); // its thread ended
	}

	@Test
	public void milesWhenTheSpeedUnitIsMiles() throws Exception {
		// The preference is written before any screen opens. Worked: 12.3Km becomes 7.7, 18
		// becomes 11.2MPH, 9 becomes 5.6, 16 becomes 9.9 and 2 becomes 1.2, each times about
		// 0.621.
		new SharedPreferencesClass(app).write_data("SpeedUnit", "Meiles");
		DeviceDetailActivity d = detail();
		assertEquals("7.7Meiles", text(d, R.id.tv_nowways));
		assertEquals("11.2MPH", text(d, R.id.tv_MaxSpeed));
		assertEquals("5.6MPH", text(d, R.id.tv_speed));
		assertEquals("9.9Meiles", text(d, R.id.tv_Residual_mileage));
		DeviceRemoteActivity r = open(DeviceRemoteActivity.class, new Intent()).get();
		assertEquals("MPH", text(r, R.id.tv_UnitSpeed));
		assertEquals("1.2MPH", text(r, R.id.tv_speed_limit));
	}

	@Test
	public void aBlockTheScooterTakesAsDamagedIsSentAgain() throws Exception {
		// The scooter reports one block as damaged. At the end the count is back to zero and the
		// image still matches, so the resent block is in place.
		scooter.damagedBlocks = 1;
		DeviceFirmwareUpdateActivity fw = firmware().get();
		update(fw);
		waitFor(() -> text(fw, R.id.tv_debug).equals("SUCCESS"));
		assertEquals(0, scooter.damagedBlocks);
		assertArrayEquals(served("IES0_V2.0.bin"), scooter.image);
	}
}
