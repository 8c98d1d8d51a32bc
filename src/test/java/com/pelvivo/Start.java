package com.pelvivo;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelvivo.server.PelvivoServer;
import com.pelvivo.util.MySharedPreferences;

/**
 * The start (README): starts the server stand-in, launches the launcher activity under Robolectric as Android would,
 * runs until the welcome animation has ended and prints what the screen shows.
 * `mvn -q test -Dtest=Start` (logged out); `-Dstart.user=ID` saves a logged-in user id first.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		// Port 0 picks any free port.
		PelvivoServer server = PelvivoServer.start(0);
		// MyStatics.server reads this property, so the app's requests go to the local server. The
		// finally block clears it again.
		System.setProperty("pelvivo.server", server.url());
		try {
			String user = System.getProperty("start.user");
			if (user != null) {
				// Saved before launch so that the launcher sees a logged-in user.
				MySharedPreferences.getInstance(RuntimeEnvironment.getApplication()).saveUserId(Integer.parseInt(user));
			}
			Activity screen = launch();
			System.out.println("Screen: " + screen.getClass().getName());
			for (String text : visibleTexts(screen.getWindow().getDecorView())) {
				System.out.println("  " + text);
			}
			if (screen instanceof TabActivity) {
				TabHost tabs = ((TabActivity) screen).getTabHost();
				Activity tab = currentTab((TabActivity) screen);
				System.out.println("Tab " + tabs.getCurrentTabTag() + ": " + tab.getClass().getName());
				for (String text : visibleTexts(tab.getWindow().getDecorView())) {
					System.out.println("  " + text);
				}
			}
		} finally {
			System.clearProperty("pelvivo.server");
			server.stop();
		}
	}

	/** Launches the launcher activity and returns the screen that is shown once its animation has ended. */
	static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = start(intent);
		// Robolectric does not start activities by itself. The main looper is advanced in 100 ms
		// steps, up to 10 s, until the welcome screen starts the next activity.
		for (int i = 0; i < 100 && (intent = shadowOf(app).getNextStartedActivity()) == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		// If nothing starts within that time, the launcher screen itself is returned.
		return intent == null ? screen : start(intent);
	}

	/** Starts the content of the current tab, as the tab host's activity manager does on a device. */
	static Activity currentTab(TabActivity screen) throws ClassNotFoundException {
		TabHost tabs = screen.getTabHost();
		// Robolectric does not create tab content, so it is started here from the tab spec's
		// intent. Each call makes a new instance.
		return start(shadowOf(shadowOf(tabs).getSpecByTag(tabs.getCurrentTabTag())).getContentAsIntent());
	}

	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() runs create, start, post-create and resume, then makes the activity visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		// A hidden view skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			} else if (hint != null && hint.length() > 0) {
				texts.add("[" + hint + "]");
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
