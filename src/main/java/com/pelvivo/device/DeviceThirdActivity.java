/*
 * Shows a two-option radio choice for the device picked by the list index in the launching intent,
 * and stores the choice as the third-open preference. Each check change first tests the
 * connection. When connected it saves true for the top option or false for the bottom one and
 * reposts checkThirdRunnable; otherwise a dialog whose OK closes the screen appears. A receiver
 * for the ride-success action removes that runnable when the broadcast carries this device's
 * index. onPause removes all pending runnables and broadcasts the bleservice action, and onDestroy
 * unregisters the receiver.
 */
package com.pelvivo.device;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.raltanex.MApplication;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.service.MyBleService;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.view.MyDialog;
import com.pelvivo.xiaoyi.R;

public class DeviceThirdActivity extends BaseActivity implements
		View.OnClickListener {
	Button btn_center;
	View image_chang;
	float density;
	RelativeLayout re_Layout_back;
	int select_choice = 0;
	SwDeviceNew device;
	MApplication application;
	/**
	 * init sets this to 4, the value the radio listener requires before it saves the preference.
	 */
	int modeType = 0;
	boolean isContral = false;
	boolean is_control_stop = false;
	RadioGroup radioGroup;
	RadioButton radio_top;
	RadioButton radio_down;
	MySharedPreferences mySharedPreferences;
	boolean isOnresume;
	double speed;
	double speed_new;
	int i = 0;
	/**
	 * Reposted on each saved radio change; removed on a matching ride-success broadcast and in
	 * onPause.
	 */
	Runnable checkThirdRunnable = new Runnable() {
		@Override
		public void run() {
		}
	};
	/**
	 * Holds only the dialog from showUnConnectDialog; the other dialog methods use locals of the
	 * same name that shadow it.
	 */
	MyDialog myDialog = null;
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 3:
				showGetInfoFail();
				break;

			}
		};
	};
	String action = "";
	int get_select = -1;
	IntentFilter filter;
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			// Reads the literal "choice" extra; -1 when absent, which does not match a
			// non-negative index.
			get_select = intent.getIntExtra("choice", -1);
			if (action.equals("com.pelvivo.genesis.RIDE_SU") && get_select == select_choice) {
				handler.removeCallbacks(checkThirdRunnable);
			}
		}
	};
	Dialog dialog;
	MySharedPreferences allMySharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_there);
		application = (MApplication) getApplication();
		// Order matters: init needs application for the device list, and init_view needs the
		// radioGroup that init looks up.
		init();

		init_view();
		allMySharedPreferences = MySharedPreferences.getInstance(this);
		// Both fields refer to the same instance returned by getInstance.
		mySharedPreferences = allMySharedPreferences;
		device = application.swDevicesList.get(select_choice);
		filter = new IntentFilter(MyBleService.ACTION_RIDE_SU);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	void init_view() {

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radio_top:
					// Tested on every change, so a dropped connection shows the dialog in place of
					// saving; the new radio stays checked either way.
					if (device.isConnected()) {
						if (modeType == 4) {
							mySharedPreferences.saveThirdOpen(true);
							// Removing before posting keeps at most one pending copy when the user
							// toggles quickly.
							handler.removeCallbacks(checkThirdRunnable);
							handler.post(checkThirdRunnable);
						}
					} else {
						showUnConnectDialog(getString(R.string.device_un_connect));

					}

					break;
				case R.id.radio_down:
					if (device.isConnected()) {
						if (modeType == 4) {
							// Same path as the top option, but it stores false.
							mySharedPreferences.saveThirdOpen(false);
							handler.removeCallbacks(checkThirdRunnable);
							handler.post(checkThirdRunnable);
						}
					} else {
						showUnConnectDialog(getString(R.string.device_un_connect));
					}

					break;
				}
			}
		});

	}

	void init() {
		tv_caution = (TextView) findViewById(R.id.tv_leve_caution);
		re_Layout_back = (RelativeLayout) findViewById(R.id.device_leve_back);
		re_Layout_back.setOnClickListener(this);

		density = getResources().getDisplayMetrics().density * 120 / 100f;
		select_choice = getIntent().getIntExtra(MyBleService.CHOICE, 0);
		modeType = 4;

		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		device = application.swDevicesList.get(select_choice);
		radio_top = (RadioButton) findViewById(R.id.radio_top);
		radio_down = (RadioButton) findViewById(R.id.radio_down);

	}

	float one_d;
	TextView tv_caution;

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.device_leve_back:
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

	void showUnConnectDialog(String str) {
		// Cancelling the previous dialog keeps one unconnect dialog open when the radio is toggled
		// repeatedly while disconnected.
		if (myDialog != null) {
			myDialog.cancel();
		}
		myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(str);
		myDialog.setLeftButtonText(getText(R.string.ok).toString());
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				// OK closes both the dialog and the screen with the slide-right transition.
				finish();
				overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			}
		});
		myDialog.show();
	}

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

	Dialog dialog_fail;

	/**
	 * Reached through handler message 3; an earlier failure dialog is cancelled first so they do
	 * not stack, and with no setCancelable(false) the back key can close the new one.
	 */
	void showGetInfoFail() {
		if (dialog_fail != null) {
			dialog_fail.cancel();
		}
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_get_info_fail, null);
		dialog_fail = new Dialog(this, R.style.MyDialog);
		dialog_fail.setContentView(view);
		dialog_fail.show();
		Button btn_ok = (Button) view.findViewById(R.id.button_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog_fail.dismiss();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	void disReconnect() {
		// The broadcast carries CHOICE set to 2 and this device's list index under "select".
		Intent intent = new Intent("com.pelvivo.genesis.bleservice");
		intent.putExtra(MyBleService.CHOICE, 2);
		intent.putExtra("select", select_choice);
		sendBroadcast(intent);
	}

	Runnable checkConnectRunnable = new Runnable() {

		@Override
		public void run() {
			stopProgressBar();
		}
	};

	/**
	 * Removes both the dot animation and the connect check; calling it with nothing pending has no
	 * effect.
	 */
	void stopProgressBar() {
		handler.removeCallbacks(progress_dialog_runnable);
		handler.removeCallbacks(checkConnectRunnable);
	}

	/**
	 * Leaving the screen stops all three runnables and sends disReconnect, so nothing keeps
	 * running for this device while it is hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isOnresume = false;
		stopProgressBar();
		disReconnect();
		handler.removeCallbacks(checkThirdRunnable);
	}

	String dialog_sString = "";
	Runnable progress_dialog_runnable = new Runnable() {
		@Override
		public void run() {
			// Cycles the dot string every 200 ms: "" → "." → … → "......" (6 dots), then back to
			// "."; it reposts itself until stopProgressBar removes it.
			if (dialog_sString.length() < 6) {
				dialog_sString += ".";
			} else
				dialog_sString = ".";
			handler.postDelayed(progress_dialog_runnable, 200);
		}
	};

}
