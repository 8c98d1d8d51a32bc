/*
 * Shows one saved track on a Google map together with its summary figures. onCreate picks the
 * distance unit from preferences, gets the map, then calls init. init reads the FootInfo extra,
 * parses its lat/lng JSON into points, places start and end markers, draws red segments and
 * collects the bounds of every point. initData then fills the title, date, duration, distance and
 * speed texts from the same FootInfo. A background thread waits one second and posts message 1,
 * and the handler then fits the camera to those bounds; without network and GPS only the
 * no-network views appear.
 */
package com.pelvivo.usermsg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.entity.FootInfo;
import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.xiaoyi.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 导航轨迹 显示界面(google地图版)
 */
@SuppressLint("NewApi")
public class FootGoogleMapShowActivity extends BaseActivity implements
		GoogleMap.InfoWindowAdapter, View.OnClickListener {

	/**
	 * Null when the fragment has no map yet; every map call in init is guarded by a non-null check
	 * on this field.
	 */
	GoogleMap aMap;
	UiSettings uiSettings;
	// 定位管理器
	LocationManager locationManager;

	// 轨迹行程保存在json数组中
	JSONArray jsonArray = null;
	// 图钉
	Marker mMarker;
	/**
	 * Reused on every pass of the drawing loop: myPoint is the current point and lastLatLng the
	 * one before it.
	 */
	LatLng lastLatLng, myPoint;

	ImageView no_netView, image_logo_gray;
	TextView tv_caution, tv_title;

	RelativeLayout relate_back;

	// 我的位置和线路
	MarkerOptions myLocationOverlay;
	/**
	 * Built once and extended on every pass, so each addPolyline call adds a line through all
	 * points read so far.
	 */
	PolylineOptions polylineOptions;


	FootInfo footInfo;
	TextView tv_title2, tv_date, tv_time, tv_distance, tv_speed;
	// 相机更新
	CameraUpdate update;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_foot_google_map_show);

		// With the switch on, shown values are divided by 0.6213712 and labelled km, otherwise
		// divided by 1.0 and labelled miles; e.g. a value of 3.0 becomes about 4.83 with km, or
		// stays 3.0 with miles.
		if (MySharedPreferences.getInstance(this).getMiSwich()) {
			miUnit = "km";
			miPer = 0.6213712;
		} else {
			miUnit = "miles";
			miPer = 1.0;
		}

		// The cast assumes the layout holds a MapFragment under this id; getMap may still return
		// null, which init checks.
		aMap = ((MapFragment) FootGoogleMapShowActivity.this
				.getFragmentManager().findFragmentById(
						R.id.foot_show_googlemap)).getMap();

		// Order matters: init assigns footInfo from the intent, and initData dereferences it.
		init();
		initData();

	}

	private void initData() {
		tv_title2 = (TextView) findViewById(R.id.tv_history_title_line);
		tv_date = (TextView) findViewById(R.id.tv_history_date_line);
		tv_time = (TextView) findViewById(R.id.tv_history_time_line);
		tv_distance = (TextView) findViewById(R.id.tv_history_distance_line);
		tv_speed = (TextView) findViewById(R.id.tv_history_speed_line);

		Log.i("tag", "totalDistance:11:" + footInfo.getTotalDistance());
		tv_title2.setText(footInfo.getTitle());
		tv_date.setText(MyStatics.formatTime(footInfo.getStartTime()));

		long startTime = footInfo.getStartTime();
		long endTime = footInfo.getEndTime();
		// Duration is the difference of the two stored times, narrowed to int.
		int playTime = (int) (endTime - startTime);

		int distance = footInfo.getTotalDistance();
		int speedInt = 0;
		// Zero distance or zero duration gives speed 0 and avoids dividing by zero. Otherwise the
		// long literal makes the product long before dividing, e.g. distance 500 over duration
		// 1000 gives 500*100000/1000 = 50000, which getFootSpeedTwo turns into the shown speed.
		if (distance == 0) {
			speedInt = 0;
		} else {
			if (playTime == 0) {
				speedInt = 0;
			} else {
				speedInt = (int) (distance * 100000L / playTime);
			}

		}

		double speed = MyStatics.getFootSpeedTwo(speedInt);

		tv_time.setText(MyStatics.formatTimeToHourAndMinAndSecond(playTime));

		tv_distance.setText(MyStatics.getTwoDouble(MyStatics.getTwo(distance)
				/ miPer)
				+ miUnit);
		tv_speed.setText(MyStatics.getTwoDouble(speed / miPer) + miUnit + "/h");

	}

	/**
	 * 初始化
	 */
	void init() {

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (aMap != null) {


			// Both adapter methods return null, so markers use the default info window.
			aMap.setInfoWindowAdapter(this);
			aMap.moveCamera(CameraUpdateFactory.zoomTo(4));
			uiSettings = aMap.getUiSettings();
			if (uiSettings != null) {
				uiSettings.setZoomControlsEnabled(false); // 不显示默认的放大缩小控件
			}
		
			// Replaced by a fresh start marker when the first point is drawn.
			myLocationOverlay = new MarkerOptions()
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.icon_foot_map_start));
			
			

		}
		relate_back = (RelativeLayout) findViewById(R.id.foot_show_back);
		relate_back.setOnClickListener(this);
		// 当前标题的显示
		tv_title = (TextView) findViewById(R.id.foot_show_title);
		// 旧轨迹传递过来的值
		Intent intent = getIntent();
		// The extra must be present, because footInfo is dereferenced on the next line.
		footInfo = (FootInfo) intent
				.getSerializableExtra(FootHistoryActivity.FOOTINFOS);
		Log.i("tag", footInfo.getLatLngString());

		no_netView = (ImageView) findViewById(R.id.foot_show_nonet_logo);
		image_logo_gray = (ImageView) findViewById(R.id.foot_show_nonetwork_bg);
		tv_caution = (TextView) findViewById(R.id.text_foot_show_map_caution);
		// The track is drawn when either network or GPS is available; otherwise only the
		// no-network image and caution text appear.
		if (MyStatics.hasNetwork(FootGoogleMapShowActivity.this)
				|| MyStatics.isGpsOn(FootGoogleMapShowActivity.this)) {
			no_netView.setVisibility(View.GONE);
			image_logo_gray.setVisibility(View.GONE);
			tv_caution.setVisibility(View.GONE);

			try {
				// The string must be a JSON array of objects holding lat and lng numbers.
				jsonArray = new JSONArray(footInfo.getLatLngString());
				Log.i("tag", "jsonArray:" + jsonArray.length());
			} catch (JSONException e1) {
				e1.printStackTrace();
				jsonArray = new JSONArray();// 读不出的轨迹当作没有点
			}
			int i;
			if (polylineOptions == null) {
				// 轨迹显示
				polylineOptions = new PolylineOptions();
			}
			if (aMap != null) {
				// The first point zooms the camera to level 15, gets the start marker and a
				// zero-length line through it twice. Every later point re-reads the previous
				// element as its segment start, and the last point also gets the end marker, so a
				// one-point track shows only the start marker. An element lacking lat or lng is
				// skipped by the catch, and so is the pass after it, which reads it as its
				// previous point.
				for (i = 0; i < jsonArray.length(); i++) {
					try {
						Log.i("tag", "jso:" + i);
						// 显示数据表里的轨迹
						myPoint = new LatLng(((JSONObject) jsonArray.opt(i))
								.getDouble("lat"), ((JSONObject) jsonArray
								.opt(i)).getDouble("lng"));
						if (i == 0) {
							update = CameraUpdateFactory.newLatLngZoom(
									myPoint, 15);// 15 指可视区域的大小
							aMap.animateCamera(update);
							 myLocationOverlay = new MarkerOptions()
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.icon_foot_map_start));
							mMarker=	aMap.addMarker(myLocationOverlay.position(myPoint));
							 mMarker.showInfoWindow();
							 aMap.addPolyline(polylineOptions.add(myPoint, myPoint).color(
										getResources().getColor(R.color.item_red)));
						} else {
							lastLatLng = new LatLng(((JSONObject) jsonArray
									.opt(i - 1)).getDouble("lat"),
									((JSONObject) jsonArray.opt(i - 1))
											.getDouble("lng"));
							if (i == jsonArray.length() - 1) {
								// 终点图标设定
								myLocationOverlay = new MarkerOptions()
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.icon_foot_map_end));
								
								 mMarker=	aMap.addMarker(myLocationOverlay.position(myPoint));
								 mMarker.showInfoWindow();
							}

							aMap.addPolyline(polylineOptions.add(lastLatLng, myPoint).color(
									getResources().getColor(R.color.item_red)));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// A second pass over the same elements builds only the bounds. included counts the
			// points actually added, because build() on an empty builder throws
			// IllegalStateException.
			LatLngBounds.Builder latlngBounds = new LatLngBounds.Builder();
			int included = 0;
			for (i = 0; i < jsonArray.length(); i++) {
				try {
					LatLng latlng = new LatLng(((JSONObject) jsonArray.opt(i))
							.getDouble("lat"), ((JSONObject) jsonArray.opt(i))
							.getDouble("lng"));
					latlngBounds.include(latlng);
					included++;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// 没有点时没有范围, 相机不动
			if (included > 0) {
				bounds = latlngBounds.build();
				Log.e("tag", "size:" + bounds.toString());
			}

			// 延时后将相机移动到整条轨迹的范围
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(1);
				}
			}).start();
		} else {
			no_netView.setVisibility(View.VISIBLE);
			image_logo_gray.setVisibility(View.VISIBLE);
			tv_caution.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Built only when at least one point parsed; when it stays null the camera keeps the first
	 * point or zoom level 4.
	 */
	LatLngBounds bounds = null;
	/**
	 * Defaults overwritten in onCreate before any text uses them.
	 */
	double miPer = 0.6213712;
	String miUnit = null;
	/**
	 * Created while the activity is constructed, so messages run on the main thread. The camera
	 * moves only when the map exists, bounds were built and the activity is not finishing; 150 is
	 * the padding in pixels around the bounds.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (aMap != null && bounds != null && !isFinishing()) {
					aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
							150));
				}
				break;
			}
		}
	};

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.foot_show_back:
			FootGoogleMapShowActivity.this.finish();
			overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			break;
		default:
			break;
		}
	}

	/**
	 * After the default back handling, finish is called and the same left/right transition as the
	 * back button is applied.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		FootGoogleMapShowActivity.this.finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
}
