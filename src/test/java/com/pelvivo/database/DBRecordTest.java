/*
 * Exercises DBRecord, opened in setUp and closed in tearDown: accounts, devices, device types per
 * slot, footprint records with their upload state, and cached videos. Most tests insert rows for
 * two users, 7 and 8. They then check that the queries return only the asked user's rows.
 */
package com.pelvivo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvivo.entity.DeviceInfo;
import com.pelvivo.entity.DeviceTypeinfo;
import com.pelvivo.entity.FootInfo;
import com.pelvivo.entity.UserAccountInfo;
import com.pelvivo.entity.VideoInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DBRecordTest {
	private DBRecord db;

	@Before
	public void setUp() {
		db = new DBRecord(RuntimeEnvironment.getApplication());
		db.open();
		db.insertZiDuan(); // as WelcomeActivity does on first start
	}

	@After
	public void tearDown() {
		db.close();
	}

	@Test
	public void users() {
		db.insertUserAccountInfo(new UserAccountInfo(7, "al", "http://img/1.png", "h1.png", "a@b.c", "md5"));
		UserAccountInfo u = db.getUserAccountInfo("a@b.c");
		// One insert gives exactly one account row, so insertZiDuan adds no accounts.
		assertEquals(1, db.getAccountRecordsLenth());
		assertEquals(7, u.getUserId());
		assertEquals("http://img/1.png", u.getUserImagePath());
		assertEquals("h1.png", u.getHeadImageName());
		// These three updates are keyed on userId 7, not on the address used for the lookup.
		db.updateUserAccountInfoByPassWd(7, "md5new");
		db.updateUserAccountInfoByheadImageUrl(7, "http://img/2.png");
		db.updateUserAccountInfoByheadImageName(7, "h2.png");
		u = db.getUserAccountInfo("a@b.c");
		assertEquals("md5new", u.getPasswd());
		assertEquals("http://img/2.png", u.getUserImagePath());
		assertEquals("h2.png", u.getHeadImageName());
		// WelcomeActivity's clean-up: updateUserAccountInfo by _id writes only the image fields
		u = db.getAllUserAccountInfo().get(0);
		u.setUserImagePath("");
		u.setUsername("");
		// The emptied username is not written, so the lookup by the old address still finds the
		// row with only its image path cleared.
		db.updateUserAccountInfo(u);
		u = db.getUserAccountInfo("a@b.c");
		assertEquals("", u.getUserImagePath());
		assertEquals("a@b.c", u.getUsername());
		db.deleteUserAccountInfo("a@b.c");
		assertNull(db.getUserAccountInfo("a@b.c"));
	}

	@Test
	public void devices() {
		db.insertDeviceInfos(new DeviceInfo(0, 7, 120, "SN0", "AA:01", "mine", ""));
		db.insertDeviceInfos(new DeviceInfo(1, 7, 0, "SN1", "AA:02", "other", "photo1.jpg"));
		// This row reuses mac AA:01 under user 8, so the mac lookup below must also filter by
		// user; it returns SN0, not SN9.
		db.insertDeviceInfos(new DeviceInfo(0, 8, 0, "SN9", "AA:01", "user8", ""));
		assertEquals(2, db.getAllDeviceColumns(7).size());
		DeviceInfo d = db.getDeviceTagInfo(7, 1).get(0);
		assertEquals("SN1", d.getDeviceId()); // l.607: deviceId column, not userId
		assertEquals("AA:02", d.getMac());
		assertEquals("photo1.jpg", d.getImageName());
		d = db.getDeviceNewname(7, "AA:01").get(0);
		assertEquals("SN0", d.getDeviceId()); // l.583
		assertEquals(120, d.getAllways());
		db.updateDeviceNewName(d.getId(), "renamed");
		db.updateDeviceImageName(d.getId(), "photo0.jpg");
		// One call sets both the allways value and the device id, as the asserts below check.
		db.updateDeviceAllways(d.getId(), 300, "SN0b");
		d = db.getDeviceTagInfo(7, 0).get(0);
		assertEquals("renamed", d.getDeviceName());
		assertEquals("photo0.jpg", d.getImageName());
		assertEquals(300, d.getAllways());
		assertEquals("SN0b", d.getDeviceId());
		// Deleting by user and slot removes only slot 0, and the object overload then removes the
		// slot-1 row. User 8's device survives both.
		db.delectDeviceInfos(7, 0);
		assertEquals(0, db.getDeviceTagInfo(7, 0).size());
		db.delectDeviceInfos(db.getDeviceTagInfo(7, 1).get(0));
		assertEquals(0, db.getAllDeviceColumns(7).size());
		assertEquals(1, db.getAllDeviceColumns(8).size());
	}

	@Test
	public void deviceTypesPerSlot() {
		// Arguments are slot, type and user, matching the lookups below by user 7 with slots 0 and
		// 1.
		db.insertDeviceTypeInfo(new DeviceTypeinfo(0, 2, 7));
		db.insertDeviceTypeInfo(new DeviceTypeinfo(1, 3, 7));
		ArrayList<DeviceTypeinfo> slot1 = db.getDeviceTypeinfos(7, 1);
		assertEquals(1, slot1.size());
		assertEquals(3, slot1.get(0).getType());
		db.updateDeviceTypeInfo(slot1.get(0).getId(), 4);
		assertEquals(4, db.getDeviceTypeinfos(7, 1).get(0).getType());
		assertEquals(0, db.getDeviceTypeinfos(8, 1).size());
		db.delectDeviceTypeInfo(db.getDeviceTypeinfos(7, 0).get(0));
		assertEquals(1, db.getAllDeviceTypeinfos(7).size());
	}

	@Test
	public void footprints() {
		// recorded on the map: pending upload (1); downloaded at login: synced (0)
		long a = db.insertFootTotalTInfos(new FootInfo(7, "a", 1000L, 2000L, 500, "[]", 1));
		long b = db.insertFootTotalTInfos(new FootInfo(7, "b", 3000L, 4000L, 700, "[[1,2]]", 0));
		db.insertFootTotalTInfos(new FootInfo(8, "x", 1L, 2L, 1, "[]", 1));
		ArrayList<FootInfo> all = db.getFootTotalInfos(7);
		assertEquals(2, all.size());
		assertEquals("b", all.get(0).getTitle()); // newest (_id desc) first
		assertEquals(700, all.get(0).getTotalDistance());
		assertEquals("[[1,2]]", all.get(0).getLatLngString());
		// A row is pending while its operate type is not 0: here 1, and later 2 after it is marked
		// deleted.
		ArrayList<FootInfo> pending = db.getFootInfosByNeedUpdate(7);
		assertEquals(1, pending.size());
		assertEquals(a, pending.get(0).getId());
		db.updateFootTotalInfosById((int) a, 0); // uploaded
		assertEquals(0, db.getFootInfosByNeedUpdate(7).size());
		db.updateFootTotalInfosById((int) b, 2); // deleted in history, server delete pending
		pending = db.getFootInfosByNeedUpdate(7);
		assertEquals(2, pending.get(0).getOperateType());
		assertEquals(2, db.getFootTotalInfos(7).size()); // still listed; FootHistoryActivity skips 2
		// Only this hard delete takes the row off the list.
		db.delectFootTotalInfosById((int) b);
		assertEquals(1, db.getFootTotalInfos(7).size());
		// With a synced and b gone, these twelve are the only pending rows, so the count below
		// shows the cap, not the total.
		for (int i = 0; i < 12; i++)
			db.insertFootTotalTInfos(new FootInfo(7, "p" + i, i, i, i, "[]", 1));
		assertEquals(10, db.getFootInfosByNeedUpdate(7).size()); // uploads go in batches of 10
	}

	@Test
	public void videos() {
		// The rows differ in their first and last constructor values, and getVideoInfosByType
		// filters on both. (5, 1) matches only this row, (5, 0) only the next, and 6 matches none.
		db.insertVideoInfos(new VideoInfo(1, 11, 3, "2015-01-01", "img", "mp4", "top", "al", 2, 9, 7, 5));
		db.insertVideoInfos(new VideoInfo(0, 12, 4, "2015-01-02", "img2", "mp42", "plain", "bo", 1, 8, 8, 5));
		ArrayList<VideoInfo> top = db.getVideoInfosByType(5, 1);
		assertEquals(1, top.size());
		VideoInfo v = top.get(0);
		assertEquals(11, v.getVideoId());
		assertEquals("mp4", v.getPath());
		assertEquals(0, db.getVideoInfosByType(6, 1).size());
		// VideoActivity.saveDB: look up by videoId, then update that row
		ArrayList<VideoInfo> byId = db.getVideoInfos(12);
		assertEquals("plain", byId.get(0).getTitle());
		// Updating by row _id changes the zan and comment counts to 40 and 6 while keeping a
		// single row for videoId 12.
		db.updateVideoInfos(new VideoInfo(0, 12, 40, "2015-01-03", "img2", "mp42", "plain", "bo", 6, 80, 8, 5), byId.get(0).getId());
		v = db.getVideoInfosByType(5, 0).get(0);
		assertEquals(40, v.getZanNum());
		assertEquals(6, v.getCommentsNum());
		assertEquals(1, db.getVideoInfos(12).size());
	}
}
