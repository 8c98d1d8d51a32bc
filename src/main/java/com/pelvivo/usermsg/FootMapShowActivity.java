/*
 * Replays a saved track on a map, with its summary statistics. init reads the FootInfo from the
 * launching Intent. If network or GPS is on, it parses the stored JSON array of lat/lng points,
 * adds start and end markers, draws the path segment by segment and fits the camera to all valid
 * points. initData must run after init, because it reads that same FootInfo to fill in the title,
 * date, duration, distance and average speed, scaled by the chosen unit factor.
 */
package com.pelvivo.usermsg;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.pelvivo.entity.FootInfo;
import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.xiaoyi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史轨迹的界面
 */
public class FootMapShowActivity extends BaseActivity implements AMap.InfoWindowAdapter, View.OnClickListener {
    private MapView mapView;
    AMap aMap;
    UiSettings uiSettings;
    MarkerOptions myLocationOverlay;

    LatLng myPoint;
    LatLng lastLatLng;
    CameraUpdate update;
    Marker mMarker;

    RelativeLayout relate_back;
    TextView tv_title;
    ImageView no_netView;
    ImageView image_logo_gray;
    TextView tv_caution;
    LocationManagerProxy locationManagerProxy;
    PolylineOptions polylineOptions;
    JSONArray jsonArray = null;
    FootInfo footInfo;
    TextView tv_title2;
    TextView tv_date;
    TextView tv_time;
    TextView tv_distance;
    TextView tv_speed;

