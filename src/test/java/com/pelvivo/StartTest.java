/*
 * Launches the app as Android would and checks where the welcome screen leads. With no saved user
 * it reaches the login screen, and with a saved user id it reaches the main tab screen.
 */
package com.pelvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.TabHost;

import com.pelvivo.device.DeviceActivity;
import com.pelvivo.raltanex.MainActivity;
import com.pelvivo.userlogin.LoginActivity;
import com.pelvivo.usermsg.FootGoogleMapActivity;
import com.pelvivo.usermsg.UserMessageActivity;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.xiaoyi.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void loggedOutTheWelcomeEndsOnTheLogin() throws Exception {
		assertTrue(Start.launch() instanceof LoginActivity);
	}

	@Test
	public void loggedInTheWelcomeEndsOnTheMainScreenWithItsThreeTabs() throws Exception {
		// Saving a user id before launch is what sends the welcome screen to the main screen
		// instead of login.
		MySharedPreferences.getInstance(RuntimeEnvironment.getApplication()).saveUserId(3);
		Activity screen = Start.launch();
		assertTrue(screen instanceof MainActivity);
		TabHost tabs = ((TabActivity) screen).getTabHost();
		assertEquals("Home", tabs.getCurrentTabTag());
		// Each check starts the current tab's content activity from its tab spec. Clicking the
		// bottom buttons must switch the current tab to the device and then the user page.
		assertTrue(Start.currentTab((TabActivity) screen) instanceof FootGoogleMapActivity);
		screen.findViewById(R.id.btn_device).performClick();
		assertTrue(Start.currentTab((TabActivity) screen) instanceof DeviceActivity);
		screen.findViewById(R.id.btn_user).performClick();
		assertTrue(Start.currentTab((TabActivity) screen) instanceof UserMessageActivity);
	}
}
