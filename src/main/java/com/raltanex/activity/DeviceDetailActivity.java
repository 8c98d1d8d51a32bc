/*
 * Shows a connected device's identity from its launching intent and keeps its live readings on
 * screen. While the activity is in the foreground, a timer sends a fixed request packet every 500
 * ms through DevicePanelActivity. A broadcast receiver collects the replies as hex text, rebuilds
 * fragments into one AA…AC frame and hands it to RXD. RXD matches the frame against a fixed field
 * layout, converts each field into a displayed value in the unit chosen by the stored SpeedUnit
 * preference, and makes that field's row visible. The timer and the receiver are started in
 * onResume and stopped in onPause, so no polling happens while the screen is hidden.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivo.xiaoyi.R;
import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.DigitalTrans;
import com.raltanex.util.SharedPreferencesClass;
import com.raltanex.util.Unit;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceDetailActivity extends Activity {
    private final static String TAG = "RaltaNex";

    /**
     * Intent extra keys read in onCreate; the other extras ("Connect_Status", "SoftwareVersion",
     * "HardwareVersion", "SN") are read by literal keys.
     */
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    /**
     * Replaced by a new instance on every startTimer call, because a cancelled java.util.Timer
     * cannot be scheduled again.
     */
    private Timer timer;

    protected EditText tx_rxd, tx_txd;
    protected TextView tv_lenght;
    private SharedPreferencesClass sp;
    /**
     * Read once in onCreate. "Meiles" in any case switches distance and speed rows to miles and
     * MPH, and any other value keeps km and km/h. A changed preference shows only after the
     * activity is created again.
     */
    private String SpeedUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_detail);

        final Intent intent = getIntent();
        sp = new SharedPreferencesClass(DeviceDetailActivity.this);
        SpeedUnit = sp.read_data("SpeedUnit");
        
        
        
        ((TextView) findViewById(R.id.device_name)).setText(intent
                .getStringExtra(EXTRAS_DEVICE_NAME));
        ((TextView) findViewById(R.id.device_address)).setText(intent
                .getStringExtra(EXTRAS_DEVICE_ADDRESS));
        ((TextView) findViewById(R.id.connection_state)).setText(intent
                .getStringExtra("Connect_Status"));
        ((TextView) findViewById(R.id.software_version)).setText(intent
                .getStringExtra("SoftwareVersion"));
        ((TextView) findViewById(R.id.hardware_version)).setText(intent
                .getStringExtra("HardwareVersion"));
        ((TextView) findViewById(R.id.sn)).setText(intent
                .getStringExtra("SN"));
        
        // The back control only finishes the activity; onPause then stops the timer and
        // unregisters the receiver.
        this.findViewById(R.id.deviceinfos_back).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        DeviceDetailActivity.this.finish();
                    }
                });

        // onResume runs right after onCreate and cancels this timer before starting its own, so
        // only one polling timer is alive at a time.
        startTimer();
    }

    /**
     * Sends the request after 600 ms and then every 500 ms. The TimerTask runs on the timer's
     * background thread, not the UI thread, and dereferences whatever
     * DevicePanelActivity.getDevicePanelActivity() returns each time it fires.
     */
    private void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {

                // The byte string is packed by BluetoothDataPacket.Pack and forwarded as is; this
                // class reads replies only through mGattUpdateReceiver.
                DevicePanelActivity.getDevicePanelActivity()
                        .ExternalTxxx(
                                BluetoothDataPacket
                                        .Pack("01 f0 0C 30 25 27 28 29 2b 2a 00 32 20 21 19"));
            }
        }, 600, 500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 注册广播接收的接受器
        registerReceiver(mGattUpdateReceiver,
                DeviceDetailActivity. makeGattUpdateIntentFilter());
        // Cancelling first keeps a second timer from running alongside the one created in onCreate
        // or in an earlier resume.
        if (timer != null) {
            timer.cancel();
        }
        startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 注销广播接收的接受器
        unregisterReceiver(mGattUpdateReceiver);
        // Stopping the timer here ends polling while the screen is hidden; onResume starts a fresh
        // one.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after onPause has already cancelled the timer; a second cancel has no effect, and
        // clearing the field drops the reference.
        timer.cancel();
        timer = null;
    }

    /**
     * Gathers hex text across DATA_AVAILABLE broadcasts until it holds a complete frame; the other
     * three actions in the filter are delivered but ignored. Callbacks arrive on the main thread,
     * which lets RXD update views directly.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

                String data = intent
                        .getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                Log.d(TAG,
                        data + "发现一个数据包：");
                // Appends to what is left from earlier broadcasts, so a frame split across packets
                // is rebuilt: "AA01" followed by "02AC" gives "AA0102AC".
                if (this.stringReceiveBuffer != ""
                        && this.stringReceiveBuffer != null) {
                    this.stringReceiveBuffer = this.stringReceiveBuffer + data;
                } else {
                    this.stringReceiveBuffer = data;
                }

                // The lazy prefix and lazy repetition pick the first AA and the nearest AC at an
                // even offset after it. For "12AA0102AC34", group 1 is "AA0102AC"; the leading
                // "12" and the trailing "34" are both dropped because the whole buffer is cleared
                // on a match.
                Pattern p = Pattern.compile(".*?(AA(?:\\w{2})*?AC).*", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(this.stringReceiveBuffer);
                if (m.matches()) {
                    this.stringReceiveBuffer = "";
                    String stringReceiveOK = m.group(1);

                    Log.d(TAG,
                            stringReceiveOK + "发现一个有效数据包：");
                    RXD(stringReceiveOK);
                } else {
                    Log.d(TAG,
                            this.stringReceiveBuffer + "发现无效数据包，抛弃！");
                }
            }

        }

        // Lives in the receiver object, so partial data survives between onReceive calls and
        // across pause and resume, since the same receiver is registered again.
        private String stringReceiveBuffer;
    };

    /**
     * The filter is rebuilt on every onResume.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Parses one complete frame; anything that does not fit the whole layout, including different
     * literal bytes between fields or a different length, is ignored and leaves every row
     * unchanged. Each numeric field goes through BluetoothDataPacket.reverseHexString before
     * DigitalTrans.hexStringToAlgorism turns it into an int.
     */
    void RXD(String data) {
        Pattern p = Pattern.compile(
    			"^AA\\w{2}01F00104(\\w{8})02(\\w{4})04(\\w{8})04(\\w{8})02(\\w{4})01(\\w{2})02(\\w{4})01(\\w{2})02(\\w{4})02(\\w{4})02(\\w{4})02(\\w{4})01(\\w{2})\\w{2}AC$",
                Pattern.CASE_INSENSITIVE);
        Matcher sbv_info = p.matcher(data);
        if (sbv_info.matches()) {
            // 累计里程 ODO
            double nowwaysDouble = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(sbv_info.group(1))) * 1.0 / 1000;
            
            // ODO is the converted integer divided by 1000, so 12345 shows "12.3Km", or the
            // Unit.km2miles result followed by "Meiles".
            if (SpeedUnit.equalsIgnoreCase("Meiles")) {
				((TextView) findViewById(R.id.tv_nowways)).setText(String.format("%.1f", Unit.km2miles(nowwaysDouble))+"Meiles");
			} else {
				((TextView) findViewById(R.id.tv_nowways)).setText(String.format("%.1f", nowwaysDouble)+"Km");
			}
            
            
            findViewById(R.id.RelativeLayout_nowways).setVisibility(View.VISIBLE);
            //温度
            double temperature = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(sbv_info.group(2))) * 1.0 / 10;
            // The temperature is the integer over ten, unformatted, so 253 shows "25.3°C".
            String StringTemperature = String.valueOf(temperature) + "°C";
            ((TextView) findViewById(R.id.tv_temperature)).setText(StringTemperature);
            findViewById(R.id.RelativeLayout_temperature).setVisibility(View.VISIBLE);
            //总计时时间
            int TotalRunTime = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(sbv_info.group(3)));
            // Both run-time fields are read as a count of seconds and formatted by second_format.
            String StringTotalRunTime = second_format(TotalRunTime);
            ((TextView) findViewById(R.id.tv_runtime)).setText(StringTotalRunTime);
            findViewById(R.id.RelativeLayout_runtime).setVisibility(View.VISIBLE);
            //当前计时时间
            int CurrentRunTime = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(sbv_info.group(4)));
            String StringCurrentRunTime = second_format(CurrentRunTime);
            ((TextView) findViewById(R.id.tv_CurrentRuntime)).setText(StringCurrentRunTime);
            findViewById(R.id.RelativeLayout_CurrentRuntime).setVisibility(View.VISIBLE);
            //最高速度
            double MaxSpeedDouble = ((short) (DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(sbv_info.group(5)))) / 1000.0) * 3.6;
            // The (short) cast reads the converted value as signed 16-bit before scaling by 1/1000
            // and 3.6. So 5000 shows "18.0Km/h", while 65535 becomes -1 and shows "-0.0".
            if (SpeedUnit.equalsIgnoreCase("Meiles")) {
            	((TextView) findViewById(R.id.tv_MaxSpeed)).setText(String.format("%.1f", Unit.Kmh2Mph(MaxSpeedDouble))+"MPH");
			} else {
				((TextView) findViewById(R.id.tv_MaxSpeed)).setText(String.format("%.1f", MaxSpeedDouble)+"Km/h");
			}
            
            
            // The battery state field that follows is shown as the text returned by
            // reverseHexString, with no numeric conversion.
            findViewById(R.id.RelativeLayout_MaxSpeed).setVisibility(View.VISIBLE);
            //电池状态
            String String_battery_state = BluetoothDataPacket.reverseHexString(sbv_info.group(6));
            ((TextView) findViewById(R.id.tv_battery_state)).setText(String_battery_state);
            findViewById(R.id.RelativeLayout_battery_state).setVisibility(View.VISIBLE);
            //电池温度
            double battery_temperature = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(sbv_info.group(7))) * 1.0 / 10;
            String StringBatteryTemperature = String.valueOf(battery_temperature) + "°C";
            ((TextView) findViewById(R.id.tv_battery_temperature)).setText(StringBatteryTemperature);
            findViewById(R.id.RelativeLayout_battery_temperature).setVisibility(View.VISIBLE);
            //故障代码
            int ErrorCode = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(sbv_info.group(8)));
            // The error code is shown in decimal, so a field that converts to 10 shows "10".
            String StringErrorCode = String.valueOf(ErrorCode);
            ((TextView) findViewById(R.id.tv_ErrorCode)).setText(StringErrorCode);
            findViewById(R.id.RelativeLayout_ErrorCode).setVisibility(View.VISIBLE);
            //车速
            double speedDouble = ((short) (DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(sbv_info.group(9)))) / 1000.0) * 3.6;
            // Speed uses the same signed conversion and unit switch as the maximum speed above.
            if (SpeedUnit.equalsIgnoreCase("Meiles")) {
                ((TextView) findViewById(R.id.tv_speed)).setText(String.format("%.1f", Unit.Kmh2Mph(speedDouble))+"MPH");
			} else {
				((TextView) findViewById(R.id.tv_speed)).setText(String.format("%.1f", speedDouble)+"Km/h");
			}
            
            
            // Voltage and current are signed 16-bit tenths: 365 gives "36.5V", and 65516 becomes
            // -20 and gives "-2.0A".
            findViewById(R.id.RelativeLayout_speed).setVisibility(View.VISIBLE);
            //电压
            double Voltage = ((short) DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(sbv_info.group(11)))) * 1.0 / 10;
            String StringVoltage = String.format("%.1f", Voltage) + "V";
            ((TextView) findViewById(R.id.tv_Voltage)).setText(StringVoltage);
            findViewById(R.id.RelativeLayout_Voltage).setVisibility(View.VISIBLE);
            //电流
            double Electric_current = ((short) DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(sbv_info.group(12)))) * 1.0 / 10;
            String StringElectric_current = String.format("%.1f", Electric_current) + "A";
            ((TextView) findViewById(R.id.tv_Electric_current)).setText(StringElectric_current);
            findViewById(R.id.RelativeLayout_Electric_current).setVisibility(View.VISIBLE);
            //电池电量
            int intBattery = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(sbv_info.group(13)));
            String String_Battery = String.valueOf(intBattery) + "%";
            ((TextView) findViewById(R.id.tv_battery)).setText(String_Battery);
            findViewById(R.id.RelativeLayout_battery).setVisibility(View.VISIBLE);
            //当前功率
            double Current_Power = Voltage * Electric_current;
            // Power uses the unrounded voltage and current, so 36.5 times 2.0 shows "73.0W".
            String StringCurrent_Power = String.format("%.1f", Current_Power) + "W";
            ((TextView) findViewById(R.id.tv_Current_Power)).setText(StringCurrent_Power);
            findViewById(R.id.RelativeLayout_Current_Power).setVisibility(View.VISIBLE);
            //电池容量
            String batteryCapacity = sp.read_data("batteryCapacity");
            // An empty stored value falls back to "4.4", and that is also the value displayed.
            if (batteryCapacity.length() == 0) {
                batteryCapacity = "4.4";
            }
            ((TextView) findViewById(R.id.tv_Battery_Capacity)).setText(batteryCapacity+"AH");
            findViewById(R.id.RelativeLayout_Battery_Capacity).setVisibility(View.VISIBLE);
            //剩余里程
            double Residual_mileage;
            // The estimate scales the battery percentage linearly: 30 km at 100% for capacity
            // "5.8", otherwise 20 km, so 80% gives 24.0 or 16.0. The text must match exactly, so
            // "5.80" takes the 20 km branch.
            if (batteryCapacity.equalsIgnoreCase("5.8")) {
                Residual_mileage = (double) (30 * intBattery) / 100;
            } else {
                Residual_mileage = (double) (20 * intBattery) / 100;
            }
            
            if (SpeedUnit.equalsIgnoreCase("Meiles")) {
            	((TextView) findViewById(R.id.tv_Residual_mileage)).setText(String.format("%.1f", Unit.km2miles(Residual_mileage))+"Meiles");
			} else {
				((TextView) findViewById(R.id.tv_Residual_mileage)).setText(String.format("%.1f", Residual_mileage)+"Km");
			}
            
            
            findViewById(R.id.RelativeLayout_Residual_mileage).setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Splits a second count into hours, the remaining minutes and the remaining seconds. Hours do
     * not wrap, so 3725 gives "1 h 2 m 5 s" and 90000 gives "25 h 0 m 0 s"; negative input gives
     * negative parts.
     */
    String second_format(int input_second) {
        int hour = ((input_second / 60) / 60);
        int minute = (input_second / 60);
        minute %= 60;
        int second = input_second;
        second %= 60;
        return String.valueOf(hour) + " h " + String.valueOf(minute) + " m "+ String.valueOf(second + " s");
    }
}
