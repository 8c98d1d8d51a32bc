/*
 * Lets the user pick the device type for the slot index received from DeviceMainActivity and saves
 * it under that slot's storage key. It reads all three slot keys, shows them in a debug line, and
 * hides the row of any type already bound to some slot, so each visible row offers only an unused
 * type. Each type button opens MainActivity and then writes its lower-case type name for this
 * slot. The back control finishes this screen, and DeviceMainActivity refreshes its slots in
 * onResume.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.pelvivo.raltanex.MainActivity;
import com.pelvivo.xiaoyi.R;
import com.raltanex.util.SharedPreferencesClass;

public class DeviceMainTypeActivity extends Activity {

	/* **********************************************************************************************
	 * onCreate
	 * *********************************************************************************************/	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //使Activity成为螢幕畫面不出現標題。
      	requestWindowFeature(Window.FEATURE_NO_TITLE);
      	setContentView(R.layout.activity_device_main_type);
      	
        //接收ImageView狀態
    	String ImageIndex = getIntent().getStringExtra("DeviceMainActivityImageView");
    	//"returns device mainlist activity" function
    	findViewById(R.id.deviceinfos_back).setOnClickListener(new OnClickListener() {
              // Finishing returns to DeviceMainActivity, whose onResume redraws the slots from
              // storage.
              public void onClick(View arg0) {
            	  //顯示 DevicemainActivity 
                  finish();
              }
    	});
    	
    	// This local store is captured by every button listener below for the write after a
    	// choice.
    	SharedPreferencesClass sp = new SharedPreferencesClass(this);
    	String DeviceType0 = sp.read_data("DeviceMainActivityImageView0");
    	String DeviceType1 = sp.read_data("DeviceMainActivityImageView1");
    	String DeviceType2 = sp.read_data("DeviceMainActivityImageView2");
    	TextView myTextView = (TextView)findViewById( R.id.tv_debug );
    	// Example: for slot 1 with slot 0 bound to "eva" and the others empty, the line reads
    	// "ImageView1/eva//".
    	myTextView.setText( "ImageView"+ImageIndex+"/"+DeviceType0+"/"+DeviceType1+"/"+DeviceType2 );   
    	
    	//若Image<裝置Type>未綁定，新增 按鈕 點擊後到控制頁面，並綁定至MyImageView_x
    	if( DeviceType0.equalsIgnoreCase("eva") || DeviceType1.equalsIgnoreCase("eva") ||DeviceType2.equalsIgnoreCase("eva") )
    		findViewById(R.id.RelativeLayout_eva ).setVisibility(View.GONE);        	
    	// The row check ignores case, but every value written below is lower-case, so updateUI's
    	// exact match still finds it; the listener is attached even when the row is hidden.
    	findViewById(R.id.button_eva).setOnClickListener(new OnClickListener() {
    		public void onClick(View arg0) {   
    			//Go to MainActivity
        		Intent intent = new Intent( DeviceMainTypeActivity.this, MainActivity.class);
				startActivity(intent);
				
				// This screen is not finished, so leaving MainActivity returns here, and the new
				// icon shows once DeviceMainActivity resumes.
				sp.write_data("DeviceMainActivityImageView"+ImageIndex ,"eva");
			
    		}
    	});
    	
      	//若Image<裝置Type>未綁定，新增 按鈕 點擊後到控制頁面，並綁定至MyImageView_x
    	if( DeviceType0.equalsIgnoreCase("hub") || DeviceType1.equalsIgnoreCase("hub") ||DeviceType2.equalsIgnoreCase("hub") )
    		findViewById(R.id.RelativeLayout_hub ).setVisibility(View.GONE);        	
    	// Same steps as the eva button, storing "hub" for this slot.
    	findViewById(R.id.button_hub).setOnClickListener(new OnClickListener() {
    		public void onClick(View arg0) {   
    			//Go to MainActivity
        		Intent intent = new Intent( DeviceMainTypeActivity.this, MainActivity.class);
				startActivity(intent);
				
				sp.write_data("DeviceMainActivityImageView"+ImageIndex ,"hub");
    		}
    	});    	
    	//若Image<裝置Type>未綁定，新增 按鈕 點擊後到控制頁面，並綁定至MyImageView_x
    	if( DeviceType0.equalsIgnoreCase("ies") || DeviceType1.equalsIgnoreCase("ies") ||DeviceType2.equalsIgnoreCase("ies") )
    		findViewById(R.id.RelativeLayout_ies ).setVisibility(View.GONE);        	
    	// Same steps as the eva button, storing "ies" for this slot.
    	findViewById(R.id.button_ies).setOnClickListener(new OnClickListener() {
    		public void onClick(View arg0) {   
    			//Go to MainActivity
        		Intent intent = new Intent( DeviceMainTypeActivity.this, MainActivity.class);
				startActivity(intent);
				
				sp.write_data("DeviceMainActivityImageView"+ImageIndex ,"ies");
    		}
    	});    	
    	//若Image<裝置Type>未綁定，新增 按鈕 點擊後到控制頁面，並綁定至MyImageView_x
    	if( DeviceType0.equalsIgnoreCase("sbv") || DeviceType1.equalsIgnoreCase("sbv") ||DeviceType2.equalsIgnoreCase("sbv") )
    		findViewById(R.id.RelativeLayout_sbv ).setVisibility(View.GONE);        	
    	// Same steps as the eva button, storing "sbv" for this slot.
    	findViewById(R.id.button_sbv).setOnClickListener(new OnClickListener() {
    		public void onClick(View arg0) {   
    			//Go to MainActivity
        		Intent intent = new Intent( DeviceMainTypeActivity.this, MainActivity.class);
				startActivity(intent);
				
				sp.write_data("DeviceMainActivityImageView"+ImageIndex ,"sbv");
    		}
    	});    	
    	//若Image<裝置Type>未綁定，新增 按鈕 點擊後到控制頁面，並綁定至MyImageView_x
    	if( DeviceType0.equalsIgnoreCase("shb") || DeviceType1.equalsIgnoreCase("shb") ||DeviceType2.equalsIgnoreCase("shb") )
    		findViewById(R.id.RelativeLayout_shb ).setVisibility(View.GONE);        	
    	// Same steps as the eva button, storing "shb" for this slot.
    	findViewById(R.id.button_shb).setOnClickListener(new OnClickListener() {
    		public void onClick(View arg0) {   
    			//Go to MainActivity
        		Intent intent = new Intent( DeviceMainTypeActivity.this, MainActivity.class);
				startActivity(intent);
				
				sp.write_data("DeviceMainActivityImageView"+ImageIndex ,"shb");
    		}
    	});    		
    }

}
