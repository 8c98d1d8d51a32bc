/*
 * Drives activities through Robolectric ActivityControllers and reads the intents they start from
 * shadowOf(activity).getNextStartedActivity. It covers the home slot flow, the BLE scan list, the
 * panel connection and the error-code screen. Radio supplies the MAC, turns the adapter on, idles
 * the main looper and provides the exits wrapper that turns System.exit into a caught exception.
 * Each started intent is taken off the shadow's queue when read, so reads must follow the order in
 * which the screens started their activities.
 */
package com.raltanex.activity;

import static com.raltanex.activity.Radio.MAC;
import static com.raltanex.activity.Radio.exits;
import static com.raltanex.activity.Radio.idle;
import static com.raltanex.activity.Radio.idleFor;
import static com.raltanex.activity.Radio.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.pelvivo.raltanex.MainActivity;
import com.pelvivo.view.MyImageView;
import com.pelvivo.xiaoyi.R;
import com.raltanex.bluetooth.BluetoothLeService;
import com.raltanex.bluetooth.RaltanexScooter;
import com.raltanex.util.BluetoothDataPacket;

/* The other version's home, type, scan, panel and error screens, started by intent as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {

	/**
	 * Touches the horizontal centre of the view at the given y, with downTime and eventTime 0. The
	 * event is dispatched straight to the view rather than through the window.
	 */
	private static void touch(View v, int action, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getWidth() / 2f, y, 0));
	}

	@Test
	public void homeSlotTakesATypeShowsItScansAndClearsBySwipingUp() {
		// setup() runs create, start, postCreate, resume and visible in order.
		ActivityController<DeviceMainActivity> c = Robolectric.buildActivity(DeviceMainActivity.class).setup();
		DeviceMainActivity home = c.get();
		MyImageView slot = (MyImageView) home.findViewById(R.id.image_two);
		// The slot image starts hidden, and device_image2 is the placeholder shown while the slot
		// is empty.
		assertEquals(View.INVISIBLE, slot.getVisibility());
		home.findViewById(R.id.device_image2).performClick();
		Intent pick = shadowOf(home).getNextStartedActivity();
		assertEquals(DeviceMainTypeActivity.class.getName(), pick.getComponent().getClassName());
		DeviceMainTypeActivity types = Robolectric.buildActivity(DeviceMainTypeActivity.class, pick).setup().get();
		types.findViewById(R.id.button_sbv).performClick();
		// Picking SBV on the type screen starts MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(types).getNextStartedActivity().getComponent().getClassName());

		// A pause and resume makes the home screen show the slot again, and idle runs whatever it
		// posted to the main looper.
		c.pause().resume(); // back on the home screen
		idle();
		assertEquals(View.VISIBLE, slot.getVisibility());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.device_image2).getVisibility());
		Bitmap image = ReflectionHelpers.getField(slot, "bitmap");
		// getCreatedFromResId confirms the slot bitmap was decoded from the SBV drawable.
		assertEquals(R.drawable.device_icon_sbvxxx, shadowOf(image).getCreatedFromResId());
		// The list opened from another slot hides SBV because it is already taken, while EVA stays
		// on offer.
		home.findViewById(R.id.device_image1).performClick(); // another slot: SBV is taken
		types = Robolectric.buildActivity(DeviceMainTypeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals(View.GONE, types.findViewById(R.id.RelativeLayout_sbv).getVisibility());
		assertEquals(View.VISIBLE, types.findViewById(R.id.RelativeLayout_eva).getVisibility());

		touch(slot, MotionEvent.ACTION_DOWN, slot.getHeight() / 2f); // a tap opens the scan
		touch(slot, MotionEvent.ACTION_UP, slot.getHeight() / 2f);
		assertEquals(DeviceScanActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// A down at the bottom pixel row, a move to y 0 and an up at y 0 make a swipe over almost
		// the whole height. It clears the slot and restores the placeholder, and no scan is
		// started.
		touch(slot, MotionEvent.ACTION_DOWN, slot.getHeight() - 1); // swiping up clears the slot
		touch(slot, MotionEvent.ACTION_MOVE, 0);
		touch(slot, MotionEvent.ACTION_UP, 0);
		assertEquals(View.INVISIBLE, slot.getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.device_image2).getVisibility());
		assertNull(shadowOf(home).getNextStartedActivity());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press is consumed and shows the toast. The second ends in System.exit,
		// which runs under exits, after an intent with CATEGORY_HOME has been started.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(home.getString(R.string.Exit_APP_at_one_time), ShadowToast.getTextOfLatestToast());
		exits(() -> home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void scanListsWhatItFindsStopsAndOpensThePanelOfThePickedOne() {
		// The adapter and the BLE feature are enabled before the activity is built, so the scan
		// can start during setup.
		BluetoothAdapter adapter = Radio.on();
		ActivityController<DeviceScanActivity> c = Robolectric.buildActivity(DeviceScanActivity.class).setup();
		DeviceScanActivity scan = c.get();
		// Scanning begins on creation: the scan button is hidden and the progress bar is shown.
		assertEquals(View.GONE, scan.findViewById(R.id.button_scan).getVisibility());
		assertEquals(View.VISIBLE, scan.findViewById(R.id.progressBar_bluetooth_scan).getVisibility());
		// getSingleLeScanCallback expects exactly one registered callback.
		BluetoothAdapter.LeScanCallback radio = shadowOf(adapter).getSingleLeScanCallback();
		BluetoothDevice scooter = adapter.getRemoteDevice(MAC);
		shadowOf(scooter).setName("RX-1");
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:55:02");
		// The scooter reports twice and the other device once, but the list holds two rows, so a
		// repeated device does not add a row. The expected texts pair -60 with 80%, pair -40 with
		// 100%, and show "unknow-device" for the unnamed device.
		for (BluetoothDevice d : new BluetoothDevice[] { scooter, other, scooter })
			radio.onLeScan(d, d == scooter ? -60 : -40, new byte[0]);
		// List updates are posted to the main looper, so the rows appear only after idling.
		idle();
		ListView list = (ListView) scan.findViewById(R.id.lv_bleList);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("RX-1", text(row, R.id.device_name));
		assertEquals(MAC, text(row, R.id.device_address));
		assertEquals("80% / -60 db", text(row, R.id.device_rssi));
		row = list.getAdapter().getView(1, null, list);
		assertEquals("unknow-device", text(row, R.id.device_name));
		assertEquals("100% / -40 db", text(row, R.id.device_rssi));

		// Stop unregisters the callback and brings back the scan button. Scanning again empties
		// the list.
		scan.findViewById(R.id.button_stop).performClick();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertEquals(View.VISIBLE, scan.findViewById(R.id.button_scan).getVisibility());
		scan.findViewById(R.id.button_scan).performClick();
		assertEquals(0, list.getAdapter().getCount());
		// idleFor moves the looper clock 10 s ahead, which lets a delayed stop run without real
		// waiting.
		idleFor(10000); // the scan stops by itself
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertEquals(View.VISIBLE, scan.findViewById(R.id.button_scan).getVisibility());

		scan.findViewById(R.id.button_scan).performClick();
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(scooter, -60, new byte[0]);
		idle();
		// Picking a row ends in System.exit, so the click runs under exits. Before that, the
		// screen starts the panel with the name (trailing space included) and the address, and
		// scanning is stopped.
		exits(() -> list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0));
		Intent panel = shadowOf(scan).getNextStartedActivity();
		assertEquals(DevicePanelActivity.class.getName(), panel.getComponent().getClassName());
		assertEquals("RX-1 ", panel.getStringExtra("DEVICE_NAME"));
		assertEquals(MAC, panel.getStringExtra("DEVICE_ADDRESS"));
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void withoutBluetoothTheScanClosesAndSoWhenTurningItOnIsDeclined() {
		Radio.on();
		// With Bluetooth reported unsupported, create alone already leaves the activity finishing.
		// destroy then ends that controller before the second case.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ActivityController<DeviceScanActivity> none = Robolectric.buildActivity(DeviceScanActivity.class).create();
		assertTrue(none.get().isFinishing());
		none.destroy();

		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
		// With the adapter switched off, the screen asks for ACTION_REQUEST_ENABLE through
		// startActivityForResult. receiveResult delivers RESULT_CANCELED to it, and the screen
		// then finishes.
		Intent ask = shadowOf(scan).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(scan).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertTrue(scan.isFinishing());
	}

	@Test
	public void panelConnectsSendsFramesAndClosesTheConnection() {
		// A one-element array acts as an out parameter, so Radio.panel can hand back the scooter
		// it built along with the controller.
		RaltanexScooter[] scooter = new RaltanexScooter[1];
		ActivityController<DevicePanelActivity> c = Radio.panel(scooter);
		DevicePanelActivity panel = c.get();
		assertEquals("RX-1 ", text(panel, R.id.device_name));
		assertEquals(MAC, text(panel, R.id.device_address));
		assertEquals(panel.getString(R.string.Connected), text(panel, R.id.connection_state));
		// The static accessor returns the live panel until it is destroyed, and null after that.
		assertSame(panel, DevicePanelActivity.getDevicePanelActivity());

		// After the frame packed from 03 10 is sent, the scooter's remote flag must be set.
		panel.ExternalTxxx(BluetoothDataPacket.Pack("03 10"));
		assertTrue(scooter[0].remote);
		idle();
		// Only ACTION_DATA_AVAILABLE broadcasts are kept, and reduce((a, b) -> b) picks the last
		// of them, so earlier data from the connection is ignored. get() throws if none was sent.
		Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> BluetoothLeService.ACTION_DATA_AVAILABLE.equals(i.getAction())).reduce((a, b) -> b).get();
		assertEquals("AA03011001EDAC", answer.getStringExtra(BluetoothLeService.EXTRA_DATA));

		// SystemExit finishes the panel, and once the looper has idled the state label reads
		// Disconnected.
		panel.SystemExit();
		idle();
		assertTrue(panel.isFinishing());
		assertEquals(panel.getString(R.string.Disconnected), text(panel, R.id.connection_state));
		// A frame sent after SystemExit leaves the remote flag as it was.
		panel.ExternalTxxx(BluetoothDataPacket.Pack("03 12"));
		assertTrue(scooter[0].remote);
		c.destroy();
		assertNull(DevicePanelActivity.getDevicePanelActivity());
	}

	@Test
	public void errorScreenNamesTheCodeItKnows() {
		// The known code 0A is shown as the code followed by the error_10 text. The unknown 2F is
		// shown bare, and its back button finishes only its own screen.
		DeviceErrorActivity known = Robolectric.buildActivity(DeviceErrorActivity.class,
				new Intent().putExtra("ErrorCode", "0A")).setup().get();
		assertEquals("0A/" + known.getString(R.string.error_10), text(known, R.id.tv_errorCode));
		DeviceErrorActivity unknown = Robolectric.buildActivity(DeviceErrorActivity.class,
				new Intent().putExtra("ErrorCode", "2F")).setup().get();
		assertEquals("2F", text(unknown, R.id.tv_errorCode));
		unknown.findViewById(R.id.deviceinfos_back).performClick();
		assertTrue(unknown.isFinishing());
		assertFalse(known.isFinishing());
	}
}
