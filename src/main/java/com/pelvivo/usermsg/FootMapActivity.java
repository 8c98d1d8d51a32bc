/*
 * Tracks and records a walk on an AMap map. On creation it takes a single network fix from the
 * AMap location library to center the map, then drops that listener. The start button switches to
 * Android GPS updates. Each fix is converted to AMap coordinates, appended to both latLngsList and
 * jsonArray, drawn as a red polyline between start and end markers, and added to totalDistance. A
 * one-second runnable refreshes elapsed time and average speed. Stopping with 50 meters or more
 * asks for a name, saves a FootInfo row under the shared MyStatics.dbFreeFlag, then uploads it on
 * a background thread. The static is_start_flag gates history, back and stop actions.
 */
package com.pelvivo.usermsg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.core.CoordinateConvert;
import com.amap.api.location.core.GeoPoint;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMap.InfoWindowAdapter;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.FootInfo;
import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.view.MapDialog;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog2;
import com.pelvivo.xiaoyi.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FootMapActivity extends BaseActivity implements
		OnClickListener, InfoWindowAdapter {
	
	private AMap aMap;
	private MapView mapView;
	UiSettings uiSettings;
	TextView tv1, tv_foot_caution, tv_start_stop;
	Button check_map_run, btn_history;
	RelativeLayout stop_start_btn_control, backLayout;
	ImageView v_no_net_log,v_no_net_bg;
	TextView tv_no_net_caution;
	ProgressBar progress_refBar;
	TextView tv_history_time, tv_history_distance, tv_history_speed, tv_history_time2;
	private Polyline polyline;
	JSONArray jsonArray = new JSONArray();
	ArrayList<LatLng> latLngsList = new ArrayList<LatLng>();
	/**
	 * Static, so it outlives one activity instance; onDestroy clears it so a new instance never
	 * starts out in the recording state.
	 */
	public static  boolean is_start_flag = false;
	boolean b = false;
	boolean b_flag=false;
	long startTime = 0;
	long endTime = 0;
	int time = 0;
	double speed = 0;
	double altitude = 0;
	/**
	 * Displayed distances and speeds are divided by this: 0.6213712 in km mode and 1 in miles
	 * mode, set in onResume.
	 */
	double miPer = 0.6213712;
	/**
	 * Scales the Location altitude, which Android reports in meters, for display with the ft
	 * suffix in setSpeed.
	 */
	double mp = 3.28;
	String miUnit = null, ft = "ft";
	String provider = "";
	private boolean isRequest = false;
	/**
	 * Whole meters; each step's float distance is truncated when added in the GPS listener.
	 */
	int totalDistance = 0;
	PowerManager powerManager = null;
	/**
	 * Created in onCreate, acquired in onResume and released in onPause; the default wake lock is
	 * reference counted, so these calls must stay paired.
	 */
	PowerManager.WakeLock wakeLock = null;
	Marker marker, mMarker;
	PolylineOptions polylineOptions;
	MarkerOptions myLocationOverlay;
	int db_id;
	LocationManager locationManager;
	LatLng myPoint;
	CameraUpdate update;
	Handler mHandler = new Handler();
	/**
	 * Ticks once a second on the main thread by reposting itself; only removeCallbacks in
	 * startRecord, endRecord and onDestroy stops the chain.
	 */
	Runnable mRunnable = new Runnable() {
		
		@Override
		public void run() {
			doRun();
			mHandler.postDelayed(this, 1000);
		}
	};
	
	private void doRun() {
		// startTime is non-zero only between startMap and the next reset, so the ticker shows
		// nothing while idle.
		if(startTime != 0)
		{
			long playTime = System.currentTimeMillis() - startTime;
			tv_history_time.setText(MyStatics.formatTimeToHourAndMinAndSecond(playTime));
			areSpeed = getSpeed(totalDistance, playTime);
			tv_history_speed.setText(String.format("%.2f", MyStatics.getFootSpeedTwo((int)areSpeed)/miPer) + miUnit + "/h");
		}
	}
	
	float lastDistance = 0, lastSpeed = 0, maxSpeed = 0;
	float areSpeed = 0;
	long lastTime;
	
	/**
	 * Returns 0 unless both arguments are positive; otherwise computes len / time * 100000 in
	 * float, e.g. 100 and 60000 give about 166.67.
	 */
	private float getSpeed(float len, long time)
	{
		float speedTemp = 0;
		if(len > 0 && time > 0)
		{
			speedTemp = len / time * 100000;
		}
		return speedTemp;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rootmap);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here and acquired in onResume, so the screen stays on while the map is in front.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
		mapView = (MapView) findViewById(R.id.gaode_map);
		// The MapView must receive onCreate before init calls getMap on it.
		mapView.onCreate(savedInstanceState);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		init();
		if (aMap != null) {
			updateUI();
			// Assigned before startNet because startNetMap calls requestLocationData on this
			// proxy.
			locationManagerProxy = LocationManagerProxy.getInstance(this);
			startNet();
		}
		IntentFilter ifilter = new IntentFilter();
		// The receiver reads an int "battery" extra and writes it into tv_history_time2, which
		// setSpeed also overwrites with altitude.
		ifilter.addAction("com.example.battery");
		registerReceiver(receiver, ifilter);
	}
	
	void startNetMap(){
		// Network location from the AMap "lbs" provider, at most every 1000 ms and 10 m;
		// aMapLocationListener unregisters itself after the first usable fix.
		locationManagerProxy.requestLocationData("lbs", 1000, 10, aMapLocationListener);
	}
	void init() {
		btn_history = (Button) findViewById(R.id.btn_foot_history);
		btn_history.setOnClickListener(this);
		stop_start_btn_control = (RelativeLayout) findViewById(R.id.relative_start_stop_control);

		check_map_run = (Button) findViewById(R.id.radio_foot_btn);
		check_map_run.setOnClickListener(this);
		
		v_no_net_bg = (ImageView) findViewById(R.id.foot_nonetwork_bg);
		v_no_net_log = (ImageView) findViewById(R.id.foot_nonet_logo);
		tv_no_net_caution = (TextView) findViewById(R.id.text_foot_main_map_caution);
		progress_refBar = (ProgressBar) findViewById(R.id.foot_map_main_refreshing);
		tv_foot_caution = (TextView) findViewById(R.id.tv_foot_map_main_caution);
		tv_start_stop = (TextView) findViewById(R.id.tv_foot_start_stop);
		
		tv1 = (TextView) findViewById(R.id.tv1);
		tv_history_time = (TextView) findViewById(R.id.tv_history_time);
		tv_history_distance = (TextView) findViewById(R.id.tv_history_distance);
		tv_history_speed = (TextView) findViewById(R.id.tv_history_speed);
		tv_history_time2 = (TextView) findViewById(R.id.tv_history_time2);
		
		Button dw = (Button) findViewById(R.id.request);
		dw.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				requestLocation();
			}
		});
		// Configures the map only once: starts at zoom 4 and hides the zoom buttons.
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.setInfoWindowAdapter(FootMapActivity.this);
			aMap.moveCamera(CameraUpdateFactory.zoomTo(4.0f));
			uiSettings = aMap.getUiSettings();
			uiSettings.setZoomControlsEnabled(false);
			
		}
		myLocationOverlay = new MarkerOptions().icon(BitmapDescriptorFactory
				.fromBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.icon_foot_map_start)));
	}
	

	public void requestLocation() {
		isRequest = true;
		// latitude stays -1 until some listener has a fix, and myPoint is set in the same step, so
		// the camera only moves once myPoint exists.
		if(latitude != -1)
		{
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(myPoint, 16);
			aMap.animateCamera(update);
		}
	}
	
	void showProgressBar() {
		tv_foot_caution.setVisibility(LinearLayout.VISIBLE);
		progress_refBar.setVisibility(LinearLayout.VISIBLE);
	}

	void stopProgressBar() {
		tv_foot_caution.setVisibility(LinearLayout.GONE);
		progress_refBar.setVisibility(LinearLayout.GONE);
	}
	
	Runnable checkGetNetRunnable = new Runnable() {
		
		@Override
		public void run() {
			stopProgressBar();
		}
	};
	
	void updateUI() {
		// With neither network nor GPS the no-network overlay shows. With only GPS the overlay
		// hides and a caution dialog appears. With network a spinner runs until a fix arrives or
		// 10 seconds pass.
		if (!MyStatics.hasNetwork(this) && !MyStatics.isGpsOn(this)) {
			v_no_net_bg.setVisibility(LinearLayout.VISIBLE);
			v_no_net_log.setVisibility(LinearLayout.VISIBLE);
			tv_no_net_caution.setVisibility(LinearLayout.VISIBLE);
		} else if (!MyStatics.hasNetwork(this)) {
			v_no_net_bg.setVisibility(LinearLayout.GONE);
			v_no_net_log.setVisibility(LinearLayout.GONE);
			tv_no_net_caution.setVisibility(LinearLayout.GONE);
			String message = getString(R.string.foot_map_no_net);
			showCautionDialog(message);
		} else if (MyStatics.hasNetwork(this)) {
			v_no_net_bg.setVisibility(LinearLayout.GONE);
			v_no_net_log.setVisibility(LinearLayout.GONE);
			tv_no_net_caution.setVisibility(LinearLayout.GONE);
			showProgressBar();
			// A timeout that hides the spinner; the network listener removes it early once it gets
			// a fix.
			handler.postDelayed(checkGetNetRunnable, 10000);
		}
	}

	void startMap() {
		// reset also zeroes startTime, so startTime is set after it; reset also stops the network
		// listener so only GPS feeds the track.
		reset();
		stopProgressBar();
		provider = locationManager.getProvider(LocationManager.GPS_PROVIDER).getName();
		// GPS updates at most every 6000 ms and only after 10 m of movement.
		locationManager.requestLocationUpdates(provider, 6000, 10, locationListener);
		startTime = System.currentTimeMillis();
		startRecord();
	}
	private void startRecord() {
		// Removing first keeps a second start from running two ticker chains at once.
		mHandler.removeCallbacks(mRunnable);
		mHandler.post(mRunnable);
		tv_history_distance.setText("0.00" + miUnit);
		tv_history_speed.setText("0.00" + miUnit + "/h");
	}
	void stopMap() {
		// onClick has already cleared is_start_flag. A track under 50 m is dropped: GPS stops,
		// state resets and the dialog restarts network locating. At 50 m or more the naming dialog
		// takes over, and the labels keep their values until it is confirmed.
		if (totalDistance < 50) {
			endTime = System.currentTimeMillis();
			if (locationManager != null) {
				locationManager.removeUpdates(locationListener);
			}
			reset();
			endRecord();
			String message = getString(R.string.foot_short_distance_caution);
			showMapDialog(message);
		}else {
			showDialog(getString(R.string.foot_dialog_hint));
			return;
		}
		tv_history_speed.setText("0.00" + miUnit + "/h");
		tv_history_distance.setText("0.00" + miUnit);
		tv_history_time.setText("00:00:00");
	}
	
	private void endRecord() {
		mHandler.removeCallbacks(mRunnable);
		// Zeroing lastTime means the first setSpeed of the next run measures its interval from the
		// epoch, so that first nowSpeed is near 0.
		lastDistance = 0;
		lastSpeed = 0;
		maxSpeed = 0;
		lastTime = 0;
		areSpeed = 0;
		
	}
	
	void showMapDialog(String message) {
		final MyDialog myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(message);
		myDialog.setLeftButtonText(getText(R.string.ok));
		// Not cancelable, so only OK closes it; OK restores the start button look, clears all map
		// overlays and restarts network locating.
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				check_map_run.setBackgroundResource(R.drawable.start_gps);
				tv_start_stop.setText(getString(R.string.start));
				tv1.setText(getString(R.string.stop));
				if (aMap != null) {
					aMap.clear();
				}
				startNet();
				Log.e("tag", "开始网络地位");
			}
			
		});
		myDialog.show();
	}
	
	void showCautionDialog(String message)
	{
		final MyDialog myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(message);
		myDialog.setLeftButtonText(getText(R.string.ok));
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
			
		});
		myDialog.show();
	}
	
	void showDialog(String title) {
		final MapDialog dialog = new MapDialog(this, R.style.MapDialog);
		dialog.setTitle(title);
		dialog.setLeftButtonText(R.string.ok);
		dialog.getLeftButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The typed name must be read into alias before saveDb, which builds the FootInfo
				// from it.
				alias = dialog.getContent();
				Log.i("tag", "alias:"+alias);
				dialog.dismiss();
				if (locationManager != null) {
					locationManager.removeUpdates(locationListener);
				}
				
				endTime = System.currentTimeMillis();
				check_map_run.setBackgroundResource(R.drawable.start_gps);
				tv_start_stop.setText(getString(R.string.start));
				tv1.setText(getString(R.string.stop));
				// saveDb runs before reset because reset zeroes startTime, endTime and
				// totalDistance and replaces jsonArray, which saveDb reads.
				saveDb();
				reset();
				endRecord();
				if (aMap != null) {
					aMap.clear();
				}
				startNet();
			}
			
		});
		dialog.setRightButtonText(R.string.cancel);
		dialog.getRighrButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// onClick already flipped the flag to false; flipping it back resumes recording,
				// and GPS updates were never removed on this path.
				is_start_flag = !is_start_flag;
			}
		});
		dialog.show();
	}
	 AMapLocationListener aMapLocationListener = new AMapLocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			
		}
		
		@Override
		public void onLocationChanged(Location location) {
			
		}
		
		@Override
		public void onLocationChanged(AMapLocation location) {
			Log.e("tag", "开始网络地位3");
			// Fixes with an empty address are skipped, so the spinner and timeout keep running
			// until one with an address arrives.
			if (location!= null && !location.getAddress().equals("")) {
				if (aMap != null) {
					aMap.clear();
				}
				stopProgressBar();
				handler.removeCallbacks(checkGetNetRunnable);
				// One-shot: after the first usable fix this listener unregisters, and only
				// restarts through startNet.
				locationManagerProxy.removeUpdates(aMapLocationListener);
				latitude = location.getLatitude();
				longtitude = location.getLongitude();
				String st = location.getProvider();
				if (polylineOptions == null) {
					polylineOptions = new PolylineOptions();
				}
				if(st.equals(LocationManager.GPS_PROVIDER))
				{
					GeoPoint gp1 = CoordinateConvert.fromGpsToAMap(latitude, longtitude);
					// GeoPoint holds degrees times 1e6 as integers, so 39915000 becomes 39.915.
					myPoint = new LatLng(gp1.getLatitudeE6()/1E6, gp1.getLongitudeE6()/1E6);
				}else {
					myPoint = new LatLng(latitude, longtitude);
				}
				myLocationOverlay = new MarkerOptions().icon(BitmapDescriptorFactory
						.fromBitmap(BitmapFactory.decodeResource(getResources(),
								R.drawable.icon_foot_map_start)));
				Log.e("tag", "开始网络地位4" + "latitude:" + latitude + " longtitude: " + longtitude);
				update = CameraUpdateFactory.newLatLngZoom(myPoint, 18);
				aMap.animateCamera(update);
				mMarker = aMap.addMarker(myLocationOverlay.position(myPoint));
				Log.e("tag", "开始网络地位5:" + mMarker);
				mMarker.showInfoWindow();
				mapView.invalidate();
			}
		}
	};
	MyProgressDialog2 dialog2 = null;
	/**
	 * Posts the network timeout. handleMessage has no cases, so the 1 and 2 sent after an upload
	 * change nothing on screen.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what) 
			{
			
			}
			
		}
		
	};
	LocationManagerProxy locationManagerProxy;
	/**
	 * -1 marks that no fix has arrived yet; requestLocation checks it.
	 */
	public double latitude = -1;
	public double longtitude = -1;
	
	void startNet() {
		
		// Network locating starts only if the network or GPS is on; otherwise the overlay from
		// updateUI stays.
		if (MyStatics.hasNetwork(this) || MyStatics.isGpsOn(this)) {
			Log.e("tag", "开始网络地位2");
			startNetMap();
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_foot_history:
			if (!is_start_flag) {
				startHistory();
			}else {
				String message = getString(R.string.foot_map_running_caution);
				showCautionDialog(message);
			}
			break;
		case R.id.radio_foot_btn:
			// The flag flips before the GPS check and flips back if GPS is off, so a failed start
			// leaves the state unchanged.
			is_start_flag = !is_start_flag;
			if (is_start_flag) {
				if (MyStatics.isGpsOn(FootMapActivity.this)) {
					startMap();
					check_map_run.setBackgroundResource(R.drawable.stop_gps);
					tv_start_stop.setText(getString(R.string.end));
					tv1.setText(getString(R.string.driving));
				} else {
					is_start_flag = !is_start_flag;
					showCautionDialog("当前GPS功能不可用，请手动打开手机GPS后开始记录");
				}
			} else {
				stopMap();
			}
			break;
		default:
			break;
		}
		
	}
	
	void startHistory() {
		// Stops network locating before leaving so it cannot move this map in the background.
		if (locationManagerProxy != null) {
			locationManagerProxy.removeUpdates(aMapLocationListener);
		}
		Intent intent = new Intent(FootMapActivity.this,
				FootHistoryActivity.class);
		startActivity(intent);
	}

	void reset() {
		startTime = 0;
		endTime = 0;
		totalDistance = 0;
		mapView.onResume();
		if (jsonArray != null) {
			// A fresh array replaces the old one, so a FootInfo built from the earlier
			// jsonArray.toString() keeps its string.
			jsonArray = new JSONArray();
		}
		if (latLngsList != null) {
			latLngsList.clear();
		}
		if (marker != null) {
			marker.remove();
		}
		if (polylineOptions != null) {
			// Dropping the options makes the next GPS fix start a new polyline instead of
			// extending the previous track.
			polylineOptions = null;
		}if (locationManagerProxy != null) {
			locationManagerProxy.removeUpdates(aMapLocationListener);
		}
	}
	
	LocationListener locationListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			
		}
		
		@Override
		public void onLocationChanged(Location location) {
			// Fixes with an empty provider string are skipped.
			if ((location != null) && (!location.getProvider().equals(""))) {
				latitude = location.getLatitude();
				longtitude = location.getLongitude();
				altitude = location.getAltitude();
				String st = location.getProvider();
				if (polylineOptions == null) {
					polylineOptions = new PolylineOptions();
				}
				Log.e("tag", "what:"+st);
				if(st.equals(LocationManager.GPS_PROVIDER))
				{
					GeoPoint gp = CoordinateConvert.fromGpsToAMap(latitude, longtitude);
					myPoint = new LatLng(gp.getLatitudeE6()/1E6, gp.getLongitudeE6()/1E6);
				}else {
					myPoint = new LatLng(latitude, longtitude);
				}
				JSONObject js = new JSONObject();
				try {
					js.put("lat", myPoint.latitude);
					js.put("lng", myPoint.longitude);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonArray.put(js);
				latLngsList.add(myPoint);
				Log.e("tag", "what:"+ st + ":"+latLngsList.size());
				update = CameraUpdateFactory.newLatLngZoom(myPoint, 18);
				aMap.animateCamera(update);
				// The first point clears the network marker and any overlays, places the start
				// marker and draws a zero-length line from the point to itself.
				if (latLngsList.size() == 1) {
					if (aMap != null) {
						aMap.clear();
					}
					if (mMarker != null) {
						mMarker.remove();
					}
					myLocationOverlay = new MarkerOptions().icon(BitmapDescriptorFactory
							.fromBitmap(BitmapFactory.decodeResource(getResources(),
									R.drawable.icon_foot_map_start)));
					mMarker = aMap.addMarker(myLocationOverlay.position(myPoint));
					mMarker.showInfoWindow();
					// polylineOptions keeps every point it has been given, so each addPolyline
					// call adds one more Polyline holding the whole path so far.
					aMap.addPolyline((polylineOptions.add(myPoint, myPoint)).color(getResources().getColor(R.color.item_red)));
					mapView.invalidate();
				} else {
					// Later points replace the single end marker, so only the start and latest
					// positions carry markers.
					if (marker != null) {
						marker.remove();
					}
					
					myLocationOverlay = new MarkerOptions().icon(BitmapDescriptorFactory
							.fromBitmap(BitmapFactory.decodeResource(getResources(),
									R.drawable.icon_foot_map_end)));
					marker = aMap.addMarker(myLocationOverlay.position(myPoint));
					marker.showInfoWindow();
					int previous = latLngsList.size() - 2;
					// Compound assignment narrows to int, e.g. 12 plus a 7.8 m step stores 19.
					totalDistance += AMapUtils.calculateLineDistance(latLngsList.get(previous), myPoint);
					setSpeed();
					Log.i("tag", "totalDistance:"+totalDistance);
					
					aMap.addPolyline((polylineOptions.add(latLngsList.get(previous), myPoint)).color(getResources().getColor(R.color.item_red)));
					mapView.invalidate();
				}
				
			}
		}
	};
	/**
	 * The name typed in the save dialog.
	 */
	String alias = "";

	@Override
	public void onBackPressed() {
		// While recording, back only shows a caution and the activity stays.
		if (is_start_flag) {
			String message = getString(R.string.foot_map_running_caution);
			showCautionDialog(message);
		}else {
			super.onBackPressed();
			finish();
			overridePendingTransition(R.anim.enter_left,R.anim.exit_right);
		}
	}
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		wakeLock.acquire();
		// Switches units only on the first resume or when the stored setting changed, then
		// rewrites the shown numbers. For example "5.00km" becomes "3.11miles" when the switch is
		// off.
		if (MySharedPreferences.getInstance(this).getMiSwich()) {
			if (miUnit == null) {
				miUnit = "km";
				miPer = 0.6213712;
				reSetMi(false);
			}else {
				String newMiUnit = "km";
				if (!newMiUnit.equals(miUnit)) {
					miUnit = newMiUnit;
					miPer = 0.6213712;
					reSetMi(false);
				}
			}
		}else {
			if (miUnit == null) {
				miUnit = "miles";
				miPer = 1;
				reSetMi(true);
			}else {
				String newMiUnit = "miles";
				if (!newMiUnit.equals(miUnit)) {
					miUnit = newMiUnit;
					miPer = 1;
					reSetMi(true);
				}
			}
		}
	}
	private void reSetMi(boolean toMiles)
	{
		// Both views must start with a number, because getNumberString returns null for empty text
		// and parseDouble needs digits.
		setTextViewNewMi(tv_history_distance, toMiles);
		setTextViewNewSpeed(tv_history_speed,toMiles);
	}
	private void setTextViewNewSpeed(TextView speedTextView,boolean toMiles) {
		// The number parse stops at "/", so the suffix is dropped there and appended again here.
		setTextViewNewMi(speedTextView, toMiles);
		String text = speedTextView.getText().toString();
		if (!TextUtils.isEmpty(text)) {
			speedTextView.setText(text + "/h");
		}
	}
	private void setTextViewNewMi(TextView mTextView,boolean toMiles)
	{
		String text = mTextView.getText().toString();
		String s = getNumberString(text);
		double num = Double.parseDouble(s);
		String newText;
		if (toMiles) {
			newText = String.format("%.2f", (num * 0.6213712));
		}else {
			// miPer was set to 0.6213712 just before, so this converts a miles value back to km.
			newText = String.format("%.2f", (num / miPer));
		}
		mTextView.setText(newText + miUnit);
	}
	// leading digits and dots of the text, or null when the text is empty
	private String getNumberString(String text)
	{
		// For example "12.5km/h" gives "12.5" and "km" gives an empty string.
		String s = null;
		if (!TextUtils.isEmpty(text)) {
			s = "";
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if ((c >= '0' && c <= '9') || c == '.') {
					s += c;
				}else {
					break;
				}
			}
		}
		return s;
	}
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		stopProgressBar();
		// Pairs with the acquire in onResume so the screen may sleep once the map is hidden.
		wakeLock.release();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		unregisterReceiver(receiver);
		mHandler.removeCallbacks(mRunnable);
		// Clears the static flag and both location listeners so nothing keeps writing to this
		// destroyed activity.
		is_start_flag = false;
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		if (locationManagerProxy != null) {
			locationManagerProxy.removeUpdates(aMapLocationListener);
		}
		if (dialog2 != null) {
			dialog2.cancel();
		}
	}

	@Override
	public View getInfoContents(Marker arg0) {
		// Returning null from both adapter methods leaves the map's default info window in use.
		return null;
	}

	@Override
	public View getInfoWindow(Marker arg0) {
		return null;
	}

	void saveDb() {
		Log.i("tag", "totalDistance:save"+" :"+totalDistance+" :");
		distanceInfo = new FootInfo(MyStatics.userId, alias, startTime, endTime, totalDistance, jsonArray.toString(), 1);
		// wait until the database is free
		while(!MyStatics.dbFreeFlag){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		MyStatics.dbFreeFlag = false;
		DBRecord dbRecord = new DBRecord(this);
		dbRecord.open();
		// The row id is kept in a field because the upload thread needs it to mark this row later.
		db_id = (int) dbRecord.insertFootTotalTInfos(distanceInfo);
		dbRecord.close();
		MyStatics.dbFreeFlag = true;
		if (MyStatics.hasNetwork(this)) {
			threadNet(distanceInfo);
		}
	}

	FootInfo distanceInfo = null;

	void threadNet(final FootInfo info) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				FootInfo footInfo = info;
				Log.i("tag", "footInfo:"+footInfo.toString());
				// Copied when the thread runs, so a later saveDb that changes db_id before then
				// would redirect this update.
				final int dbId = db_id;
				JSONArray array = new JSONArray();
				JSONObject object = new JSONObject();
				try {
					object.put("title", footInfo.getTitle());
					object.put("points", footInfo.getLatLngString());
					object.put("startTime", footInfo.getStartTime());
					object.put("endTime", footInfo.getEndTime());
					object.put("distance", footInfo.getTotalDistance());
					array.put(object);
					JSONObject jo = new JSONObject();
					// Payload shape: operationType 1, userId and a Footprints array holding one
					// object with title, points, startTime, endTime and distance.
					jo.put("operationType", 1);
					jo.put("userId", footInfo.getUserId());
					jo.put("Footprints", array);
					Log.i("tag", "resultObject.getInt:"+jo.toString());
					JSONObject resultObject = MyStatics.doPost(jo, "footprint", "requestString", 0);
					Log.i("tag", "resultObject.getInt:"+resultObject.toString());
						// An err of 1 or more updates the saved row to 0 under the same dbFreeFlag
						// handshake as saveDb; any other value leaves the row as inserted with 1.
						if (resultObject.getInt("err") >= 1) {
							while(!MyStatics.dbFreeFlag){
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							MyStatics.dbFreeFlag = false;
							DBRecord dbRecord = new DBRecord(FootMapActivity.this);
							dbRecord.open();
							dbRecord.updateFootTotalInfosById(
									dbId, 0);
							dbRecord.close();
							MyStatics.dbFreeFlag = true;
							handler.sendEmptyMessage(1);
						}else {
							handler.sendEmptyMessage(2);
						}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		).start();
	}
	
	BroadcastReceiver receiver=new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // A missing extra shows as 0%.
	        int rawlevel=intent.getIntExtra("battery", 0);
	        tv_history_time2.setText(rawlevel+"%");
	    }

	};
	private void setSpeed()
	{
		long curTime = System.currentTimeMillis();
		// Speed over the stretch since the previous fix; areSpeed below is the average since
		// startTime that the ticker also recomputes.
		float nowSpeed = getSpeed(totalDistance-lastDistance, curTime-lastTime);
		
		if (maxSpeed < nowSpeed) {
			maxSpeed = nowSpeed;
		}
		areSpeed = getSpeed(totalDistance, curTime-startTime);
		tv_history_distance.setText(String.format("%.2f", MyStatics.getTwo(totalDistance)/miPer) + miUnit);
		tv_history_time2.setText(String.format("%.2f", (altitude * mp))+ft);
		tv_history_speed.setText(String.format("%.2f", MyStatics.getFootSpeedTwo((int)areSpeed)/miPer)+miUnit+"/h");

		// Saved for the next fix's interval and distance difference.
		lastTime = curTime;
		lastDistance = totalDistance;
	}
	
	void showNoUseDialog(String message) {
		final MyDialog myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(message);
		myDialog.setLeftButtonText(getText(R.string.ok));
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				// Only sets the transition after closing the dialog; it does not finish the
				// activity.
				overridePendingTransition(R.anim.enter_left,R.anim.exit_right);
			}
			
		});
		myDialog.show();
	}

}
