/*
 * Shows the live status of one Bluetooth device and lets the user send commands to it. The device
 * is picked by the "choice" index from the application's swDevicesList. The layout is chosen from
 * the device's hVersion text, and views are sized from the screen width and height. A
 * BroadcastReceiver takes results from the service and updates speed, battery, temperature and
 * distance. Each command is resent by a Handler runnable every 200 or 300 ms until the matching
 * success broadcast removes it. onResume holds a wake lock and starts reconnecting or polling, and
 * onPause releases the lock and cancels the resend loops.
 */
package com.pelvivo.device;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.raltanex.MApplication;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.service.MyBleService;
import com.pelvivo.usermsg.FootGoogleMap2Activity;
import com.pelvivo.usermsg.FootMap2Activity;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.view.BatteryView;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.RoundProgressView;
import com.pelvivo.view.SelectPicPopupWindow;
import com.pelvivo.xiaoyi.R;
import com.kl.ble.DeviceListener;
import com.kl.ble.SWDevice.RideCruise;
import com.kl.ble.SWDevice.RideMode;
import com.kl.ble.SWDevice.RideSpeedMode;

/**
 * The activity keeps one device index, select_choice, for its whole life. Nearly every broadcast
 * it handles is matched against that index before it acts, and every command goes to that one
 * device object.
 */
@SuppressLint("NewApi")
public class DeviceInfosActivity extends BaseActivity implements OnClickListener {
	/**
	 * Per-device store, created in init with getInstance(this, select_choice).
	 * allMySharedPreferences is the store created without an index, and it receives a copy of the
	 * device's total distance each time that total is saved.
	 */
	MySharedPreferences mySharedPreferences;
	MySharedPreferences allMySharedPreferences;
	RelativeLayout re_back, image_set;
	/**
	 * These are filled by findViewById. That returns null when the current layout lacks the id, so
	 * radio_cruise and radio_third are null-checked before use.
	 */
	RadioButton re_light, re_level, re_update, radio_control,
			radio_wheel, radio_positioning, radio_speed, radio_model, radio_gas,
			radio_third, radio_top, radio_down, radio_cruise;
	/**
	 * Looked up again in each updateContentView call, because setContentView replaces the whole
	 * view tree.
	 */
	CheckBox radio_lock,radio_help;
	RelativeLayout relate_all_two;
	/**
	 * One radio pair serves three settings: modeType selects whether top/down means ride mode,
	 * speed mode or cruise.
	 */
	RadioGroup radioGroup;
	// title
	TextView tv_title, tv_battery, tv_connectting_caution;
	ProgressBar progressBar_connecting;
	// 速度视图
	TextView tv_speed, tv_allways, tv_nowways, tv_temperature,
			tv_miles, tv_allMiles, tv_nowMiles, tv_battery_caution,
			tv_temperature_caution;
	/**
	 * Set with the battery value directly and with coolingT divided by 10.
	 */
	RoundProgressView progress_battery, progress_temperature;
	/**
	 * Used as the speed gauge. Its progress is rssi / 3, so rssi 0..300 gives progress 0..100.
	 */
	BatteryView progress_speedView;
	Animation arrowAnimation;
	/**
	 * These layouts are resized in init from the screen width and from the height left below the
	 * gauge.
	 */
	LinearLayout linearLayout_four_button;
	LinearLayout linearLayout_speed_title;
	LinearLayout linearLayout_all_distance;
	LinearLayout linearLayout_distance;
	RelativeLayout relayout_one;
	RelativeLayout relayout_two;
	RelativeLayout relayout_three;

	// 速度相关变量
	ImageView imageView;
	/**
	 * speed is capped at 30 before it drives the gauge. speed_new is kept within 0..99 and drives
	 * the speed text and the arrow.
	 */
	double speed, speed_new;
	/**
	 * Equals speed_new * 10 and sets the arrow angle in updateArrow.
	 */
	int rssi_round;
	// 设备
	SwDeviceNew device;

	SelectPicPopupWindow menuWindow; // 自定义的弹出框类

	/**
	 * Index into application.swDevicesList and key for the per-device preferences. Incoming
	 * broadcasts are compared with their own "choice" extra against this value.
	 */
	int select_choice = 0;
	/**
	 * Receiving this action finishes the activity with the slide-back transition.
	 */
	public static String DEVICEINFOSEXITT = "com.pelvivo.deviceinfos.exit";
	/**
	 * Receiving this action sends stopRemoteControl and starts the stop retry loop.
	 */
	public static String DEVICEINFOSControl = "com.pelvivo.deviceinfos.control";
	// 屏幕相关
	public static float density = 0;
	/**
	 * Pixel height left under the speed gauge. Rows, rings and text heights below it are fractions
	 * of this value.
	 */
	int blew_hight = 0;
	/**
	 * Mirrors the re_light check state and decides whether the light button turns the light off or
	 * on.
	 */
	boolean light_on = false;

	// 获取信息失败
	boolean get_fail_flag = false;

	int aa = 0;
	int bb = 0;

	// oad
	boolean b_oad = false;

	/**
	 * Value 0 means ride mode and 1 means speed mode. Any other value, such as the 3 set by
	 * radio_cruise, means cruise.
	 */
	int modeType = 0;
	// 设备全局变量
	MApplication application;
	// 蓝牙相关
	private DeviceListener deviceListener;

