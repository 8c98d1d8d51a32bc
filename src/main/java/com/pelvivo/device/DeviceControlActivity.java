/*
 * Remote-drive screen for one device taken from the application's device list by the intent index.
 * Three handler tasks run on the main thread. startReadDynamicRunnable requests dynamic info from
 * a connected device every 700 ms, runnable sends the joystick and speed values every 150 ms, and
 * a one-off task opens two popups holding a drag joystick and a speed seek bar. Drag callbacks
 * only store progress in fields that runnable reads. A ReadDynamicInfo broadcast for this index
 * converts device.v_1 into a speed shown as whole and fractional parts. Leaving sends the
 * DEVICEINFOSControl broadcast.
 */
package com.pelvivo.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.raltanex.MApplication;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.service.MyBleService;
import com.pelvivo.util.MyStatics;
import com.pelvivo.view.DragView;
import com.pelvivo.view.MylineSeekBar;
import com.pelvivo.view.PicPopupWindow2;
import com.pelvivo.view.SpeedPicPopupWindow;
import com.pelvivo.xiaoyi.R;

public class DeviceControlActivity extends BaseActivity {

	ProgressBar progressBar;
	MylineSeekBar button;
	double speed;
	TextView tv_num;
	TextView tv_minNum;
	String action;
	RelativeLayout r1;
	TextView tv_forword;
	TextView tv_right;
	RelativeLayout relativeLayout;
	SwDeviceNew device;
	DragView dragview;
	int select_tag = 0;
	int width = 0;
	float density = 0;
	MApplication application;
	float pwidth = 0;
	float top_progress = 0;
	float right_progress = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_control);
		application = (MApplication) getApplication();
		Intent intent = getIntent();
		select_tag = intent.getIntExtra(MyBleService.CHOICE, 0);
		// select_tag defaults to 0 and must be a valid index into swDevicesList.
		device = application.swDevicesList.get(select_tag);
		IntentFilter filter = new IntentFilter(
				"com.pelvivo.genesis.ReadDynamicInfo");
		registerReceiver(receiver, filter);
		init();

	}

	Runnable startReadDynamicRunnable = new Runnable() {
		@Override
		public void run() {
			// The request is skipped while disconnected, but the task reschedules either way, so
			// polling resumes once the device connects.
			if (device.isConnected()) {
				if (device.getBluetoothDevice()!=null) {
					Log.e("tag", "读取动态数值;;;;device不为空");
				}
				device.readDynamicInfo();
				Log.e("tag", "读取动态数值");
			}
			handler.postDelayed(startReadDynamicRunnable, 700);
		}
	};

	public void back(View v) {
		// Only the send loop is stopped here; the read loop is removed in onDestroy.
		handler.removeCallbacks(runnable);
		sendBroadcast();
		finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	void init() {
		r1 = (RelativeLayout) findViewById(R.id.r1);
		tv_num = (TextView) findViewById(R.id.tv_num);

		tv_minNum = (TextView) findViewById(R.id.tv_num2);
		density = this.getResources().getDisplayMetrics().density;
		width = getWindowManager().getDefaultDisplay().getWidth(); // 获取屏幕分辨率宽度
		relativeLayout = (RelativeLayout) findViewById(R.id.relate_control);
		// Screen width minus 40 dp in pixels, e.g. 1080 px at density 3 gives 960; passed to the
		// seek bar as its size.
		pwidth = getWindowManager().getDefaultDisplay().getWidth() - 40
				* density;

		// The read loop starts at once, the popups open at 100 ms and the send loop starts at 200
		// ms. Until a drag happens, it sends zeros.
		handler.post(startReadDynamicRunnable);
		handler.postDelayed(runnable, 200);
			
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				show2();
			}
		}, 100);
		
		
	}

	SpeedPicPopupWindow speedPicPopupWindow;
	PicPopupWindow2 picPopupWindow2;

	private void show2() {
		speedPicPopupWindow = new SpeedPicPopupWindow(this);
		speedPicPopupWindow.showAsDropDown(findViewById(R.id.ri));
		dragview = speedPicPopupWindow.getDragview();
		dragview.setParentWidthAndHeightByDP(250, 250);
		dragview.setOnDragListener(new DragView.OnDragListener() {
			
			@Override
			public void onDragEnd() {
				// On release the joystick recentres and both axes are zeroed, so the next command
				// sends 0 and 0.
				dragview.resetCenter();
				top_progress = 0;
				right_progress = 0;
			}
			
			@Override
			public void onDragBegin() {

			}

			@Override
			public void onDraging(float topProgress, float rightProgress) {
				top_progress = topProgress;
				right_progress = rightProgress;
			}
		});
		
		
		picPopupWindow2 = new PicPopupWindow2(this);
		picPopupWindow2.showAsDropDown(findViewById(R.id.ri2));
		progressBar = picPopupWindow2.getProgressBar();
		button = picPopupWindow2.getSeekBar();
		button.setTextColor(getResources().getColor(R.color.item_white));
		// The initial label matches the 3.0 km/h base that onDraging adds to.
		button.setText("3.0km/h");
		button.setParentWidthAndHeightByDP(pwidth, pwidth);
		button.setOnDragListener(new MylineSeekBar.OnDragLineListener() {

			@Override
			public void onDraging(float topProgress,float rightProgress ) {
				Log.e("tag", "topProgress:"+topProgress+" rightProgress:"+rightProgress);
				// Example: rightProgress 0.5 gives p 50, 0.04 × 50 = 2.0, so the label reads
				// "5.0km/h" and the bar shows 50.
				double  experSpeed= getResult((int) (rightProgress*100));
				double result = 3.0+experSpeed;
				String num2 = String.format("%.1f", result);
				// speed_load keeps the raw percentage, not km/h; the send loop passes it as the
				// third value.
				speed_load = (int)(rightProgress*100);
				button.setText(num2 + "km/h");
				progressBar.setProgress((int) (rightProgress*100));
			}
			
			@Override
			public void onDragEnd() {

			}
			
			@Override
			public void onDragBegin() {

			}
		});
		
	}
	int get_select = -1;
	double speed_load=0;
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			get_select = intent.getIntExtra("choice", -1);
			if (action.equals("com.pelvivo.genesis.ReadDynamicInfo")) {
				if (get_select == select_tag) {
					// values above 20000 are negative 16-bit readings
					if(device.v_1>20000){
						// Example: a reading of 65000 is converted as -536.
						speed = MyStatics.getSpeedTwo(device.v_1-(65536));
					}else{
						speed = MyStatics.getSpeedTwo(device.v_1);
					}
					String num = String.valueOf(speed);
					// Text is only written when the string splits into exactly two parts, e.g.
					// "2.5" shows "2" and "5".
					String[] twoSpeed = num.split("\\.");
					if (twoSpeed != null && twoSpeed.length == 2
							&& tv_num != null) {
						Log.e("", "  null null");
						tv_num.setText(twoSpeed[0]);
						tv_minNum.setText(twoSpeed[1]);
					}
				}
			}
		}
	};

	Handler handler = new Handler();

	Runnable runnable = new Runnable() {
		@Override
		public void run() {

			// Joystick axes are sent as truncated percentages, e.g. 0.456 becomes 45, every 150 ms
			// whether or not the device is connected.
			device.sendRemoteControlCMD((int) (top_progress * 100),
					(int) (right_progress * 100),(int)speed_load);
			handler.postDelayed(runnable, 150);
		}
	};
	
	/**
	 * Linear scale of 0.04 per percent step, returned as a float.
	 */
	float getResult(int p){
	    double result = 0.04;
	    result= result * p;
	    return (float) result;
	}

	@Override
	public void onBackPressed() {
		handler.removeCallbacks(runnable);
		handler.removeCallbacks(startReadDynamicRunnable);
		sendBroadcast();
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(runnable);
		handler.removeCallbacks(startReadDynamicRunnable);
		unregisterReceiver(receiver);
		// Both popups are still null if the screen is destroyed before the 100 ms show2 task runs.
		if (speedPicPopupWindow != null)
			speedPicPopupWindow.dismiss();
		if (picPopupWindow2 != null)
			picPopupWindow2.dismiss();
	}

	void sendBroadcast() {
		// Tells DeviceInfosActivity that this control screen is closing.
		Intent sendIntent = new Intent(DeviceInfosActivity.DEVICEINFOSControl);
		sendBroadcast(sendIntent);
	}

}
