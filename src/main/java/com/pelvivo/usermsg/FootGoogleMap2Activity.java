/*
 * Shows the user's current position on a Google map as a start marker. onCreate gets the map, and
 * if none is available it shows a dialog whose OK button closes the screen. Otherwise updateUI
 * picks an offline overlay, a no-network warning, or a progress hint with a 10-second timeout.
 * startNet then registers NetLocationListener on the network provider. The first fix that arrives
 * converts the coordinates, unregisters the listener, hides the hint, zooms to level 18 and drops
 * the marker. The static is_start_flag makes back navigation show a warning instead of leaving,
 * and onDestroy resets it.
 */
package com.pelvivo.usermsg;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.util.MyStatics;
import com.pelvivo.util.Utils;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog2;
import com.pelvivo.xiaoyi.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FootGoogleMap2Activity extends BaseActivity implements
		GoogleMap.InfoWindowAdapter, View.OnClickListener {

	private GoogleMap aMap;
	LocationManager locationManager;

	RelativeLayout backLayout;

	ImageView v_no_net_bg;
	ImageView v_no_net_log;
	TextView tv_no_net_caution;

	ProgressBar progress_refBar;
	TextView tv_foot_caution;

	UiSettings uiSettings;

	JSONArray jsonArray = new JSONArray();
	ArrayList<LatLng> latLngsList = new ArrayList<LatLng>();
	Marker marker;
	MarkerOptions myLocationOverlay;
	PolylineOptions polylineOptions;
	private Polyline polyline;
	boolean b = false;
	LatLng myPoint;
	CameraUpdate update;
	Marker mMarker;
	boolean b_flag = false;
	/**
	 * Posted with a 10-second delay by updateUI so the loading hint disappears even if no location
	 * fix arrives. The first fix removes it.
	 */
	Runnable checkGetNetRunnable = new Runnable() {

		@Override
		public void run() {
			stopProgressBar();
		}
	};

	MyProgressDialog2 dialog2 = null;

	/**
	 * Has no message cases. In the shown code it is only used to post and remove
	 * checkGetNetRunnable on the main thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			default:
				break;
			}
		};
	};

	/* 记录开始运动 */
	public static boolean is_start_flag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_foot_google_map2);
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		init();
		// A null map means the map service is not available, so the screen can only offer a dialog
		// that closes it.
		if (aMap != null) {

			updateUI();
			startNet();

		} else {
			showNoUseDialog(getString(R.string.no_google_service));
		}
	}

	/**
	 * Start at -1 until the first fix overwrites them with the converted coordinates.
	 */
	public double latitude = -1;
	public double longtitude = -1;

	void startNetMap() {

		// Asks for updates at most every 1000 ms and only after at least 10 m of movement. The
		// listener unregisters itself after the first non-null fix.
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 1000, 10, NetLocationListener);
	}

	LocationListener NetLocationListener = new LocationListener() {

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
			if (location != null) {
				latitude = location.getLatitude();
				longtitude = location.getLongitude();
				// The raw fix is passed through Utils.getLatLng, and the map uses the returned
				// values, not the raw ones.
				LatLng latLng = Utils.getLatLng(latitude, longtitude);

				latitude = latLng.latitude;
				longtitude = latLng.longitude;

				// aMap.clear() removes any earlier marker, so each handled fix leaves one marker
				// on the map.
				if (aMap != null) {
					aMap.clear();
				}

				stopProgressBar();
				handler.removeCallbacks(checkGetNetRunnable);
				// Unregistering here turns the request into a one-shot fix. A later startNet call
				// is needed to get a fresh position.
				locationManager.removeUpdates(NetLocationListener);

				if (polylineOptions == null) {
					polylineOptions = new PolylineOptions();
				}

				myPoint = new LatLng(latitude, longtitude);
				myLocationOverlay = new MarkerOptions()
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.icon_foot_map_start));
				Log.e("tag", "开始网络地位4" + "latitude:" + latitude
						+ " longtitude: " + longtitude);
				update = CameraUpdateFactory.newLatLngZoom(myPoint, 18);
				// aMap is dereferenced here without the null check above. That holds because
				// startNet is only reached after a non-null map.
				aMap.animateCamera(update);
				mMarker = aMap.addMarker(myLocationOverlay.position(myPoint));

				Log.e("tag", "开始网络地位5:" + mMarker);
				// getInfoWindow and getInfoContents both return null, so the map draws its default
				// info window for this marker.
				mMarker.showInfoWindow();

			}
		}
	};

	void init() {

		backLayout = (RelativeLayout) this.findViewById(R.id.root_back);
		backLayout.setOnClickListener(this);

		v_no_net_bg = (ImageView) this.findViewById(R.id.foot_nonetwork_bg);
		v_no_net_log = (ImageView) this.findViewById(R.id.foot_nonet_logo);
		tv_no_net_caution = (TextView) this
				.findViewById(R.id.text_foot_main_map_caution);

		progress_refBar = (ProgressBar) this
				.findViewById(R.id.foot_map_main_refreshing);
		tv_foot_caution = (TextView) findViewById(R.id.tv_foot_map_main_caution);

		// getMap() returns null when Google Play services cannot give a map. onCreate branches on
		// that.
		aMap = ((MapFragment) getFragmentManager().findFragmentById(
				R.id.google_map)).getMap();

		Log.e("tag", "amap:" + (aMap == null));
		if (aMap != null) {
			aMap.setInfoWindowAdapter(this);
			aMap.setMyLocationEnabled(false);
			// The camera starts at a wide zoom of 4 until the first fix zooms to 18.
			aMap.moveCamera(CameraUpdateFactory.zoomTo(4));
			uiSettings = aMap.getUiSettings();
			if (uiSettings != null) {
				uiSettings.setZoomControlsEnabled(false);
			}

			myLocationOverlay = new MarkerOptions()
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.icon_foot_map_start));
		}

	}

	void showProgressBar() {
		tv_foot_caution.setVisibility(View.VISIBLE);
		progress_refBar.setVisibility(View.VISIBLE);
	}

	void stopProgressBar() {
		tv_foot_caution.setVisibility(View.GONE);
		progress_refBar.setVisibility(View.GONE);
	}

	/**
	 * The first branch (no network and GPS off) shows the offline overlay. The second (no network,
	 * GPS on) hides it and shows a warning dialog. The third (network present) hides it and starts
	 * the loading hint with its timeout.
	 */
	void updateUI() {
		if (!MyStatics.hasNetwork(this) && !MyStatics.isGpsOn(this)) {
			v_no_net_bg.setVisibility(View.VISIBLE);
			v_no_net_log.setVisibility(View.VISIBLE);
			tv_no_net_caution.setVisibility(View.VISIBLE);
		} else if (!MyStatics.hasNetwork(this)) {
			v_no_net_bg.setVisibility(View.GONE);
			v_no_net_log.setVisibility(View.GONE);
			tv_no_net_caution.setVisibility(View.GONE);
			showCautionDialog(getString(R.string.foot_map_no_net));
		} else if (MyStatics.hasNetwork(this)) {
			v_no_net_bg.setVisibility(View.GONE);
			v_no_net_log.setVisibility(View.GONE);
			tv_no_net_caution.setVisibility(View.GONE);
			showProgressBar();
			handler.postDelayed(checkGetNetRunnable, 10 * 1000);// 10秒后隐藏加载提示
		}
	}

	/**
	 * Its OK button clears the map and calls startNet again to request a new fix.
	 */
	void showMapDialog(String content) {
		MyDialog myDialog = new MyDialog(FootGoogleMap2Activity.this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(content);
		myDialog.setLeftButtonText(getText(R.string.ok));
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				if (aMap != null) {
					aMap.clear();
				}

				startNet();

				Log.e("tag", "开始网络地位");
			}
		});
		myDialog.show();
	}

	void showCautionDialog(String content) {
		MyDialog myDialog = new MyDialog(FootGoogleMap2Activity.this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(content);
		myDialog.setLeftButtonText(getText(R.string.ok));
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
		myDialog.show();
	}

	/**
	 * The dialog cannot be cancelled, so OK is the only way out. It closes the activity.
	 */
	void showNoUseDialog(String content) {
		MyDialog myDialog = new MyDialog(FootGoogleMap2Activity.this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(content);
		myDialog.setLeftButtonText(getText(R.string.ok));
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				finish();
				overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			}
		});
		myDialog.show();
	}

	/**
	 * Location updates are only requested when network or GPS is on. Otherwise nothing is
	 * registered and the map keeps its wide zoom.
	 */
	void startNet() {
		if (MyStatics.hasNetwork(this) || MyStatics.isGpsOn(this)) {
			Log.e("tag", "开始网络地位2");
			startNetMap();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.root_back:
			onBackPressed();
			break;
		}
	}

	/**
	 * Stops location updates before opening the history screen so the listener does not keep
	 * running in the background.
	 */
	void startHistory() {
		if (locationManager != null) {
			locationManager.removeUpdates(NetLocationListener);
		}

		Intent intent = new Intent(FootGoogleMap2Activity.this,
				FootHistoryActivity.class);
		startActivity(intent);
	}

	/**
	 * Clears the track state: a fresh JSON array, an empty point list, the marker removed,
	 * polyline options dropped and location updates stopped.
	 */
	void reset() {
		if (jsonArray != null) {
			jsonArray = new JSONArray();
		}

		if (latLngsList != null) {
			latLngsList.clear();
		}

		if (marker != null) {
			marker.remove();
		}

		if (polylineOptions != null) {
			polylineOptions = null;
		}
		if (locationManager != null) {
			locationManager.removeUpdates(NetLocationListener);
		}
	}

	/** 退出当前Activity . */

	@Override
	public void onBackPressed() {
		// While is_start_flag is set, back shows a warning and the activity stays open.
		if (is_start_flag) {
			String back = getString(R.string.foot_map_running_caution);
			showCautionDialog(back);
		} else {
			super.onBackPressed();
			finish();
			overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopProgressBar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// is_start_flag is static, so it is reset here. Otherwise a later instance of this screen
		// would inherit it.
		is_start_flag = false;
		if (locationManager != null) {
			locationManager.removeUpdates(NetLocationListener);
		}

		if (dialog2 != null) {
			dialog2.cancel();
		}
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	/**
	 * Makes a blocking HTTP POST to the Google geocoding endpoint and returns the
	 * formatted_address of the first result. It returns "" on a non-200 status, an empty body, an
	 * empty results array, or any protocol, I/O or JSON exception.
	 */
	String queryAddress(Double lat, Double lon) {
		String query = String
				.format("http://maps.googleapis.com/maps/api/geocode/json?latlng=%s,%s&sensor=false",
						lat, lon);
		HttpPost httpPost = new HttpPost(query);
		HttpClient httpClient = new DefaultHttpClient();
		String ret = "";
		// Each timeout is 15000 ms, so a stalled request blocks the calling thread for up to 15
		// seconds per phase.
		httpClient.getParams().setParameter("http.connection.timeout", 15000);
		httpClient.getParams().setParameter("http.socket.timeout", 15000);

		try {
			HttpResponse responsePOST = httpClient.execute(httpPost);

			if (responsePOST.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = responsePOST.getEntity();
				ret = EntityUtils.toString(resEntity);

				Log.e("tag", "hehe ret :" + ret);
				if (ret.length() > 0) {

					JSONArray jsonArray = new JSONObject(ret)
							.getJSONArray("results");
					if (jsonArray.length() > 0) {
						// Only the first entry of "results" is read, for example
						// results[0].formatted_address.
						String first = jsonArray.get(0).toString();
						return new JSONObject(first)
								.getString("formatted_address");
					}
				}

			}
		} catch (ClientProtocolException e) {
			Log.e("tag", "hehe ClientProtocolException :" + ret);
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("tag", "hehe IOException :" + ret);
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
}
