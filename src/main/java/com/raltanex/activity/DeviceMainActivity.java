/*
 * Shows three device slots, each either a placeholder ImageView or a MyImageView with the icon of
 * the device type stored under the key "DeviceMainActivityImageView" plus the slot index 0 to 2.
 * Tapping a placeholder opens DeviceMainTypeActivity with that index; the type it stores is picked
 * up by updateUI when onResume runs here again. On a bound icon, a tap or a short vertical drag
 * opens DeviceScanActivity, and an upward swipe longer than 80% of the icon's height clears the
 * slot. Slot sizes are derived from the screen width in onCreate. Back must be pressed twice
 * within three seconds to go home and end the process.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvivo.view.MyImageView;
import com.pelvivo.xiaoyi.R;
import com.raltanex.util.SharedPreferencesClass;

import java.util.ArrayList;

public class DeviceMainActivity extends Activity {
	/* **********************************************************************************************
	 * Definitions
	 * *********************************************************************************************/
	private static final String  TAG = "RaltaNex";
	/**
	 * Set by the first back press and cleared by the delayed handler message 3000 ms later; a
	 * second back press while it is true exits.
	 */
	private boolean isExit = false;
	/**
	 * Holds the type bound to each slot; updateUI reads it and the swipe handlers clear entries in
	 * it.
	 */
	private SharedPreferencesClass sp;
	//Layout 物件
	private RelativeLayout relate_1 , relate_2 , relate_3;
	//ImageView 物件
	private ImageView imageView_1 , imageView_2 , imageView_3 ;
	//MyImageView 物件
    private MyImageView MyImageView_1 , MyImageView_2 , MyImageView_3 ;
    /**
     * Index i in both lists is slot i, matching key suffix i and the "0"/"1"/"2" extras; updateUI
     * depends on this order.
     */
    private ArrayList<MyImageView> MyImageList;
    private ArrayList<ImageView> ImageList;
    
 
	/* **********************************************************************************************
	 * onCreate
	 * *********************************************************************************************/	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //使Activity成为螢幕畫面不出現標題。
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_main);

        //Initiate
        sp = new SharedPreferencesClass(this);
        
      //Layout 物件
        relate_1 = (RelativeLayout) this.findViewById(R.id.relate_device_one);
        relate_2 = (RelativeLayout) this.findViewById(R.id.relate_device_two);
        relate_3 = (RelativeLayout) this.findViewById(R.id.relate_device_three);
        //ImageView 物件
        imageView_1 = (ImageView) this.findViewById(R.id.device_image1);
        imageView_2 = (ImageView) this.findViewById(R.id.device_image2);
        imageView_3 = (ImageView) this.findViewById(R.id.device_image3);
        //MyImageView 物件
        MyImageView_1 = (MyImageView) this.findViewById(R.id.image_one);
        MyImageView_2 = (MyImageView) this.findViewById(R.id.image_two);
        MyImageView_3 = (MyImageView) this.findViewById(R.id.image_three);
        WindowManager dm = getWindowManager();
        // The display width in pixels is the only input to the three slot sizes below.
        int width = dm.getDefaultDisplay().getWidth();
        //Resize
        ViewGroup.LayoutParams layoutparam1 = relate_1.getLayoutParams();
		layoutparam1.width = width*2/7 ;
		layoutparam1.height = width*2/7 ;
		// Integer division comes first, then the value from getMarginLeft is added and the sum
		// truncated; for a width of 1080, 2160/7 gives 308, plus the margin.
		layoutparam1.width = (int)( width*2/7 + MyImageView_1.getMarginLeft() );
		layoutparam1.height = (int)( width*2/7 + MyImageView_1.getMarginLeft() );
		Log.i(TAG,"1:"+layoutparam1.width);
		
        ViewGroup.LayoutParams layoutparam3 = relate_3.getLayoutParams();
		layoutparam3.width = width*2/7 ;
		layoutparam3.height = width*2/7 ;
		layoutparam3.width = (int)( width*2/7 + MyImageView_3.getMarginLeft() );
		layoutparam3.height = (int)( width*2/7 + MyImageView_3.getMarginLeft() );
		Log.i(TAG,"3:"+layoutparam3.width);

        ViewGroup.LayoutParams layoutparam2 = relate_2.getLayoutParams();
		// The middle slot is 3/7 of the width; for 1080 that is 3240/7 = 462, so it is larger than
		// the two 2/7 side slots.
		layoutparam2.width = width*3/7 ;
		layoutparam2.height = width*3/7 ;
		layoutparam2.width = (int)( width*3/7 + MyImageView_2.getMarginLeft() );
		layoutparam2.height = (int)( width*3/7 + MyImageView_2.getMarginLeft() );
		Log.i(TAG,"2:"+layoutparam2.width);
       
		
        // Both fields are null on every new instance, so the lists are always built here, in slot
        // order 1, 2, 3.
        if (MyImageList == null) {
            MyImageList = new ArrayList<MyImageView>();
            MyImageList.add(MyImageView_1);
            MyImageList.add(MyImageView_2);
            MyImageList.add(MyImageView_3);
        }
        if (ImageList == null) {
        	ImageList = new ArrayList<ImageView>();
            ImageList.add(imageView_1);
            ImageList.add(imageView_2);
            ImageList.add(imageView_3);
        }
		//ImageView 點擊事件
		imageView_1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {				
				Intent intent = new Intent( DeviceMainActivity.this, DeviceMainTypeActivity.class);
				//Extra 資料
				intent.putExtra("DeviceMainActivityImageView", "0");
				startActivity(intent);
            }
		});	
		//ImageView 點擊事件
		imageView_2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {	
        			
				Intent intent = new Intent(DeviceMainActivity.this , DeviceMainTypeActivity.class);				
				//Extra 資料
				intent.putExtra("DeviceMainActivityImageView", "1");
				startActivity(intent);
				
            }
		});	
		//ImageView 點擊事件
		imageView_3.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {	
        			
				Intent intent = new Intent( DeviceMainActivity.this , DeviceMainTypeActivity.class);
				//Extra 資料
				intent.putExtra("DeviceMainActivityImageView", "2");

				startActivity(intent);
            }
		});	
		
		//MyImageView onTouchEvent
		MyImageView_1.setOnTouchListener(new OnTouchListener() {

			// Each listener keeps its own start and end points, so the three slots track their
			// gestures independently.
			private float mStartY;
			private float mEndY;

			public boolean onTouch(View v, MotionEvent event) {
				int mViewHeight = v.getHeight();

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mStartY = event.getY();					
					//Reset so a tap without movement is not taken as a swipe
					mEndY = mStartY;
					break;
				case MotionEvent.ACTION_MOVE:
					mEndY = event.getY();	
					break;
				case MotionEvent.ACTION_UP:
					// Only the vertical distance counts; horizontal movement is ignored.
					float tempMove = mEndY - mStartY;
					float DeltaMove = Math.abs(tempMove);
					Log.d(TAG, String.valueOf(mViewHeight) + " // Math.abs(mEndY - mStartY) = " +  String.valueOf(DeltaMove) );
					
					// With a view height of 200 the threshold is 160; a tap (distance 0) or a
					// 100-pixel drag opens the scan screen.
					if( DeltaMove < 0.8*mViewHeight ){
						Intent intent = new Intent(DeviceMainActivity.this, DeviceScanActivity.class);
						startActivity(intent);
					}else if( Math.abs( mEndY - mStartY ) > 0.8*mViewHeight && mEndY < mStartY){
						// An empty value matches none of the types in updateUI, so the slot falls
						// back to its placeholder.
						sp.write_data("DeviceMainActivityImageView0", "" );
						updateUI();
					}
					break;
				}
				// Returning true for ACTION_DOWN is what makes the MOVE and UP events of the same
				// gesture reach this listener.
				return true;
			}
		});
		//MyImageView onTouchEvent
		MyImageView_2.setOnTouchListener(new OnTouchListener() {

			// Same gesture logic as the first slot, clearing the key for slot 1.
			private float mStartY;
			private float mEndY;

			public boolean onTouch(View v, MotionEvent event) {
				int mViewHeight = v.getHeight();

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mStartY = event.getY();	
					//Reset so a tap without movement is not taken as a swipe
					mEndY = mStartY;
					break;
				case MotionEvent.ACTION_MOVE:
					mEndY = event.getY();	
					break;
				case MotionEvent.ACTION_UP:
					float tempMove = mEndY - mStartY;
					float DeltaMove = Math.abs(tempMove);
					Log.d(TAG, String.valueOf(mViewHeight) + " // Math.abs(mEndY - mStartY) = " +  String.valueOf(DeltaMove) );
					if( DeltaMove < 0.8*mViewHeight ){
						Intent intent = new Intent(DeviceMainActivity.this, DeviceScanActivity.class);
						startActivity(intent);
					}else if( Math.abs( mEndY - mStartY ) > 0.8*mViewHeight && mEndY < mStartY){
						sp.write_data("DeviceMainActivityImageView1", "" );
						updateUI();
					}
					break;
				}
				return true;
			}

		});
		//MyImageView onTouchEvent
		MyImageView_3.setOnTouchListener(new OnTouchListener() {

			// Same gesture logic as the first slot, clearing the key for slot 2.
			private float mStartY;
			private float mEndY;

			public boolean onTouch(View v, MotionEvent event) {
				int mViewHeight = v.getHeight();

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mStartY = event.getY();	
					//Reset so a tap without movement is not taken as a swipe
					mEndY = mStartY;
					break;
				case MotionEvent.ACTION_MOVE:
					mEndY = event.getY();	
					break;
				case MotionEvent.ACTION_UP:
					float tempMove = mEndY - mStartY;
					float DeltaMove = Math.abs(tempMove);
					Log.d(TAG, String.valueOf(mViewHeight) + " // Math.abs(mEndY - mStartY) = " +  String.valueOf(DeltaMove) );
					if( DeltaMove < 0.8*mViewHeight ){
						Intent intent = new Intent(DeviceMainActivity.this, DeviceScanActivity.class);
						startActivity(intent);
					}else if( Math.abs( mEndY - mStartY ) > 0.8*mViewHeight && mEndY < mStartY){
						sp.write_data("DeviceMainActivityImageView2", "" );
						updateUI();
					}
					break;
				}
				return true;
			}

		});		
		
		
		// First draw of the slots; onResume calls updateUI again right after onCreate.
		updateUI();
    }		
		
	/* **********************************************************************************************
	 * updateUI
	 * *********************************************************************************************/	 				
	void updateUI(){	
		// The upper bound 2 matches the three entries in each list and the three storage keys.
		for(int ImageIndex =0;ImageIndex<=2 ; ImageIndex++){
            String DeviceType = sp.read_data("DeviceMainActivityImageView"+ImageIndex);
            // Matching is case-sensitive, so only the exact lower-case names written by
            // DeviceMainTypeActivity show an icon.
            if ( DeviceType.equals("eva") ){
    			// The bitmap is decoded again on every call, which happens on each resume and each
    			// swipe that clears a slot.
    			MyImageList.get(ImageIndex).setImage( BitmapFactory.decodeResource(getResources(), R.drawable.device_icon_evaxxx ) );
    			MyImageList.get(ImageIndex).setVisibility(View.VISIBLE);
            	ImageList.get(ImageIndex).setVisibility(View.INVISIBLE);
            }else if( DeviceType.equals("hub") ){            	
        		MyImageList.get(ImageIndex).setImage( BitmapFactory.decodeResource(getResources(), R.drawable.device_icon_hubxxx ) );
        		MyImageList.get(ImageIndex).setVisibility(View.VISIBLE);
        		ImageList.get(ImageIndex).setVisibility(View.INVISIBLE);
            }else if( DeviceType.equals("ies") ){
            	MyImageList.get(ImageIndex).setImage( BitmapFactory.decodeResource(getResources(), R.drawable.device_icon_iesxxx ) );
    			MyImageList.get(ImageIndex).setVisibility(View.VISIBLE);
            	ImageList.get(ImageIndex).setVisibility(View.INVISIBLE);
            }else if( DeviceType.equals("sbv") ){
            	MyImageList.get(ImageIndex).setImage( BitmapFactory.decodeResource(getResources(), R.drawable.device_icon_sbvxxx ) );
    			MyImageList.get(ImageIndex).setVisibility(View.VISIBLE);
            	ImageList.get(ImageIndex).setVisibility(View.INVISIBLE);
            }else if( DeviceType.equals("shb") ){
            	MyImageList.get(ImageIndex).setImage( BitmapFactory.decodeResource(getResources(), R.drawable.device_icon_shbxxx ) );
    			MyImageList.get(ImageIndex).setVisibility(View.VISIBLE);
            	ImageList.get(ImageIndex).setVisibility(View.INVISIBLE);
            }else {
            	MyImageList.get(ImageIndex).setVisibility(View.INVISIBLE);
            	ImageList.get(ImageIndex).setVisibility(View.VISIBLE);
            }
		}
    }	
	
	/* **********************************************************************************************
	 * onResume
	 * *********************************************************************************************/	 	
	@Override
	protected void onResume() {
		super.onResume();
	    // Refreshes the slots when coming back from DeviceMainTypeActivity, whose button handlers
	    // write the chosen type.
	    updateUI();
	}	

	/* **********************************************************************************************
	 * onKeyDown
	 * *********************************************************************************************/	
    public boolean onKeyDown(int keyCode, KeyEvent event) {	
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	  			
	      // Only reached when the previous back press came less than 3000 ms ago.
	      if (isExit) {
	    	    //"返回键" 将Activity切换到后台
		    	 Intent intent = new Intent(Intent.ACTION_MAIN);			 
		    	 intent.addCategory(Intent.CATEGORY_HOME);
		    	 startActivity(intent);	    	 
		    	 // The home intent is sent first so the launcher comes forward, then the whole
		    	 // process terminates.
		    	 System.exit(0);

	      } else {
	        Toast.makeText(this , getResources().getString(R.string.Exit_APP_at_one_time) , Toast.LENGTH_SHORT).show();
	        isExit = true;

	        // A handler built with no arguments posts to the looper of the calling thread, here
	        // the UI thread, so isExit is reset on the same thread that reads it.
	        Handler handler = new Handler() {
	
	          @Override
	          public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            isExit = false;
	          }
	
	        };
	        // This sets the 3000 ms window in which a second back press exits.
	        handler.sendEmptyMessageDelayed(0, 3000);
	      }
	
	      // Consuming the key stops the default back action from finishing the activity on the
	      // first press.
	      return true;
	    } else {
	      return super.onKeyDown(keyCode, event);
	    }
	    
	}
	
}
