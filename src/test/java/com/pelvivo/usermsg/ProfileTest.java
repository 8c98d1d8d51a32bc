/*
 * Runs the profile screen and the screens it opens against a local test server, plus
 * MainActivity's update check on launch and the exit path. setUp leaves the app logged in as Ann:
 * a registered account, saved preferences, the MyStatics fields MainActivity reads, and a local
 * account row. Each test then drives views by clicking and reads back started intents, dialogs,
 * preferences, the database or the server. Network work finishes off the main thread, so tests
 * poll with waitFor instead of asserting right after a click.
 */
package com.pelvivo.usermsg;

import static com.pelvivo.userlogin.AccountTest.dialogText;
import static com.pelvivo.userlogin.AccountTest.register;
import static com.pelvivo.userlogin.AccountTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.Permission;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.UserAccountInfo;
import com.pelvivo.raltanex.MainActivity;
import com.pelvivo.server.PelvivoServer;
import com.pelvivo.userlogin.AccountTest;
import com.pelvivo.service.DownloadService;
import com.pelvivo.service.MyBleService;
import com.pelvivo.util.MD5Util;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.xiaoyi.R;
import com.sun.net.httpserver.HttpServer;

/** The profile (the "user" tab), the screens it opens and MainActivity's update check, then the rank's rules. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A new server for every test, stopped in tearDown; the unreachable-server test stops it
	 * early.
	 */
	private PelvivoServer server;
	private MySharedPreferences prefs;
	private int userId;

	@Before
	public void setUp() throws Exception {
		// Its URL goes into the pelvivo.server property, which MyStatics.doPost reads for each
		// request (MyStaticsTest sets the same property), so the screens' requests reach this
		// server.
		server = PelvivoServer.start(0);
		System.setProperty("pelvivo.server", server.url());
		userId = register("Ann", "ann@example.com", "secret");
		// logged in as LoginActivity leaves it, the statics as MainActivity reads them
		prefs = MySharedPreferences.getInstance(app);
		prefs.saveUserId(userId);
		prefs.saveAlais("Ann");
		prefs.saveHeadImageName("");
		prefs.saveUserImageUrl("");
		// These statics mirror the preferences just saved, because MainActivity reads the statics
		// rather than the preferences.
		MyStatics.userId = userId;
		MyStatics.Alais = "Ann";
		MyStatics.headImageName = "";
		DBRecord db = new DBRecord(app);
		db.open();
		db.insertZiDuan(); // as WelcomeActivity does on first start
		// The stored password is the MD5 digest, the same value the login request in the camera
		// test sends; that test later reads this row back by email.
		db.insertUserAccountInfo(new UserAccountInfo(userId, "Ann", "", "", "ann@example.com", MD5Util.md5("secret")));
		db.close();
	}

	@After
	public void tearDown() {
		// Cleared first so a later test that sets no property of its own does not reach this
		// stopped server.
		System.clearProperty("pelvivo.server");
		server.stop();
	}

	/** The host's media scanner, asked about the camera's output file: it hands the camera's output file back as its URI. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle found = new Bundle();
			found.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return found;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Writes a black 40×40 RGB image in PNG format, creating missing folders first. The file name
	 * can end in .jpg; only the contents are PNG.
	 */
	private static void png(File file) throws Exception {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", file);
	}

	/**
	 * setup() carries the activity through create, start and resume, so its views are filled
	 * before the test reads them.
	 */
	private UserMessageActivity profile() {
		return Robolectric.buildActivity(UserMessageActivity.class).setup().get();
	}

	/**
	 * Clicks the row, checks that the next started activity is of the expected class, then builds
	 * that class from the same intent, so any extras reach it.
	 */
	private <T extends Activity> T open(Activity from, int row, Class<T> type) {
		from.findViewById(row).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Depth-first search for the first TextView whose text equals the given text exactly; returns
	 * null when nothing matches.
	 */
	private static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Presses the right-hand button of the latest dialog, which these tests use to confirm update
	 * and exit dialogs.
	 */
	private static void clickRight() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_mydialog_right).performClick();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void profileShowsAvatarAliasAndVersionAndSwitchesUnits() throws Exception {
		// With head image name "pic", the profile loads pic.jpg from the folder under external
		// storage; the file is written before the screen is built.
		prefs.saveHeadImageName("pic");
		png(new File(Environment.getExternalStorageDirectory(), "VendorApp/pic.jpg"));
		UserMessageActivity screen = profile();
		assertEquals("Ann", text(screen, R.id.user_name));
		assertEquals("V1.0", text(screen, R.id.tv_version));
		assertNotNull(((ImageView) screen.findViewById(R.id.user_image)).getDrawable());
		Switch units = (Switch) screen.findViewById(R.id.switch1);
		// The switch starts checked while getMiSwich is true; unitsFromTheSettings ties that same
		// true value to km, so one click turns the preference false.
		assertTrue(units.isChecked());
		units.performClick();
		assertFalse(prefs.getMiSwich());
	}

	@Test
	public void changeTheAvatarWithTheCamera() throws Exception {
		// The avatar code only offers the camera when storage is reported mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The stub answers call() on the media store authority by handing back the given path as a
		// file URI.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		UserMessageActivity screen = profile();
		screen.findViewById(R.id.user_image).performClick();
		// The picker opened by the avatar click appears only after the main looper runs, so its
		// "take photo" row can be found by its text only after this.
		shadowOf(Looper.getMainLooper()).idle();
		withText(screen.getWindow().getDecorView(), screen.getString(R.string.take_photo)).performClick();
		IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera's work is played here: an image is written to the output URI the app chose
		// before the result is delivered.
		png(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop step writes to its own output URI; this cropped file's bytes are what the
		// server must return later.
		File cropped = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		png(cropped);
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// Done when a head image name has been saved and the refreshing indicator is hidden again.
		waitFor(() -> !prefs.getHeadImageName().isEmpty()
				&& screen.findViewById(R.id.user_main_refreshing).getVisibility() == View.GONE);

		assertNotNull(((ImageView) screen.findViewById(R.id.user_image)).getDrawable());
		String name = prefs.getHeadImageName();
		// With userId 7, for example, the new name starts with "u7_".
		assertTrue(name.startsWith("u" + userId + "_"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "VendorApp/" + name + ".jpg").isFile());
		DBRecord db = new DBRecord(app);
		db.open();
		assertEquals(name, db.getUserAccountInfo("ann@example.com").getHeadImageName());
		db.close();
		// A fresh login asks the server which avatar URL it now holds for Ann; it must point at
		// the new name and serve the cropped bytes.
		JSONObject login = MyStatics.doPost(new JSONObject().put("accountName", "ann@example.com")
				.put("accountPassword", MD5Util.md5("secret")), "login", "loginString", 0);
		assertEquals(server.url() + "/avatar/" + name, login.getString("headImageURL"));
		try (InputStream in = new URL(login.getString("headImageURL")).openStream()) {
			assertArrayEquals(Files.readAllBytes(cropped.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void rankingShowsOwnRankAndTheTopTen() throws Exception {
		int bob = register("Bob", "bob@example.com", "pw");
		// Bob's distance, 20000 m, reaches the server through getRank. Cy registers with no
		// distance, and Ann's saved total is 5000 m, so Ann sits between them in second place.
		MyStatics.doPost(new JSONObject().put("userId", bob).put("Distance", 20000), "getRank", "requestString", 0);
		register("Cy", "cy@example.com", "pw");
		prefs.saveAllWays(5000);
		RankActivity screen = open(profile(), R.id.user_rank, RankActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.rank_list);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("2", text(screen, R.id.tv_rank));
		// 5000 m shown in miles: 5000 / 1609.34 ≈ 3.107, rounded to 3.11. Bob's 20000 m gives
		// 12.43 the same way.
		assertEquals("3.11", text(screen, R.id.tv_rank_miles));
		// The rank title filled into the caution text comes from the server's reply.
		assertEquals(String.format(screen.getString(R.string.rank_caution), "Newcomer"), text(screen, R.id.tv_rank_caution));
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Bob", ((TextView) first.findViewById(R.id.tv_order_alias)).getText().toString());
		assertEquals("12.43", ((TextView) first.findViewById(R.id.tv_order_mile)).getText().toString());
	}

	@Test
	public void rankingWithTheServerUnreachableShowsTheSavedRank() throws Exception {
		// With the server stopped, the screen falls back to these saved values: rank 4, the title
		// "Rider" and 12340 m, which shows as 7.67 miles (12340 / 1609.34 ≈ 7.668).
		prefs.saveRankNum(4);
		prefs.saverankString("Rider");
		prefs.saveAllWays(12340);
		server.stop();
		RankActivity screen = open(profile(), R.id.user_rank, RankActivity.class);
		// Waits only until the refreshing indicator stops showing, since a failed request never
		// fills the list.
		waitFor(() -> screen.findViewById(R.id.rank_refreshing).getVisibility() != View.VISIBLE);
		assertEquals("4", text(screen, R.id.tv_rank));
		assertEquals("7.67", text(screen, R.id.tv_rank_miles));
		assertEquals(String.format(screen.getString(R.string.rank_caution), "Rider"), text(screen, R.id.tv_rank_caution));
		assertEquals(0, ((ListView) screen.findViewById(R.id.rank_list)).getAdapter().getCount());
	}

	@Test
	public void unitsFromTheSettings() throws Exception {
		UserMessageActivity screen = profile();
		screen.findViewById(R.id.user_unit).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(SetActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<SetActivity> set = Robolectric.buildActivity(SetActivity.class, intent).setup();
		assertEquals("km", text(set.get(), R.id.tv_km));
		SetkmActivity km = open(set.get(), R.id.user_set, SetkmActivity.class);
		assertTrue(((RadioButton) km.findViewById(R.id.km)).isChecked());
		km.findViewById(R.id.meiles).performClick();
		assertFalse(prefs.getMiSwich());
		// SetActivity reads the unit again when it resumes, so the pause and resume stand in for
		// returning from SetkmActivity.
		set.pause().resume();
		assertEquals("miles", text(set.get(), R.id.tv_km));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		AboutActivity screen = open(profile(), R.id.user_about, AboutActivity.class);
		assertEquals("Version_V1.0", text(screen, R.id.tv_user_vision));
	}

	@Test
	public void updateFromTheProfileDownloadsAndInstallsTheApk() throws Exception {
		UserMessageActivity screen = profile();
		screen.findViewById(R.id.tv_version).performClick();
		// The check runs off the main thread; the confirm dialog shows only when the server offers
		// a newer version.
		waitFor(() -> screen.getString(R.string.soft_update_info).equals(dialogText()));
		clickRight();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
		// The profile path stores raltanex.apk as the download URL, while the launch check in
		// updateCheckOnLaunch stores app.apk.
		assertEquals(server.url() + "/appinfo/raltanex.apk", prefs.getAPKUrl());

		Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 6 gains FLAG_AUTO_CANCEL once the download is finished, so that flag, not
		// just the notification, is the end condition.
		waitFor(() -> shadowOf(manager).getNotification(6) != null
				&& (shadowOf(manager).getNotification(6).flags & Notification.FLAG_AUTO_CANCEL) != 0);
		File apk = new File(app.getExternalFilesDir(null), app.getString(R.string.app_name) + ".apk"); // the app's own folder
		// The downloaded file must match the server's stored APK byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server-data/appinfo/raltanex.apk").toPath()), Files.readAllBytes(apk.toPath()));

		Robolectric.buildService(MyBleService.class).create();
		// Sending the notification's intent and then running the main looper leads to an install
		// intent, ACTION_VIEW with the package-archive type, pointing at the downloaded file.
		shadowOf(manager).getNotification(6).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
	}

	@Test
	public void updateCheckOnLaunch() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> app.getString(R.string.soft_update_info).equals(dialogText()));
		clickRight();
		Intent start = shadowOf(app).getNextStartedService(); // MyBleService, started on launch
		// Launch also starts MyBleService, so started services are drained until DownloadService
		// turns up; null ends the loop and the assertion below fails.
		while (start != null && !start.getComponent().getClassName().equals(DownloadService.class.getName())) {
			start = shadowOf(app).getNextStartedService();
		}
		assertNotNull(start);
		assertEquals(server.url() + "/appinfo/app.apk", prefs.getAPKUrl());
	}

	@Test
	public void aVersionFileEndingInANewLineIsStillRead() throws Exception {
		HttpServer own = AccountTest.serving("/appinfo/edition.txt", "1\n"); // the installed version
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			// The installed version 1 is read on launch with its trailing newline, and nothing is
			// offered. A dialog for version 2 then proves the newline did not break the read.
			waitFor(() -> prefs.getNowCode() == 1); // read on launch: nothing to offer
			own.stop(0);
			// The first server is stopped and replaced; finally stops whichever one own holds at
			// the end.
			own = AccountTest.serving("/appinfo/edition.txt", "2\n");
			profile().findViewById(R.id.tv_version).performClick();
			waitFor(() -> app.getString(R.string.soft_update_info).equals(dialogText()));
		} finally {
			own.stop(0);
		}
	}

	@Test
	public void exitFromTheProfile() throws Exception {
		System.setProperty("pelvivo.server", "http://127.0.0.1:1"); // no update dialog on launch
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		UserMessageActivity screen = profile(); // the "user" tab's content
		screen.findViewById(R.id.user_exit).performClick();
		assertEquals(screen.getString(R.string.sure_exit), dialogText());
		// The manager allows every permission but turns System.exit into a SecurityException, so
		// the exits can be seen without the test JVM stopping.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			try {
				clickRight();
				fail("the profile exits");
			} catch (SecurityException exit) {
			}
			// Before exiting, the profile clears the saved user id, stops MyBleService and
			// broadcasts MainActivity.EXIT.
			assertEquals(0, prefs.getUserId());
			assertEquals(MyBleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
			assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> MainActivity.EXIT.equals(i.getAction())));
			try {
				// Running the looper delivers the EXIT broadcast to MainActivity, which then tries
				// to exit as well.
				shadowOf(Looper.getMainLooper()).idle();
				fail("MainActivity exits");
			} catch (SecurityException exit) {
			}
			assertTrue(main.isFinishing());
		} finally {
			// The empty checkPermission above is what lets the manager be removed here.
			System.setSecurityManager(null);
		}
	}
}
