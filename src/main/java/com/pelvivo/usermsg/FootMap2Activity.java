/*
 * Shows the user's current position on an AMap 2D map from a single location fix. onCreate binds
 * the map and views, then updateUI chooses between a no-network panel, a caution dialog or a
 * spinner with a 10 s timeout, and startNet asks the location proxy for updates. The first fix
 * with an address clears the map, cancels the spinner and timeout, stops further updates and drops
 * a start marker at zoom 18. The static is_start_flag blocks the back key while true and is reset
 * in onDestroy.
 */
package com.pelvivo.usermsg;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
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

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.core.CoordinateConvert;
import com.amap.api.location.core.GeoPoint;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.pelvivo.entity.FootInfo;
import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.util.MyStatics;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog2;
import com.pelvivo.xiaoyi.R;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 高德地图定位当前位置的界面
 */
public class FootMap2Activity extends BaseActivity implements View.OnClickListener, AMap.InfoWindowAdapter {

    /**
     * Back button area; init registers this activity as its click listener, and onClick maps it to
     * onBackPressed.
     */
    RelativeLayout backLayout;
    /**
     * Created lazily on the first fix, and set to null again by reset.
     */
    PolylineOptions polylineOptions;
    int db_id;

    JSONArray jsonArray = new JSONArray();
    private MapView mapView;
    private AMap aMap;
    UiSettings uiSettings;
    MarkerOptions myLocationOverlay;
    Marker marker;
    LatLng myPoint;
    LocationManager locationManager;
    CameraUpdate update;
    Marker mMarker;


    ArrayList<LatLng> latLngsList = new ArrayList<LatLng>();
    boolean b = false;
    boolean b_flag = false;
    ImageView v_no_net_bg;
    ImageView v_no_net_log;
    TextView tv_no_net_caution;

    ProgressBar progress_refBar;
    LocationManagerProxy locationManagerProxy;

