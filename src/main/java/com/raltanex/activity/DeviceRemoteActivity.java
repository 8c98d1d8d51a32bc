/*
 * Drives a vehicle from a joystick view or, while the sensor checkbox is ticked, from phone tilt,
 * and shows the speed, battery and temperature the vehicle reports. Both input paths build the
 * same "03  11" command from the inverted Y, the X and the speed-limit progress, pack it with
 * BluetoothDataPacket and pass it to DevicePanelActivity.getDevicePanelActivity().ExternalTxxx. A
 * Timer sends a fixed packet every 600 ms between onResume and onPause. mGattUpdateReceiver joins
 * incoming data fragments into AA…AC frames and RXD parses them into the text views. Touching the
 * joystick unticks the checkbox, and unticking it recenters the joystick, so tilt input stops once
 * the user takes over by touch.
 */
package com.raltanex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvivo.view.RockerView;
import com.pelvivo.xiaoyi.R;
import com.raltanex.bluetooth.BluetoothLeService;
import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.DigitalTrans;
import com.raltanex.util.SharedPreferencesClass;
import com.raltanex.util.Unit;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceRemoteActivity extends Activity implements SensorEventListener 
{
	private final static String TAG = "RaltaNex";

	private BluetoothLeService mBluetoothLeService;
	private RockerView rockerView;
	/**
	 * Latest accelerometer and magnetometer readings, plus the 3x3 rotation matrix and the
	 * orientation output; all are reused on every sensor event rather than reallocated.
	 */
	private float[] accValues = new float[3];
	private float[] magValues = new float[3];
	private float[] r = new float[9];
	private float[] values = new float[3];
	private SensorManager sensorManager;
	private Sensor acc_sensor;
	private Sensor mag_sensor;
	private CheckBox CheckBoxSensor;	
	private SeekBar seekBar_speed_limit;
	/**
	 * Read from preferences in onCreate; "Meiles" in any letter case selects MPH for both the
	 * limit label and the speed readout, and any other value selects km/h.
	 */
	private String SpeedUnit;
	
	
	/**
	 * Replaced on each startTimer call; onResume and onPause cancel the current one first, so at
	 * most one periodic sender runs while the activity is in the foreground.
	 */
	private Timer timer;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.activity_device_remote);
		
		//提取速度显示单位
		SharedPreferencesClass sp = new SharedPreferencesClass(this);
		SpeedUnit = sp.read_data("SpeedUnit");
		if(SpeedUnit.equalsIgnoreCase("Meiles"))
		{
			((TextView) findViewById(R.id.tv_UnitSpeed)).setText("MPH");
		}else
		{
			((TextView) findViewById(R.id.tv_UnitSpeed)).setText("Km/h");
		}
		
		//绑定返回Button
		findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		//绑定遥控发包
		rockerView = (RockerView)findViewById(R.id.rockerView);
		rockerView.setRockerChangeListener(new RockerView.RockerChangeListener()
		{
			public void report(float x, float y) 
			{
				// The view's Y is negated before sending, and each axis is truncated to int and
				// masked to one byte. For example, y = 30 becomes -30, and -30 & 0xff = 226 is the
				// value passed to algorismToHEXString, so negative axes go out as two's-complement
				// bytes.
				y = -y;
				int Progress = seekBar_speed_limit.getProgress();				
				String action_string = "03  11  " + DigitalTrans.algorismToHEXString((((int) y) & 0xff)) + "  "
											      + DigitalTrans.algorismToHEXString((((int) x) & 0xff)) + DigitalTrans.algorismToHEXString(Progress); 
				DevicePanelActivity.getDevicePanelActivity().ExternalTxxx(BluetoothDataPacket.Pack(action_string));
				((TextView) findViewById(R.id.tv_x)).setText(String.valueOf(x) + "<Touch>" + String.valueOf(y));
				((TextView) findViewById(R.id.tv_y)).setText(action_string);
				// Touching the joystick takes control back from tilt steering; once unticked,
				// onAngleChanged stops moving the joystick and stops sending.
				if(CheckBoxSensor.isChecked())//取消陀螺仪
				{
					CheckBoxSensor.setChecked(false);
				}
			} 
		});		
		
		//加速度支持
		CheckBoxSensor = (CheckBox)findViewById(R.id.use_sensor);
		CheckBoxSensor.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The checkbox has already toggled when onClick runs, so this branch fires on
				// unticking and recenters the joystick.
				if(!CheckBoxSensor.isChecked())//取消陀螺仪
				{
					rockerView.setPoint(0, 0);
				}				
			} 
		});
		
		//绑定seekBar
		seekBar_speed_limit = (SeekBar)findViewById(R.id.seekbar_speed_limit);
		// Shows the label for the initial progress here because the listener only reacts to later
		// changes.
		updateProgressShow(seekBar_speed_limit.getProgress());
		seekBar_speed_limit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) 
				{
					updateProgressShow(progress);
				}
				public void onStartTrackingTouch(SeekBar arg0) 
				{
				}
				public void onStopTrackingTouch(SeekBar arg0) 
				{
				}	
			}
		);			
		
		//陀螺仪支持
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		
		
		//获取数据
        new Handler().postDelayed(new Runnable()
        {
        	public void run() 
        	{
        		// Sends the one-off "03  10" packet 500 ms after creation on the main thread.
        		DevicePanelActivity.getDevicePanelActivity().ExternalTxxx(BluetoothDataPacket.Pack("03  10"));
        	}	
		}, 500);
        
        //定时读取车辆反馈数据
		mHandler = new Handler();
		// onResume runs after onCreate, cancels this timer and starts another one.
		startTimer();      
	}	  
	  
	
	//===========================================================
	//Updata the speed limits
	//===========================================================  
	void updateProgressShow(int progress)
	{
		// Maps progress linearly onto km/h: progress 0 gives 2.0, and progress 40 gives 2 +
		// 200/100 = 4.0. In MPH mode the value is converted by Unit.Kmh2Mph before it is formatted
		// to one decimal.
		double speed = 2 + (double)(progress*5) / 100;
		String str_speed_limit;
		if(SpeedUnit.equalsIgnoreCase("Meiles"))
		{
			str_speed_limit = String.format("%.1f", Unit.Kmh2Mph(speed)) + "MPH";
		}else
		{
			str_speed_limit = String.format("%.1f", speed) + "Km/h";
		}
		((TextView) findViewById(R.id.tv_speed_limit)).setText(str_speed_limit);
	}
	
	
	//===========================================================
	//Execute a function interval
	//===========================================================
	private void startTimer()
	{
		timer = new Timer();
		// run() executes on the Timer's background thread, first after 1000 ms and then every 600
		// ms, until cancel is called.
		timer.schedule(new TimerTask()
		{
			public void run() 
			{
				DevicePanelActivity.getDevicePanelActivity().ExternalTxxx(BluetoothDataPacket.Pack("01 F0 03 32 19 25"));					
			}         	    
		}, 1000, 600);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler;

	@SuppressWarnings("deprecation")
	public void onResume() 
	{
		super.onResume();
		//加速度支持
		acc_sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mag_sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// Both sensors report to this activity; onPause and onStop unregister every sensor
		// registered by this listener.
		sensorManager.registerListener(this, acc_sensor, SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this, mag_sensor, SensorManager.SENSOR_DELAY_NORMAL);
		// Registered here and unregistered in onPause, so frames are parsed only while the
		// activity is in the foreground.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        //重新开始一个Timer
        if(timer != null)
        {
        	timer.cancel();            
        }
        startTimer();
	} 
	
	protected void onPause()
	{
		sensorManager.unregisterListener(this);
		unregisterReceiver(mGattUpdateReceiver);
		// Sends "03  12" each time the activity leaves the foreground, before the periodic sender
		// is stopped.
		DevicePanelActivity.getDevicePanelActivity().ExternalTxxx(BluetoothDataPacket.Pack("03  12"));
		super.onPause();
		if(timer != null)
        {
        	timer.cancel();            
        }
	}	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
        timer.cancel();
        timer = null;
	}	
	
	private static IntentFilter makeGattUpdateIntentFilter()
	{
		// These action strings must match those broadcast by the BLE service; onReceive acts only
		// on ACTION_DATA_AVAILABLE, and the other actions are received and ignored.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	@Override
	protected void onStop()
	{
		sensorManager.unregisterListener(this);
		super.onStop();
	}
	 
	//解析数据
	@SuppressLint("DefaultLocale")
	void RXD(String stringReceiveBuffer)
	{
		// The speed frame must span the whole string, starting AA0E01F00102 and ending AC. Group 1
		// holds 4 hex characters, group 2 holds 2 and group 3 holds 4, and matching ignores case.
		// Control_OK matches case-sensitively.
		Matcher Speed = Pattern.compile("^AA0E01F00102(\\w{4})02\\w{4}01(\\w{2})02(\\w{4})\\w{2}AC$", Pattern.CASE_INSENSITIVE).matcher(stringReceiveBuffer);
		Matcher Control_OK = Pattern.compile("^AA03011001EDAC$").matcher(stringReceiveBuffer);//如果遥控正常会回复ED
		
		// An acknowledgement frame causes no UI change; only other frames reach the speed check
		// and the fallback check.
		if(Control_OK.matches())
		{
			
		}else
		{
			//时速
			if(Speed.matches())
			{
				// Group 1 is passed through reverseHexString, converted to an int and cast to
				// short, so values from 0x8000 upward become negative; it is then scaled by
				// /1000*3.6, so 1000 gives 3.6 km/h. Math.abs below shows only the magnitude.
				double speed = (short)DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(Speed.group(1))) / 1000.0 * 3.6;
				if(SpeedUnit.equalsIgnoreCase("Meiles"))
				{
					speed = Unit.Kmh2Mph(speed);
				}				
				String speedstring = String.format("%.1f", Math.abs(speed));
				((TextView) findViewById(R.id.tv_speed)).setText(speedstring);
				
				//电量
				int intBattery = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(Speed.group(2)));
				// The battery is shown as the raw converted value followed by "%".
				String battery = String.valueOf(intBattery);
				((TextView) findViewById(R.id.tv_battery)).setText(battery + "%");

				//电机温度
				double doubleTemperature = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(Speed.group(3))) * 1.0 / 10.0;
				String temperature = String.valueOf(doubleTemperature) + "°C";
				((TextView) findViewById(R.id.tv_temperature)).setText(temperature);

			//如果车辆不支持遥控，会回复10，弹出提示
			}else if(Pattern.compile(".*0110.*", Pattern.CASE_INSENSITIVE).matcher(stringReceiveBuffer).matches())
			{
				AlertDialog.Builder normalDialog = new AlertDialog.Builder(DeviceRemoteActivity.this);
				normalDialog.setTitle(getResources().getString(R.string.Notice));
				normalDialog.setMessage(getResources().getString(R.string.The_device_cannot_execute_this_action));
				normalDialog.setPositiveButton(getResources().getString(R.string.OK),
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				});
				normalDialog.show();
			}			
		}
		// Every frame handed in is logged, including acknowledgements.
		Log.d(TAG,"RXD:" + stringReceiveBuffer);
	}
	
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {
    	// The buffer lives in the receiver object, so fragments persist across broadcasts until a
    	// frame is found.
    	private String stringReceiveBuffer;    	  
    	@Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();            
            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) 
            {         	
            	String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
            	Log.d(TAG, data + "发现一个数据包：");
            	// After a match the buffer is set to the literal "", which this check treats as
            	// empty, so the next fragment starts a new buffer instead of being appended.
            	if(stringReceiveBuffer != "" && stringReceiveBuffer != null) 
				{
            		//如果已经存在缓存的数据，则接收的数据放入这一串数据
					stringReceiveBuffer += data;
				}else 
				{
					//如果没有缓存的数据，则直接接收方法传递的值
					stringReceiveBuffer = data;
				}
            	// The lazy groups pick the first "AA" followed by the fewest whole two-character
            	// pairs up to an "AC". For example, the buffer "xxAA0301AC55" yields "AA0301AC".
            	Matcher m = Pattern.compile(".*?(AA(?:\\w{2})*?AC).*",Pattern.CASE_INSENSITIVE).matcher(stringReceiveBuffer);
            	if (m.matches()) 
            	{
            		// On a match the whole buffer is dropped, including any text after the frame.
            		// Without a match the buffer is kept, so the next fragment can complete it.
            		stringReceiveBuffer = "";
            		
					String stringReceiveOK = m.group(1);
					Log.d(TAG, stringReceiveOK + "发现一个有效数据包：");					
					//处理有效数据包数据
					RXD(stringReceiveOK);
				}else {
					Log.d(TAG, stringReceiveBuffer + "发现无效数据包，抛弃！");
				}
                   
            }               
        }
    };

	//===========================================================
	//陀螺仪"传感器事件"接口的实现方法  
	//===========================================================	    
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{}

	public void onSensorChanged(SensorEvent event) 
	{
		switch (event.sensor.getType()) 
		{
		case Sensor.TYPE_ACCELEROMETER:
			// Copies the values, so the stored reading stays independent of the event object.
			accValues = event.values.clone();
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			magValues = event.values.clone();
			break;
		}

		// Combines both stored readings whenever either sensor reports; getOrientation writes the
		// angles in radians into values.
		SensorManager.getRotationMatrix(r, null, accValues, magValues);
		SensorManager.getOrientation(r, values);

		float yaw = values[0];//绕z轴旋转的角度 -pi ~ pi
		float roll = values[1];//绕x轴旋转的角度 -pi/2 ~ pi/2
		float pitch = -values[2];//绕y轴旋转的角度 -pi ~ pi 

		// Passes the negated values[2] as x and values[1] as y.
		onAngleChanged(pitch,roll,yaw);
	}
	
    private void onAngleChanged(float x, float y, float z){
    	// Converts each angle to degrees, negates it, truncates it to int and clamps it to
    	// -100..100. For example, 0.5 rad becomes -28.6° and then -28.
    	int roll_x=(int) -Math.toDegrees(x);
    	if(roll_x>=100){roll_x=100;}
    	if(roll_x<=-100){roll_x=-100;}
    	
    	int roll_y=(int) -Math.toDegrees(y);
    	if(roll_y>=100){roll_y=100;}
    	if(roll_y<=-100){roll_y=-100;}
    	
		// Only while the box is ticked does tilt move the joystick and send a command; otherwise
		// the computed angles are dropped.
		if(CheckBoxSensor.isChecked())
		{	
    		rockerView.setPoint(roll_x,roll_y);    		
    		float x2 = roll_x;
    		// Y is negated as in the touch path, so both paths send the same byte layout: roll_y =
    		// 20 becomes -20, which is masked to 236.
    		float y2 = -roll_y;
    		int Progress = seekBar_speed_limit.getProgress();
			String action_string = "03  11  " + DigitalTrans.algorismToHEXString((((int) y2) & 0xff)) + "  "
				      + DigitalTrans.algorismToHEXString((((int) x2) & 0xff)) + DigitalTrans.algorismToHEXString(Progress); 
			DevicePanelActivity.getDevicePanelActivity().ExternalTxxx(BluetoothDataPacket.Pack(action_string));
			
    		((TextView) findViewById(R.id.tv_y)).setText(String.valueOf(x2) + "<Touch>" + String.valueOf(y2));
    		((TextView) findViewById(R.id.tv_x)).setText(action_string);
		}
    }	
}