	// 保持唤醒
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;
	/**
	 * Set when the SBV layout is chosen. The light button then toggles brightness between 0 and
	 * 100 with no popup.
	 */
	private boolean sbv_flag = false;
    /**
     * True shows km units. False converts every distance and speed to miles with the factor
     * 0.6213.
     */
    boolean miFlag=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 保持唤醒
		super.onCreate(savedInstanceState);
		powerManager = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = this.powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "My Lock");
		// 获取设备
		application = (MApplication) getApplication();
		// Defaults to 0 when the starting intent carries no "choice" extra.
		select_choice = getIntent().getIntExtra("choice", 0);
		Log.e("tag", "select_choice:" + select_choice);
		device = application.swDevicesList.get(select_choice);
		// 数据库操作
		allMySharedPreferences = MySharedPreferences.getInstance(this);
		// 设置内容
		updateContentView();
		// 注册接收器
		regist();
		// Broadcasts SEARCH_FINISH to whatever receivers listen for it, once this screen has its
		// device.
		Intent i = new Intent(SearchActivity.SEARCH_FINISH);
		sendBroadcast(i);
	}

	/**
	 * Chooses the layout from substrings of device.hVersion and expects that field to be non-null.
	 * The outer if has no braces, so its else pairs with it. As a result, any SBU or EVA version
	 * gets the eva layout before the inner chain is tried. Example: "X-SBV-2" is neither SBU nor
	 * EVA, matches none of RING, SHB, IES0 or IES6, and so gets the sbv layout with sbv_flag set.
	 * The tests run in order, so a string holding both SHB and SBV gets the n1 layout.
	 */
	private void updateContentView() {
		// 设置布局
		if (!device.hVersion.contains("SBU") && !device.hVersion.contains("EVA"))
			if (device.hVersion.contains("RING")) {
				setContentView(R.layout.activity_device_infos_eva);
			} else if (device.hVersion.contains("SHB")) {
				setContentView(R.layout.activity_device_infos_n1);
			} else if (device.hVersion.contains("IES0")) {
				setContentView(R.layout.activity_device_infos_f0);
			} else if (device.hVersion.contains("IES6")) {
				setContentView(R.layout.activity_device_infos_f6);
			} else if (device.hVersion.contains("SBV")) {
				setContentView(R.layout.activity_device_infos_sbv);
				sbv_flag = true;
			} else {
				setContentView(R.layout.activity_device_infos);
			}
		else
			setContentView(R.layout.activity_device_infos_eva);
		// init must run before init_view, because init_view attaches listeners to views that init
		// looks up.
		init();
		init_view();
		// The stored state is applied before the listener is attached, so loading the initial
		// value sends no command.
		radio_help=(CheckBox) this.findViewById(R.id.radio_help);
		if(radio_help!=null)
		{
			radio_help.setChecked(device.powerCar);
			radio_help.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean check) {
					// The new state is recorded on the device, then the resend loop restarts.
					// removeCallbacks first keeps only one copy of the loop in the handler queue.
					device.zhuli=check;
					handler.removeCallbacks(powercarRunnable);
					handler.post(powercarRunnable);
				}
			});
		}
		radio_lock=(CheckBox) this.findViewById(R.id.radio_lock);
		if(radio_lock!=null)
		{
			radio_lock.setChecked(device.lockCar);
			radio_lock.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean check) {
					device.suoche=check;
					handler.removeCallbacks(lockcarRunnable);
					handler.post(lockcarRunnable);
				}
			});
		}
	}
	/**
	 * Sends the current checkbox state every 200 ms. It stops when ACTION_PowerCarSuccess reports
	 * the same value, or when onPause removes it.
	 */
	private Runnable powercarRunnable=new Runnable() {
		public void run() {
			device.powerCar(radio_help.isChecked());
			handler.postDelayed(this, 200);
		}
	};
	/**
	 * Same pattern as powercarRunnable, stopped by ACTION_LockCarSuccess or onPause.
	 */
	private Runnable lockcarRunnable=new Runnable() {
		public void run() {
			device.lockCar(radio_lock.isChecked());
			handler.postDelayed(this, 200);
		}
	};
	/**
	 * The cruise and third checkboxes only display device.dingsu and device.sandang. A tap that
	 * disagrees with the device is reverted. The revert fires the listener once more, this time
	 * with an equal value, which ends the recursion.
	 */
	void init_view() {
		if (radio_cruise != null) {
			radio_cruise
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked != device.dingsu) {
								radio_cruise.setChecked(device.dingsu);
							}
						}
					});
			radio_cruise.setChecked(device.dingsu);
		}
		if (radio_third != null) {
			radio_third
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked != device.sandang) {
								radio_third.setChecked(device.sandang);
							}
						}
					});
		}
		// Each choice requires a connection. When connected, the choice is saved first and the
		// resend loop is restarted, and the loop reads the saved value on every run.
		// radioGroup.clearCheck() in onClick fires this listener with id -1, which falls to
		// default. The following setChecked then fires it again, so opening the panel resends the
		// stored choice.
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					// 实现选中项修改事件
					@Override
					public void onCheckedChanged(RadioGroup arg0, int checkId) {
						switch (checkId) {
						case R.id.radio_top:
							if (device.isConnected()) {
								if (modeType == 0) {
									mySharedPreferences.saveModelComfort(true);
									handler.removeCallbacks(checkSendRideRunnable);
									handler.post(checkSendRideRunnable);
								} else if (modeType == 1) {
									mySharedPreferences.saveModelChild(true);
									handler.removeCallbacks(checkSendSpeedModeRunnable);
									handler.post(checkSendSpeedModeRunnable);
								} else {
									// device.dingsu is written before the loop starts, because
									// checkSendCruiseRunnable and the radio_cruise listener both
									// read it.
									device.dingsu = true;
									mySharedPreferences.saveModelOpen(true);
									handler.removeCallbacks(checkSendCruiseRunnable);
									handler.post(checkSendCruiseRunnable);
								}
							} else {
								// This dialog finishes the activity when its button is pressed.
								showUnConnectDialog(getString(
										R.string.device_un_connect).toString());

							}

							break;
						case R.id.radio_down:
							if (device.isConnected()) {
								if (modeType == 0) {
									mySharedPreferences.saveModelComfort(false);
									handler.removeCallbacks(checkSendRideRunnable);
									handler.post(checkSendRideRunnable);
								} else if (modeType == 1) {
									mySharedPreferences.saveModelChild(false);
									handler.removeCallbacks(checkSendSpeedModeRunnable);
									handler.post(checkSendSpeedModeRunnable);
								} else {
									device.dingsu = false;
									mySharedPreferences.saveModelOpen(false);
									handler.removeCallbacks(checkSendCruiseRunnable);
									handler.post(checkSendCruiseRunnable);
								}

							} else {
								showUnConnectDialog(getString(
										R.string.device_un_connect).toString());

							}
							break;
						default:
							break;
						}

					}
				});
	}

	/**
	 * Runs after each setContentView. It binds views, sets unit labels, sizes the gauge area from
	 * the screen, loads the device and its per-device preferences, and fills in the initial
	 * values. It also applies the light state, shows any error dialog and attaches click
	 * listeners. Every view looked up without a null check must exist in every layout that
	 * updateContentView can choose.
	 */
	void init() {
		radio_cruise = (RadioButton) this.findViewById(R.id.radio_cruise);
		relate_all_two = (RelativeLayout) this
				.findViewById(R.id.relate_all_two);
		radioGroup = (RadioGroup) this.findViewById(R.id.radio_group);
		radio_top = (RadioButton) this.findViewById(R.id.radio_top);
		radio_down = (RadioButton) this.findViewById(R.id.radio_down);
		tv_connectting_caution = (TextView) this
				.findViewById(R.id.tv_deviceinfos_connectting_caution);
		progressBar_connecting = (ProgressBar) this
				.findViewById(R.id.deviceinfos_refreshing);
		relayout_one = (RelativeLayout) this
				.findViewById(R.id.device_infos_relate_one);
		relayout_two = (RelativeLayout) this
				.findViewById(R.id.device_info_relate_two);
		relayout_three = (RelativeLayout) this
				.findViewById(R.id.device_info_relate_three);
		tv_battery_caution = (TextView) this
				.findViewById(R.id.tv_battery_caution);
		tv_temperature_caution = (TextView) this
				.findViewById(R.id.tv_temperature_caution);
		linearLayout_speed_title = (LinearLayout) this
				.findViewById(R.id.device_infos_speed_titie_linearlayout);
		linearLayout_all_distance = (LinearLayout) this
				.findViewById(R.id.device_infos_all_distance_linearlayout);
		linearLayout_distance = (LinearLayout) this
				.findViewById(R.id.device_infos_distance_linearlayout);
		linearLayout_four_button = (LinearLayout) this
				.findViewById(R.id.linearLayout_deviceinfo_button_four);
		image_set = (RelativeLayout) this.findViewById(R.id.deviceinfos_set);
		image_set.setOnClickListener(this);
		tv_title = (TextView) this.findViewById(R.id.deviceinfos_title);
		tv_battery = (TextView) this.findViewById(R.id.tv_battery);
		// Read once per init call, so a unit change takes effect only after the next
		// updateContentView.
		miFlag = MySharedPreferences.getInstance(this).getMiSwich();
		tv_miles = (TextView) this.findViewById(R.id.miles);
		tv_allMiles = (TextView) this.findViewById(R.id.all_miles);
		tv_nowMiles = (TextView) this.findViewById(R.id.now_miles);
		if (miFlag) {
			tv_miles.setText("(km/h)");
			tv_allMiles.setText("(km)");
			tv_nowMiles.setText("(km)");
		} else {
			tv_miles.setText("(mile/h)");
			tv_allMiles.setText("(mi)");
			tv_nowMiles.setText("(mi)");
		}
		tv_speed = (TextView) this.findViewById(R.id.tv_speed);
		tv_allways = (TextView) this.findViewById(R.id.tv_allways);
		tv_nowways = (TextView) this.findViewById(R.id.tv_nowways);
		tv_temperature = (TextView) this.findViewById(R.id.tv_temperature);
		progress_speedView = (BatteryView) findViewById(R.id.deviceinfo_progress_speed);
		imageView = (ImageView) findViewById(R.id.deviceinfo_image_three);
		progress_battery = (RoundProgressView) this
				.findViewById(R.id.progress_battery);
		progress_temperature = (RoundProgressView) this
				.findViewById(R.id.progress_temperature);
		// 获取屏幕大小，动态加载界面数据
		WindowManager wm = this.getWindowManager();
		density = this.getResources().getDisplayMetrics().density;
		int hight = MyStatics.height;
		int width = wm.getDefaultDisplay().getWidth();
		// 大圈直径
		int big_round = width * 4 / 5;
		Log.d("no round", "big_round" + big_round);
		LayoutParams layoutParams = relayout_one.getLayoutParams();
		layoutParams.width = big_round;
		layoutParams.height = big_round;
		progress_speedView.setOuterStrokeRoundWidth(width / 12);
		LayoutParams layoutImageThree = imageView.getLayoutParams();
		layoutImageThree.width = big_round * 5 / 6;
		layoutImageThree.height = big_round * 5 / 6;
		LayoutParams layoutSpeed = tv_speed.getLayoutParams();
		layoutSpeed.width = big_round * 7 / 15;
		layoutSpeed.height = big_round / 6;
		LayoutParams layoutSpeedTitle = linearLayout_speed_title
				.getLayoutParams();
		layoutSpeedTitle.height = big_round / 10;
		LayoutParams layoutAllDistance = linearLayout_all_distance
				.getLayoutParams();
		layoutAllDistance.height = big_round / 5;
		layoutAllDistance.width =  big_round *3/12;
		LayoutParams layoutNowDistance = linearLayout_distance
				.getLayoutParams();
		layoutNowDistance.height = big_round / 5;
		layoutNowDistance.width =  big_round *3/12;
		// Worked numbers for height 1920 and density 3: 1920 - 180 - 864 - 30 = 846. Both lower
		// rows are then 423, the rings 338, and the ring labels 105 high.
		blew_hight = (int) (hight - 60 * density - big_round - 10 * density);
		Log.d("no round", "blew_hight" + blew_hight);
		Log.d("no round", "density" + density);
		LayoutParams layoutTwo = relayout_two.getLayoutParams();
		layoutTwo.height = blew_hight / 2;

		LayoutParams layoutBattery = progress_battery.getLayoutParams();
		layoutBattery.height = blew_hight * 2 / 5;
		layoutBattery.width = blew_hight * 2 / 5;

		LayoutParams layoutBatteryText = tv_battery.getLayoutParams();
		layoutBatteryText.height = blew_hight / 8;

		LayoutParams layoutTvBatteryCaution = tv_battery_caution
				.getLayoutParams();
		layoutTvBatteryCaution.height = blew_hight / 10;

		LayoutParams layoutThree = relayout_three.getLayoutParams();
		layoutThree.height = blew_hight / 2;

		LayoutParams layoutTemperature = progress_temperature.getLayoutParams();
		layoutTemperature.height = blew_hight * 2 / 5;
		layoutTemperature.width = blew_hight * 2 / 5;

		LayoutParams layoutTemperatureText = tv_temperature.getLayoutParams();
		layoutTemperatureText.height = blew_hight / 8;

		LayoutParams layoutTvTemperatureCaution = tv_temperature_caution
				.getLayoutParams();
		layoutTvTemperatureCaution.height = blew_hight / 10;

		LayoutParams layoutbuttonFour = linearLayout_four_button
				.getLayoutParams();
		layoutbuttonFour.height = blew_hight / 2;
		// 从列表中获取设备
		Intent intent = getIntent();
		select_choice = intent.getIntExtra("choice", 0);
		Log.e("tag", "select_choice:" + select_choice);
		device = application.swDevicesList.get(select_choice);
		// 获取数据库操作
		mySharedPreferences = MySharedPreferences.getInstance(this,
				select_choice);
		// 设置数据
		if (miFlag) {
			tv_speed.setText("" + MyStatics.getTwo(0));
			tv_allways.setText("" + MyStatics.getOne(mySharedPreferences.getAllWays()));
			System.out.println("-----------------------------------------"+MyStatics.getOne(mySharedPreferences.getAllWays()));
			tv_nowways.setText("" + MyStatics.getOne(mySharedPreferences.getNowWays()));
		} else {
			tv_speed.setText("" + MyStatics.getTwo(0) * 0.6213);
			tv_allways.setText(String.format("%.1f", MyStatics.getOne(mySharedPreferences.getAllWays()) * 0.6213));
			tv_nowways.setText(String.format("%.1f", MyStatics.getOne(mySharedPreferences.getNowWays()) * 0.6213));
		}
		// An empty or null alias is replaced with the default string on the device itself, so
		// initOnResume later shows the same title.
		if (device.alias != null && !device.alias.equals("")) {
			tv_title.setText(device.alias);
		} else {
			device.alias = getString(R.string.alias);
			tv_title.setText(device.alias);
		}
		// Copies the per-device total into the shared store each time the layout is built.
		allMySharedPreferences.saveAllWays(mySharedPreferences.getAllWays());
		System.out.println("lin459 save "+mySharedPreferences.getAllWays());
		// 获取控件
		re_back = (RelativeLayout) this.findViewById(R.id.deviceinfos_back);
		re_light = (RadioButton) this.findViewById(R.id.radio_light);
		re_level = (RadioButton) this.findViewById(R.id.radio_level);
		re_update = (RadioButton) this.findViewById(R.id.radio_update);
		radio_control = (RadioButton) this.findViewById(R.id.radio_control);
		radio_wheel = (RadioButton) this.findViewById(R.id.radio_wheel);
		radio_positioning = (RadioButton) this
				.findViewById(R.id.radio_positioning);
		radio_model = (RadioButton) this.findViewById(R.id.radio_model);
		radio_speed = (RadioButton) this.findViewById(R.id.radio_speed);
		radio_gas = (RadioButton) this.findViewById(R.id.radio_gas);
		radio_third = (RadioButton) this.findViewById(R.id.radio_third);
		// 初始化灯光状态
		Log.i("tag", "device.brightness:" + device.brightness);
		// Any brightness of 0 or below counts as off, and anything above 0 counts as on.
		if (device.brightness <= 0) {
			light_on = false;
			re_light.setChecked(false);
		} else {
			light_on = true;
			re_light.setChecked(true);
		}
		// 出错提示
		if (device.error == 1) {
			showUnConnectDialog2(getString(R.string.error_1));
		} else if (device.error == 2) {
			showUnConnectDialog2(getString(R.string.error_2));
		} else if (device.error == 3) {
			showUnConnectDialog2(getString(R.string.error_3));
		} else if (device.error == 4) {
			showUnConnectDialog2(getString(R.string.error_4));
		} else if (device.error == 5) {
			showUnConnectDialog2(getString(R.string.error_5));
		} else if (device.error == 6) {
			showUnConnectDialog2(getString(R.string.error_6));
		} else if (device.error == 7) {
			showUnConnectDialog2(getString(R.string.error_7));
		} else if (device.error == 8) {
			showUnConnectDialog2(getString(R.string.error_8));
		} else if (device.error == 9) {
			showUnConnectDialog2(getString(R.string.error_9));
		} else if (device.error == 10) {
			showUnConnectDialog2(getString(R.string.error_10));
		} else if (device.error == 11) {
			showUnConnectDialog2(getString(R.string.error_11));
		} else if (device.error == 12) {
			showUnConnectDialog2(getString(R.string.error_12));
		} else if (device.error == 13) {
			showUnConnectDialog2(getString(R.string.error_13));
		} else if (device.error == 14) {
			showUnConnectDialog2(getString(R.string.error_14));
		} else if (device.error == 15) {
			showUnConnectDialog2(getString(R.string.error_15));
		} else if (device.error == 16) {
			showUnConnectDialog2(getString(R.string.error_16));
		}
		// 添加点击事件
		re_back.setOnClickListener(this);
		re_light.setOnClickListener(this);
		re_level.setOnClickListener(this);
		re_update.setOnClickListener(this);
		radio_control.setOnClickListener(this);
		radio_wheel.setOnClickListener(this);
		radio_positioning.setOnClickListener(this);
		radio_gas.setOnClickListener(this);
	}

	/**
	 * Runs when a disconnect was not followed by a reconnect within 5 s. It clears the text, stops
	 * any gauge stepping, and drives the speed to 0 through the same path as live data. Example: a
	 * previous rssi of 150 gives lastProgress 50 and nowProgress 0, so to_times = 450 / 50 = 9 ms.
	 * The gauge then steps down to 0 through checkspeedBigtoSmallProgressRunnable.
	 */
	void reset() {
		tv_speed.setText("");
		tv_allways.setText("");
		tv_nowways.setText("");
		tv_temperature.setText("");

		progress_speedView.updateBattery(0);
		progress_temperature.setProgress(0);
		progress_battery.setProgress(0);
		tv_battery.setText("");
		handler.removeCallbacks(checkspeedSmalltobigProgressRunnable);
		handler.removeCallbacks(checkspeedBigtoSmallProgressRunnable);
		last_rssi = rssi;
		speed = 0.0;
		speed_new=0.0;
		lastProgress = (int) (last_rssi / 3.0);
		rssi = (int) (speed * 10.0);
		rssi_round = (int) (speed_new * 10.0);
		nowProgress = (int) (rssi / 3.0);
		Log.e("tag", "nowProgress0:" + nowProgress + "lastProgress:"
				+ lastProgress);
		updateArrow();
		if (rssi >= 0 && rssi <= 300)
		{

			if (last_rssi != rssi && lastProgress != nowProgress) {
				// The divisor is never 0, because the progresses differ. Any sweep therefore takes
				// about 450 ms whatever its length: a 100-step sweep uses 4 ms per step.
				to_times = 450 / (Math.abs(lastProgress - nowProgress));
				if (nowProgress > lastProgress) {
					handler.post(checkspeedSmalltobigProgressRunnable);
				} else {
					handler.post(checkspeedBigtoSmallProgressRunnable);
				}
			} else
				progress_speedView.updateBattery(nowProgress);
		}
	}

	IntentFilter filter;

	/**
	 * Registered once in onCreate and unregistered only in onDestroy. The receiver therefore also
	 * runs while the activity is paused, which is why the OAD branch checks isOnresume.
	 */
	void regist() {
		filter = new IntentFilter("com.pelvivo.genesis.ReadDynamicInfo");
		filter.addAction("com.pelvivo.genesis.ReadDeviceInfo");
		filter.addAction("broatcastall");
		filter.addAction(DEVICEINFOSEXITT);
		filter.addAction("com.pelvivo.genesis.ACTION_DISCONNECTED");
		filter.addAction("com.pelvivo.genesis.ACTION_CONNECTED");
		filter.addAction("com.pelvivo.genesis.BATTERY_SUCCESS");
		filter.addAction("com.pelvivo.genesis.get_c");
		filter.addAction("com.pelvivo.genesis.control.result");
		filter.addAction("com.pelvivo.genesis.RIDE_SUCCESS");
		filter.addAction("com.pelvivo.genesis.RIDE_SU");
		filter.addAction("com.pelvivo.genesis.SPEEDMODE_SUCCESS");
		filter.addAction(DEVICEINFOSControl);
		filter.addAction("com.pelvivo.genesis.control.stop.result");
		filter.addAction("com.pelvivo.genesis.ACTION_OAD_FOM");
		filter.addAction("com.pelvivo.genesis.ACTION_PowerCarSuccess");
		filter.addAction("com.pelvivo.genesis.ACTION_LockCarSuccess");
		filter.addAction("swdevice.hVewsion_changed");
		registerReceiver(receiver, filter);
	}

	/**
	 * Both fields are overwritten by every broadcast. A broadcast without a "choice" extra gives
	 * -1, which fails the index test.
	 */
	String action = "";
	int get_select = -1;
	/**
	 * Most branches act only when the broadcast's index equals select_choice. The branches for
	 * OAD_FOM, car power and lock results, broatcastall, the two activity actions and the hVersion
	 * change act on any broadcast.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			get_select = intent.getIntExtra("choice", -1);

			// Rebuilds the layout only while resumed. When the activity is paused, the change is
			// skipped.
			if (action.equals("com.pelvivo.genesis.ACTION_OAD_FOM")) {
				if (isOnresume)
					updateContentView();
			} else if (action.equals("com.pelvivo.genesis.ACTION_PowerCarSuccess")) {
				boolean value=intent.getBooleanExtra("value", false);
				if(value==radio_help.isChecked())
				handler.removeCallbacks(powercarRunnable);
			} else if (action.equals("com.pelvivo.genesis.ACTION_LockCarSuccess")) {
				boolean value=intent.getBooleanExtra("value", false);
				if(value==radio_lock.isChecked())
				handler.removeCallbacks(lockcarRunnable);
			}  else if (action.equals("com.pelvivo.genesis.ReadDynamicInfo")) {
				Log.e("tag", "getselect:" + get_select + "  select_choice:"
						+ select_choice);
				if (get_select == select_choice) {
					// A programState of -94 opens the firmware update screen instead of refreshing
					// the display. startUpdate lets this happen only once per resume.
					if (device.programState == -94) {
						startUpdate();
					} else {
						Log.e("tag", "ReadDynamicInfo:" + device.v_1 + " 剩余电量:"
								+ device.battery + " 温度：" + device.coolingT
								+ " 新里程：" + device.newLegend);
						if (dialog_fail != null)
							dialog_fail.cancel();
						// A valid battery value cancels the 6 s failure timer. The failure dialog
						// therefore appears only if no reading with battery 0 or above arrives in
						// time.
						if (device.battery >= 0) {
							tv_battery
									.setText(String.valueOf(device.battery)
											+ "%");
							progress_battery.setProgress(device.battery);
							handler.removeCallbacks(failInfoRunnable);
						}
						// Integer division: a coolingT of 253 shows 25°C and moves the ring to 25.
						if (device.coolingT >= 0) {
							progress_temperature
									.setProgress(device.coolingT / 10);
							tv_temperature.setText(String
									.valueOf(device.coolingT / 10) + "°C");
						}
						// Raw values above 20000 are read as negative 16-bit values. For example,
						// 65436 becomes 65436 - 65536 = -100 before getSpeedTwo.
						if (device.v_1 > 20000)
							speed = (MyStatics.getSpeedTwo((device.v_1 - 65536)));
						else
							speed = (MyStatics.getSpeedTwo(device.v_1));
						System.out.println(""+speed);
						// Keeps the displayed speed within 0..99: -1.2 becomes 0, 120 becomes 99,
						// and 42.5 stays 42.5.
						if(0<=speed&&speed<99)
						{
							speed_new=speed;
						}
						else
						{
							speed_new = speed < 0 ? 0 : 99;
						}
						// Any stepping still in progress is stopped before the new target is set,
						// so two runnables never move lastProgress at the same time.
						handler.removeCallbacks(checkspeedSmalltobigProgressRunnable);
						handler.removeCallbacks(checkspeedBigtoSmallProgressRunnable);
						last_rssi = rssi;

						// The cap applies only to the gauge: 30 gives rssi 300 and progress 100.
						if (speed > 30)
							speed = 30;

						// The start point is taken from the previous rssi, not from where the
						// stepping had reached. Example: an old rssi of 60 gives lastProgress 20.
						// A speed of 12.34 gives rssi 123 and nowProgress 41. The difference of 21
						// gives 21 ms per step.
						lastProgress = (int) (last_rssi / 3.0);
						rssi = (int) (speed * 10.0);
						rssi_round = (int) (speed_new * 10.0);
						nowProgress = (int) (rssi / 3.0);
						Log.e("tag", "nowProgress0:" + nowProgress
								+ "lastProgress:" + lastProgress);
						updateArrow();
						// A negative capped speed gives a negative rssi. That skips both the gauge
						// and the speed text for this reading.
						if (rssi >= 0 && rssi <= 300)
						{

							if (last_rssi != rssi
									&& lastProgress != nowProgress) {
								to_times = 450 / (Math.abs(lastProgress
										- nowProgress));
								if (nowProgress > lastProgress) {
									handler.post(checkspeedSmalltobigProgressRunnable);
								} else {
									handler.post(checkspeedBigtoSmallProgressRunnable);
								}
							} else
								progress_speedView.updateBattery(nowProgress);
							progress_speedView.updateBattery(nowProgress);
							// The text uses speed_new, which is not capped at 30. It shows km/h as
							// is, or miles per hour with two decimals: 42.5 shows 26.41.
							if(miFlag)
							tv_speed.setText(String.valueOf(speed_new));
					else
						tv_speed.setText(String .format("%.2f", speed_new*0.6213));
						}
						// setChecked fires the checkbox listener only when the state changes. A
						// device flag that differs from the box therefore restarts that box's
						// resend loop.
						if (device.zhuli)
							radio_help.setChecked(true);
						else
							radio_help.setChecked(false);
						if (device.suoche)
							radio_lock.setChecked(true);
						else
							radio_lock.setChecked(false);
						if(miFlag)
						{
						tv_allways.setText(""+MyStatics.getOne(mySharedPreferences.getAllWays()));
						tv_nowways.setText(""
                         + MyStatics.getOne(device.newLegend));
						}else
						{
							tv_allways.setText(String
									.format("%.1f", MyStatics.getOne(mySharedPreferences
											.getAllWays()) * 0.6213));
							tv_nowways
							.setText(String.format("%.1f",
									(MyStatics.getOne(device.newLegend) * 0.6213)));
							
						}
						// The stored total becomes totalLegend + newLegend in both stores. The
						// next reading then shows it through getAllWays.
						mySharedPreferences.saveAllWays(device.totalLegend + device.newLegend);
						allMySharedPreferences.saveAllWays(mySharedPreferences
								.getAllWays());

					}
				}
			} else if (action.equals("com.pelvivo.genesis.ReadDeviceInfo")) {
				Log.e("tag", "ReadDeviceInfo:" + "getselect:" + get_select
						+ "  select_choice:" + select_choice);

				if (get_select == select_choice) {

					// Distances are shown only when the total converts to between 0 and 9999, both
					// ends excluded. Otherwise only the total text is set, to "9999".
					if (0 < (MyStatics.getOne((device.totalLegend + device.newLegend)))
							&& (MyStatics
									.getOne((device.totalLegend + device.newLegend))) < 9999) {
						if(miFlag)
						{
						tv_allways.setText(""+ MyStatics.getOne((device.totalLegend + device.newLegend)));
						tv_nowways.setText(""+ MyStatics.getOne(device.newLegend));
						}else
						{
							tv_allways.setText(String
									.format("%.1f", (MyStatics
											.getOne((device.totalLegend + device.newLegend))) * 0.6213));
									tv_nowways
									.setText(String.format("%.1f", (MyStatics.getOne(device.newLegend) * 0.6213)));
							
						}

					} else {

						tv_allways.setText("9999");

					}
					if (device.battery >= 0)
						progress_battery.setProgress(device.battery);
					// Accepts coolingT from -500 to 1499. A value of 1500 or above, or below -500,
					// shows "150" and leaves the ring unchanged.
					if (device.coolingT >= -500 && device.coolingT < 1500) {
						progress_temperature.setProgress(device.coolingT / 10);
						tv_temperature.setText(String.valueOf((device.coolingT / 10) + "℃"));
					} else
						tv_temperature.setText("150");
					handler.postDelayed(startReadDynamicRunnable, 500);
					handler.removeCallbacks(checkIsOADState);
					handler.postDelayed(checkIsOADState, 3000L);
				}
			} else if (action.equals("broatcastall")) {
				finish();
			} else if (action.equals(DEVICEINFOSEXITT)) {
				finish();
				overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			} else if (action.equals("com.pelvivo.genesis.ACTION_CONNECTED")) {
				if (get_select == select_choice) {
					handler.removeCallbacks(progress_dialog_runnable);
					stopProgressBar();
					if (dialog != null)
						dialog.cancel();
					if (myDialog != null)
						myDialog.cancel();
					if(miFlag)
					tv_allways.setText(""+MyStatics.getOne(mySharedPreferences.getAllWays()));
					else
						tv_allways.setText(String .format("%.1f", MyStatics
								 .getOne(mySharedPreferences.getAllWays ()) * 0.6213));
					device.totalLegend = mySharedPreferences.getAllWays();
					handler.removeCallbacks(checkiISConnectRunnable);
					handler.removeCallbacks(checkConnectRunnable);
					handler.removeCallbacks(checkIsOADState);
					handler.removeCallbacks(failInfoRunnable);
					handler.postDelayed(failInfoRunnable, 6000L);
					handler.removeCallbacks(startReadDynamicRunnable);
					handler.postDelayed(startReadDynamicRunnable, 500);
					handler.postDelayed(checkIsOADState, 3000L);
				}
			} else if (action.equals("com.pelvivo.genesis.BATTERY_SUCCESS")) {
				if (get_select == select_choice) {
					handler.removeCallbacks(checkSendBatteryRunnable);
				}

			} else if (action.equals("com.pelvivo.genesis.RIDE_SUCCESS")) {
				if (get_select == select_choice) {
					handler.removeCallbacks(checkSendRideRunnable);
				}

			} else if (action.equals("com.pelvivo.genesis.SPEEDMODE_SUCCESS")) {
				if (get_select == select_choice) {
					handler.removeCallbacks(checkSendSpeedModeRunnable);
				}
			} else if (action.equals("com.pelvivo.genesis.RIDE_SU")) {
				if (get_select == select_choice) {
					handler.removeCallbacks(checkSendCruiseRunnable);
				}

			} else if (action.equals("com.pelvivo.genesis.ACTION_DISCONNECTED")) {
				if (get_select == select_choice) {
					reconnect();
					handler.postDelayed(checkiISConnectRunnable, 5000L);
				}
			} else if (action.equals("com.pelvivo.genesis.get_c")) {
				if (get_select == select_choice) {
					showOADFailDialog(getString(R.string.device_oad_fail_reset));
				}

			} else if (action.equals("com.pelvivo.genesis.control.result")) {
				if (get_select == select_choice) {

					handler.removeCallbacks(checkSendControlRunnable);
					int result_flag = intent.getIntExtra("controlstatus", 0);
					Log.i("tag", "控制" + result_flag);
					if (result_flag == 1) {
						if (isContral) {
							isContral = false;
							handler.removeCallbacks(checkSendStopControlRunnable);
							Intent intent_control = new Intent(
									DeviceInfosActivity.this,
									DeviceControlActivity.class);
							intent_control.putExtra(MyBleService.CHOICE,
									select_choice);
							startActivity(intent_control);
						}

					}
				}
			} else if (action.equals(DEVICEINFOSControl)) {
				is_control_stop = true;
				Log.i("tag", "stop control statrt");
				device.stopRemoteControl();
				handler.removeCallbacks(checkSendStopControlRunnable);
				handler.postDelayed(checkSendStopControlRunnable, 300);
				// 如果是停止控制结果
			} else if (action.equals("com.pelvivo.genesis.control.stop.result")) {
				if (get_select == select_choice) {
					is_control_stop = false;
					Log.i("tag", "stop control sucess");
					handler.removeCallbacks(checkSendStopControlRunnable);
				}
			} else if (action.equals("swdevice.hVewsion_changed")) {
				updateContentView();
				initOnResume();
			}
		}

	};
	/**
	 * Set when a stop-control request begins and cleared when its result arrives.
	 */
	boolean is_control_stop = false;

	Runnable checkiISConnectRunnable = new Runnable() {

		@Override
		public void run() {
			reset();
			showNotConnectDialog(getString(R.string.device_no_connect));
		}
	};
	// 动画
	private void updateArrow() {
		fromDegrees = toDegrees;
		toDegrees = (rssi_round * 360 / 300);
		arrowRotate(fromDegrees, toDegrees);
	}

	/**
	 * Clearing the old animation first avoids two rotations at once. The new rotation turns about
	 * the image's centre, runs linearly for 500 ms, and keeps its end angle because fillAfter is
	 * set.
	 */
	private void arrowRotate(float fromDegrees, float toDegrees) {
		imageView.clearAnimation();
		// 箭头旋转动画
		this.arrowAnimation = new RotateAnimation(fromDegrees, toDegrees,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		arrowAnimation.setDuration(500);
		arrowAnimation.setInterpolator(new LinearInterpolator());
		arrowAnimation.setFillAfter(true);
		imageView.startAnimation(arrowAnimation);
	}

	float fromDegrees = 0f;
	float toDegrees = 0f;
	/**
	 * Speed times 10, capped at 30 km/h. It is the gauge input while it lies in 0..300.
	 */
	int rssi = 0;
	int last_rssi = 0;
	/**
	 * Gauge positions from 0 to 100. lastProgress is moved one step at a time toward nowProgress.
	 */
	int lastProgress = 0, nowProgress = 0;
	/**
	 * Holds the message of the last dialog that was shown.
	 */
	String str = "";
	// oad
	private boolean updateFlag = true;
	boolean seekbar_flag = false;
	// 监听滚动条的变化
	SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
			Log.e("tag", "stop seekbar");
			device.setBrightness(battery_progress);
			handler.removeCallbacks(checkSendBatteryRunnable);
			handler.postDelayed(checkSendBatteryRunnable, 200);
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
		}

		@Override
		public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
			battery_progress = arg1;
			device.setBrightness(battery_progress);
			// A value of 0 turns the light button off. Any other value turns it on.
			if (arg1 == 0) {
				re_light.setChecked(false);
				light_on = false;
			} else {
				re_light.setChecked(true);
				light_on = true;
			}
			mySharedPreferences.saveBatteryValue(arg1);
		}

	};
	/**
	 * Reads the stored choice on every run, so the latest selection is sent. It repeats every 200
	 * ms until RIDE_SUCCESS for this device arrives.
	 */
	Runnable checkSendRideRunnable = new Runnable() {
		@Override
		public void run() {
			if (mySharedPreferences.getModelComfort())
				device.setRideMode(RideMode.RideMode_Comfot);
			else
				device.setRideMode(RideMode.RideMode_Sport);
			handler.postDelayed(this, 200);
		}
	};
	// 电池进度
	int battery_progress = 0;
	Runnable checkSendBatteryRunnable = new Runnable() {
		@Override
		public void run() {
			device.setBrightness(battery_progress);
			handler.postDelayed(this, 200);
		}
	};

	/**
	 * Repeats the start-control request every 200 ms until control.result for this device arrives.
	 */
	Runnable checkSendControlRunnable = new Runnable() {
		@Override
		public void run() {
			device.startRemoteControl();
			handler.postDelayed(this, 200);
		}
	};
	// 发送停止控制
	Runnable checkSendStopControlRunnable = new Runnable() {
		@Override
		public void run() {
			device.stopRemoteControl();
			handler.postDelayed(this, 300);
		}

	};
	// 正在发送速度
	Runnable checkSendSpeedModeRunnable = new Runnable() {
		@Override
		public void run() {
			if (mySharedPreferences.getModelChild())
				device.setRideSpeedMode(RideSpeedMode.RideSpeed_Child);
			else
				device.setRideSpeedMode(RideSpeedMode.RideSpeed_Adult);
			handler.postDelayed(this, 200);
		}
	};
	// 巡航
	Runnable checkSendCruiseRunnable = new Runnable() {
		@Override
		public void run() {
			if (device.dingsu)
				device.setCruiseMode(RideCruise.RideMode_Open);
			else
				device.setCruiseMode(RideCruise.RideMode_Close);
			radio_cruise.setChecked(device.dingsu);
			handler.postDelayed(this, 200);
		}

	};
	// 检查速度是否变化
	int to_times = 0;
	// 小到大进度
	Runnable checkspeedSmalltobigProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if (nowProgress > lastProgress) {
				lastProgress += 1;
				if (lastProgress >= nowProgress) {
					Log.e("tag", "nowProgress1:" + nowProgress + "lastProgress:"
							+ lastProgress);
					lastProgress = nowProgress;
					progress_speedView.updateBattery(lastProgress);
				} else {
					Log.e("tag", "nowProgress2:" + nowProgress + "lastProgress:"
							+ lastProgress);
					progress_speedView.updateBattery(lastProgress);
					handler.postDelayed(this, to_times);
				}
			}
		}
	};
	/**
	 * Mirror of the upward stepper: it moves down one step per run until nowProgress is reached.
	 */
	Runnable checkspeedBigtoSmallProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if (nowProgress < lastProgress) {
				lastProgress -= 1;
				if (lastProgress <= nowProgress) {
					lastProgress = nowProgress;
					Log.e("tag", "nowProgress3:" + nowProgress + "lastProgress:"
							+ lastProgress);
					progress_speedView.updateBattery(lastProgress);
				} else {
					Log.e("tag", "nowProgress4:" + nowProgress + "lastProgress:"
							+ lastProgress);
					progress_speedView.updateBattery(lastProgress);
					handler.postDelayed(this, to_times);
				}
			}
		}
	};
	/**
	 * Created as the activity is built, so it uses the main thread's looper. Every runnable here
	 * is posted to it. Message 3 shows the fetch-failure dialog.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3:
				showGetInfoFail();
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Posted 6 s after a connection or resume. A battery reading or ACTION_CONNECTED removes it
	 * before it can show the dialog.
	 */
	Runnable failInfoRunnable = new Runnable() {
		@Override
		public void run() {
			if (!get_fail_flag)
				handler.sendEmptyMessage(3);
		}
	};
	/**
	 * While connected and hVersion is still empty, requests device info every second. It stops
	 * rescheduling once hVersion is set or the device disconnects.
	 */
	Runnable readDeviceInfoRunnable = new Runnable() {

		@Override
		public void run() {
			if (device.isConnected()) {
				if ((device.hVersion == null || device.hVersion.equals(""))) {
					device.readDeviceInfo();
					handler.postDelayed(this, 1000);
				}
			}

		}
	};
	/**
	 * Runs 3 s after info or a connection arrives. It opens the firmware update for programState
	 * -94, once only because of b_oad.
	 */
	Runnable checkIsOADState = new Runnable() {

		@Override
		public void run() {

			if (device.programState == -94 && !b_oad) {
				b_oad = true;
				startUpdate();
			}
		}
	};
	String dialog_sString = "";
	/**
	 * Appends a dot every 200 ms and resets to one dot after six: ".", "..", up to "......", then
	 * "." again. The text persists between showings.
	 */
	Runnable progress_dialog_runnable = new Runnable() {

		@Override
		public void run() {
			if (dialog_sString.length() < 6) {
				dialog_sString = dialog_sString + ".";
			} else
				dialog_sString = ".";
			tv_connectting_caution.setText(getString(R.string.device_connecting) + dialog_sString);
			handler.postDelayed(progress_dialog_runnable, 200);
		}
	};
	/**
	 * Timeout 10 s after a reconnect request. It stops the spinner and offers a retry dialog.
	 */
	Runnable checkConnectRunnable = new Runnable() {

		@Override
		public void run() {
			stopProgressBar();
			showDeviceTextDialog();
		}
	};

	/**
	 * Routes taps by view id. Actions that need a connection show showUnConnectDialog when there
	 * is none, and that dialog closes the activity.
	 */
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.deviceinfos_back:
			onBackPressed();
			break;
		case R.id.deviceinfos_set:
			if (!device.isConnected()) {
				showUnConnectDialog(getString(R.string.device_un_connect));
			} else
				startDetailActivity();
			break;
		// Sends true once. There is no resend loop, unlike the checkbox listener.
		case R.id.radio_help:
			{
				if (!device.isConnected()) {
					showUnConnectDialog(getString(R.string.device_un_connect));
				} else
				{
					device.powerCar(true);
				}
				break;
			}
		case R.id.radio_lock:
			{
				if (!device.isConnected()) {
					showUnConnectDialog(getString(R.string.device_un_connect));
				} else
				{
					device.lockCar(true);

				}
				break;
			}
		// SBV layouts toggle between 0 and 100 and start the resend loop. Other layouts: if the
		// popup is open, the tap only closes it. Turning off sends 0 once. Turning on sends the
		// stored brightness and opens the popup.
		case R.id.radio_light:
			if (sbv_flag) {
				if (light_on) {
					light_on = !light_on;
					re_light.setChecked(light_on);
					battery_progress = 0;
					handler.removeCallbacks(checkSendBatteryRunnable);
					device.setBrightness(0);
					handler.postDelayed(checkSendBatteryRunnable, 200);
				} else {
					light_on = !light_on;
					battery_progress = 100;
					handler.removeCallbacks(checkSendBatteryRunnable);
					device.setBrightness(100);
					re_light.setChecked(light_on);
					handler.postDelayed(checkSendBatteryRunnable, 200);
				}
			} else {
				if (light_on) {

					if (menuWindow != null && menuWindow.isShowing()) {

						menuWindow.dismiss();

						return;
					}
					light_on = !light_on;
					re_light.setChecked(light_on);
					device.setBrightness(0);
					battery_progress = 0;
				} else {

					if (menuWindow != null && menuWindow.isShowing()) {

						menuWindow.dismiss();

						return;
					}
					light_on = !light_on;
					// With a stored value of 0, light_on becomes true but the button stays
					// unchecked.
					if (mySharedPreferences.getBatteryValue() > 0)
						re_light.setChecked(light_on);
					else
						re_light.setChecked(false);
					device.setBrightness(mySharedPreferences.getBatteryValue());
					showPopupWindow();// 实例化SelectPicPopupWindow
				}
			}
			break;
		case R.id.radio_level:
			startDeviceLeve();
			break;
		case R.id.radio_gas:
			startDeviceGas();
			break;
		case R.id.radio_third:
			startDeviceThird();
			break;
		case R.id.radio_update:
			startUpdate();
			break;
		case R.id.radio_control:
			if (!device.isConnected()) {
				showUnConnectDialog(getString(R.string.device_un_connect));
			} else {
				isContral = true;
				// 发送开启
				handler.removeCallbacks(checkSendControlRunnable);
				device.startRemoteControl();
				handler.postDelayed(checkSendControlRunnable, 200);
			}
			break;
		// Opens the panel with the stored choice checked. As the radioGroup listener notes, that
		// check also resends the mode.
		case R.id.radio_model:
			radioGroup.clearCheck();
			modeType = 0;
			relate_all_two.setVisibility(View.VISIBLE);
			radio_top.setText(getString(R.string.comfort));
			radio_down.setText(getString(R.string.motion));
			if (mySharedPreferences.getModelComfort()) {
				radio_top.setChecked(true);
			} else {
				radio_down.setChecked(true);
			}
			break;
		case R.id.radio_speed:
			radioGroup.clearCheck();
			modeType = 1;
			relate_all_two.setVisibility(View.VISIBLE);
			radio_top.setText(getString(R.string.children));
			radio_down.setText(getString(R.string.adult));
			if (mySharedPreferences.getModelChild()) {
				radio_top.setChecked(true);
			} else {
				radio_down.setChecked(true);
			}
			break;
		case R.id.radio_wheel:
			if (!device.isConnected()) {
				showUnConnectDialog(getString(R.string.device_un_connect));
			} else
				startColorActivity();
			break;
		case R.id.radio_positioning:
			toFoot();
			break;
		// Hides the choice panel again.
		case R.id.relate_all_two:
			relate_all_two.setVisibility(View.GONE);
			break;
		// Sets modeType to 3, so the panel's top/down choice goes to the cruise branch.
		case R.id.radio_cruise:
			radioGroup.clearCheck();
			modeType = 3;
			relate_all_two.setVisibility(View.VISIBLE);
			radio_top.setText(getString(R.string.open));
			radio_down.setText(getString(R.string.close));
			if (mySharedPreferences.getModelOpen()) {
				radio_top.setChecked(true);
			} else {
				radio_down.setChecked(true);
			}
			break;
		case R.id.radio_sensor:
			Intent intent_sensor = new Intent(this, SensorActivity.class);
			intent_sensor.putExtra("choice", select_choice);
			startActivity(intent_sensor);
			break;
		case R.id.radio_sensor2:
			Intent intent_sensor2 = new Intent(this, Sensor2Activity.class);
			intent_sensor2.putExtra("choice", select_choice);
			startActivity(intent_sensor2);
			break;
		case R.id.radio_looking:
			if (!device.isConnected()) {
				showUnConnectDialog(getString(R.string.device_un_connect));
			} else
				device.findCar();
			break;
		default:
			break;
		}
	}

	// 亮度调节弹出框
	private void showPopupWindow() {
		// 实例化SelectPicPopupWindow
		menuWindow = new SelectPicPopupWindow(DeviceInfosActivity.this,
				mySharedPreferences.getBatteryValue(), seekBarChangeListener);

		// The popup is created with the stored brightness and the shared seek-bar listener. It is
		// placed with Gravity.BOTTOM and a y offset of the button's screen top minus the popup
		// height: a top of 1500 and a height of 300 give 1200.
		View view = findViewById(R.id.radio_light);
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		menuWindow.showAtLocation(view, Gravity.BOTTOM,
				0, location[1]
				- menuWindow.getHeight());
	}

	void startDetailActivity() {
		Intent intent_detail = new Intent(this, DetailActivity.class);
		intent_detail.putExtra(MyBleService.CHOICE, select_choice);
		startActivity(intent_detail);
	}

	// 足迹地图
	void toFoot() {
		// When MyStatics.isChinese is true, FootMap2Activity opens. Otherwise
		// FootGoogleMap2Activity opens if the Google Play services check passes, and a caution
		// dialog appears if it fails.
		if (MyStatics.isChinese(this)) {

			Intent intent = new Intent(this, FootMap2Activity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right, R.anim.exit_left);

		} else {

			if (MyStatics.checkGooglePlayServicesAvailable(this)) {

				Intent intent = new Intent(this, FootGoogleMap2Activity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.enter_right, R.anim.exit_left);

			} else {

				showOADFailDialog(getString(R.string.no_google_service));
			}
		}
	}

	void startColorActivity() {
		Intent intent_color = new Intent(this, DeviceColorActivity.class);
		intent_color.putExtra(MyBleService.CHOICE, select_choice);
		startActivity(intent_color);
	}

	void startDeviceControl() {
		Intent intent_control = new Intent(this, DeviceControlActivity.class);
		intent_control.putExtra(MyBleService.CHOICE, select_choice);
		startActivity(intent_control);
	}

	/**
	 * Opens the level screen only when connected, and otherwise shows a caution that leaves the
	 * activity open.
	 */
	void startDeviceLeve() {
		if (device.isConnected()) {
			Intent intent_leve = new Intent(this, DeviceLeveActivity.class);
			intent_leve.putExtra("choice", select_choice);
			startActivity(intent_leve);
			overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
		} else {
			str = getString(R.string.device_leve_not_connected);
			showOADFailDialog(str);
		}
	}

	void startDeviceGas() {
		if (device.isConnected()) {
			Intent intent_gas = new Intent(this, DeviceGasActivity.class);
			intent_gas.putExtra("choice", select_choice);
			startActivity(intent_gas);
			overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
		} else {
			str = getString(R.string.device_gas_not_connected);
			showOADFailDialog(str);
		}
	}

	/**
	 * Does nothing when the device is not connected.
	 */
	void startDeviceThird() {
		if (device.isConnected()) {
			Intent intent_third = new Intent(this, DeviceThird2Activity.class);
			intent_third.putExtra("choice", select_choice);
			startActivity(intent_third);
			overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
		}
	}

	/**
	 * Opens the firmware update screen at most once per resume, through updateFlag. When
	 * disconnected, it shows a caution and leaves the flag set.
	 */
	void startUpdate() {

		if (updateFlag) {
			if (device.isConnected()) {
				Intent intent = new Intent(this, DeviceFwUpdateActivity.class);
				intent.putExtra("choice", select_choice);
				startActivity(intent);
				overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
				updateFlag = false;
			} else {
				str = getString(R.string.oad_not_connected);
				showOADFailDialog(str);
			}
		}

	}

	/**
	 * Starts the dot animation, which keeps running until stopProgressBar removes it.
	 */
	void showProgressBar() {
		tv_connectting_caution.setVisibility(View.VISIBLE);
		progressBar_connecting.setVisibility(View.VISIBLE);
		handler.post(progress_dialog_runnable);
	}

	/**
	 * Also cancels the 10 s connect timeout, so a caller that stops the spinner won't later see
	 * the retry dialog.
	 */
	void stopProgressBar() {
		handler.removeCallbacks(progress_dialog_runnable);
		tv_connectting_caution.setVisibility(View.GONE);
		progressBar_connecting.setVisibility(View.GONE);
		handler.removeCallbacks(checkConnectRunnable);
	}

	/**
	 * Set by the control button. control.result with status 1 clears it and opens the control
	 * screen.
	 */
	boolean isContral = false;
	/**
	 * True between initOnResume and onPause. The OAD broadcast rebuilds the layout only while it
	 * is set.
	 */
	boolean isOnresume;
	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
		initOnResume();
	}
	/**
	 * Resets the update guard and syncs the title and the third checkbox. When disconnected, it
	 * requests a reconnect, shows the spinner and arms the 10 s timeout. When connected, it polls
	 * dynamic info if hVersion is known, or device info if not. Either way the 3 s OAD check and
	 * the 6 s failure timer are armed.
	 */
	private void initOnResume()
	{
		isOnresume = true;
		updateFlag = true;
		if (radio_third != null)
			radio_third.setChecked(device.sandang);
		if (device != null) {
			tv_title.setText(device.alias);
		}
		if (device != null && !device.isConnected()) {

			reconnect();
			showProgressBar();
			handler.postDelayed(checkConnectRunnable, 10000L);

		} else {
			Log.i("tag", "device.programState:" + device.programState);
			if ((device.hVersion != null) && !(device.hVersion.equals(""))) {
				handler.post(startReadDynamicRunnable);
				handler.postDelayed(checkIsOADState, 3000);
			} else {
				handler.postDelayed(readDeviceInfoRunnable, 1000);
				handler.postDelayed(checkIsOADState, 3000);
			}
			handler.postDelayed(failInfoRunnable, 6000L);
		}
	}

	/**
	 * myDialog is shared by four show methods. Each one cancels the previous dialog, so at most
	 * one of them is on screen.
	 */
	MyDialog myDialog = null;
	Dialog dialog_fail, dialog;
	/**
	 * Cannot be dismissed by back or by touching outside it. The left button retries the
	 * connection with the spinner and timeout, and the right button only closes the dialog.
	 */
	private void showDeviceTextDialog() {
		if (dialog != null)
			dialog.cancel();
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_text,
				null);
		dialog = new Dialog(this, R.style.MyDialog);
		dialog.setContentView(view);
		dialog.setCancelable(false);
		dialog.show();
		Button btn_left = (Button) view.findViewById(R.id.left_button);
		Button btn_right = (Button) view.findViewById(R.id.right_button);
		btn_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				reconnect();
				showProgressBar();
				handler.postDelayed(checkConnectRunnable, 10000L);
			}
		});
		btn_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Any previous failure dialog is cancelled first, so repeated timeouts don't stack dialogs.
	 */
	void showGetInfoFail() {
		if (dialog_fail != null)
			dialog_fail.cancel();
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_get_info_fail, null);
		dialog_fail = new Dialog(this, R.style.MyDialog);
		dialog_fail.setContentView(view);
		dialog_fail.show();

		Button btn_ok = (Button) view.findViewById(R.id.button_ok);
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog_fail.dismiss();
			}
		});
	}

	// OADFail
	void showOADFailDialog(String str) {
		// Plain caution dialog: its button only closes the dialog.
		if (myDialog != null)
			myDialog.cancel();
		myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(str);
		myDialog.setLeftButtonText(getText(R.string.ok).toString());
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
		myDialog.show();
	}

	/**
	 * Its button closes the dialog and finishes the activity.
	 */
	void showUnConnectDialog(String str) {
		if (myDialog != null)
			myDialog.cancel();
		myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(str);
		myDialog.setLeftButtonText(getText(R.string.ok).toString());
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {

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
	 * Its button closes the dialog and runs the slide transition but does not finish the activity.
	 */
	void showUnConnectDialog2(String str) {
		if (myDialog != null)
			myDialog.cancel();
		myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(str);
		myDialog.setLeftButtonText(getText(R.string.ok).toString());
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			}
		});
		myDialog.show();
	}

	/**
	 * Its button retries the connection only if the device is still disconnected.
	 */
	void showNotConnectDialog(String str) {
		if (myDialog != null)
			myDialog.cancel();
		myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(str);
		myDialog.setLeftButtonText(getText(R.string.ok).toString());
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				if (device != null && !device.isConnected()) {
					reconnect();
					showProgressBar();
					handler.postDelayed(checkConnectRunnable, 10000L);
				}
			}
		});
		myDialog.show();
	}

	/**
	 * Asks the service, by broadcast, to reconnect the device at select_choice.
	 */
	void reconnect() {
		Intent i = new Intent("com.pelvivo.genesis.reconnect");
		i.putExtra(MyBleService.CHOICE, select_choice);
		sendBroadcast(i);
	}

	/**
	 * Sends the bleservice broadcast with CHOICE set to 2 and the device index under "select". It
	 * runs on both pause and destroy.
	 */
	void disReconnect() {
		Intent i = new Intent("com.pelvivo.genesis.bleservice");
		i.putExtra(MyBleService.CHOICE, 2);
		i.putExtra("select", select_choice);
		sendBroadcast(i);

	}

	@Override
	protected void onPause() {
		// The wake lock is released first, to pair with onResume. The spinner and the resend,
		// polling and stepping loops are then stopped so none of them runs in the background.
		super.onPause();
		wakeLock.release();
		isOnresume = false;
		stopProgressBar();
		disReconnect();
		handler.removeCallbacks(checkiISConnectRunnable);
		handler.removeCallbacks(startReadDynamicRunnable);
		handler.removeCallbacks(checkSendBatteryRunnable);
		handler.removeCallbacks(checkSendStopControlRunnable);
		handler.removeCallbacks(checkSendControlRunnable);
		handler.removeCallbacks(checkSendRideRunnable);
		handler.removeCallbacks(checkSendSpeedModeRunnable);
		handler.removeCallbacks(checkSendCruiseRunnable);
		handler.removeCallbacks(checkspeedSmalltobigProgressRunnable);
		handler.removeCallbacks(checkspeedBigtoSmallProgressRunnable);
		handler.removeCallbacks(readDeviceInfoRunnable);
		handler.removeCallbacks(lockcarRunnable);
		handler.removeCallbacks(powercarRunnable);
	}

	@Override
	public void onBackPressed() {
		// finish and the slide-back transition run after the default back handling.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	@Override
	protected void onDestroy() {
		// Closes every dialog, stops the remaining loops and unregisters the receiver. That
		// receiver was registered once, in onCreate.
		super.onDestroy();
		if (myDialog != null)
			myDialog.cancel();
		if (dialog_fail != null)
			dialog_fail.cancel();
		if (dialog != null)
			dialog.cancel();
		stopProgressBar();
		disReconnect();
		handler.removeCallbacks(failInfoRunnable);
		handler.removeCallbacks(checkIsOADState);
		handler.removeCallbacks(checkiISConnectRunnable);
		handler.removeCallbacks(checkSendBatteryRunnable);
		handler.removeCallbacks(startReadDynamicRunnable);
		handler.removeCallbacks(checkSendStopControlRunnable);
		handler.removeCallbacks(checkSendControlRunnable);
		unregisterReceiver(receiver);
	}

	/**
	 * While connected, requests dynamic info every 500 ms. It keeps rescheduling even when
	 * disconnected, until onPause, onDestroy or ACTION_CONNECTED removes it.
	 */
	Runnable startReadDynamicRunnable = new Runnable() {

		@Override
		public void run() {
			if (device.isConnected()) {
				if (device.getBluetoothDevice() != null) {
					Log.e("tag", "\u7487\u8bf2\u5f47\u9354\u3126\ufffd\u4f79\u669f\u934a\ufffd;;;;device\u6d93\u5d84\u8d1f\u7ecc\ufffd");
				}
				device.readDynamicInfo();
				Log.e("tag", "\u7487\u8bf2\u5f47\u9354\u3126\ufffd\u4f79\u669f\u934a\ufffd");
			}
			handler.postDelayed(startReadDynamicRunnable, 500);
		}
	};
	/**
	 * When run, cancels the pending dynamic-info polling.
	 */
	Runnable stopReadDynamicRunnable = new Runnable() {

		@Override
		public void run() {
			handler.removeCallbacks(startReadDynamicRunnable);
		}
	};

}
