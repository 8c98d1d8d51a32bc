package com.raltanex.activity;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.raltanex.bluetooth.BluetoothLeService;
import com.raltanex.bluetooth.RaltanexScooter;

/* What the raltanex screen tests share: the radio on, a scooter stand-in at MAC, its panel connected, and time passing. */
class Radio {
	static final String MAC = "00:11:22:33:55:01";

	static BluetoothAdapter on() {
		Application app = RuntimeEnvironment.getApplication();
		// The LE feature and an enabled adapter are set here; a test that wants the radio missing
		// or off changes them after this call.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	/* The scooter, and its panel as DeviceScanActivity opens it, connected (the service bound as Android binds it). */
	static ActivityController<DevicePanelActivity> panel(RaltanexScooter[] scooter) {
		Application app = RuntimeEnvironment.getApplication();
		scooter[0] = new RaltanexScooter(on().getRemoteDevice(MAC));
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
		// bindService for this component now hands back this service's binder, so the panel
		// connects without a real service start.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
		ActivityController<DevicePanelActivity> panel = Robolectric.buildActivity(DevicePanelActivity.class,
				new Intent(app, DevicePanelActivity.class).putExtra("DEVICE_NAME", "RX-1 ").putExtra("DEVICE_ADDRESS", MAC)).setup();
		// Runs the queued connection callbacks, so the panel is returned already connected.
		idle();
		return panel;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/* Real time passes too: the screens poll and the scooter waits on Timer threads. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 600 rounds of 20 ms looper time plus 20 ms sleep, about 12 s, before the final
		// assert fails.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			idleFor(20);
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/* Runs what ends in System.exit, which is caught. */
	static void exits(Runnable r) {
		// On Java 18 and later this needs -Djava.security.manager=allow, or setSecurityManager
		// throws UnsupportedOperationException.
		System.setSecurityManager(new SecurityManager() {
			// Every other check passes, including the one setSecurityManager(null) makes in
			// finally.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The SecurityException thrown by checkExit is the expected end; a run that returns
			// normally fails.
			r.run();
			fail("no System.exit");
		} catch (SecurityException exit) {
		} finally {
			System.setSecurityManager(null);
		}
	}
}
