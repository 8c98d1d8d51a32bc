/*
 * Lets the user choose a light mode from a wheel picker and a colour from a colour wheel for one
 * device. The device is taken from the application's device list by the index passed in the
 * starting intent. Each choice is sent once at once, then a handler runnable resends the latest
 * value every 500 ms. A mode or colour broadcast for the same index stops that resend loop, and a
 * disconnect broadcast for it shows a dialog that closes the screen. onPause stops both loops, and
 * the receiver registered in onCreate is unregistered in onDestroy.
 */
package com.pelvivo.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.NumberPicker;

import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.raltanex.MApplication;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.service.MyBleService;
import com.pelvivo.view.ColorPickerView;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyNumPicker;
import com.pelvivo.view.PointerView;
import com.pelvivo.xiaoyi.R;

public class DeviceColorActivity extends BaseActivity {
	
	ColorPickerView colorPickerView;
	PointerView pointerview;
	MyNumPicker number_pick;
	String [] valius;
	int select_flag;
	SwDeviceNew device;
	IntentFilter intentFilter = null;
	int currentrvalue = 1; 
	String action = "";
	int get_select = -1;
	MApplication application;
	
	/**
	 * Broadcasts whose choice extra differs from select_flag are ignored; a missing extra reads as
	 * -1.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			get_select = intent.getIntExtra(MyBleService.CHOICE,-1);
			if(get_select==select_flag){
				if(action.equals("com.pelvivo.genesis.color.light")){
					handler.removeCallbacks(colorRunnable);
				}else if(action.equals("com.pelvivo.genesis.color.mode")){
					handler.removeCallbacks(modRunnable);
				}else if(action.equals("com.pelvivo.genesis.ACTION_DISCONNECTED")){
					// Message 1 is turned into the disconnect dialog by handleMessage below.
					handler.sendEmptyMessage(1);
				}
			}
		}
	};

	Handler handler = new Handler(){
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showDisconnectDialog(getString(R.string.device_un_connect));
				break;
			}
			
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_color);
		application = (MApplication)getApplication();
		Intent intent = getIntent();
		select_flag = intent.getIntExtra(MyBleService.CHOICE, 0);
		// select_flag defaults to 0 when the extra is absent and indexes swDevicesList directly,
		// so it must be a valid position.
		device = application.swDevicesList.get(select_flag);
		init();
		regist();
	}
	
	public void backAction(View view){
		finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}
	
	void regist(){
		intentFilter = new IntentFilter("com.pelvivo.genesis.color.light");
		intentFilter.addAction("com.pelvivo.genesis.color.mode");
		intentFilter.addAction("com.pelvivo.genesis.ACTION_DISCONNECTED");
		registerReceiver(receiver, intentFilter);
	}

	void init(){
		
		valius = new String[]{getString(R.string.off_lampeffect),
				getString(R.string.single_color),
				getString(R.string.all_color),
				getString(R.string.all_color_flashing),
				getString(R.string.single_color_flashing),
				getString(R.string.wain_type_one),
				getString(R.string.wain_type_two)};
		
		number_pick = (MyNumPicker)findViewById(R.id.number_pick);
		// One picker position per label, so the range is 0 to 6.
		number_pick.setMaxValue(valius.length-1);
		number_pick.setMinValue(0);
		number_pick.setDisplayedValues(valius);
		number_pick.setFocusable(true);
		number_pick.setClickable(false);
		number_pick.setFocusableInTouchMode(true);
		// Starts on position 1 and sends mode 1 once with no resend loop; newVal_n is seeded so a
		// later resend has a value.
		number_pick.setValue(currentrvalue);
		device.setLightMode(currentrvalue);
		newVal_n = currentrvalue;
		number_pick.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// picker entries from index 3 on map to device modes shifted by 3
				if(newVal>=3){
					// Example: position 4 sends mode 7 and position 2 sends mode 2, so modes 3 to
					// 5 are never sent from this picker.
					newVal_n = newVal + 3;
				}else{
					newVal_n = newVal;
				}
				device.setLightMode(newVal_n);
				// Removing before posting keeps one pending resend and restarts its 500 ms delay
				// on every scroll step.
				handler.removeCallbacks(modRunnable);
				handler.postDelayed(modRunnable, 500);
			}
		});
		pointerview = (PointerView)findViewById(R.id.pointerview);
		colorPickerView = (ColorPickerView)findViewById(R.id.colorpickview);
		colorPickerView.setColorPickListener(new ColorPickerView.OnColorPickListener() {
		@Override
		public void onColorChanged(int red,int green, int blue, float rotation) {	
			 // The packed colour is used only by the pointer view; the device gets the separate
			 // components.
			 int color = Color.rgb(red, green, blue);
			 red_n = red;
			 green_d = green;
			 blue_n = blue;
			 device.setLightColorWithRGB(red, green, blue);
			 pointerview.setPointerColorAndRotate(color, rotation);
			 handler.removeCallbacks(colorRunnable);
			 handler.postDelayed(colorRunnable, 500 );
		}
		});	
    }
	/**
	 * Latest mode and colour values, written by the listeners and read by the resend runnables.
	 */
	int newVal_n = 0;
	int red_n = 0;
	int green_d = 0;
	int blue_n  = 0;
	// resend until the device confirms via broadcast
	Runnable modRunnable = new Runnable() {
		@Override
		public void run() {
				device.setLightMode(newVal_n);
				// Reposts itself, so it keeps sending every 500 ms until a confirmation broadcast,
				// a new pick or onPause removes it.
				handler.postDelayed(this,500);
			}
	};
	Runnable colorRunnable = new Runnable() {
		@Override
		public void run() {
			device.setLightColorWithRGB(red_n,green_d,blue_n);
			// Same resend pattern for the colour, stopped by the color.light broadcast.
			handler.postDelayed(this, 500);
		}
	};

    void showDisconnectDialog(String msg){
    	final MyDialog myDialog = new MyDialog(this);
    	myDialog.setTitle(R.string.caution);
    	myDialog.setContent(msg);
		// The single button closes both the dialog and the activity.
		myDialog.getLeftButton().setText(getString(R.string.ok));
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				myDialog.dismiss();
				finish();
				overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			}
		});
		myDialog.show();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// The loops are not restarted on resume, so a value not yet confirmed is not resent after
    	// returning.
    	handler.removeCallbacks(colorRunnable);
    	handler.removeCallbacks(modRunnable);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(receiver);
    }

}
