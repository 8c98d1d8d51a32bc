package com.pelvivo.usermsg;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FootProbeTest {
	@Test
	public void probe() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
		LocalActivityManager lam = new LocalActivityManager(parent, true);
		lam.dispatchCreate(null);
		lam.startActivity("Home", new Intent(parent, FootGoogleMapActivity.class));
		System.out.println("CUR " + lam.getCurrentActivity());
		RuntimeEnvironment.setQualifiers("zh");
		lam.startActivity("Home2", new Intent(parent, FootMapActivity.class));
		System.out.println("CUR " + lam.getCurrentActivity());
		lam.dispatchResume();
		System.out.println("OK");
	}
}