    /**
     * Divisor for displayed distance and speed. onCreate sets it together with miUnit from the
     * stored unit preference.
     */
    double miPer = 0.6213712;
    String miUnit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foot_mapshow);
        // 判断是M还是km
        if (MySharedPreferences.getInstance(this).getMiSwich()) {
            miUnit = "km";
            miPer = 0.6213712;
        } else {
            miUnit = "miles";
            miPer = 1.0;
        }
        mapView = (MapView) findViewById(R.id.foot_show_map);
        mapView.onCreate(savedInstanceState);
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
        long timeStart = footInfo.getStartTime();
        long timeEnd = footInfo.getEndTime();
        // Duration is the difference of the two stored times, narrowed to int. The same value is
        // both the speed divisor and the input to the duration formatter.
        int time = (int) (timeEnd - timeStart);
        int totalDistance = footInfo.getTotalDistance();
        int speedInt = 0;
        if (totalDistance == 0) {
            speedInt = 0;
        } else if (time == 0) {
            speedInt = 0;
        } else {
            // The long literal keeps the product in long arithmetic. For example, 30000 * 100000 =
            // 3,000,000,000 would overflow int. With totalDistance 500 and time 60000: 500 *
            // 100000 / 60000 = 833.
            speedInt = (int) (totalDistance * 100000L / time);
        }
        double speed = MyStatics.getFootSpeedTwo(speedInt);
        tv_time.setText(MyStatics.formatTimeToHourAndMinAndSecond(time));
        tv_distance.setText("" + MyStatics.getTwoDouble(MyStatics.getTwo(totalDistance) / miPer) + miUnit);
        tv_speed.setText("" + MyStatics.getTwoDouble(speed / miPer) + miUnit + "/h");

    }

    /**
     * 初始化界面
     */
    void init() {
        locationManagerProxy = LocationManagerProxy.getInstance(this);

        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setInfoWindowAdapter(this);
            aMap.moveCamera(CameraUpdateFactory.zoomTo(4));
        }

        relate_back = (RelativeLayout) findViewById(R.id.foot_show_back);
        relate_back.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.foot_show_title);

        Intent intent = getIntent();
        // footInfo is set only here, so init must run before initData uses it.
        footInfo = (FootInfo) intent.getSerializableExtra(FootHistoryActivity.FOOTINFOS);

        Log.i("tag", footInfo.getLatLngString());

        tv_title.setText(footInfo.getTitle());

        no_netView = (ImageView) findViewById(R.id.foot_show_nonet_logo);
        image_logo_gray = (ImageView) findViewById(R.id.foot_show_nonetwork_bg);
        tv_caution = (TextView) findViewById(R.id.text_foot_show_map_caution);
        // 设置界面
        if (!MyStatics.hasNetwork(this)
                && !MyStatics.isGpsOn(this)) {
            no_netView.setVisibility(View.VISIBLE);
            image_logo_gray.setVisibility(View.VISIBLE);
            tv_caution.setVisibility(View.VISIBLE);
            // With neither network nor GPS, the map is hidden and jsonArray stays null, so the
            // bounds step below is skipped as well.
            mapView.setVisibility(View.GONE);
        } else {
            no_netView.setVisibility(View.GONE);
            image_logo_gray.setVisibility(View.GONE);
            tv_caution.setVisibility(View.GONE);
            mapView.setVisibility(View.VISIBLE);
            try {
                // If parsing fails, jsonArray stays null, so no path is drawn and the camera stays
                // at zoom 4.
                jsonArray = new JSONArray(footInfo.getLatLngString());
                Log.i("tag", "jsonArray:" + jsonArray.length());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (polylineOptions == null) {
                polylineOptions = new PolylineOptions();
            }
            // Every polyline is built from the same growing options object. Each step appends a
            // segment and adds a new polyline holding all the points gathered so far.
            for (int i = 0; jsonArray != null && i < jsonArray.length(); ++i) {
                try {
                    Log.i("tag", "jso:" + i);
                    myPoint = new LatLng(((JSONObject) jsonArray.opt(i)).getDouble("lat"), ((JSONObject) jsonArray.opt(i)).getDouble("lng"));
                    if (i == 0) {
                        myLocationOverlay = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_foot_map_start));
                        mMarker = aMap.addMarker(myLocationOverlay.position(myPoint));
                        mMarker.showInfoWindow();

                        // The first point is added twice, which gives a zero-length start line
                        // next to the start marker.
                        aMap.addPolyline(polylineOptions.add(myPoint, myPoint).color(getResources().getColor(R.color.item_red)));
                        mapView.invalidate();
                    } else {
                        // The previous point is read again from the JSON. A malformed entry at
                        // index k skips both its own step and the step at k+1, which reads it as
                        // lastLatLng.
                        lastLatLng = new LatLng(((JSONObject) jsonArray.opt(i - 1)).getDouble("lat"), ((JSONObject) jsonArray.opt(i - 1)).getDouble("lng"));
                        // With a single point, only the start marker is drawn. The end marker
                        // needs at least two points.
                        if (i == jsonArray.length() - 1) {
                            myLocationOverlay = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_foot_map_end));
                            mMarker = aMap.addMarker(myLocationOverlay.position(myPoint));
                            mMarker.showInfoWindow();
                        }
                        aMap.addPolyline(polylineOptions.add(lastLatLng, myPoint).color(getResources().getColor(R.color.item_red)));

                        mapView.invalidate();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
        // 让轨迹处于地图中间的位置
        if (jsonArray != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            int included = 0;
            // Only points that parse successfully are counted, so a malformed entry does not stop
            // the remaining points from fitting the view.
            for (int i = 0; i < jsonArray.length(); ++i) {
                try {
                    LatLng latLng = new LatLng(((JSONObject) jsonArray.opt(i)).getDouble("lat"), ((JSONObject) jsonArray.opt(i)).getDouble("lng"));
                    builder.include(latLng);
                    included++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // 没有点时没有范围, 相机不动
            if (included > 0) {
                LatLngBounds bounds = builder.build();
                // Fits the camera to the box holding every valid point, with 10 px of padding.
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
            }
        }
    }

    @Override
    public View getInfoContents(Marker arg0) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker arg0) {
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.foot_show_back:
                // finish and the slide transition are the same as in onBackPressed, so both exits
                // look alike.
                finish();
                overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
                break;

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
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
    }

}
