/*
 * Robolectric tests for the video list and the play screen against a PelvivoServer that is reached
 * through the "pelvivo.server" property. They read rows through the adapter wrapped inside
 * HeaderViewListAdapter and simulate touches and scrolls. They also call the server directly
 * through MyStatics.doPost, either to change its state behind the screen's back or to confirm what
 * the screen sent. poll interleaves real sleeps with looper idling because fetches run off the
 * main thread. The last test checks that DBRecord keeps the fetched list and that VideoActivity
 * falls back to it when the server cannot be reached.
 */
package com.pelvivo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.VideoInfo;
import com.pelvivo.server.PelvivoServer;
import com.pelvivo.util.MyStatics;
import com.pelvivo.xiaoyi.R;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	/**
	 * A fresh server for each test, so play counts and comments changed by one test do not leak
	 * into another.
	 */
	private PelvivoServer server;

	@Before
	public void startServer() throws Exception {
		server = PelvivoServer.start(0);
		System.setProperty("pelvivo.server", server.url());
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("pelvivo.server");
	}

	private static void poll(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of a 20 ms real sleep plus 20 ms of looper time, about 10 s, before
		// the final assertion.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(done.getAsBoolean());
	}

	private static ListAdapter rows(ListView list) {
		// The list carries a header and a footer, so its adapter is a HeaderViewListAdapter; the
		// wrapped adapter counts data rows only.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	// a column of the shown list rows
	private static ArrayList<String> column(ListView list, int id) {
		ArrayList<String> out = new ArrayList<String>();
		for (int i = 0; i < rows(list).getCount(); i++) {
			// Each row view is built fresh with a null convertView, so rows that are scrolled off
			// screen are read too.
			out.add(text(rows(list).getView(i, null, list), id));
		}
		return out;
	}

	private static JSONObject post(String action, JSONObject param) throws Exception {
		// Sends the same request the app sends and returns the parsed JSON reply.
		return MyStatics.doPost(param, action, "requestString", 0);
	}

	private static void touch(View view, int action, float y) {
		// A single-pointer event at x 10 and the given y, with no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
	}

	private VideoActivity openList() throws InterruptedException {
		final VideoActivity a = Robolectric.buildActivity(VideoActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.video_listview);
		// Ready once the first page of 10 rows and the banner title have both arrived.
		poll(() -> rows(list).getCount() == 10 && text(a.getWindow().getDecorView(), R.id.video_first_tv_title).length() > 0);
		return a;
	}

	@Test
	public void videoListShowsBannerAndRowsRefreshesAndLoadsMore() throws Exception {
		VideoActivity a = openList();
		final ListView list = (ListView) a.findViewById(R.id.video_listview);
		View screen = a.getWindow().getDecorView();
		assertEquals("Getting on and off", text(screen, R.id.video_first_tv_title));
		assertEquals("40", text(screen, R.id.tv_first_playtime));
		assertEquals("Riding straight", column(list, R.id.tv_list_title).get(0));
		// The footer is the last position of the full adapter, which rows() would hide.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals(View.VISIBLE, footer.findViewById(R.id.more).getVisibility());

		// pull to refresh fetches again: a play counted elsewhere shows
		post("updatePlayTimes", new JSONObject().put("videoId", 2));
		// A downward drag of 790 px from the top of the list triggers pull to refresh.
		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 400);
		touch(list, MotionEvent.ACTION_MOVE, 800);
		touch(list, MotionEvent.ACTION_UP, 800);
		// Video 2 is the first row, so its play count rises to 26 only if the refresh fetched
		// again.
		poll(() -> column(list, R.id.tv_list_num).get(0).equals("26"));

		// scrolled to the bottom: the next 10 are asked for, the list shows all 14 once each
		for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight() / 2);
		}
		// The list loads the next page when scrolling goes idle, so the listener is told directly.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		poll(() -> rows(list).getCount() == 14);
		// The set of titles has 14 entries, so no row repeats after the second page is appended.
		assertEquals(14, new HashSet<String>(column(list, R.id.tv_list_title)).size());
		assertEquals("Riding with a group", column(list, R.id.tv_list_title).get(13));
		// Once everything is loaded, the footer switches to its loadFull view.
		assertEquals(View.VISIBLE, footer.findViewById(R.id.loadFull).getVisibility());

		a.findViewById(R.id.video_first_relate).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Getting on and off", ((VideoInfo) next.getSerializableExtra(VideoActivity.VIDEOINFO)).getTitle());
	}

	@Test
	public void playOpensTheVideoCountsThePlayAndTurnsTheScreen() throws Exception {
		VideoActivity a = openList();
		ListView list = (ListView) a.findViewById(R.id.video_listview);
		// Position 1 of the full adapter is the first data row (the header sits at 0): "Riding
		// straight", video 2.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		ActivityController<VideoPlayActivity> c = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
		final VideoPlayActivity p = c.get();
		WebView web = (WebView) p.findViewById(R.id.web_view);
		assertEquals(server.url() + "/media/video.html?id=2", shadowOf(web).getLastLoadedUrl());
		assertEquals("Riding straight", text(p.getWindow().getDecorView(), R.id.videoplay_title));

		// the first touch counts one play, on the server and on the screen
		touch(web, MotionEvent.ACTION_DOWN, 10);
		// A second touch must not count again, so the count stays 26 rather than 27.
		touch(web, MotionEvent.ACTION_DOWN, 10);
		poll(() -> text(p.getWindow().getDecorView(), R.id.tv_videoplay_playtime).equals("26"));
		// Reads page one of level 1 straight from the server to confirm the stored count, not only
		// the shown one.
		JSONArray items = post("getVideo", new JSONObject().put("Limit", 10).put("VideoType", 1)).getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getInt("id") == 2) {
				assertEquals(26, items.getJSONObject(i).getInt("playTimes"));
			}
		}

		// landscape and back, handled in place (configChanges)
		p.findViewById(R.id.big_small_image).performClick();
		// Requesting an orientation changes no configuration here, so the test applies the
		// landscape change itself.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
		Configuration config = new Configuration(p.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(config);
		// The same instance means the activity handled the change in place instead of being
		// recreated.
		assertSame(p, c.get());
		assertEquals(View.GONE, p.findViewById(R.id.videoplay_top).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.r_comment).getVisibility());
		p.findViewById(R.id.big_small_image).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p.getRequestedOrientation());
		// Starts from a copy of the landscape configuration and turns only the orientation back.
		config = new Configuration(config);
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		c.configurationChange(config);
		assertEquals(View.VISIBLE, p.findViewById(R.id.videoplay_top).getVisibility());
	}

	@Test
	public void commentsAreListedAndAddedAndAnEmptyOneIsRefused() throws Exception {
		// Seeds one comment on video 3 by user 0 before the screen opens.
		post("comments", new JSONObject().put("operationType", 1).put("videoId", 3).put("userId", 0)
				.put("date", "2016-02-11 09:00").put("content", "First!"));
		// The play screen is opened with a hand-built VideoInfo for the video at video.html?id=3
		// instead of from the list.
		Intent intent = new Intent().putExtra(VideoActivity.VIDEOINFO, new VideoInfo(0, 3, 5, "2016-02-10 10:00",
				server.url() + "/media/preview.png", server.url() + "/media/video.html?id=3", "Turning", "Pelvivo", 1, 17, 0, 1));
		final VideoPlayActivity p = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
		final ListView list = (ListView) p.findViewById(R.id.video_play_comment_list);
		poll(() -> rows(list).getCount() == 1);
		assertEquals("First!", column(list, R.id.tv_comment_content).get(0));
		// User 0 has no alias of its own, so the row shows "Guest".
		assertEquals("Guest", column(list, R.id.tv_comment_alias).get(0));
		assertEquals(View.GONE, p.findViewById(R.id.tv_videoplay_no_comment).getVisibility());

		p.findViewById(R.id.videoplay_sendmsg).performClick();
		// Runs the posted toast; an empty message must neither show the sending spinner nor add a
		// row.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(p.getString(R.string.comment_null), text(ShadowToast.getLatestToast().getView(), R.id.toastshow));
		assertEquals(View.GONE, p.findViewById(R.id.video_play_refreshing).getVisibility());
		assertEquals(1, rows(list).getCount());

		((EditText) p.findViewById(R.id.edt_videoplay_msg)).setText("Nice ride");
		p.findViewById(R.id.videoplay_sendmsg).performClick();
		poll(() -> rows(list).getCount() == 2);
		// The new comment shows first, the comment count becomes 2 and the input is cleared.
		assertEquals("Nice ride", column(list, R.id.tv_comment_content).get(0));
		assertEquals("2", text(p.getWindow().getDecorView(), R.id.tv_videoplay_comment));
		assertEquals("", text(p.getWindow().getDecorView(), R.id.edt_videoplay_msg));
		// The server stores both comments and lists the newest first.
		JSONArray saved = post("comments", new JSONObject().put("operationType", 2).put("videoId", 3)).getJSONArray("comments");
		assertEquals(2, saved.length());
		assertEquals("Nice ride", saved.getJSONObject(0).getString("content"));
	}

	@Test
	public void eachLevelShowsOnlyItsVideos() throws Exception {
		final VideoActivity a = openList();
		final ListView list = (ListView) a.findViewById(R.id.video_listview);
		// The other level loads its own banner and a single row.
		a.findViewById(R.id.radio_right_video).performClick();
		poll(() -> text(a.getWindow().getDecorView(), R.id.video_first_tv_title).equals("Spinning on the spot")
				&& rows(list).getCount() == 1);
		assertEquals("Riding backwards", column(list, R.id.tv_list_title).get(0));
		a.findViewById(R.id.radio_lefe_video).performClick();
		poll(() -> text(a.getWindow().getDecorView(), R.id.video_first_tv_title).equals("Getting on and off")
				&& rows(list).getCount() == 10);
		for (int i = 0; i < 10; i++) {
			// Back on the first level, every one of the 10 rows is of video type 1.
			assertEquals(1, ((VideoInfo) rows(list).getItem(i)).getVideoType());
		}
	}

	@Test
	public void theCacheIsShownWhenTheServerIsUnreachable() throws Exception {
		openList();
		DBRecord db = new DBRecord(org.robolectric.RuntimeEnvironment.getApplication());
		db.open();
		// The first fetch cached 10 rows for type 1, read with argument 0, and the banner, read
		// with argument 1.
		assertEquals(10, db.getVideoInfosByType(1, 0).size());
		assertEquals("Getting on and off", db.getVideoInfosByType(1, 1).get(0).getTitle());
		db.close();

		// Nothing listens on port 1 of the loopback address, so the fetch fails quickly.
		System.setProperty("pelvivo.server", "http://127.0.0.1:1");
		VideoActivity b = Robolectric.buildActivity(VideoActivity.class).setup().get();
		// Waits for the network thread to end before the looper runs what it posted.
		b.threadNet.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) b.findViewById(R.id.video_listview);
		assertEquals("Getting on and off", text(b.getWindow().getDecorView(), R.id.video_first_tv_title));
		assertEquals(10, rows(list).getCount());
		assertEquals("Riding straight", column(list, R.id.tv_list_title).get(0));
		assertEquals(b.getString(R.string.net_fail), ShadowToast.getTextOfLatestToast()); // and says the fetch failed
	}
}
