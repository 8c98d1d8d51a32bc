/*
 * Robolectric tests that drive the firmware-update screen against a local PelvivoServer, with
 * MyBleService connected to a Bluetooth device in slot 0 through shadowed GATT connections. Each
 * test first calls connect, then opens DeviceFwUpdateActivity, either directly through openUpdate
 * or from the dashboard. It clicks a row's update button and polls until a MyDialog shows the
 * expected string. The app finds the server through the "pelvivo.server" system property, which is
 * set before each test and cleared after it. The update field keeps the activity controller so
 * stopServer can destroy whatever a test left open.
 */
package com.pelvivo.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.kl.ble.SWDevice;
import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.DeviceTypeinfo;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.raltanex.MApplication;
import com.pelvivo.server.PelvivoServer;
import com.pelvivo.service.MyBleService;
import com.pelvivo.view.MyDialog;
import com.pelvivo.xiaoyi.R;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class FwUpdateTest {
	/**
	 * Cast to MApplication wherever the tests read swDevicesList, the device slots that connect
	 * fills.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private PelvivoServer server;
	/**
	 * Set by openUpdate or by the dashboard test; a test that destroys the screen itself sets it
	 * back to null so stopServer skips it.
	 */
	private ActivityController<DeviceFwUpdateActivity> update;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and url() reports the one chosen.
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
		if (update != null)
			update.pause().stop().destroy(); // as Android after finish(): clears the static isOAD
		server.stop();
		System.clearProperty("pelvivo.server");
	}

	@Test
	public void updateFromTheDashboardRunsToSuccess() throws Exception {
		SwDeviceNew device = connect("F0:00:00:00:09:01");
		ShadowChoreographer.setPaused(true); // the dashboard's gauge animates on every reading
		ActivityController<DeviceInfosActivity> dashboard = Robolectric.buildActivity(DeviceInfosActivity.class,
				new Intent(app, DeviceInfosActivity.class).putExtra(DeviceActivity.CHOICE_DEVICE, 0)).setup();
		dashboard.get().findViewById(R.id.radio_update).performClick();
		// Robolectric only records the started intent; the test builds the update activity from it
		// below.
		Intent next = shadowOf(dashboard.get()).getNextStartedActivity();
		assertEquals(DeviceFwUpdateActivity.class.getName(), next.getComponent().getClassName());
		// Only paused and stopped, not destroyed, so the last assertion can still see that it
		// finishes.
		dashboard.pause().stop();
		update = Robolectric.buildActivity(DeviceFwUpdateActivity.class, next).setup();
		DeviceFwUpdateActivity screen = update.get();
		ListView list = (ListView) screen.findViewById(R.id.device_update_listview);
		// Row 0 offers V1.1 and row 1 V2.0; row 0 is the one flashed below.
		assertEquals("V1.1", ((TextView) item(list, 0).findViewById(R.id.tv_sversion)).getText().toString());
		assertEquals("V2.0", ((TextView) item(list, 1).findViewById(R.id.tv_sversion)).getText().toString());
		item(list, 0).findViewById(R.id.btn_update_fw).performClick();
		// Waits until the OAD has passed step 20, so the back press lands while it is still
		// running.
		poll(() -> device.OAD_STEP > 20);
		screen.onBackPressed(); // blocked while the OAD runs
		assertFalse(screen.isFinishing());
		assertEquals(app.getString(R.string.oad_caution_content), shownText());
		// Closes the caution dialog; the poll below then waits for the success dialog.
		dialog().getLeftButton().performClick();
		poll(() -> app.getString(R.string.device_oad_success).equals(shownText()));
		SWDevice.Scooter scooter = SWDevice.scooter("F0:00:00:00:09:01");
		// The bytes the device received must equal the served firmware file, and the second image
		// slot stays unwritten.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server-data/firmware/IES0_V1.1.bin")), scooter.image);
		assertNull(scooter.image2);
		// Acknowledging success posts the finish of both this screen and the dashboard, so the
		// looper is idled before checking.
		dialog().getLeftButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		assertTrue(dashboard.get().isFinishing());
	}

	@Test
	public void theInstalledVersionIsNoUpdate() throws Exception {
		// The installed version is preset before connecting, so row 1 (V2.0) matches what the
		// device already runs.
		SWDevice.scooter("F0:00:00:00:09:02").sVersion = "V2.0";
		connect("F0:00:00:00:09:02");
		ListView list = (ListView) openUpdate().findViewById(R.id.device_update_listview);
		item(list, 1).findViewById(R.id.btn_update_fw).performClick();
		poll(() -> app.getString(R.string.device_oad_no_update).equals(shownText()));
		assertNull(SWDevice.scooter("F0:00:00:00:09:02").image);
		dialog().getLeftButton().performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16)); // no update ran: no watchdog either
		assertNull(shownText());
		assertEquals("V2.0", ((MApplication) app).swDevicesList.get(0).sVersion);
	}

	@Test
	public void leavingDuringAnUpdateEndsItsWatchdog() throws Exception {
		SwDeviceNew device = connect("F0:00:00:00:09:05");
		ListView list = (ListView) openUpdate().findViewById(R.id.device_update_listview);
		item(list, 0).findViewById(R.id.btn_update_fw).performClick();
		// Waits for step 5, so the screen is destroyed in the middle of the transfer.
		poll(() -> device.OAD_STEP > 5);
		update.pause().stop().destroy();
		// Already destroyed here, so stopServer must not destroy it again.
		update = null;
		// Sixteen minutes of looper time pass the 15 minute watchdog; the version staying V1.0
		// shows that it never fired.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
		assertEquals("V1.0", device.sVersion);
	}

	@Test
	public void anImageForOtherHardwareIsRefusedAndAnEmptyOneRejected() throws Exception {
		// A second server on a loopback port replaces PelvivoServer for this test and serves a
		// two-entry firmware list.
		HttpServer own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String b = "http://127.0.0.1:" + own.getAddress().getPort();
		own.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Entry 0 declares hardware EVA while the device reports IES0; entry 1 matches IES0
			// but its image is empty. eva.bin gets 100 zero bytes, and every other path gets an
			// empty body.
			byte[] body = path.equals("/beibaoshi/index.php") ? ("[{\"desc\":\"EVA\",\"hversion\":\"EVA\",\"sversion\":\"V3\",\"downloadURL\":\""
					+ b + "/eva.bin\",\"downloadURL_2\":\"\"},{\"desc\":\"empty\",\"hversion\":\"IES0\",\"sversion\":\"V4\",\"downloadURL\":\""
					+ b + "/empty.bin\",\"downloadURL_2\":\"\"}]").getBytes(StandardCharsets.UTF_8) : path.equals("/eva.bin") ? new byte[100] : new byte[0];
			// For HttpServer, a length of -1 means no body at all, while 0 would mean a chunked
			// body.
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		});
		own.start();
		// Overrides the URL that startServer set; stopServer still clears the property afterwards.
		System.setProperty("pelvivo.server", b);
		try {
			connect("F0:00:00:00:09:03");
			DeviceFwUpdateActivity screen = openUpdate();
			ListView list = (ListView) screen.findViewById(R.id.device_update_listview);
			item(list, 0).findViewById(R.id.btn_update_fw).performClick();
			poll(() -> app.getString(R.string.device_oad_false_use).equals(shownText()));
			dialog().getLeftButton().performClick();
			item(list, 1).findViewById(R.id.btn_update_fw).performClick();
			poll(() -> app.getString(R.string.oad_rejected).equals(shownText()));
			assertNull(SWDevice.scooter("F0:00:00:00:09:03").image);
			dialog().getLeftButton().performClick();
			// Closing the rejection dialog ends the screen as well.
			assertTrue(screen.isFinishing());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16)); // the 15 min OAD watchdog stays quiet
			assertEquals("V1.0", ((MApplication) app).swDevicesList.get(0).sVersion);
		} finally {
			// Stops the second server even when an assertion fails.
			own.stop(0);
		}
	}

	@Test
	public void theServerUnreachable() throws Exception {
		// Stopping the server before connecting makes the firmware-list fetch fail once the screen
		// opens.
		server.stop();
		connect("F0:00:00:00:09:04");
		openUpdate();
		poll(() -> app.getString(R.string.device_oad_load_fail).equals(shownText()));
	}

	/* MyBleService with the stand-in scooter at mac connected in slot 0, as the device tab asks for it. */
	private SwDeviceNew connect(String mac) throws Exception {
		// Enables the adapter and declares BLE so that MyBleService will connect.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		DBRecord db = new DBRecord(app);
		db.open();
		db.insertZiDuan(); // as the welcome screen on first start
		db.insertDeviceTypeInfo(new DeviceTypeinfo(0, 4, 0)); // slot 0 typed F0 (IES0), as DeviceTypeActivity does
		db.close();
		Robolectric.buildService(MyBleService.class).create();
		BluetoothDevice bd = adapter.getRemoteDevice(mac);
		// Each connectGatt on this device reports a connection right away through the shadow GATT.
		shadowOf(bd).setGattConnectionInterceptor(g -> shadowOf(g).notifyConnection(mac));
		SwDeviceNew device = ((MApplication) app).swDevicesList.get(0);
		device.setBluetoothDevice(bd);
		// Asks the service to reconnect slot 0, the slot whose device was just set.
		app.sendBroadcast(new Intent(MyBleService.ACTION_RECONNECT_CHOICE).putExtra(MyBleService.CHOICE, 0));
		// Connected is not enough: hVersion and _id must also have been read from the device,
		// since the update screen uses them.
		poll(() -> device.isConnected() && !device.hVersion.isEmpty() && !device._id.isEmpty());
		return device;
	}

	private DeviceFwUpdateActivity openUpdate() {
		update = Robolectric.buildActivity(DeviceFwUpdateActivity.class,
				new Intent(app, DeviceFwUpdateActivity.class).putExtra("choice", 0)).setup();
		return update.get();
	}

	private android.view.View item(ListView list, int position) throws Exception {
		// Rows exist as child views only once the adapter is filled and laid out, so this waits
		// for them.
		poll(() -> list.getChildCount() > position);
		return list.getChildAt(position);
	}

	private static MyDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searches from the newest dialog and returns the first MyDialog that is still showing, or
		// null when there is none.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof MyDialog && shown.get(i).isShowing())
				return (MyDialog) shown.get(i);
		return null;
	}

	private static String shownText() {
		MyDialog d = dialog();
		return d == null ? null : ((TextView) d.findViewById(R.id.text_content)).getText().toString();
	}

	private static void poll(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds, each running 50 ms of looper time and sleeping 20 ms of real time so
		// that background threads progress; that is about 4 s of real time.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		// Fails the test if the condition never came true.
		assertTrue(done.getAsBoolean());
	}
}
