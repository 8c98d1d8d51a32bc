/*
 * Runs the login screen, and the register, password-recovery and password-change screens it opens,
 * against a fresh PelvivoServer, with the app's database seeded as on first start. The static
 * helpers create accounts straight through MyStatics.doPost, wait for background replies by
 * pumping the main looper, and read back the latest toast or dialog text. Each test types into
 * fields and clicks, then checks the message shown, whether the screen finished, and what reached
 * the preferences and the local account table. The pelvivo.server property set in setUp points the
 * app at the server, and serving() swaps in a one-path server with replies the real one never
 * sends.
 */
package com.pelvivo.userlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.UserAccountInfo;
import com.pelvivo.raltanex.MainActivity;
import com.pelvivo.server.PelvivoServer;
import com.pelvivo.util.MD5Util;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.xiaoyi.R;
import com.sun.net.httpserver.HttpServer;

/** Logging in, registering, recovering and changing a password from the login screen, then their rules. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private PelvivoServer server;
	private LoginActivity login;

	@Before
	public void setUp() throws Exception {
		// A new server is started for each test and stopped in tearDown, so accounts and tracks
		// never carry over; its url() becomes the pelvivo.server property the app's requests go
		// to.
		server = PelvivoServer.start(0);
		System.setProperty("pelvivo.server", server.url());
		DBRecord db = new DBRecord(RuntimeEnvironment.getApplication());
		db.open();
		db.insertZiDuan(); // as WelcomeActivity does on first start
		db.close();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Cleared so no later test reaches a stopped server; a server started by serving() has to
		// be stopped by its own test.
		System.clearProperty("pelvivo.server");
		server.stop();
	}

	/**
	 * Registers through the server and then logs in to learn the new id; both requests carry the
	 * MD5 of the password, and the test fails unless the register reply has err 1.
	 */
	public static int register(String name, String email, String pwd) throws Exception {
		JSONObject in = new JSONObject().put("Alias", name).put("email", email).put("accountPassword", MD5Util.md5(pwd));
		assertEquals(1, MyStatics.doPost(in, "register", "registerString", 0).getInt("err"));
		JSONObject out = MyStatics.doPost(new JSONObject().put("accountName", email).put("accountPassword", MD5Util.md5(pwd)),
				"login", "loginString", 0);
		return out.getInt("userId");
	}

	/**
	 * Polls done up to 200 times; each round moves the main looper's clock 50 ms and sleeps 50 ms
	 * of real time so background threads can finish and post back, about 10 s in all before the
	 * final assert fails the test.
	 */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	public static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		// Reads the text from the app's own toast layout (R.id.toastshow); null when no toast has
		// been shown.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toastshow)).getText().toString();
	}

	public static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog has been shown or the latest one has no text_content view, so
		// callers compare against it with equals.
		TextView content = dialog == null ? null : (TextView) dialog.findViewById(R.id.text_content);
		return content == null ? null : content.getText().toString();
	}

	/* A server that answers body at path and 404 elsewhere: replies the app's own server never gives. */
	public static HttpServer serving(String path, String body) throws IOException {
		// Binds a free port on the loopback address; the caller must stop the returned server,
		// since tearDown stops only the main one.
		HttpServer own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		own.createContext("/", ex -> {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			boolean ok = ex.getRequestURI().getPath().equals(path);
			ex.sendResponseHeaders(ok ? 200 : 404, ok ? b.length : -1);
			if (ok)
				ex.getResponseBody().write(b);
			ex.close();
		});
		own.start();
		// Overrides the property set in setUp, so the app's next request comes here until another
		// serving() call or tearDown.
		System.setProperty("pelvivo.server", "http://127.0.0.1:" + own.getAddress().getPort());
		return own;
	}

	private static boolean waiting(Activity screen) {
		// Reads the screen's progress dialog from its private field by name, so renaming that
		// field breaks these tests; true only while the dialog is showing.
		Dialog progress = ReflectionHelpers.getField(screen, "dialog2");
		return progress != null && progress.isShowing();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Clicks a button on the login screen, checks that the started intent targets the expected
	 * class, and builds that screen from the same intent so it sees any extras.
	 */
	private <T extends Activity> T open(int button, Class<T> type) {
		login.findViewById(button).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private UserAccountInfo account(String email) {
		DBRecord db = new DBRecord(RuntimeEnvironment.getApplication());
		db.open();
		UserAccountInfo info = db.getUserAccountInfo(email);
		db.close();
		return info;
	}

	private void saveAccount(int userId, String email, String pwd) {
		DBRecord db = new DBRecord(RuntimeEnvironment.getApplication());
		db.open();
		// Stores a row as if an earlier login had saved it, with the password held as its MD5
		// hash, the form the login test reads back.
		db.insertUserAccountInfo(new UserAccountInfo(userId, "Ann", "", "", email, MD5Util.md5(pwd)));
		db.close();
	}

	private void logIn(String email, String pwd) {
		type(login, R.id.edit_account, email);
		type(login, R.id.edit_pwd, pwd);
		// Field errors are asserted right after this click, with no wait; only server replies need
		// waitFor.
		login.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void logInOpensTheMainScreenSavesTheUserAndFetchesItsTracks() throws Exception {
		int id = register("Ann", "ann@example.com", "secret");
		JSONArray tracks = new JSONArray().put(new JSONObject().put("title", "Park").put("points", "1,2;3,4")
				.put("startTime", 1000L).put("endTime", 61000L).put("distance", 1500));
		// Gives the account one track on the server before login, so the test can see it copied
		// into the local database afterwards.
		MyStatics.doPost(new JSONObject().put("operationType", 1).put("userId", id).put("Footprints", tracks),
				"footprint", "requestString", 0);

		logIn("ann@example.com", "secret");
		waitFor(() -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// After login the user's id and alias are in the preferences, the rank number is 1, and
		// the local account row holds the MD5 of the typed password.
		MySharedPreferences prefs = MySharedPreferences.getInstance(login);
		assertEquals(id, prefs.getUserId());
		assertEquals("Ann", prefs.getAlais());
		assertEquals(1, prefs.getRankNum());
		assertEquals(MD5Util.md5("secret"), account("ann@example.com").getPasswd());
		// The track fetch is polled for on its own after the screen has finished, not assumed done
		// with it.
		waitFor(() -> {
			DBRecord db = new DBRecord(RuntimeEnvironment.getApplication());
			db.open();
			boolean got = db.getFootTotalInfos(id).size() == 1 && db.getFootTotalInfos(id).get(0).getTitle().equals("Park");
			db.close();
			return got;
		});
	}

	@Test
	public void registerFromTheLoginScreen() throws Exception {
		NewRegisterActivity screen = open(R.id.btn_register, NewRegisterActivity.class);
		type(screen, R.id.key_edt_register_name, "Bob");
		type(screen, R.id.key_edt_register_email, "bob@example.com");
		type(screen, R.id.key_edt_newpwd, "pw1");
		screen.findViewById(R.id.key_btn_register).performClick();
		// Both the screen closing and the success toast are awaited; the login request after it
		// confirms the account exists on the server with that password.
		waitFor(() -> screen.isFinishing() && login.getString(R.string.register_success).equals(toast()));
		assertEquals(1, MyStatics.doPost(new JSONObject().put("accountName", "bob@example.com")
				.put("accountPassword", MD5Util.md5("pw1")), "login", "loginString", 0).getInt("err"));
	}

	@Test
	public void recoverAPasswordFromTheLoginScreen() throws Exception {
		// The account exists both on the server and locally, so the end of the test can show that
		// a recovery removes the local row.
		saveAccount(register("Ann", "ann@example.com", "secret"), "ann@example.com", "secret");
		FindBackPasswd screen = open(R.id.btn_reget, FindBackPasswd.class);
		// An unregistered address comes first, and its failure is shown in a dialog rather than a
		// toast.
		type(screen, R.id.key_find_email, "bob@example.com");
		screen.findViewById(R.id.key_btn_find_ok).performClick();
		waitFor(() -> login.getString(R.string.pwd_email_fail).equals(dialogText()));
		type(screen, R.id.key_find_email, "ann@example.com");
		screen.findViewById(R.id.key_btn_find_ok).performClick();
		waitFor(() -> login.getString(R.string.pwd_find_sucess).equals(dialogText()));
		waitFor(() -> account("ann@example.com") == null);
	}

	@Test
	public void changeAPasswordFromTheLoginScreen() throws Exception {
		saveAccount(register("Ann", "ann@example.com", "secret"), "ann@example.com", "secret");
		UpdatePasswdActivity screen = open(R.id.btn_updatepwd, UpdatePasswdActivity.class);
		type(screen, R.id.key_update_email, "ann@example.com");
		type(screen, R.id.key_update_oldpwd, "secret");
		type(screen, R.id.key_update_newpwd, "better");
		screen.findViewById(R.id.key_update_ok).performClick();
		waitFor(() -> login.getString(R.string.pwd_update_sucess).equals(dialogText()));
		// The new password's hash replaces the old one locally, and the login below shows the
		// server took it too.
		assertEquals(MD5Util.md5("better"), account("ann@example.com").getPasswd());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_mydialog_left).performClick();
		assertTrue(screen.isFinishing());
		logIn("ann@example.com", "better");
		waitFor(() -> login.isFinishing());
	}

	@Test
	public void wrongPasswordAndBadFieldsGiveTheCodesMessages() throws Exception {
		register("Ann", "ann@example.com", "secret");
		logIn("ann@example.com", "wrong");
		// A wrong password is refused by the server and reported in a dialog; the three cases
		// after it are caught on the screen and reported by toast with no wait: an address without
		// @, an empty password and one of 16 characters.
		waitFor(() -> login.getString(R.string.pwd_email_fail).equals(dialogText()));
		logIn("ann.example.com", "secret");
		assertEquals(login.getString(R.string.wrong_email), toast());
		logIn("ann@example.com", "");
		assertEquals(login.getString(R.string.pwd_null), toast());
		logIn("ann@example.com", "0123456789abcdef");
		assertEquals(login.getString(R.string.pwd_too_long), toast());
		assertFalse(login.isFinishing());
		assertEquals(0, MySharedPreferences.getInstance(login).getUserId());
	}

	@Test
	public void registerRefusesATakenEmailAndEmptyFields() throws Exception {
		register("Ann", "ann@example.com", "secret");
		NewRegisterActivity screen = open(R.id.btn_register, NewRegisterActivity.class);
		screen.findViewById(R.id.key_btn_register).performClick();
		assertEquals(login.getString(R.string.name_null), toast());
		// No dialog has been shown, so the empty form was stopped before any waiting began.
		assertNull(ShadowDialog.getLatestDialog());
		type(screen, R.id.key_edt_register_name, "Other");
		screen.findViewById(R.id.key_btn_register).performClick();
		assertEquals(login.getString(R.string.email_null), toast());
		type(screen, R.id.key_edt_register_email, "ann@example.com");
		screen.findViewById(R.id.key_btn_register).performClick();
		assertEquals(login.getString(R.string.pwd_null), toast());
		type(screen, R.id.key_edt_newpwd, "pw");
		screen.findViewById(R.id.key_btn_register).performClick();
		// Only the server knows the address is taken, so this last message is awaited, and the
		// screen stays open.
		waitFor(() -> login.getString(R.string.used_email).equals(toast()));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void theServerUnreachable() throws Exception {
		register("Ann", "ann@example.com", "secret");
		server.stop();
		logIn("ann@example.com", "secret");
		// Besides the net_fail toast, the latest dialog must be closed again, so a failed request
		// does not leave the screen waiting.
		waitFor(() -> login.getString(R.string.net_fail).equals(toast()) && !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(login.isFinishing());
		assertNull(account("ann@example.com"));
		NewRegisterActivity screen = open(R.id.btn_register, NewRegisterActivity.class);
		type(screen, R.id.key_edt_register_name, "Bob");
		type(screen, R.id.key_edt_register_email, "bob@example.com");
		type(screen, R.id.key_edt_newpwd, "pw1");
		screen.findViewById(R.id.key_btn_register).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(login.getString(R.string.net_fail), toast());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aReplyTheScreensCannotReadEndsTheirWait() throws Exception {
		String failed = login.getString(R.string.net_fail);
		// Each block points the app at a server that answers one screen's path with a reply it
		// cannot use, and checks that the progress dialog is gone and net_fail is shown: by toast
		// on the login and register screens, by dialog on the other two.
		HttpServer own = serving("/login", "{\"err\":1}"); // no user id
		logIn("ann@example.com", "secret");
		waitFor(() -> !waiting(login) && failed.equals(toast()));
		assertFalse(login.isFinishing());
		own.stop(0);

		own = serving("/register", "{}");
		NewRegisterActivity register = open(R.id.btn_register, NewRegisterActivity.class);
		type(register, R.id.key_edt_register_name, "Bob");
		type(register, R.id.key_edt_register_email, "bob@example.com");
		type(register, R.id.key_edt_newpwd, "pw1");
		register.findViewById(R.id.key_btn_register).performClick();
		waitFor(() -> !waiting(register) && failed.equals(toast()));
		own.stop(0);

		own = serving("/getPwd", "{}");
		FindBackPasswd find = open(R.id.btn_reget, FindBackPasswd.class);
		type(find, R.id.key_find_email, "ann@example.com");
		find.findViewById(R.id.key_btn_find_ok).performClick();
		waitFor(() -> !waiting(find) && failed.equals(dialogText()));
		own.stop(0);

		own = serving("/changePwd", "not json");
		UpdatePasswdActivity change = open(R.id.btn_updatepwd, UpdatePasswdActivity.class);
		type(change, R.id.key_update_email, "ann@example.com");
		type(change, R.id.key_update_oldpwd, "secret");
		type(change, R.id.key_update_newpwd, "better");
		change.findViewById(R.id.key_update_ok).performClick();
		waitFor(() -> !waiting(change) && failed.equals(dialogText()));
		own.stop(0);
		ShadowDialog.getLatestDialog().dismiss();
		own = serving("/changePwd", "{\"err\":2}"); // refused without a word: the wait still ends
		change.findViewById(R.id.key_update_ok).performClick();
		waitFor(() -> !waiting(change));
		own.stop(0);
	}
}
