/*
 * Covers the device tab and the screens around pairing: slot display, product-type choice, BLE
 * search, the edit and detail screens, and deletion. It also covers MyBleService's work: restoring
 * slots, reconnecting with retry, keeping the odometer, uploading the rank, the notification,
 * widget and boot start, and moving a scooter to the slot of its type. setUp gives every test a
 * BLE-capable enabled adapter and the base DB rows. slot() then writes a slot's rows before
 * service() creates the service, which restores the slots into MApplication.swDevicesList for
 * dev() to read. A connection succeeds only for a device passed to answer(), and time moves
 * through idle, idleFor and waitFor.
 */
package com.pelvivo.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kl.ble.SWDevice;
import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.DeviceInfo;
import com.pelvivo.entity.DeviceTypeinfo;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.manager.Widet;
import com.pelvivo.raltanex.MApplication;
import com.pelvivo.raltanex.MainActivity;
import com.pelvivo.server.PelvivoServer;
import com.pelvivo.service.MyBleService;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.view.MyDialog;
import com.pelvivo.xiaoyi.R;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	Application app;
	BluetoothAdapter adapter;
	MyBleService service;
	/**
	 * Resource colours compared with a slot image's lineColor: item_gray and item_device_back.
	 */
	int gray, coloured;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// A static flag, so it is reset before each test. The photo test expects it still true at
		// its end.
		MyStatics.dbFreeFlag = true;
		DBRecord db = new DBRecord(app);
		db.open();
		db.insertZiDuan(); // as WelcomeActivity does on first start
		db.close();
		gray = app.getResources().getColor(R.color.item_gray);
		coloured = app.getResources().getColor(R.color.item_device_back);
	}

	// ---- helpers

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Checks after each 20 ms of looper time, then sleeps 20 ms of real time. After 500 rounds,
	 * about 10 s of each, it fails with "timed out".
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idleFor(20);
			if (done.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/* A slot as the DB holds it before the service starts: its product type and, if mac != null, its scooter. */
	void slot(int slot, int type, String mac) {
		DBRecord db = new DBRecord(app);
		db.open();
		if (type > 0)
			db.insertDeviceTypeInfo(new DeviceTypeinfo(slot, type, MyStatics.userId));
		if (mac != null)
			db.insertDeviceInfos(new DeviceInfo(slot, MyStatics.userId, 0, "", mac, "Old", ""));
		db.close();
	}

	List<DeviceInfo> rows() {
		DBRecord db = new DBRecord(app);
		db.open();
		List<DeviceInfo> list = db.getAllDeviceColumns(MyStatics.userId);
		db.close();
		return list;
	}

	int typeOf(int slot) {
		DBRecord db = new DBRecord(app);
		db.open();
		List<DeviceTypeinfo> list = db.getDeviceTypeinfos(MyStatics.userId, slot);
		db.close();
		// 0 when the slot has no type row.
		return list.isEmpty() ? 0 : list.get(0).getType();
	}

	MyBleService service() {
		// Kept in the field so tearDown can join its threads.
		return service = Robolectric.buildService(MyBleService.class).create().get();
	}

	/* The service reads a new connection on its own thread: let it finish inside this test. */
	@After
	public void tearDown() throws InterruptedException {
		if (service != null)
			for (Thread t : ReflectionHelpers.<List<Thread>>getField(service, "sendSettingThreadList"))
				if (t != null)
					t.join(3000);
		// Runs what those threads posted to the main thread before the test ends.
		idle();
	}

	SwDeviceNew dev(int slot) {
		return ((MApplication) app).swDevicesList.get(slot);
	}

	String mac(int slot) {
		// The slot's saved Bluetooth address. The tests expect "" once a scooter has been removed.
		return MySharedPreferences.getInstance(app, slot).getBluetoohAddress();
	}

	/* Asks the service to connect the slot's scooter (as SearchActivity does); the radio answers at once. */
	void connect(int slot) throws InterruptedException {
		// Uses the BluetoothDevice the slot already holds, so the slot must have been given a
		// scooter first.
		BluetoothDevice d = dev(slot).getBluetoothDevice();
		answer(d);
		app.sendBroadcast(new Intent(MyBleService.ACTION_RECONNECT_CHOICE).putExtra(MyBleService.CHOICE, slot));
		// A non-empty _id means the first read after connecting has finished.
		waitFor(() -> !dev(slot)._id.isEmpty());
	}

	static void answer(BluetoothDevice d) {
		shadowOf(d).setGattConnectionInterceptor(g -> shadowOf(g).notifyConnection(d.getAddress()));
	}

	int line(Activity a, int id) {
		// The slot image keeps its colour in a lineColor field, read by reflection.
		return (Integer) ReflectionHelpers.getField(a.findViewById(id), "lineColor");
	}

	/**
	 * Depth-first search of the view tree for the first TextView with exactly this text, or null.
	 * Used for the album option, which the test finds by its label.
	 */
	static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/* Picks a photo from the album for the screen and crops it: returns the cropped file's path. */
	static String pickAndCrop(Activity screen) throws Exception {
		screen.findViewById(R.id.btn_select_pic).performClick();
		idle();
		withText(screen.getWindow().getDecorView(), screen.getString(R.string.from_album)).performClick();
		idle();
		ShadowActivity shadow = shadowOf(screen);
		// Choosing the album must start ACTION_PICK. Returning a content URI to it makes the
		// screen start a crop.
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop's EXTRA_OUTPUT names the file the screen will read. The test writes an 8×8 PNG
		// there before returning the crop result.
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
		return out.getPath();
	}

	static void confirm() {
		// The latest dialog must be a MyDialog, and its right button confirms.
		MyDialog dialog = (MyDialog) ShadowDialog.getLatestDialog();
		dialog.getRighrButton().performClick();
		idle();
	}

	// ---- one test per feature

	@Test
	public void deviceTabShowsEachSlotByTypeAndConnection() throws Exception {
		// Slot 0 has type 4 and a scooter, slot 1 type 3 and no scooter, and slot 2 nothing.
		slot(0, 4, "00:11:22:33:44:01");
		slot(1, 3, null);
		service();
		Activity tab = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		// Slot 0 is gray while unconnected and slot 1's line is coloured. Slot 2, with no type,
		// shows device_image3 and hides image_three.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.image_one).getVisibility());
		assertEquals(gray, line(tab, R.id.image_one));
		assertEquals(coloured, line(tab, R.id.image_two));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.device_image3).getVisibility());
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.image_three).getVisibility());

		// Connecting turns slot 0 coloured, and dropping its newest GATT turns it gray again.
		connect(0);
		assertEquals(coloured, line(tab, R.id.image_one));
		List<BluetoothGatt> gatts = shadowOf(dev(0).getBluetoothDevice()).getBluetoothGatts();
		shadowOf(gatts.get(gatts.size() - 1)).notifyDisconnection("00:11:22:33:44:01");
		idle();
		assertEquals(gray, line(tab, R.id.image_one));
	}

	@Test
	public void pickAProductTypeForAnEmptySlotAndBuyOne() throws Exception {
		slot(0, 4, null);
		service();
		Activity tab = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		// Tapping the empty third slot opens the product-type choice.
		tab.findViewById(R.id.relate_device_three).performClick();
		Intent next = shadowOf(tab).getNextStartedActivity();
		assertEquals(DeviceTypeActivity.class.getName(), next.getComponent().getClassName());

		Activity types = Robolectric.buildActivity(DeviceTypeActivity.class, next).setup().get();
		ListView list = (ListView) types.findViewById(R.id.device_type_list);
		assertEquals(3, list.getAdapter().getCount()); // F0 is taken: N1, EVA, SBV
		View sbv = list.getAdapter().getView(2, null, list);
		assertEquals(app.getString(R.string.device_sbv), ((TextView) sbv.findViewById(R.id.tv_devicetype_name)).getText().toString());
		// Buy opens the store link with ACTION_VIEW.
		sbv.findViewById(R.id.tv_devicetype_item_buy).performClick();
		Intent browser = shadowOf(types).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://store.example/", browser.getDataString());

		// Add on the EVA row (index 1) closes the screen and gives slot 2 type 1, in the DB and on
		// the device object. The tab then shows image_three.
		list.getAdapter().getView(1, null, list).findViewById(R.id.tv_devicetype_item_add).performClick(); // EVA
		idle();
		assertTrue(types.isFinishing());
		assertEquals(1, typeOf(2));
		assertEquals(1, dev(2).getDeviceType());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.image_three).getVisibility());
	}

	@Test
	public void searchKeepsScooterNamesAndPairsThePickedOne() throws Exception {
		slot(0, 4, null);
		service();
		Intent start = new Intent(app, SearchActivity.class).putExtra(DeviceActivity.CHOICE_DEVICE, 0);
		ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class, start).create().start().postCreate(null).resume();
		SearchActivity search = c.get();
		// The screen's scan callback; the test feeds results to it by hand.
		BluetoothAdapter.LeScanCallback radio = shadowOf(adapter).getSingleLeScanCallback();
		BluetoothDevice scooter = adapter.getRemoteDevice("00:11:22:33:44:02");
		shadowOf(scooter).setName("FW-1234");
		BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:03");
		shadowOf(phone).setName("Phone");
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:14");
		shadowOf(other).setName("iR-5678");
		// The scooter is reported twice and a device named Phone once. Only two rows appear, so
		// the repeat and Phone are dropped.
		for (BluetoothDevice d : new BluetoothDevice[] { scooter, phone, scooter, other })
			radio.onLeScan(d, -60, new byte[0]);
		c.visible(); // the search animation runs out the 5 s scan
		idleFor(5000);

		Dialog dialog = ShadowDialog.getLatestDialog();
		c.pause().resume(); // back to the screen while the list is up: it keeps what the scan found
		ListView list = (ListView) dialog.findViewById(R.id.listview_device);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		// Rows show "iR_" plus the last four bytes of the address without colons, in the order
		// first seen: 00:11:22:33:44:14 gives iR_22334414.
		assertEquals("iR_22334414", ((TextView) row.findViewById(R.id.tv_device_address)).getText().toString());
		row = list.getAdapter().getView(0, null, list);
		assertEquals("iR_22334402", ((TextView) row.findViewById(R.id.tv_device_address)).getText().toString());
		// Only the picked scooter answers connections.
		answer(scooter);
		// Picking it closes the search and opens EditActivity, and slot 0 stores its address and
		// connects to it.
		list.performItemClick(row, 0, 0);
		waitFor(() -> search.isFinishing());
		assertEquals(EditActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		assertEquals("00:11:22:33:44:02", mac(0));
		assertTrue(dev(0).isConnected());
	}

	@Test
	public void aScanThatFindsNothingOpensHelpWhichRescansOrCloses() throws Exception {
		service();
		Intent start = new Intent(app, SearchActivity.class).putExtra(DeviceActivity.CHOICE_DEVICE, 1);
		ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, start).setup();
		idleFor(5000); // the search animation runs out the 5 s scan
		// A scan that finds nothing opens DeviceHelpActivity.
		Intent help = shadowOf(search.get()).getNextStartedActivity();
		assertEquals(DeviceHelpActivity.class.getName(), help.getComponent().getClassName());

		Activity first = Robolectric.buildActivity(DeviceHelpActivity.class, help).setup().get();
		// Continue closes help. Pausing the search stops its scan, and resuming starts exactly one
		// new scan, which opens help again after another 5 s.
		first.findViewById(R.id.btn_device_continue).performClick();
		assertTrue(first.isFinishing());
		search.pause();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		search.resume();
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
		idleFor(5000);
		help = shadowOf(search.get()).getNextStartedActivity();
		assertEquals(DeviceHelpActivity.class.getName(), help.getComponent().getClassName());

		Activity second = Robolectric.buildActivity(DeviceHelpActivity.class, help).setup().get();
		// Help's back button also closes the search screen.
		second.findViewById(R.id.device_help_back).performClick();
		idle();
		assertTrue(search.get().isFinishing());
	}

	@Test
	public void editShowsTheSerialAndSavesAliasAndPhoto() throws Exception {
		slot(0, 4, null);
		service();
		BluetoothDevice d = adapter.getRemoteDevice("00:11:22:33:44:04");
		// The serial is set before connecting. The edit screen fills it in only once it is read,
		// hence waitFor.
		SWDevice.scooter(d.getAddress()).serial = "SN-0042";
		answer(d);
		// Slot 0 has no device row, so the device is given to the slot directly.
		dev(0).setBluetoothDevice(d);
		app.sendBroadcast(new Intent(MyBleService.ACTION_RECONNECT_CHOICE).putExtra(MyBleService.CHOICE, 0));
		waitFor(() -> dev(0).isConnected());

		ActivityController<EditActivity> c = Robolectric.buildActivity(EditActivity.class,
				new Intent(app, EditActivity.class).putExtra(MyBleService.CHOICE, 0)).setup();
		EditActivity edit = c.get();
		assertEquals("00:11:22:33:44:04", ((TextView) edit.findViewById(R.id.tv_mac)).getText().toString());
		TextView sn = (TextView) edit.findViewById(R.id.tv_edit_deviceId);
		waitFor(() -> sn.getText().toString().equals("SN-0042"));

		((EditText) edit.findViewById(R.id.edit_alias)).setText("Blue");
		// Pausing saves the alias into the DB row.
		c.pause().resume();
		assertEquals("Blue", rows().get(0).getDeviceName());

		String out = pickAndCrop(edit);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.btn_myimage).getVisibility());
		// The row takes the slot's photo name, photo0.jpg, and the device object takes the cropped
		// file's path.
		assertEquals("photo0.jpg", rows().get(0).getImageName());
		assertEquals(out, dev(0).imagePath);
	}

	@Test
	public void detailRenamesAndDeletesAPairedScooter() throws Exception {
		slot(0, 4, "00:11:22:33:44:05");
		service();
		ActivityController<DetailActivity> c = Robolectric.buildActivity(DetailActivity.class,
				new Intent(app, DetailActivity.class).putExtra("choice", 0)).setup();
		EditText alias = (EditText) c.get().findViewById(R.id.edit_alias);
		assertEquals("Old", alias.getText().toString());
		// Each rename, and the rename back, is saved on pause.
		alias.setText("Ride");
		c.pause().resume();
		assertEquals("Ride", rows().get(0).getDeviceName());
		alias.setText("Old"); // and back to the first name
		c.pause().resume();
		assertEquals("Old", rows().get(0).getDeviceName());

		c.get().findViewById(R.id.btn_delete).performClick();
		// Confirming the delete removes the row, sets status 0, clears the address and closes the
		// screen.
		confirm();
		assertTrue(rows().isEmpty());
		assertEquals(0, dev(0).getDeviceStatus());
		assertEquals("", mac(0));
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void aPhotoForAScooterWithoutARecordLeavesTheDatabaseFree() throws Exception {
		slot(0, 4, null);
		service();
		// Only the preferences hold an address; the DB has no row for the scooter.
		MySharedPreferences.getInstance(app, 0).saveBluetoohAddress("00:11:22:33:44:15");
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
				new Intent(app, DetailActivity.class).putExtra("choice", 0)).setup().get();
		String photo = pickAndCrop(detail);
		assertEquals(photo, dev(0).imagePath);
		// The photo is kept on the device object without creating a row, and the flag reset in
		// setUp is still true.
		assertTrue(MyStatics.dbFreeFlag);
		assertTrue(rows().isEmpty());
	}

	@Test
	public void longPressOnTheDeviceTabRemovesAScooter() throws Exception {
		slot(1, 3, "00:11:22:33:44:06");
		service();
		Activity tab = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		// A DOWN with no UP, held for 1000 ms, is a long press. Confirming removes slot 1: type 0
		// in memory and in the DB, no rows, address "", and device_image2 shown.
		tab.findViewById(R.id.relate_device_two).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idleFor(1000);
		confirm();
		assertEquals(0, dev(1).getDeviceType());
		assertEquals(0, typeOf(1));
		assertTrue(rows().isEmpty());
		assertEquals("", mac(1));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.device_image2).getVisibility());
	}

	@Test
	public void serviceRestoresConnectsWithRetryKeepsTheOdometerAndUploadsTheRank() throws Exception {
		// The server handles the register call and the rank upload.
		PelvivoServer server = PelvivoServer.start(0);
		System.setProperty("pelvivo.server", server.url());
		try {
			// Registers a user on the server, then makes it the current user in preferences and in
			// MyStatics, so the slot rows below belong to user 1.
			MyStatics.doPost(new JSONObject().put("Alias", "Ann").put("email", "ann@example.org").put("accountPassword", "x"), "register", "registerString", 0);
			MySharedPreferences.getInstance(app).saveUserId(1);
			MyStatics.userId = 1;
			slot(0, 4, "00:11:22:33:44:07");
			SWDevice.Scooter s = SWDevice.scooter("00:11:22:33:44:07");
			s.totalLegend = 12000;
			service();
			// A restored slot that is paired but unconnected has status 5, with its alias and
			// address taken from the DB.
			assertEquals(5, dev(0).getDeviceStatus());
			assertEquals("Old", dev(0).alias);
			assertEquals("00:11:22:33:44:07", mac(0));

			// answer() is not called here, so this first GATT gets no reply.
			app.sendBroadcast(new Intent(MyBleService.ACTION_RECONNECT_CHOICE).putExtra(MyBleService.CHOICE, 0));
			idle();
			List<BluetoothGatt> gatts = shadowOf(dev(0).getBluetoothDevice()).getBluetoothGatts();
			assertEquals(1, gatts.size());
			idleFor(30000); // no answer: the service tries again
			assertEquals(2, gatts.size());
			// Answering the retry's GATT connects the slot: _id F0_FastWheel, status 2, and the
			// scooter's 12000 saved in the app-wide preferences.
			shadowOf(gatts.get(1)).notifyConnection("00:11:22:33:44:07");
			waitFor(() -> dev(0)._id.equals("F0_FastWheel"));
			assertEquals(2, dev(0).getDeviceStatus());
			assertEquals(12000, MySharedPreferences.getInstance(app).getAllWays());

			// A trip of 300 is added to the total: 12000 + 300 = 12300 in the slot's preferences.
			// readDeviceInfo then writes that total and the id to the DB row.
			s.newLegend = 300;
			dev(0).readDynamicInfo();
			idle();
			assertEquals(300, MySharedPreferences.getInstance(app, 0).getNowWays());
			assertEquals(12300, MySharedPreferences.getInstance(app, 0).getAllWays());
			dev(0).readDeviceInfo();
			idle();
			assertEquals(12300, rows().get(0).getAllways());
			assertEquals("F0_FastWheel", rows().get(0).getDeviceId());

			idleFor(10000); // the rank upload after the device-info read
			waitFor(() -> "Rider".equals(MySharedPreferences.getInstance(app).getrankString())); // saved after the rank
			assertEquals(1, MySharedPreferences.getInstance(app).getRankNum());
			// Another 30 s while connected opens no third GATT, so retries stop once connected.
			idleFor(30000);
			assertEquals(2, gatts.size());

			// A drop sets status 5 again.
			shadowOf(gatts.get(1)).notifyDisconnection("00:11:22:33:44:07");
			idle();
			assertEquals(5, dev(0).getDeviceStatus());
			// Each action must have been broadcast at least once with CHOICE 0; their order is not
			// checked.
			String[] sent = { MyBleService.ACTION_CONNECTED, MyBleService.ACTION_OAD_GETFOM, MyBleService.ACTION_ReadDeviceInfo,
					MyBleService.ACTION_ReadDynamicInfo, MyBleService.ACTION_DISCONNECTED };
			for (String action : sent) {
				boolean found = false;
				for (Intent i : shadowOf(app).getBroadcastIntents())
					found |= action.equals(i.getAction()) && i.getIntExtra(MyBleService.CHOICE, -1) == 0;
				assertTrue(action, found);
			}
		} finally {
			server.stop();
			System.clearProperty("pelvivo.server");
			// userId is static, so it is reset for the tests that follow.
			MyStatics.userId = 0;
		}
	}

	@Test
	public void notificationWidgetAndBootOpenTheAppOrService() {
		service();
		// Tapping the foreground notification opens MainActivity.
		Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		MySharedPreferences.getInstance(app).saveTopIcon(false);
		// With the top-icon setting off, a newly created service posts no foreground notification.
		assertNull(shadowOf(Robolectric.buildService(MyBleService.class).create().get()).getLastForegroundNotification());

		// Boot completion starts the service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(MyBleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int id = shadowOf(widgets).createWidget(Widet.class, R.layout.widget_layout);
		// Cleared so the widget's start is the next activity seen.
		shadowOf(app).clearNextStartedActivities();
		shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_image_icon).performClick();
		idle();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- the rules those features rest on

	@Test
	public void slotsRouteAndColourByStateAndType() throws Exception {
		slot(0, 4, "00:11:22:33:44:08");
		slot(1, 3, "00:11:22:33:44:09");
		slot(2, 1, "00:11:22:33:44:10");
		service();
		Activity tab = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		// Statuses are set directly: 2 for slots 0 and 1, 1 for slot 2, and only slot 0 gets an
		// _id.
		dev(0).setDeviceStatus(2);
		dev(0)._id = "SN-1";
		dev(1).setDeviceStatus(2);
		dev(2).setDeviceStatus(1);
		for (int i = 0; i < 3; i++)
			app.sendBroadcast(new Intent(DeviceActivity.ACTION_RefreshImage).putExtra(MyBleService.CHOICE, i));
		idle();
		assertEquals(coloured, line(tab, R.id.image_one));
		assertEquals(gray, line(tab, R.id.image_three)); // connecting
		int[] slots = { R.id.relate_device_one, R.id.relate_device_two, R.id.relate_device_three };
		// Only slot 0 opens the dashboard. Slot 1 (status 2, no _id) and slot 2 open the search,
		// and each intent carries its own slot number.
		Class<?>[] next = { DeviceInfosActivity.class, SearchActivity.class, SearchActivity.class };
		for (int i = 0; i < 3; i++) {
			tab.findViewById(slots[i]).performClick();
			Intent started = shadowOf(tab).getNextStartedActivity();
			assertEquals(next[i].getName(), started.getComponent().getClassName());
			assertEquals(i, started.getIntExtra(DeviceActivity.CHOICE_DEVICE, -1));
		}
	}

	@Test
	public void theServiceHearsOnlyItsOwnAppAndEachQuickTripleOfC() {
		service();
		int found = 0;
		// Counts receivers whose class name starts with MyBleService's, inner classes included.
		// There must be exactly one, and it must be registered not exported.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.broadcastReceiver.getClass().getName().startsWith(MyBleService.class.getName())) {
				assertTrue((w.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
				found++;
			}
		assertEquals(1, found);
		// Six back-to-back calls give two ACTION_GET_C broadcasts, one for each three calls.
		for (int i = 0; i < 6; i++)
			service.getC(1);
		int triples = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (MyBleService.ACTION_GET_C.equals(i.getAction()))
				triples++;
		assertEquals(2, triples);
	}

	@Test
	public void theTypeCheckMovesAScooterWithItsPhotoToTheSlotOfItsType() throws Exception {
		slot(0, 4, null);
		slot(1, 3, null);
		service();
		String[] macs = { "00:11:22:33:44:11", "00:11:22:33:44:12" };
		String[] hv = { "SHB", "EVA" }; // N1: slot 1 has its type; EVA: no slot has it, so the first untyped slot (2)
		for (int k = 0; k < 2; k++) {
			// The slot this scooter must end in: 1 for SHB, 2 for EVA.
			int to = k + 1;
			BluetoothDevice d = adapter.getRemoteDevice(macs[k]);
			SWDevice.scooter(macs[k]).hVersion = hv[k];
			answer(d);
			// A real photo file, so the test can check that it is moved and renamed for the new
			// slot.
			File photo = new File(app.getExternalFilesDir(null), "p" + k + ".jpg");
			photo.createNewFile();
			// The connection starts from slot 0, which holds the scooter and its photo.
			dev(0).setBluetoothDevice(d);
			dev(0).imagePath = photo.getAbsolutePath();
			dev(0).imageName = "photo0.jpg";
			app.sendBroadcast(new Intent(MyBleService.ACTION_RECONNECT_CHOICE).putExtra(MyBleService.CHOICE, 0));
			waitFor(() -> dev(to).isConnected());
			// After the type check, slot 0 is empty (status 0, address ""). The scooter, its _id
			// and its photo, renamed photoN.jpg for slot N, live in the destination slot, and the
			// file exists.
			assertEquals(0, dev(0).getDeviceStatus());
			assertEquals("", mac(0));
			assertEquals(macs[k], mac(to));
			assertEquals("F0_FastWheel", dev(to)._id);
			assertEquals("photo" + to + ".jpg", dev(to).imageName);
			assertTrue(new File(dev(to).imagePath).getName().equals("photo" + to + ".jpg") && new File(dev(to).imagePath).exists());
			// Row k holds the k-th scooter, with select_id set to its destination slot.
			assertEquals(macs[k], rows().get(k).getMac());
			assertEquals(to, rows().get(k).getSelect_id());
			assertEquals("photo" + to + ".jpg", rows().get(k).getImageName());
		}
		// EVA landing in slot 2 gave that slot type 1.
		assertEquals(1, typeOf(2));
	}

	@Test
	public void bluetoothOffGreysTheSlotsAndOnResolvesThemAgain() throws Exception {
		slot(0, 4, "00:11:22:33:44:13");
		service();
		Activity tab = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		connect(0);
		assertEquals(coloured, line(tab, R.id.image_one));

		// Turning Bluetooth off clears MyStatics.bluetoothEnabled and sets the slot to status 5.
		// It also sets battery to -1, drops the device and greys the slot.
		shadowOf(adapter).setEnabled(false);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		idle();
		assertFalse(MyStatics.bluetoothEnabled);
		assertEquals(5, dev(0).getDeviceStatus());
		assertEquals(-1, dev(0).battery);
		assertNull(dev(0).getBluetoothDevice());
		assertEquals(gray, line(tab, R.id.image_one));

		shadowOf(adapter).setEnabled(true);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		// Turning it back on makes the service reconnect the slot with no request.
		waitFor(() -> dev(0).isConnected()); // the service connects it again
		assertNotNull(dev(0).getBluetoothDevice());
		assertEquals(coloured, line(tab, R.id.image_one));
	}
}
