/*
 * Screen for one device's sensor settings: sensitivity, hardness, a signed zero offset, auto modes
 * for hardness and sensitivity, and an auto-zero calibration. Each change starts a Runnable on the
 * main-thread Handler that resends its command every 150 ms. The BroadcastReceiver registered in
 * regist() stops the matching Runnable when the device confirms, then copies the confirmed state
 * into the shared SwDeviceNew object. onCreate registers the receiver, fills the controls from the
 * device's cached values and starts a repeating read whose reply refreshes every control.
 * onDestroy cancels every Runnable and unregisters the receiver.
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
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.raltanex.MApplication;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.SwitchButton;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyImageView;
import com.pelvivo.xiaoyi.R;

public class Sensor2Activity extends BaseActivity {

	RelativeLayout relative_sensitivity;
	SeekBar seekbar_sensitivity;
	TextView tv_sensitivity;

	RelativeLayout relative_hardness;
	SeekBar seekbar_hardness;
	TextView tv_hardness;
	SwitchButton switch_autoHardness, switch_autoSensitivity;
	SeekBar seekbar_zero;
	TextView tv_zero;

	ImageButton btn_select_pic;
	MyImageView image;

	MApplication application;
	MySharedPreferences mySharedPreferences;
	SwDeviceNew editDevice;

	/**
	 * Index from the "choice" extra, defaulting to 0; it selects both the device in
	 * application.swDevicesList and the MySharedPreferences instance.
	 */
	int select_choice = 0;

	MyDialog successdialog, failedialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor2);
		application = (MApplication) this.getApplication();

		select_choice = getIntent().getIntExtra("choice", 0);
		mySharedPreferences = MySharedPreferences.getInstance(this,
				select_choice);
		editDevice = application.swDevicesList.get(select_choice);

		// The receiver is registered before the first read is queued, so the read reply can reach
		// the receiver.
		regist();
		setUpViews();
		readSensorSBV2();
	}

	private void regist() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelvivo.genesis.ACTION_SteeringSensitivitySuccess");
		filter.addAction("com.pelvivo.genesis.AutoHardnessSBVSuccess");
		filter.addAction("com.pelvivo.genesis.AutoZeroSuccess");
		filter.addAction("com.pelvivo.genesis.SetSensitivitySBVSuccess");
		filter.addAction("com.pelvivo.genesis.SetHardnessSBVSuccess");
		filter.addAction("com.pelvivo.genesis.SetZeroSuccess");
		filter.addAction("com.pelvivo.genesis.ACTION_ReadSensorSBVValueSuccess");
		filter.addAction("com.pelvivo.genesis.ACTION_AutoZeroFailed");
		registerReceiver(receiver, filter);
	}

	private void setUpViews() {
		relative_sensitivity = (RelativeLayout) this
				.findViewById(R.id.relative_sensitivity);
		relative_hardness = (RelativeLayout) this
				.findViewById(R.id.relative_hardness);

		tv_sensitivity = (TextView) this.findViewById(R.id.tv_sensitivity);
		tv_hardness = (TextView) this.findViewById(R.id.tv_hardness);
		tv_zero = (TextView) this.findViewById(R.id.tv_zero);
		tv_sensitivity.setText("" + editDevice.sensor_sensitivity);
		tv_hardness.setText("" + editDevice.sensor_hardness);
		// sensor_zero is held in tenths, so a stored value of -12 shows as "-1.2".
		tv_zero.setText(String.format("%.1f", (float) editDevice.sensor_zero / 10.0f));

		switch_autoSensitivity = (SwitchButton) this
				.findViewById(R.id.switch_autoSensitivity);
		switch_autoHardness = (SwitchButton) this
				.findViewById(R.id.switch_autoHardness);

		switch_autoHardness.setChecked(editDevice.autoHardness);
		switch_autoSensitivity.setChecked(editDevice.autoSensitivity);

		// A manual row is hidden while its auto mode is on, so only one way of setting that value
		// shows at a time.
		if (editDevice.autoHardness) {
			relative_hardness.setVisibility(View.GONE);
		} else {
			relative_hardness.setVisibility(View.VISIBLE);
		}

		if (editDevice.autoSensitivity) {
			relative_sensitivity.setVisibility(View.GONE);
		} else {
			relative_sensitivity.setVisibility(View.VISIBLE);
		}

		// Sends the new auto-sensitivity state; when auto is turned off it also starts a read so
		// the manual row shows the device's current values.
		switch_autoSensitivity
				.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
					public void onCheckedChanged(SwitchButton buttonView,
							boolean isChecked) {
						sendSteeringSensitivity();
						if (!isChecked) {
							readSensorSBV();
						}

					}
				});

		switch_autoHardness
				.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
					public void onCheckedChanged(SwitchButton buttonView,
							boolean isChecked) {
						sendAutoHardness();

						if (!isChecked) {
							readSensorSBV();
						}

					}
				});

		seekbar_sensitivity = (SeekBar) this
				.findViewById(R.id.seekbar_sensitivity);
		seekbar_hardness = (SeekBar) this.findViewById(R.id.seekbar_hardness);
		seekbar_zero= (SeekBar) this.findViewById(R.id.seekbar_zero);

		seekbar_sensitivity.setProgress(editDevice.sensor_sensitivity);
		seekbar_hardness.setProgress(editDevice.sensor_hardness);
		// the zero seekbar is offset by 50 so negative zero values can be shown
		seekbar_zero.setProgress(editDevice.sensor_zero+50);

		seekbar_sensitivity.setOnSeekBarChangeListener(seekBarChangeListener);
		seekbar_hardness.setOnSeekBarChangeListener(seekBarChangeListener);
		seekbar_zero.setOnSeekBarChangeListener(seekBarChangeListener);
	}

	/**
	 * Shared by all three bars, told apart by identity. Each set* call removes and reposts its
	 * Runnable, so the calls from both drag and release still leave one retry loop per setting.
	 */
	SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (seekBar == seekbar_hardness) {
				setHardness();
			} else if (seekBar == seekbar_sensitivity) {
				tv_sensitivity.setText(seekbar_sensitivity.getProgress() + "");
				setSensitivity();
			}else if (seekBar == seekbar_zero) {

				setZero();
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags resend; setProgress calls made while refreshing from a read reply
			// are not fromUser and send nothing.
			if (fromUser) {
				if (seekBar == seekbar_hardness) {

					tv_hardness.setText(seekbar_hardness.getProgress() + "");
					setHardness();
				} else if (seekBar == seekbar_sensitivity) {
					tv_sensitivity.setText(seekbar_sensitivity.getProgress()
							+ "");
					setSensitivity();
				}else if (seekBar == seekbar_zero) {
					// Converts progress back to the signed value in tenths, e.g. progress 38 gives
					// (38 - 50) / 10 = "-1.2".
					tv_zero.setText(String.format("%.1f", (float) (seekbar_zero.getProgress()-50) / 10.0f));
					setZero();
				}

			}

		}
	};

	/**
	 * Created while the activity is constructed, so it posts to the main thread; the Runnables,
	 * listeners and receiver all touch views and editDevice on that one thread.
	 */
	Handler handler = new Handler();

	// The runnables below resend their command every 150 ms until the
	// matching success broadcast removes them.
	Runnable runnableAutoHardness = new Runnable() {

		@Override
		public void run() {

			// Reads the switch on every tick, so a toggle during retries sends the latest state.
			editDevice.sendAutoHardnessSBV(switch_autoHardness.isChecked());

			handler.postDelayed(this, 150);

		}
	};

	Runnable runnableAutoSensitivity = new Runnable() {

		@Override
		public void run() {

			editDevice.sendSteeringSensitivity(switch_autoSensitivity
					.isChecked());

			handler.postDelayed(this, 150);

		}
	};

	Runnable runnableAutoZero = new Runnable() {

		@Override
		public void run() {

			editDevice.sendAutoZero(true);

			handler.postDelayed(this, 150);

		}
	};

	Runnable runnableSetSensitivity = new Runnable() {

		@Override
		public void run() {

			// Reads the slider on every tick, so retries always carry the newest position.
			int value = seekbar_sensitivity.getProgress();
			Log.e("", " value:" + value);

			editDevice.setSensitivitySBV(value);

			handler.postDelayed(this, 150);

		}
	};

	Runnable runnableSetHardness = new Runnable() {

		@Override
		public void run() {

			int value = seekbar_hardness.getProgress();
			Log.e("", " value:" + value);
			editDevice.setHardnessSBV(value);

			handler.postDelayed(this, 150);

		}
	};

	Runnable runnableSetZero = new Runnable() {

		@Override
		public void run() {

			int value = seekbar_zero.getProgress();
			Log.e("", " value:" + value);
			// Sends the signed offset, e.g. progress 60 sends setZero(10).
			editDevice.setZero(value-50);

			handler.postDelayed(this, 150);

		}
	};

	/**
	 * Started by readSensorSBV() after an auto switch is turned off; it calls readSensorSBV_2 on
	 * the device.
	 */
	Runnable runnableReadSensor = new Runnable() {

		@Override
		public void run() {

			editDevice.readSensorSBV_2();

			handler.postDelayed(this, 150);

		}
	};

	/**
	 * Started once from onCreate through readSensorSBV2(); it calls readSensorSBV on the device.
	 * Both read loops are stopped by the same read-success action.
	 */
	Runnable runnableReadSensor2 = new Runnable() {

		@Override
		public void run() {

			editDevice.readSensorSBV();

			handler.postDelayed(this, 150);

		}
	};

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.pelvivo.genesis.ACTION_SteeringSensitivitySuccess")) {

				
				handler.removeCallbacks(runnableAutoSensitivity);

				// The device flag changes only after confirmation, taking the switch's state at
				// that moment.
				editDevice.autoSensitivity = switch_autoSensitivity.isChecked();

				if (editDevice.autoSensitivity) {
					relative_sensitivity.setVisibility(View.GONE);
				} else {
					relative_sensitivity.setVisibility(View.VISIBLE);
				}

			} else if (action
					.equals("com.pelvivo.genesis.AutoHardnessSBVSuccess")) {
				System.out.println("自动硬度----------");
				handler.removeCallbacks(runnableAutoHardness);

				editDevice.autoHardness = switch_autoHardness.isChecked();

				if (editDevice.autoHardness) {
					relative_hardness.setVisibility(View.GONE);
				} else {
					relative_hardness.setVisibility(View.VISIBLE);
				}
			} else if (action.equals("com.pelvivo.genesis.AutoZeroSuccess")) {
				boolean value=intent.getBooleanExtra("value",false);
				// Only a true value ends calibration. It sends sendAutoZero(false) once, stops the
				// retry loop and shows the result; a false value leaves the loop running.
				if(value) {
					editDevice.sendAutoZero(false);
					handler.removeCallbacks(runnableAutoZero);
					Sensor2Activity.this.showAutoZeroSuccess();
				}
				
			}  else if (action.equals("com.pelvivo.genesis.ACTION_AutoZeroFailed")) {
				boolean value=intent.getBooleanExtra("value",false);
				// A true value shows the failure dialog and stops the retry loop; a false value is
				// ignored.
				if(value) {
					
					Sensor2Activity.this.showAutoZeroFailed();
					handler.removeCallbacks(runnableAutoZero);
				}
				
			}else if (action.equals("com.pelvivo.genesis.SetSensitivitySBVSuccess")) {

				int value = intent.getIntExtra("value", 0);

				// Retrying stops only when the echoed value equals the slider's current value. If
				// the device echoes 30 but the user has since moved to 35, the loop keeps sending
				// 35.
				if (value == seekbar_sensitivity.getProgress()) {
					handler.removeCallbacks(runnableSetSensitivity);

				}
				// The cached value takes the slider's value whether or not the echo matched.
				editDevice.sensor_sensitivity = seekbar_sensitivity.getProgress();

			} else if (action.equals("com.pelvivo.genesis.SetHardnessSBVSuccess")) {

				int value = intent.getIntExtra("value", 0);

				if (value == seekbar_hardness.getProgress()) {
					handler.removeCallbacks(runnableSetHardness);

				}

				editDevice.sensor_hardness = seekbar_hardness.getProgress();

			} else if (action.equals("com.pelvivo.genesis.SetZeroSuccess")) {

				int value = intent.getIntExtra("value", 0);

				// Compared in signed form, because the device echoes the value without the 50
				// offset.
				if (value == seekbar_zero.getProgress()-50) {
					handler.removeCallbacks(runnableSetZero);

				}

				editDevice.sensor_zero = seekbar_zero.getProgress()-50;

			} else if (action.equals("com.pelvivo.genesis.ACTION_ReadSensorSBVValueSuccess")) {
				// Either read loop may be pending, so both are stopped. The screen is then rebuilt
				// from editDevice's fields, not from intent extras.
				handler.removeCallbacks(runnableReadSensor);
				handler.removeCallbacks(runnableReadSensor2);

				 System.out.println("读取参数成功  editDevice.autoSensitivity"
				 +
				 editDevice.autoSensitivity);
				tv_sensitivity.setText(editDevice.sensor_sensitivity + "");
				tv_hardness.setText(editDevice.sensor_hardness + "");
				tv_zero.setText(String.format("%.1f", (float) editDevice.sensor_zero / 10.0f));

				seekbar_sensitivity.setProgress(editDevice.sensor_sensitivity);
				seekbar_hardness.setProgress(editDevice.sensor_hardness);
				seekbar_zero.setProgress(editDevice.sensor_zero+50);

				switch_autoHardness.setChecked(editDevice.autoHardness);
				switch_autoSensitivity.setChecked(editDevice.autoSensitivity);

				if (editDevice.autoHardness) {
					relative_hardness.setVisibility(View.GONE);
				} else {
					relative_hardness.setVisibility(View.VISIBLE);
				}

				if (editDevice.autoSensitivity) {
					relative_sensitivity.setVisibility(View.GONE);
				} else {
					relative_sensitivity.setVisibility(View.VISIBLE);
				}

			
			}
		}
	};
	
	public void sendAutoZeroAction(View view){
		
		
		// Asks for confirmation first; only the right (OK) button starts the auto-zero retry loop,
		// and Cancel just closes the dialog.
		final MyDialog dialog=new MyDialog(this);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.caution);
		dialog.setContent(R.string.sure_to_jiaozhun);
		dialog.setLeftButtonText(R.string.cancel);
		dialog.setRightButtonText(R.string.ok);
		dialog.setCancelable(false);
		dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.getRighrButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
				sendAutoZero();
				
			}
		});
		
		dialog.show();
	}
	private void showAutoZeroFailed() {
		
		// Built on first use and reused, so repeated failures show the same dialog.
		if(failedialog==null) {
			failedialog =new MyDialog(Sensor2Activity.this);
			failedialog.setCancelable(false);
			failedialog.setTitle(R.string.caution);
			failedialog.setContent(R.string.get_off_car);
			failedialog.setLeftButtonText(R.string.ok);
			failedialog.setCancelable(false);
			failedialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					failedialog.dismiss();
				}
			});
		}
		
		failedialog.show();
	}

	private void showAutoZeroSuccess() {
		// A success after an earlier failure closes the failure dialog before showing the success
		// dialog.
		if(failedialog!=null&&failedialog.isShowing())failedialog.dismiss();
		
		if(successdialog==null) {
			successdialog =new MyDialog(Sensor2Activity.this);
			successdialog.setCancelable(false);
			successdialog.setTitle(R.string.caution);
			successdialog.setContent(R.string.steering_sensor_ok);
			successdialog.setLeftButtonText(R.string.ok);
			successdialog.setCancelable(false);
			successdialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					successdialog.dismiss();
				}
			});
		}
		
		successdialog.show();
	}

	protected void readSensorSBV() {
		// Removing first keeps at most one pending copy. Reads start after a 150 ms delay, while
		// commands below are posted at once.
		handler.removeCallbacks(runnableReadSensor);
		handler.postDelayed(runnableReadSensor, 150);
	}

	protected void readSensorSBV2() {
		handler.removeCallbacks(runnableReadSensor2);
		handler.postDelayed(runnableReadSensor2, 150);
	}

	protected void sendAutoZero() {
		// Restarts the loop immediately; repeated OK taps never stack copies.
		handler.removeCallbacks(runnableAutoZero);
		handler.post(runnableAutoZero);

	}

	protected void sendAutoHardness() {
		handler.removeCallbacks(runnableAutoHardness);
		handler.post(runnableAutoHardness);

	}

	private void sendSteeringSensitivity() {
		handler.removeCallbacks(runnableAutoSensitivity);
		handler.post(runnableAutoSensitivity);

	}

	private void setSensitivity() {

		// Called on every drag step, so the remove keeps the loop single even while many progress
		// events arrive.
		handler.removeCallbacks(runnableSetSensitivity);
		handler.post(runnableSetSensitivity);
	}

	private void setHardness() {
		handler.removeCallbacks(runnableSetHardness);
		handler.post(runnableSetHardness);
	}
	private void setZero() {
		handler.removeCallbacks(runnableSetZero);
		handler.post(runnableSetZero);
	}
	Toast toast;

	private void showToast(String content) {
		// Cancels the previous toast so a new message replaces it instead of queuing behind it.
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		toast.show();
	}

	public void backAction(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Every retry loop reposts itself, so each one must be removed here or it would keep
		// sending to the device after the screen closes.
		handler.removeCallbacks(runnableAutoHardness);
		handler.removeCallbacks(runnableAutoSensitivity);
		handler.removeCallbacks(runnableSetHardness);
		handler.removeCallbacks(runnableSetSensitivity);
		handler.removeCallbacks(runnableSetZero);
		handler.removeCallbacks(runnableAutoZero);
		handler.removeCallbacks(runnableReadSensor);
		handler.removeCallbacks(runnableReadSensor2);
		// Pairs with registerReceiver in regist().
		unregisterReceiver(receiver);
	}
}
