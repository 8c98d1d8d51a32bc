/*
 * Runs a walking or running tracker screen on a Google Map: it gets one network fix to centre the
 * map, and while recording it takes GPS fixes, draws the path, and adds up distance and speed. The
 * start/stop button flips the static is_start_flag and calls startMap or stopMap. The GPS listener
 * fills latLngsList and jsonArray and updates totalDistance, which setSpeed and the once-a-second
 * doRun tick turn into on-screen labels. A track of at least 50 is saved through saveDb after the
 * user names it; a shorter one is dropped. reset must run after saveDb and before the next
 * recording.
 */
package com.pelvivo.usermsg;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.FootInfo;
import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.util.Utils;
import com.pelvivo.view.MapDialog;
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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class FootGoogleMapActivity extends BaseActivity implements GoogleMap.InfoWindowAdapter, View.OnClickListener {
    // 是否开始记录数据
    public static boolean is_start_flag = false;

    RelativeLayout backLayout;
    /**
     * Stays null when the map fragment gives no map (no Google services), so every drawing call is
     * guarded while recording still works.
     */
    private GoogleMap aMap;
    LatLng myPoint;
    MarkerOptions myLocationOverlay;
    Marker marker;
    Marker mMarker;
    PolylineOptions polylineOptions;
    private Polyline polyline;
    /**
     * Receives the row id returned by insertFootTotalTInfos in saveDb.
     */
    int db_id;
    LocationManager locationManager;
    ImageView v_no_net_bg, v_no_net_log;
    TextView tv_no_net_caution, tv_foot_caution;
    ProgressBar progress_refBar;
    // 存放路程上所有点的列表
    JSONArray jsonArray = new JSONArray();
    // 存放所有经纬度点的列表
    ArrayList<LatLng> latLngsList = new ArrayList<LatLng>();
    // 开始结束按钮和控制布局
    RelativeLayout stop_start_btn_control;
    Button btn_history, check_map_run;
    TextView tv_start_stop, tv1;
    boolean b = false;
    boolean b_flag = false;
    /**
     * Zero means no recording is running; doRun skips its update while it is zero, and reset sets
     * it back to zero.
     */
    long startTime = 0;
    long endTime = 0;
    // 运行时间
    int time = 0;
    TextView tv_history_time, tv_history_distance, tv_history_speed, tv_history_time2;
    double speed = 0;
    // 运动过程中总路程
    int totalDistance = 0;
    CameraUpdate update;
    UiSettings uiSettings;

    // 海拔高度值
    double altitude = 0;

    /**
     * Divisor applied to every displayed distance and speed; onResume sets it to 0.6213712 for the
     * "km" unit and 1 for "miles".
     */
    double miPer = 0.6213712;
    /**
     * Factor applied to the location altitude before it is shown with the ft suffix in setSpeed.
     */
    double mp = 3.28;
    /**
     * Null until the first onResume, which picks "km" or "miles" from the saved setting; labels
     * built before then show "null" as unit.
     */
    String miUnit = null;
    String ft = "ft";

    private boolean isRequest = false;

    /**
     * mRunnable reposts itself every 1000 ms on mHandler, so one post starts an endless tick that
     * only removeCallbacks stops.
     */
    Handler mHandler = new Handler();
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            doRun();
            mHandler.postDelayed(this, 1000);
        }
    };
    /**
     * The full wake lock made here is acquired in onResume and released in onPause, so the two
     * calls stay paired.
     */
    PowerManager powerManager = null;// 电源管理
    PowerManager.WakeLock wakeLock = null;// 电源锁

    /**
     * Listens for the "com.example.battery" broadcast and shows its "battery" extra (default 0) as
     * a percentage in tv_history_time2, the same view setSpeed writes altitude into.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //获取当前电量
            int battery = intent.getIntExtra("battery", 0);
            tv_history_time2.setText(battery + "%");
        }
    };

    // 上一次距离
    float lastDistance = 0;
    // 上一次速度
    float lastSpeed = 0;
    // 最大速度
    float maxSpeed = 0;
    // 平均速度
    float areSpeed = 0;
    // 上一次取点时的时间
    long lastTime;

    /**
     * Posted 10 s after updateUI shows the progress bar, so the spinner hides even if no network
     * fix arrives; NetLocationListener removes it early when a fix comes.
     */
    Runnable checkGetNetRunnable = new Runnable() {

        @Override
        public void run() {
            stopProgressBar();
        }
    };
    MyProgressDialog2 dialog2 = null;
    /**
     * Carries the timeout runnable; message 0x01 is accepted but does nothing.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0x01:
                    break;
            }
        }
    };

    /**
     * init must run before the aMap check because it is what fetches the map; without a map the
     * user only sees a dialog and no location request is started here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_foot_google_map);

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        init();
        if (aMap != null) {
            updateUI();
            startNet();
        } else {
            showNoUseDialog(getString(R.string.no_google_service));
        }
        // 注册电量变化广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.battery");
        registerReceiver(receiver, intentFilter);
    }

    /**
     * 每一秒更新UI
     */
    private void doRun() {
        // Example: startTime 60 s ago and totalDistance 100 give areSpeed = 100 / 60000 * 100000 ≈
        // 166.7, cast to 166 before MyStatics.getFootSpeedTwo and the unit divisor.
        if (startTime != 0) {
            long playTime = System.currentTimeMillis() - startTime;
            tv_history_time.setText(MyStatics.formatTimeToHourAndMinAndSecond(playTime));
            areSpeed = getSpeed(totalDistance, playTime);
            tv_history_speed.setText(String.format("%.2f", MyStatics.getFootSpeedTwo((int) areSpeed) / miPer) + miUnit + "/h");
        }
    }

    /**
     * 计算时速,时间获取的是毫秒数
     */
    private float getSpeed(float len, long time) {
        // Returns 0 when either input is zero or negative, so the first tick and an empty track
        // show no speed. Example: len 500, time 600000 gives 500 / 600000 * 100000 ≈ 83.33.
        float speed = 0;
        if (len > 0 && time > 0) {
            speed = (len / time) * 100000;
        }
        return speed;
    }

    /**
     * 开始记录
     */
    private void startRecord() {
        // Removing first keeps a second start from running two one-second chains side by side.
        mHandler.removeCallbacks(mRunnable);
        mHandler.post(mRunnable);
        tv_history_distance.setText("0.00" + miUnit);
        tv_history_speed.setText("0.00" + miUnit + "/h");
    }

    /**
     * 结束记录
     */
    private void endRecord() {
        // Clears the speed bookkeeping so the next recording starts its setSpeed intervals from
        // zero; lastTime is set to 0 again too.
        mHandler.removeCallbacks(mRunnable);
        lastDistance = 0;
        lastSpeed = 0;
        maxSpeed = 0;
        lastTime = 0;
        areSpeed = 0;
    }

    void startNetMap() {
        // Asks the network provider for updates at most every 1000 ms or 10 m; the listener drops
        // itself after the first fix.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, NetLocationListener);
    }

    /**
     * Takes one network fix to place the start marker and centre the map before recording; it
     * writes latitude and longtitude, which requestLocation later reads.
     */
    LocationListener NetLocationListener = new LocationListener() {

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }
            latitude = location.getLatitude();
            longtitude = location.getLongitude();
            LatLng latLng = Utils.getLatLng(latitude, longtitude);
            latitude = latLng.latitude;
            longtitude = latLng.longitude;
            if (aMap != null) {
                aMap.clear();
            }
            stopProgressBar();
            handler.removeCallbacks(checkGetNetRunnable);
            // Unregisters itself so only one network fix is handled per startNet call.
            locationManager.removeUpdates(NetLocationListener);
            if (polylineOptions == null) {
                polylineOptions = new PolylineOptions();
            }

            myPoint = new LatLng(latitude, longtitude);
            myLocationOverlay = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_foot_map_start));
            Log.e("tag", "开始网络地位4" + "latitude:" + latitude + " longtitude: " + longtitude);
            // Zoom 16 shows street level, compared with the zoom of 4 that init sets before any
            // fix.
            update = CameraUpdateFactory.newLatLngZoom(myPoint, 16);
            if (aMap != null) {
                aMap.animateCamera(update);
                mMarker = aMap.addMarker(myLocationOverlay.position(myPoint));
                Log.e("tag", "开始网络地位5:" + mMarker);
                mMarker.showInfoWindow();
            }
        }
    };

    @SuppressLint("NewApi")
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
        Button bt = (Button) findViewById(R.id.request);
        bt.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                requestLocation();
            }
        });

        // getMap returns null when the map cannot be created, which leaves aMap null and takes
        // onCreate to the no-service dialog.
        aMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.google_map)).getMap();
        Log.e("tag", "amap:" + (aMap == null));
        if (aMap != null) {

            aMap.setInfoWindowAdapter(this);
            aMap.setMyLocationEnabled(false);
            aMap.moveCamera(CameraUpdateFactory.zoomTo(4f));
            uiSettings = aMap.getUiSettings();
            if (uiSettings != null) {
                uiSettings.setZoomControlsEnabled(false);
            }
            myLocationOverlay = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_foot_map_start));
        }

    }

    public void requestLocation() {
        isRequest = true;
        // latitude is still -1 until a listener has stored a fix, so before that the button does
        // nothing beyond setting isRequest.
        if (latitude != -1) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longtitude), 16);
            aMap.animateCamera(update);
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

    void updateUI() {
        // Three cases: no network and no GPS shows the no-network overlay; GPS without network
        // hides it and warns in a dialog; network shows the spinner and arms the 10 s timeout.
        if (!MyStatics.hasNetwork(FootGoogleMapActivity.this) && !MyStatics.isGpsOn(FootGoogleMapActivity.this)) {
            v_no_net_bg.setVisibility(View.VISIBLE);
            v_no_net_log.setVisibility(View.VISIBLE);
            tv_no_net_caution.setVisibility(View.VISIBLE);
        } else if (!MyStatics.hasNetwork(FootGoogleMapActivity.this)) {
            v_no_net_bg.setVisibility(View.GONE);
            v_no_net_log.setVisibility(View.GONE);
            tv_no_net_caution.setVisibility(View.GONE);
            showCautionDialog(getString(R.string.foot_map_no_net));
        } else if (MyStatics.hasNetwork(FootGoogleMapActivity.this)) {
            v_no_net_bg.setVisibility(View.GONE);
            v_no_net_log.setVisibility(View.GONE);
            tv_no_net_caution.setVisibility(View.GONE);
            showProgressBar();
            // 10秒后进来，如果还没有应答则隐藏
            handler.postDelayed(checkGetNetRunnable, 10 * 1000);
        }
    }

    void startMap() {
        reset();
        stopProgressBar();
        // Clears any previous track first, then asks GPS for fixes at most every 6000 ms or 10 m
        // and starts the one-second tick.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 6000, 10, locationListener);
        startTime = System.currentTimeMillis();
        startRecord();
    }

    void stopMap() {
        // Tracks under 50 are discarded without asking: GPS stops, the state is reset and a dialog
        // explains it; its OK button restarts the network fix.
        if (totalDistance < 50) {
            endTime = System.currentTimeMillis();
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }
            reset();
            endRecord();
            showMapDialog(getString(R.string.foot_short_distance_caution));

        } else {
            // Returns before clearing the labels because the naming dialog can still be cancelled
            // and recording go on.
            showDialog(getString(R.string.foot_dialog_hint));
            return;
        }
        tv_history_speed.setText("0.00" + miUnit + "/h");
        tv_history_distance.setText("0.00" + miUnit);
        tv_history_time.setText("00:00:00");
    }

    /**
     * OK puts the button back to its start look, clears the map and asks for a new network fix so
     * the start marker reappears.
     */
    void showMapDialog(String str) {
        final MyDialog myDialog = new MyDialog(this);
        myDialog.setTitle(R.string.caution);
        myDialog.setContent(str);
        myDialog.setLeftButtonText(getText(R.string.ok));
        myDialog.setCancelable(false);
        myDialog.getLeftButton().setOnClickListener(new android.view.View.OnClickListener() {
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

    void showCautionDialog(String str) {
        final MyDialog myDialog = new MyDialog(this);
        myDialog.setTitle(R.string.caution);
        myDialog.setContent(str);
        myDialog.setLeftButtonText(getText(R.string.ok));
        myDialog.setCancelable(false);
        myDialog.getLeftButton().setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        myDialog.show();
    }

    void showNoUseDialog(String str) {
        final MyDialog myDialog = new MyDialog(this);
        myDialog.setTitle(R.string.caution);
        myDialog.setContent(str);
        myDialog.setLeftButtonText(getText(R.string.ok));
        myDialog.setCancelable(false);
        myDialog.getLeftButton().setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                myDialog.dismiss();
                // Dismisses the dialog and sets the slide-out animation; it does not close the
                // activity.
                overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
            }
        });
        myDialog.show();
    }

    String alias = "";

    /**
     * Asks the user for a track name (read from the dialog's content) before saving a track long
     * enough to keep.
     */
    void showDialog(String str) {
        final MapDialog dialog = new MapDialog(this, R.style.MapDialog);
        dialog.setTitle(str);
        dialog.setLeftButtonText(R.string.ok);
        dialog.getLeftButton().setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                alias = dialog.getContent();
                Log.i("tag", "alias:" + alias);
                dialog.dismiss();
                if (locationManager != null) {
                    locationManager.removeUpdates(locationListener);
                }
                // endTime must be stamped before saveDb, which stores it in the FootInfo record.
                endTime = System.currentTimeMillis();
                check_map_run.setBackgroundResource(R.drawable.start_gps);
                tv_start_stop.setText(getString(R.string.start));
                tv1.setText(getString(R.string.stop));
                // saveDb has to run before reset, because reset zeroes startTime and totalDistance
                // and replaces jsonArray, which would save an empty track.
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
        dialog.getRighrButton().setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // onClick already set the flag to false before stopMap; flipping it back marks
                // recording as still running, and GPS updates were never removed on this path.
                is_start_flag = !is_start_flag;
            }
        });
        dialog.show();
    }

    void startNet() {
        // Needs network or GPS to be on; otherwise no fix is requested and the map stays at its
        // wide zoom.
        if (MyStatics.hasNetwork(FootGoogleMapActivity.this) || MyStatics.isGpsOn(FootGoogleMapActivity.this)) {
            Log.e("tag", "开始网络地位2");
            startNetMap();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.radio_foot_btn:
                // The flag flips first, so true here means the user just pressed start and false
                // means stop.
                is_start_flag = !is_start_flag;
                if (is_start_flag) {
                    if (MyStatics.isGpsOn(this)) {
                        startMap();
                        check_map_run.setBackgroundResource(R.drawable.stop_gps);
                        tv_start_stop.setText(getString(R.string.end));
                        tv1.setText(getString(R.string.driving));
                    } else {
                        // Restores the flag when GPS is off, so the next press still counts as a
                        // start.
                        is_start_flag = !is_start_flag;
                        showCautionDialog("当前GPS功能不可用，请手动打开手机GPS后开始记录");
                    }
                } else {
                    stopMap();
                }
                break;
            case R.id.btn_foot_history:
                // History can only open while not recording; otherwise the same running caution as
                // the back key is shown.
                if (!is_start_flag) {
                    startHistory();
                } else {
                    String str = getString(R.string.foot_map_running_caution);
                    showCautionDialog(str);
                }
                break;
        }
    }

    void startHistory() {
        if (locationManager != null) {
            // Stops the network listener so no one-shot fix lands on this map while the history
            // screen is open.
            locationManager.removeUpdates(NetLocationListener);
        }
        Intent intent = new Intent(this, FootHistoryActivity.class);
        startActivity(intent);
    }


    /**
     * -1 marks that no fix has been stored yet; both listeners overwrite it with the values
     * returned by Utils.getLatLng.
     */
    public double latitude = -1;
    public double longtitude = -1;
    LocationListener locationListener = new LocationListener() {

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onLocationChanged(Location location) {
            // Fixes with an empty provider name are ignored as well as null ones.
            if (location == null || location.getProvider().equals("")) {
                return;
            }
            latitude = location.getLatitude();
            longtitude = location.getLongitude();
            LatLng latLng = Utils.getLatLng(latitude, longtitude);
            latitude = latLng.latitude;
            longtitude = latLng.longitude;
            altitude = location.getAltitude();
            String st = location.getProvider();

            if (polylineOptions == null) {
                polylineOptions = new PolylineOptions();
            }
            Log.e("tag", "what:" + st);
            myPoint = new LatLng(latitude, longtitude);
            JSONObject jo = new JSONObject();
            try {
                jo.put("lat", myPoint.latitude);
                jo.put("lng", myPoint.longitude);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Each fix goes into jsonArray (saved as the track) and latLngsList (used for distance
            // and drawing) in the same order.
            jsonArray.put(jo);
            latLngsList.add(myPoint);

            Log.e("tag", "what:" + st + ":" + latLngsList.size());

            update = CameraUpdateFactory.newLatLngZoom(myPoint, 16);
            // 没有地图 (无 Google 服务) 时照样记录, 只是不画
            if (aMap != null) {
                aMap.animateCamera(update);
            }
            // The first fix clears the map and the network-fix marker, puts the start icon there
            // and begins the line with a zero-length segment from the point to itself.
            if (latLngsList.size() == 1) {
                if (aMap != null) {
                    aMap.clear();
                }
                if (mMarker != null) {
                    mMarker.remove();
                }
                myLocationOverlay = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_foot_map_start));
                if (aMap != null) {
                    mMarker = aMap.addMarker(myLocationOverlay.position(myPoint));
                    mMarker.showInfoWindow();
                    aMap.addPolyline(polylineOptions.add(myPoint, myPoint).color(getResources().getColor(R.color.item_red)));
                }
            } else {
                // Each later fix moves the single end marker, adds the distance from the fix
                // before, refreshes the labels and draws one more red segment.
                if (marker != null) {
                    marker.remove();
                }
                myLocationOverlay = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_foot_map_end));
                if (aMap != null) {
                    marker = aMap.addMarker(myLocationOverlay.position(myPoint));
                    marker.showInfoWindow();
                }
                // Size minus 2 is the index of the point before the one just added, so at least
                // two points exist here.
                int previous = latLngsList.size() - 2;
                // The sum is cast to int on every step, so each segment's fraction is dropped;
                // segments of 3.7 and 4.6 add up to 7.
                totalDistance = (int) (totalDistance + MyStatics.getDistance(latLngsList.get(previous), myPoint));
                setSpeed();
                Log.i("tag", "totalDistance:" + totalDistance);

                if (aMap != null) {
                    aMap.addPolyline(polylineOptions.add(latLngsList.get(previous), myPoint).color(getResources().getColor(R.color.item_red)));
                }
            }
        }
    };
    FootInfo distanceInfo = null;

    @Override
    public void onBackPressed() {

        // While recording, the back key only shows a caution, so the GPS listener and the tick are
        // never left running behind a closed screen.
        if (is_start_flag) {
            String str = getString(R.string.foot_map_running_caution);
            showCautionDialog(str);
        } else {
            super.onBackPressed();
            finish();
            overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen fully awake while the tracker is visible; onPause releases it.
        wakeLock.acquire();
        // 每次进来时都检测公里和英里
        if (MySharedPreferences.getInstance(FootGoogleMapActivity.this).getMiSwich()) {
            if (miUnit == null) {
                miUnit = "km";
                miPer = 0.6213712;
                reSetMi(false);
            } else {
                String new_mi = "km";
                if (!new_mi.equals(miUnit)) {
                    miUnit = new_mi;
                    miPer = 0.6213712;
                    reSetMi(false);
                }
            }
        } else {
            if (miUnit == null) {
                miUnit = "miles";
                miPer = 1;
                reSetMi(true);
            } else {
                String new_mi = "miles";
                if (!new_mi.equals(miUnit)) {
                    miUnit = new_mi;
                    miPer = 1;
                    reSetMi(true);
                }
            }
        }
    }

    /**
     * Converts the distance label and then the speed label, using the miPer and miUnit values
     * already set by onResume.
     */
    private void reSetMi(boolean toMiles) {
        setTextViewNewMi(tv_history_distance, toMiles);
        setTextViewNewSpeed(tv_history_speed, toMiles);
    }

    /**
     * setTextViewNewMi rebuilds the text without "/h", so the suffix is added back here.
     */
    private void setTextViewNewSpeed(TextView tx, boolean toMiles) {
        setTextViewNewMi(tx, toMiles);
        String str = tx.getText().toString();
        if (!TextUtils.isEmpty(str)) {
            str += "/h";
            tx.setText(str);
        }
    }

    /**
     * Example to miles: "2.00km" gives 2.00 * 0.6213712 = "1.24miles". Back to km with miPer
     * 0.6213712: "1.24miles" gives 1.24 / 0.6213712 ≈ "2.00km".
     */
    private void setTextViewNewMi(TextView tx, boolean toMiles) {
        String str = tx.getText().toString();
        str = getNumberString(str);
        double length = Double.parseDouble(str);
        if (toMiles) {
            str = String.format("%.2f", length * 0.6213712);
        } else {
            str = String.format("%.2f", length / miPer);
        }
        tx.setText(str + miUnit);
    }

    /**
     * Keeps the leading run of digits and dots and stops at the first other character, so
     * "0.00km/h" yields "0.00"; an empty string yields null.
     */
    private String getNumberString(String str) {
        if (!TextUtils.isEmpty(str)) {
            String nums = "";
            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);
                if (ch >= '0' && ch <= '9' || ch == '.') {
                    nums += ch;
                } else {
                    return nums;
                }
            }
            return nums;
        }
        return null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopProgressBar();
        // Releases the lock acquired in onResume.
        wakeLock.release();
    }

    @Override
    protected void onDestroy() {

        // Clears the static flag so a later instance of this screen does not start in the
        // recording state, and drops both location listeners and the tick.
        super.onDestroy();
        unregisterReceiver(receiver);
        mHandler.removeCallbacks(mRunnable);
        is_start_flag = false;
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(NetLocationListener);
        }
        if (dialog2 != null) {
            dialog2.cancel();
        }
    }

    /**
     * Clears every per-track value so the next GPS fix counts as the first point; it does not stop
     * GPS, which stopMap and showDialog do themselves.
     */
    void reset() {
        startTime = 0;
        endTime = 0;
        totalDistance = 0;
        if (jsonArray != null) {
            // A new array replaces the old one rather than emptying it; only saveDb, which runs
            // before reset, reads the old contents.
            jsonArray = new JSONArray();
        }
        if (latLngsList != null) {
            latLngsList.clear();
        }
        if (marker != null) {
            marker.remove();
        }
        if (polylineOptions != null) {
            // Nulling it makes the GPS listener create new PolylineOptions, so the new line does
            // not keep the old track's points.
            polylineOptions = null;
        }
        if (locationManager != null) {
            locationManager.removeUpdates(NetLocationListener);
        }
    }

    /**
     * Builds the FootInfo from userId, alias, start and end times, totalDistance and the points as
     * a JSON string, then inserts it while holding the shared MyStatics.dbFreeFlag.
     */
    void saveDb() {
        Log.i("tag", "totalDistance:save :" + totalDistance + " :");
        distanceInfo = new FootInfo(MyStatics.userId, alias, startTime, endTime, totalDistance, jsonArray.toString(), 1);
        // 等待数据库空闲
        while (!MyStatics.dbFreeFlag) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The flag is taken after the 10 ms polling loop sees it free and given back after close,
        // so other users of the flag wait for this insert.
        MyStatics.dbFreeFlag = false;
        DBRecord dbRecord = new DBRecord(FootGoogleMapActivity.this);
        dbRecord.open();
        // The insert result is narrowed to int before it is stored.
        db_id = (int) dbRecord.insertFootTotalTInfos(distanceInfo);
        dbRecord.close();
        MyStatics.dbFreeFlag = true;
    }

    /**
     * 设置速度
     */
    private void setSpeed() {
        // nowSpeed covers only the time and distance since the last fix; areSpeed covers the whole
        // run since startTime.
        long curTime = System.currentTimeMillis();
        float nowSpeed = getSpeed(totalDistance - lastDistance, (curTime - lastTime));
        if (maxSpeed < nowSpeed) {
            maxSpeed = nowSpeed;
        }
        // Example: totalDistance 1200 after 600000 ms gives 1200 / 600000 * 100000 = 200.
        areSpeed = getSpeed(totalDistance, (curTime - startTime));
        tv_history_distance.setText(String.format("%.2f", MyStatics.getTwo(totalDistance) / miPer) + miUnit);
        // Example: altitude 100 gives "328.00ft".
        tv_history_time2.setText(String.format("%.2f", altitude * mp) + ft);
        tv_history_speed.setText(String.format("%.2f", MyStatics.getFootSpeedTwo((int) areSpeed) / miPer) + miUnit + "/h");
        // Stored after the labels so the next fix measures its interval and distance from this
        // one.
        lastTime = curTime;
        lastDistance = totalDistance;
    }

    /**
     * Returning null from both adapter methods lets the Maps library draw its default info window.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    /**
     * 查询地址
     */
    String queryAddress(Double lat, Double lon) {
        // Returns the first result's formatted_address from the Google geocoding service for the
        // given coordinates, or an empty string on any failure, non-200 reply or empty result
        // list.
        String ret = "";
        String url = String.format("http://maps.googleapis.com/maps/api/geocode/json?" + "latlng=%s,%s&sensor=false", lat, lon);
        HttpPost httpPost = new HttpPost(url);
        // Instantiate an HttpClient
        HttpClient httpClient = new DefaultHttpClient();
        // Both the connect and the read wait are limited to 15000 ms.
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 15000);
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity responseEntity = httpResponse.getEntity();
                ret = EntityUtils.toString(responseEntity);
                Log.e("tag", "hehe ret :" + ret);

                if (ret.length() > 0) {
                    JSONObject jsonObject = new JSONObject(ret);
                    // This is a local array parsed from the reply, not the track field with the
                    // same name.
                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                    if (jsonArray.length() > 0) {
                        String str = jsonArray.get(0).toString();
                        JSONObject retObject = new JSONObject(str);
                        return retObject.getString("formatted_address");
                    }
                }
            }
        } catch (ClientProtocolException e) {
            Log.e("tag", "hehe ClientProtocolException :" + ret);
            e.printStackTrace();
            // Network and protocol failures return an empty string; JSON errors fall through to
            // the same empty return at the end.
            return "";
        } catch (IOException e) {
            Log.e("tag", "hehe IOException :" + ret);
            e.printStackTrace();
            return "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }


}