    /**
     * Timeout posted by updateUI: if no fix arrives within 10 s, it only hides the spinner and
     * does not stop location updates.
     */
    Runnable checkGetNetRunnable = new Runnable() {

        @Override
        public void run() {
            stopProgressBar();

        }
    };
    /**
     * Static, so it is shared by every instance. While true, onBackPressed shows a caution dialog
     * instead of leaving, and onDestroy sets it back to false.
     */
    public static boolean is_start_flag = false;
    MyProgressDialog2 dialog2 = null;
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            }
        }

        ;
    };
    /**
     * Both stay at -1 until the first accepted fix overwrites them.
     */
    public double latitude = -1;
    public double longtitude = -1;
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
            // A fix with no address text is ignored, so updates keep coming until one has an
            // address or the activity stops them.
            if (location == null || location.getAddress().equals("")) {
                return;
            }
            if (aMap != null) {
                // Clears any earlier marker so that only the newest position is drawn.
                aMap.clear();
            }
            stopProgressBar();
            // Cancels the 10 s timeout and unregisters this listener, so only one fix is ever
            // handled per request.
            handler.removeCallbacks(checkGetNetRunnable);
            locationManagerProxy.removeUpdates(aMapLocationListener);
            latitude = location.getLatitude();
            longtitude = location.getLongitude();
            // 判断 是什么使用什么定位 lbs为网络定位，gps为gps定位
            String st = location.getProvider();

            if (polylineOptions == null) {
                polylineOptions = new PolylineOptions();
            }

            if (st.equals("gps")) {
                // Raw GPS coordinates are converted to the map's coordinate system, while "lbs"
                // fixes are used as they are. The GeoPoint holds microdegrees, so 39904200 / 1E6
                // gives 39.9042.
                GeoPoint geoPoint = CoordinateConvert.fromGpsToAMap(latitude, longtitude);
                myPoint = new LatLng(geoPoint.getLatitudeE6() / 1E6, geoPoint.getLongitudeE6() / 1E6);
            } else {
                myPoint = new LatLng(latitude, longtitude);
            }
            myLocationOverlay = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_foot_map_start));
            Log.e("tag", "开始网络地位4latitude:" + latitude + " longtitude: " + longtitude);
            update = CameraUpdateFactory.newLatLngZoom(myPoint, 18);
            aMap.animateCamera(update);
            // The options object is rebuilt above each time, so each fix gets a fresh marker.
            // showInfoWindow then uses the null-returning adapter methods below.
            mMarker = aMap.addMarker(myLocationOverlay.position(myPoint));
            Log.e("tag", "开始网络地位5:" + mMarker);
            mMarker.showInfoWindow();
            mapView.invalidate();
        }
    };
    String alias = "";
    FootInfo distanceInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rootmap2);
        mapView = (MapView) findViewById(R.id.gaode_map);
        // The MapView must receive onCreate before init calls getMap on it.
        mapView.onCreate(savedInstanceState);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // init must run before updateUI because updateUI changes the views that init looks up.
        // locationManagerProxy is set before startNet because startNetMap depends on it.
        init();
        updateUI();
        locationManagerProxy = LocationManagerProxy.getInstance(this);
        startNet();
    }

    /**
     * 请求网络定位
     */
    void startNetMap() {
        // Network ("lbs") provider with a 1000 ms minimum interval and a 10 m minimum distance.
        // The same listener is used for every request, so removeUpdates with it stops them all.
        locationManagerProxy.requestLocationData("lbs", 1000, 10, aMapLocationListener);
    }

    void init() {
        // Map setup runs only once. The camera starts at zoom 4 as a wide overview until a fix
        // arrives.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setInfoWindowAdapter(this);
            aMap.moveCamera(CameraUpdateFactory.zoomTo(4));
            uiSettings = aMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);
        }
        myLocationOverlay = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_foot_map_start));
        backLayout = (RelativeLayout) findViewById(R.id.root_back);

        backLayout.setOnClickListener(this);
        v_no_net_bg = (ImageView) findViewById(R.id.foot_nonetwork_bg);
        v_no_net_log = (ImageView) findViewById(R.id.foot_nonet_logo);
        tv_no_net_caution = (TextView) findViewById(R.id.text_foot_main_map_caution);
        progress_refBar = (ProgressBar) findViewById(R.id.foot_map_main_refreshing);

    }

    /**
     * 显示进度条
     */
    void showProgressBar() {
        progress_refBar.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏进度条
     */
    void stopProgressBar() {
        progress_refBar.setVisibility(View.GONE);
    }

    void updateUI() {
        /**
         * 切换界面
         */
        if (!MyStatics.hasNetwork(this)
                && !MyStatics.isGpsOn(this)) {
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
            handler.postDelayed(checkGetNetRunnable, 10 * 1000);
        }
    }

    /**
     * 提示对话框，确认后清空地图并重新开始定位
     *
     * @param str 提示内容
     */
    void showMapDialog(String str) {
        final MyDialog dialog = new MyDialog(this);
        dialog.setTitle(R.string.caution);
        dialog.setContent(str);
        dialog.setLeftButtonText(getText(R.string.ok));
        dialog.setCancelable(false);
        dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // After the user confirms, old overlays are removed and location is requested
                // again.
                if (aMap != null) {
                    aMap.clear();
                }
                startNet();
                Log.e("tag", "开始网络地位");
            }
        });
        dialog.show();
    }

    /**
     * 显示提示对话框
     */
    void showCautionDialog(String str) {
        final MyDialog dialog = new MyDialog(this);
        dialog.setTitle(R.string.caution);
        dialog.setContent(str);
        dialog.setLeftButtonText(getText(R.string.ok));
        dialog.setCancelable(false);
        dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 开始网络地位
     */
    void startNet() {
        // Location is requested when either network or GPS is on, but startNetMap always asks for
        // the "lbs" provider.
        if (MyStatics.hasNetwork(this)
                || MyStatics.isGpsOn(this)) {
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

    void startHistory() {
        // Stops location updates before opening the history screen, so fixes do not redraw this
        // map while it is out of view.
        if (locationManagerProxy != null) {
            locationManagerProxy.removeUpdates(aMapLocationListener);
        }
        Intent intent = new Intent(this, FootHistoryActivity.class);
        startActivity(intent);
    }

    /**
     * Restores the track state to empty: the JSON array is replaced, the point list cleared, the
     * marker removed, the polyline options dropped and updates stopped.
     */
    void reset() {
        mapView.onResume();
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
        if (locationManagerProxy != null) {
            locationManagerProxy.removeUpdates(aMapLocationListener);
        }
    }

    @Override
    public void onBackPressed() {
        if (is_start_flag) {
            String str = getString(R.string.foot_map_running_caution);
            showCautionDialog(str);
        } else {
            // finish and the slide transition follow super.onBackPressed, so the exit always uses
            // the left/right animation.
            super.onBackPressed();
            finish();
            overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Hides the spinner, but the posted timeout runnable is not removed here.
        stopProgressBar();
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
        // Resets the shared static flag so a later instance does not start with the back key
        // blocked.
        is_start_flag = false;
        if (locationManagerProxy != null) {
            locationManagerProxy.removeUpdates(aMapLocationListener);
        }
        if (dialog2 != null) {
            dialog2.cancel();
        }

    }

    @Override
    public View getInfoContents(Marker arg0) {
        // Returning null from both adapter methods leaves the map SDK's default info window in
        // use.
        return null;
    }

    @Override
    public View getInfoWindow(Marker arg0) {
        return null;
    }

}
