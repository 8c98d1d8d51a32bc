/*
 * Lets the user send one of three commands to the device picked by the list index in the launching
 * intent, then closes the screen. The center button calls sendGasStart. The left and right buttons
 * select third mode 2 or 3 and record the choice in the device's sandang flag. A receiver filtered
 * to this device's index forwards gas_ok and gas_cancer broadcasts to the handler as message codes
 * 1 and 2. That receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.pelvivo.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.raltanex.MApplication;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.service.MyBleService;
import com.pelvivo.view.MyDialog;
import com.pelvivo.xiaoyi.R;

public class DeviceThird2Activity extends BaseActivity implements View.OnClickListener {
	Button btn_left, btn_right, btn_center;
	View image_chang;
	float density;
	RelativeLayout re_Layout_back;
	/**
	 * Index into application.swDevicesList; also the value that broadcasts must carry under CHOICE
	 * to reach the handler.
	 */
	int select_choice = 0;
	SwDeviceNew device;
	IntentFilter filter;
	MApplication application;
	int i = 0;
	int get_choice = -1;
	String action = "";

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 when the extra is absent, so such broadcasts do not match a non-negative index.
			get_choice = intent.getIntExtra(MyBleService.CHOICE, -1);
			action = intent.getAction();
			if (get_choice == select_choice) {
				if (action.equals("com.pelvivo.genesis.gas_ok")) {
					handler.sendEmptyMessage(1);
				} else if (action.equals("com.pelvivo.genesis.gas_cancer")) {
					handler.sendEmptyMessage(2);

				} else if (action.equals("com.pelvivo.genesis.ACTION_DISCONNECTED")) {

				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_third);
		application = (MApplication) getApplication();
		init();
		// Runs after init, so select_choice is set before the first broadcast is compared.
		regist();

	}

	void regist() {
		filter = new IntentFilter();
		filter.addAction("com.pelvivo.genesis.gas_cancer");
		filter.addAction("com.pelvivo.genesis.gas_ok");
		filter.addAction("com.pelvivo.genesis.ACTION_DISCONNECTED");
		registerReceiver(receiver, filter);
	}

	void init() {
		tv_p = (TextView) findViewById(R.id.tv_leve_p);
		tv_caution = (TextView) findViewById(R.id.tv_leve_caution);
		image_chang = findViewById(R.id.image_leve_chage);
		re_Layout_back = (RelativeLayout) findViewById(R.id.device_leve_back);
		re_Layout_back.setOnClickListener(this);

		btn_left = (Button) findViewById(R.id.leve_left);
		// The center button uses the gas_center id, so onClick routes it by that id and not by
		// leve_center.
		btn_center = (Button) findViewById(R.id.gas_center);
		btn_right = (Button) findViewById(R.id.leve_right);

		// Display density times 1.2; with a density of 3.0 this is 3.6, making setPro's bar 360 px
		// wide.
		density = getResources().getDisplayMetrics().density * 120 / 100f;
		select_choice = getIntent().getIntExtra(MyBleService.CHOICE, 0);
		device = application.swDevicesList.get(select_choice);
		btn_left.setOnClickListener(this);
		btn_center.setOnClickListener(this);
		btn_right.setOnClickListener(this);
	}

	void setPro(int progress) {
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) image_chang.getLayoutParams();
		// Height grows linearly with progress, e.g. progress 25 at 3.6 gives 90 px.
		param.width = (int) (100 * density);
		param.height = (int) (density * progress);
		image_chang.setLayoutParams(param);
	}

	TextView tv_p;
	TextView tv_caution;
	float one_d;
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 1:
				break;
			case 2:
				break;
			}
		};
	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.device_leve_back:
			onBackPressed();
			break;
		// Each command is followed by onBackPressed, so one press sends one command and leaves the
		// screen.
		case R.id.gas_center:
			device.sendGasStart();
			onBackPressed();
			break;
		case R.id.leve_left:
			// sandang is set on the shared device object from the application list, so any other
			// code reading it sees true after mode 2 and false after mode 3.
			device.setThirdMode2();
			device.sandang=true;
			onBackPressed();
			break;
		case R.id.leve_right:
			device.setThirdMode3();
			device.sandang=false;
			onBackPressed();
			break;
		}
	}

	void showCautionDialog(String msg) {
		final MyDialog myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(msg);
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
	 * On OK it dismisses, broadcasts DeviceInfosActivity.DEVICEINFOSEXITT, then finishes with the
	 * slide-right transition; setCancelable(false) keeps back from closing the dialog.
	 */
	void showSuccessDialog(String msg) {
		final MyDialog myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(msg);
		myDialog.setLeftButtonText(getText(R.string.ok));
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				Intent intent = new Intent(DeviceInfosActivity.DEVICEINFOSEXITT);
				sendBroadcast(intent);
				finish();
				overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			}
		});
		myDialog.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with regist in onCreate; this screen posts no runnables, so only the receiver is
		// released.
		unregisterReceiver(receiver);
	}

}
