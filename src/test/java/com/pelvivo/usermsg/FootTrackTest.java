/*
 * Exercises the track screens under Robolectric: recording a ride from simulated location fixes,
 * listing and deleting saved tracks, showing one on a map, and the background service's sync with
 * a PelvivoServer. The AMap screens are run with the zh qualifier and the Google ones without it.
 * Time is driven by idling the main looper, and each fix() adds 10 s, so durations and speeds come
 * out exact. The map objects keep markers, polylines, camera target and zoom as fields the tests
 * read directly. Rows go through db(), which takes the same MyStatics.dbFreeFlag turn the app
 * uses, and serverTracks() reads back the server's copy.
 */
package com.pelvivo.usermsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.core.CoordinateConvert;
import com.amap.api.location.core.GeoPoint;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.MapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.FootInfo;
import com.pelvivo.server.PelvivoServer;
import com.pelvivo.service.MyBleService;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.view.MapDialog;
import com.pelvivo.xiaoyi.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

// the screens' System.currentTimeMillis follows the looper clock (idleFor)
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pelvivo.usermsg")
public class FootTrackTest {
	/**
	 * Also written to MyStatics.userId in setUp, so the screens and the service file every track
	 * under this user.
	 */
	static final int USER = 5;
	static final double LAT = 31.2304, LNG = 121.4737; // Shanghai (AMap screens)
	static final double GLAT = 51.5007, GLNG = -0.1246; // London (Google screens)
	Application app;
	LocationManager lm;
	PelvivoServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		MyStatics.userId = USER;
		// The recording flags are static and would otherwise carry a ride over from an earlier
		// test.
		FootMapActivity.is_start_flag = false;
		FootGoogleMapActivity.is_start_flag = false;
		server = PelvivoServer.start(0);
		System.setProperty("pelvivo.server", server.url());
	}

	@After
	public void tearDown() {
		System.clearProperty("pelvivo.server");
		server.stop();
	}

	// --- what a rider does, each through its screen ---

	@Test
	public void homeTabMapPutsTheStartMarkerAtTheNetworkFix() {
		RuntimeEnvironment.setQualifiers("zh");
		FootMapActivity a = Robolectric.buildActivity(FootMapActivity.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.foot_map_main_refreshing).getVisibility());
		fix(LocationManager.NETWORK_PROVIDER, LAT, LNG); // AMap "lbs"
		AMap map = amap(a, R.id.gaode_map);
		// One fix gives one start marker at the fix itself, zoomed to 18, and hides the refreshing
		// indicator.
		assertEquals(1, map.markers.size());
		assertEquals(LAT, map.markers.get(0).position.latitude, 1e-9);
		assertEquals(LNG, map.markers.get(0).position.longitude, 1e-9);
		assertEquals(18, map.zoom, 0);
		assertEquals(View.GONE, a.findViewById(R.id.foot_map_main_refreshing).getVisibility());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty()); // one-shot
	}

	@Test
	public void requestRecentresOnTheLastFix() {
		FootGoogleMapActivity a = Robolectric.buildActivity(FootGoogleMapActivity.class).setup().get();
		GoogleMap map = gmap(a, R.id.google_map);
		a.findViewById(R.id.request).performClick();
		assertNull(map.target); // no fix yet: nothing
		fix(LocationManager.NETWORK_PROVIDER, GLAT, GLNG);
		assertEquals(GLAT, map.markers.get(0).position.latitude, 1e-9);
		assertEquals(R.drawable.icon_foot_map_start, map.markers.get(0).icon.resourceId);
		// The camera is moved away first, so the second request shows a real recentring, at zoom
		// 16.
		map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
		a.findViewById(R.id.request).performClick();
		assertEquals(GLAT, map.target.latitude, 1e-9);
		assertEquals(GLNG, map.target.longitude, 1e-9);
		assertEquals(16, map.zoom, 0);
	}

	@Test
	public void aRideIsDrawnTimedNamedSavedAndUploaded() throws Exception {
		RuntimeEnvironment.setQualifiers("zh");
		FootMapActivity a = Robolectric.buildActivity(FootMapActivity.class).setup().get();
		// Starting changes the labels; then 10 s plus two fixes of 10 s each make the 30 s the
		// clock shows.
		a.findViewById(R.id.radio_foot_btn).performClick();
		assertEquals("Riding", text(a, R.id.tv1));
		assertEquals("End", text(a, R.id.tv_foot_start_stop));
		idle(10);
		fix(LocationManager.GPS_PROVIDER, LAT, LNG);
		fix(LocationManager.GPS_PROVIDER, LAT + 0.001, LNG);
		AMap map = amap(a, R.id.gaode_map);
		// The markers sit at the GPS fixes converted to AMap coordinates, so the expectations go
		// through the same conversion.
		GeoPoint p0 = CoordinateConvert.fromGpsToAMap(LAT, LNG), p1 = CoordinateConvert.fromGpsToAMap(LAT + 0.001, LNG);
		assertEquals(2, map.markers.size()); // start and end
		assertEquals(p0.getLatitudeE6() / 1E6, map.markers.get(0).position.latitude, 1e-9);
		assertEquals(p1.getLatitudeE6() / 1E6, map.markers.get(1).position.latitude, 1e-9);
		assertEquals(p1.getLatitudeE6() / 1E6, last(map.polylines).points.get(last(map.polylines).points.size() - 1).latitude, 1e-9);
		int d = (int) AMapUtils.calculateLineDistance(map.markers.get(0).position, map.markers.get(1).position);
		// 0.001 degree of latitude is about 111 m, truncated to an int just as the saved distance
		// is.
		assertEquals(111, d);
		assertEquals("00:00:30", text(a, R.id.tv_history_time));
		assertEquals("0.11km", text(a, R.id.tv_history_distance));
		// The expected speed is built from the same figures: 111 / 30000 * 100000 = 370, passed to
		// getFootSpeedTwo and divided by 0.6213712.
		assertEquals(String.format("%.2fkm/h", MyStatics.getFootSpeedTwo((int) ((float) d / 30000 * 100000)) / 0.6213712), text(a, R.id.tv_history_speed));
		assertEquals("39.36ft", text(a, R.id.tv_history_time2)); // altitude 12 m
		a.findViewById(R.id.request).performClick(); // re-centred on the drawn (converted) end
		assertEquals(p1.getLatitudeE6() / 1E6, map.target.latitude, 1e-9);

		// Pressing again during a ride opens the naming dialog; its left button saves the track
		// under the typed title.
		a.findViewById(R.id.radio_foot_btn).performClick();
		MapDialog dialog = (MapDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.edt_map_content)).setText("Evening ride");
		dialog.getLeftButton().performClick();
		assertEquals("Stopped", text(a, R.id.tv1));
		assertEquals("Start", text(a, R.id.tv_foot_start_stop));
		FootInfo saved = rows().get(0);
		assertEquals("Evening ride", saved.getTitle());
		assertEquals(d, saved.getTotalDistance());
		// Allows 100 ms either way around the ride's 30 s.
		assertEquals(30000, saved.getEndTime() - saved.getStartTime(), 100);
		assertEquals(2, new JSONArray(saved.getLatLngString()).length());
		until(() -> rows().get(0).getOperateType() == 0); // uploaded at once (op 1 -> 0)
		JSONObject onServer = serverTracks().getJSONObject(0);
		assertEquals("Evening ride", onServer.getString("title"));
		assertEquals(saved.getStartTime(), onServer.getLong("startTime"));
		a.findViewById(R.id.btn_foot_history).performClick();
		assertEquals(FootHistoryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void historyListsTheUsersTracksNewestFirstAndDeletesThem() throws Exception {
		FootHistoryActivity empty = Robolectric.buildActivity(FootHistoryActivity.class).setup().get();
		assertEquals(View.GONE, empty.findViewById(R.id.foot_history_refreshing).getVisibility()); // nothing to wait for
		long t = 1700000000000L;
		// Four rows: a synced one, another user's, one marked for deletion (op 2) and an unsynced
		// one a day later; only the synced one is also put on the server.
		insert(new FootInfo(USER, "old synced", t, t + 600000, 3000, "[]", 0));
		insert(new FootInfo(USER + 1, "someone else", t, t + 1000, 100, "[]", 1));
		insert(new FootInfo(USER, "being deleted", t, t + 1000, 100, "[]", 2));
		insert(new FootInfo(USER, "new local", t + 86400000, t + 86400000 + 1200000, 6000, "[]", 1));
		MyStatics.doPost(new JSONObject().put("operationType", 1).put("userId", USER)
				.put("Footprints", new JSONArray().put(new JSONObject().put("title", "old synced").put("startTime", t))), "footprint", "requestString", 0);
		FootHistoryActivity a = Robolectric.buildActivity(FootHistoryActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.foot_history_list);
		// A ListView has no child rows until it is measured and laid out.
		layout(list);
		// The list leaves out the other user's row and the op 2 row, and puts the newest first.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("new local", text(row, R.id.tv_history_title_line));
		assertEquals(MyStatics.formatTime(t + 86400000), text(row, R.id.tv_history_date_line));
		assertEquals("00:20:00", text(row, R.id.tv_history_time_line));
		assertEquals("6.0km", text(row, R.id.tv_history_distance_line));
		assertEquals("17.99km/h", text(row, R.id.tv_history_speed_line));
		assertEquals("old synced", text(list.getChildAt(1), R.id.tv_history_title_line));
		assertEquals(View.GONE, a.findViewById(R.id.foot_history_refreshing).getVisibility());

		row.findViewById(R.id.btn_delete_foot_history).performClick(); // never uploaded: gone locally
		assertEquals(1, list.getAdapter().getCount());
		// Two rows remain locally, the synced one and the op 2 one, and the other user's row is
		// untouched.
		assertEquals(2, rows().size());
		assertEquals(1, db(db -> db.getFootTotalInfos(USER + 1)).size());
		layout(list);
		list.getChildAt(0).findViewById(R.id.btn_delete_foot_history).performClick(); // synced: server delete (op 3)
		assertEquals(0, list.getAdapter().getCount());
		until(() -> rows().size() == 1); // deleted on the server, then here (the op 2 row waits for the sync)
		assertEquals(0, serverTracks().length());
	}

	@Test
	public void aSavedTrackIsShownFromTheHistory() throws Exception {
		RuntimeEnvironment.setQualifiers("zh");
		long t = 1700000000000L;
		String points = "[{\"lat\":31.23,\"lng\":121.47},{\"lat\":31.231,\"lng\":121.471},{\"lat\":31.232,\"lng\":121.47}]";
		insert(new FootInfo(USER, "river", t, t + 900000, 4500, points, 0));
		FootHistoryActivity h = Robolectric.buildActivity(FootHistoryActivity.class).setup().get();
		ListView list = (ListView) h.findViewById(R.id.foot_history_list);
		layout(list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(h).getNextStartedActivity();
		assertEquals(FootMapShowActivity.class.getName(), intent.getComponent().getClassName());
		FootMapShowActivity a = Robolectric.buildActivity(FootMapShowActivity.class, intent).setup().get();
		AMap map = amap(a, R.id.foot_show_map);
		assertEquals(2, map.markers.size());
		assertEquals(31.232, map.markers.get(1).position.latitude, 1e-9);
		assertEquals(3, map.polylines.size());
		assertEquals(31.232, last(last(map.polylines).points).latitude, 1e-9);
		assertEquals(31.231, map.target.latitude, 1e-9); // fitted to the track
		// The target is the middle of the track's bounds: (31.23 + 31.232) / 2 = 31.231 and
		// (121.47 + 121.471) / 2 = 121.4705.
		assertEquals(121.4705, map.target.longitude, 1e-9);
		assertEquals("river", text(a, R.id.foot_show_title));
		assertEquals("00:15:00", text(a, R.id.tv_history_time_line));
		assertEquals("4.51km", text(a, R.id.tv_history_distance_line));
		assertEquals("17.99km/h", text(a, R.id.tv_history_speed_line));
	}

	@Test
	public void whereAmIShowsTheFixAndGoesBack() {
		RuntimeEnvironment.setQualifiers("zh");
		FootMap2Activity a = Robolectric.buildActivity(FootMap2Activity.class, new Intent(app, FootMap2Activity.class)).setup().get();
		fix(LocationManager.NETWORK_PROVIDER, LAT, LNG);
		assertEquals(LAT, amap(a, R.id.gaode_map).markers.get(0).position.latitude, 1e-9);
		a.findViewById(R.id.root_back).performClick();
		assertTrue(a.isFinishing());

		FootGoogleMap2Activity g = Robolectric.buildActivity(FootGoogleMap2Activity.class, new Intent(app, FootGoogleMap2Activity.class)).setup().get();
		assertNull(g.findViewById(R.id.radio_foot_btn)); // its own layout: no recording controls
		fix(LocationManager.NETWORK_PROVIDER, GLAT, GLNG);
		GoogleMap map = gmap(g, R.id.google_map);
		assertEquals(GLAT, map.markers.get(0).position.latitude, 1e-9);
		assertEquals(18, map.zoom, 0);
		g.findViewById(R.id.root_back).performClick();
		assertTrue(g.isFinishing());
	}

	@Test
	public void theServiceSyncUploadsNewTracksAndDeletesMarkedOnes() throws Exception {
		long t = 1700000000000L;
		// One row of each state: op 1 to upload, op 2 to delete, op 0 already synced; the op 2
		// track is also put on the server so its deletion can be seen there.
		insert(new FootInfo(USER, "to upload", t, t + 1000, 100, "[]", 1));
		insert(new FootInfo(USER, "to delete", t + 5000, t + 6000, 100, "[]", 2));
		insert(new FootInfo(USER, "synced", t + 9000, t + 9500, 100, "[]", 0));
		MyStatics.doPost(new JSONObject().put("operationType", 1).put("userId", USER)
				.put("Footprints", new JSONArray().put(new JSONObject().put("title", "to delete").put("startTime", t + 5000))), "footprint", "requestString", 0);
		MySharedPreferences.getInstance(app).saveUserId(USER);
		Robolectric.buildService(MyBleService.class).create();
		idle(120); // first sync two minutes after the start
		// After the sync the deleted row is gone and both remaining rows are marked op 0.
		until(() -> rows().size() == 2 && rows().get(0).getOperateType() == 0 && rows().get(1).getOperateType() == 0);
		assertEquals("to upload", rows().get(1).getTitle());
		JSONArray onServer = serverTracks();
		assertEquals(1, onServer.length());
		assertEquals("to upload", onServer.getJSONObject(0).getString("title"));
	}

	// --- rules ---

	@Test
	public void underFiftyMetresNothingIsSavedFromFiftyTheTrackIsNamed() {
		FootGoogleMapActivity a = Robolectric.buildActivity(FootGoogleMapActivity.class).setup().get();
		ride(a, 0.00044); // 48.9 m
		a.findViewById(R.id.radio_foot_btn).performClick();
		// Under 50 m the stop press shows a caution instead of the naming dialog and saves
		// nothing; the caution's left button ends the ride.
		Dialog caution = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.foot_short_distance_caution), text(caution.findViewById(R.id.text_content)));
		assertTrue(rows().isEmpty());
		caution.findViewById(R.id.btn_mydialog_left).performClick();
		assertEquals("Stopped", text(a, R.id.tv1));

		ride(a, 0.00046); // 51.2 m
		a.findViewById(R.id.radio_foot_btn).performClick();
		MapDialog naming = (MapDialog) ShadowDialog.getLatestDialog();
		naming.getRighrButton().performClick(); // cancel: the ride goes on
		assertTrue(FootGoogleMapActivity.is_start_flag);
		a.findViewById(R.id.radio_foot_btn).performClick();
		((MapDialog) ShadowDialog.getLatestDialog()).getLeftButton().performClick();
		// The 51.2 m ride is stored truncated to 51.
		assertEquals(51, rows().get(0).getTotalDistance());
		assertEquals(1, rows().get(0).getOperateType()); // Google variant: left to the service's sync
	}

	@Test
	public void milesFollowTheSwitchAndLongRidesKeepTheirAverage() throws Exception {
		ActivityController<FootGoogleMapActivity> c = Robolectric.buildActivity(FootGoogleMapActivity.class).setup();
		FootGoogleMapActivity a = c.get();
		ride(a, 0.01); // 1112 m in 30 s
		assertEquals("1.11km", text(a, R.id.tv_history_distance));
		MySharedPreferences.getInstance(app).saveMiSwich(false);
		// The unit switch is read again on resume, so the pause and resume turn the distance into
		// miles: 1.11 × 0.6213712 ≈ 0.69.
		c.pause().resume();
		assertEquals(String.format("%.2fmiles", 1.11 * 0.6213712), text(a, R.id.tv_history_distance));
		// One more second makes 31 s, so the speed figure is d / 31000 * 100000, about 3587 for
		// 1112 m, passed to getFootSpeedTwo.
		idle(1);
		int d = (int) MyStatics.getDistance(new LatLng(GLAT, GLNG), new LatLng(GLAT + 0.01, GLNG));
		assertEquals(String.format("%.2fmiles/h", MyStatics.getFootSpeedTwo((int) ((float) d / 31000 * 100000))),
				text(a, R.id.tv_history_speed));

		long t = 1700000000000L; // 36 km in one hour: beyond int range at distance * 100000
		FootInfo long1 = new FootInfo(1, USER, "long", t, t + 3600000, 36000, "[{\"lat\":51.5,\"lng\":0.1},{\"lat\":51.8,\"lng\":0.1}]", 0);
		FootGoogleMapShowActivity s = Robolectric.buildActivity(FootGoogleMapShowActivity.class,
				new Intent(app, FootGoogleMapShowActivity.class).putExtra(FootHistoryActivity.FOOTINFOS, long1)).setup().get();
		assertEquals(String.format("%.2fmiles", 36 * 0.6213712), text(s, R.id.tv_history_distance_line));
		// 36 km in one hour is 36 km/h, and 36 × 0.6213712 = 22.37 miles/h.
		assertEquals("22.37miles/h", text(s, R.id.tv_history_speed_line));
		GoogleMap map = gmap(s, R.id.foot_show_googlemap);
		// The middle of the bounds is (51.5 + 51.8) / 2 = 51.65.
		until(() -> map.target != null && Math.abs(map.target.latitude - 51.65) < 1e-9); // moved to the bounds after 1 s
	}

	@Test
	public void withoutNetworkTheScreensSayItAndDeletesWaitForTheSync() throws Exception {
		RuntimeEnvironment.setQualifiers("zh");
		// With no active network the AMap screen opens with the no-net dialog, and the GPS caution
		// stays hidden while GPS is still on.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityController<FootMapActivity> a = Robolectric.buildActivity(FootMapActivity.class).setup();
		assertEquals(app.getString(R.string.foot_map_no_net), text(ShadowDialog.getLatestDialog().findViewById(R.id.text_content)));
		assertEquals(View.GONE, a.get().findViewById(R.id.text_foot_main_map_caution).getVisibility());
		// The first screen is torn down before GPS is switched off for the second.
		a.pause().stop().destroy();

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		FootMapActivity b = Robolectric.buildActivity(FootMapActivity.class).setup().get();
		assertEquals(View.VISIBLE, b.findViewById(R.id.text_foot_main_map_caution).getVisibility());
		// With GPS off no location updates are requested.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		b.findViewById(R.id.radio_foot_btn).performClick(); // GPS off: a caution, no recording
		assertFalse(FootMapActivity.is_start_flag);
		assertEquals("Start", text(b, R.id.tv_foot_start_stop));

		long t = 1700000000000L;
		insert(new FootInfo(USER, "synced", t, t + 1000, 100, "[]", 0));
		FootHistoryActivity h = Robolectric.buildActivity(FootHistoryActivity.class).setup().get();
		ListView list = (ListView) h.findViewById(R.id.foot_history_list);
		layout(list);
		list.getChildAt(0).findViewById(R.id.btn_delete_foot_history).performClick();
		assertEquals(2, rows().get(0).getOperateType()); // marked for the service's sync
	}

	@Test
	public void withoutAMapARideIsStillMeasured() {
		FootGoogleMapActivity a = Robolectric.buildActivity(FootGoogleMapActivity.class).setup().get();
		ReflectionHelpers.setField(a, "aMap", null); // Google's map service missing
		ride(a, 0.001);
		// A 0.001 degree ride still shows 0.11km without the map.
		assertEquals("0.11km", text(a, R.id.tv_history_distance));
	}

	@Test
	public void leavingTheRideScreensReleasesTheirClockReceiverAndWakeLock() {
		RuntimeEnvironment.setQualifiers("zh");
		ActivityController<FootMapActivity> c = Robolectric.buildActivity(FootMapActivity.class).setup();
		FootMapActivity a = c.get();
		a.findViewById(R.id.radio_foot_btn).performClick(); // the clock runs
		c.pause();
		// Pausing mid-ride releases the wake lock, read from its field by name.
		assertFalse(ReflectionHelpers.<PowerManager.WakeLock>getField(a, "wakeLock").isHeld());
		c.resume().pause().stop().destroy();
		// After destroy the clock runnable is no longer queued on the screen's handler, and the
		// screen's receiver is not among those still registered.
		assertFalse(running(a));
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			assertNotSame(ReflectionHelpers.getField(a, "receiver"), w.broadcastReceiver);

		ActivityController<FootGoogleMapActivity> g = Robolectric.buildActivity(FootGoogleMapActivity.class).setup();
		g.get().findViewById(R.id.radio_foot_btn).performClick();
		g.pause().stop().destroy();
		assertFalse(running(g.get()));
	}

	@Test
	public void aTrackWithNoReadablePointShowsItsFiguresAndNoMove() {
		long t = 1700000000000L;
		// Both an unreadable string and an empty array must still show the title and leave the
		// camera unmoved after 2 s.
		for (String points : new String[] { "not a track", "[]" }) {
			FootInfo track = new FootInfo(1, USER, "odd", t, t + 60000, 100, points, 0);
			FootGoogleMapShowActivity g = Robolectric.buildActivity(FootGoogleMapShowActivity.class,
					new Intent(app, FootGoogleMapShowActivity.class).putExtra(FootHistoryActivity.FOOTINFOS, track)).setup().get();
			idle(2);
			assertEquals("odd", text(g, R.id.tv_history_title_line));
			assertNull(gmap(g, R.id.foot_show_googlemap).target);
		}
		FootInfo river = new FootInfo(1, USER, "river", t, t + 60000, 100, "[{\"lat\":51.5,\"lng\":0.1},{\"lat\":51.8,\"lng\":0.1}]", 0);
		FootGoogleMapShowActivity closed = Robolectric.buildActivity(FootGoogleMapShowActivity.class,
				new Intent(app, FootGoogleMapShowActivity.class).putExtra(FootHistoryActivity.FOOTINFOS, river)).setup().get();
		closed.findViewById(R.id.foot_show_back).performClick(); // closed within the second
		// 2 s pass after the back press, so any pending move would have run; the camera stays at
		// 51.5 rather than the bounds' middle, 51.65.
		idle(2);
		assertEquals(51.5, gmap(closed, R.id.foot_show_googlemap).target.latitude, 1e-9); // not moved to the track's bounds

		RuntimeEnvironment.setQualifiers("zh");
		for (String points : new String[] { "not a track", "[]" }) {
			FootInfo track = new FootInfo(1, USER, "odd", t, t + 60000, 100, points, 0);
			FootMapShowActivity a = Robolectric.buildActivity(FootMapShowActivity.class,
					new Intent(app, FootMapShowActivity.class).putExtra(FootHistoryActivity.FOOTINFOS, track)).setup().get();
			assertEquals("odd", text(a, R.id.foot_show_title));
			// On the AMap screen such a track gives no markers at all.
			assertTrue(amap(a, R.id.foot_show_map).markers.isEmpty());
		}
	}

	// --- helpers ---

	static boolean running(Activity a) {
		// True while mRunnable is still queued on mHandler, both read by field name, so a screen
		// whose clock has stopped gives false.
		return ReflectionHelpers.<android.os.Handler>getField(a, "mHandler").hasCallbacks(ReflectionHelpers.getField(a, "mRunnable"));
	}

	/**
	 * Starts recording, waits 10 s, then gives a fix at GLAT, GLNG and one the given degrees
	 * north, each followed by 10 s, so every ride lasts 30 s; 0.001 degree north is about 111 m.
	 */
	void ride(FootGoogleMapActivity a, double north) {
		a.findViewById(R.id.radio_foot_btn).performClick();
		idle(10);
		fix(LocationManager.GPS_PROVIDER, GLAT, GLNG);
		fix(LocationManager.GPS_PROVIDER, GLAT + north, GLNG);
	}

	// a fix from the provider, then 10 s pass
	void fix(String provider, double lat, double lng) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAltitude(12);
		// The fix time follows the looper clock, like the screens' own clock, so durations stay
		// consistent.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Delivered to the listeners the screens registered with the location manager.
		shadowOf(lm).simulateLocation(l);
		idle(10);
	}

	/**
	 * Advances the main looper's clock by the given seconds, running each task that falls due on
	 * the way, such as the screens' clock ticks and delayed camera moves.
	 */
	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Unlike idle(), runs only tasks already due without moving the clock, and sleeps 50 ms of
	 * real time per round so network and database threads can finish; 200 rounds give about 10 s
	 * before the assert fails.
	 */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * A 480 × 800 measure and layout makes the ListView create its visible rows; without it
	 * getChildAt returns null.
	 */
	static void layout(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/**
	 * Returns the map of the MapView with that id; gmap does the same for a MapFragment found
	 * through the fragment manager.
	 */
	static AMap amap(Activity a, int id) {
		return ((MapView) a.findViewById(id)).getMap();
	}

	static GoogleMap gmap(Activity a, int id) {
		return ((MapFragment) a.getFragmentManager().findFragmentById(id)).getMap();
	}

	static <T> T last(java.util.List<T> list) {
		return list.get(list.size() - 1);
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	static String text(View row, int id) {
		return text(row.findViewById(id));
	}

	/**
	 * Operation type 2 asks the server for the user's tracks, listed under items; type 1 is what
	 * the tests use to store them.
	 */
	JSONArray serverTracks() throws Exception {
		return MyStatics.doPost(new JSONObject().put("operationType", 2).put("userId", USER), "footprint", "requestString", 0).getJSONArray("items");
	}

	// the database as the app uses it: one shared handle, taken in turn through MyStatics.dbFreeFlag
	<T> T db(Function<DBRecord, T> work) {
		// Spins until the flag is free, then takes it before opening its own handle.
		while (!MyStatics.dbFreeFlag) {
			Thread.yield();
		}
		MyStatics.dbFreeFlag = false;
		DBRecord db = new DBRecord(app);
		db.open();
		try {
			return work.apply(db);
		} finally {
			// Runs in finally so the handle is closed and the flag freed even when work throws;
			// otherwise the next db() call would spin forever.
			db.close();
			MyStatics.dbFreeFlag = true;
		}
	}

	void insert(FootInfo info) {
		db(db -> db.insertFootTotalTInfos(info));
	}

	/**
	 * All rows stored for USER, whatever their operation type.
	 */
	ArrayList<FootInfo> rows() {
		return db(db -> db.getFootTotalInfos(USER));
	}
}
