/*
 * Shows three device slots as round tiles, each backed by the entry at the same index, 0 to 2, of
 * the application's swDevicesList, and sends taps on them to type selection, search or detail
 * screens. updateUI is the single redraw path. It runs for every slot at setup, and again whenever
 * a connect, disconnect or image-refresh broadcast names a slot. A custom touch listener handles
 * the tiles: a short tap navigates, while a one-second hold or an upward swipe asks to delete the
 * device. Database writes wait on the shared MyStatics.dbFreeFlag, clear it while a DBRecord is
 * open, and set it again after closing.
 */
package com.pelvivo.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.DeviceInfo;
import com.pelvivo.entity.DeviceTypeinfo;
import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.raltanex.MApplication;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.service.MyBleService;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.util.Utils;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyImageView;
import com.pelvivo.xiaoyi.R;

import java.util.ArrayList;

public class DeviceActivity extends BaseActivity implements OnClickListener,OnLongClickListener{
	/**
	 * Broadcast action that makes the receiver redraw the slot given in the MyBleService.CHOICE
	 * extra.
	 */
	public static String ACTION_RefreshImage="com.pelvivo.ref.image";
	RelativeLayout relate_one,relate_two,relate_three;
	ImageView imageView_1,imageView_2,imageView_3;
	MyImageView imageView_one,imageView_two,imageView_three;
	MApplication application;
	SwDeviceNew device;
	ArrayList<MySharedPreferences> list_Preferences=null;
	MySharedPreferences preferences;
	MySharedPreferences mySharedPreferences;
	/**
	 * Placeholder images shown for empty slots; index i matches slot i and index i of imageList.
	 */
	ArrayList<ImageView> imageArrayList;
	/**
	 * Custom image views that draw a device icon with a colored ring for slots that hold a device.
	 */
	ArrayList<MyImageView> imageList;
	String action="";
	int select_get=-1;
	/**
	 * The three accepted actions are handled the same way: the slot index is read from the CHOICE
	 * extra and that slot is redrawn. A missing extra yields -1, and then nothing is redrawn.
	 */
	BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			action=intent.getAction();
			select_get=intent.getIntExtra(MyBleService.CHOICE, -1);
			if(action.equals(ACTION_RefreshImage)){
				if(select_get!=-1){
					updateUI(select_get);
				}
			}else if(action.equals("com.pelvivo.genesis.ACTION_CONNECTED")){
				if(select_get!=-1){
					updateUI(select_get);
				}
			}else if (action.equals("com.pelvivo.genesis.ACTION_DISCONNECTED")){
				if(select_get!=-1){
					updateUI(select_get);
				}
			}
				
			
		}
		
	};
	/**
	 * Extra key under which the chosen slot index, 0 to 2, is passed to the activities started
	 * from here.
	 */
	public static String CHOICE_DEVICE="choice";
	/**
	 * Slot index read by updateBackground; it starts at 0.
	 */
	int device_select_choice=0;
	MyDialog myDialog=null;
	Bitmap bitmap=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_main);
		application=(MApplication)getApplication();
		mySharedPreferences=MySharedPreferences.getInstance(this);
		setupViews();
		addlistPreferences();
		// Registration here is paired with unregisterReceiver in onDestroy, so broadcasts are
		// handled from creation until destruction.
		registerBroadCast();
		
	}
	/**
	 * Builds one preferences object per slot index, so list_Preferences.get(tag) reaches the
	 * stored Bluetooth address of that slot. The null check turns repeated calls into no-ops.
	 */
	void addlistPreferences(){
		if(list_Preferences==null){
			list_Preferences=new ArrayList<MySharedPreferences>();
			for(int i=0;i<3;i++){
				preferences=MySharedPreferences.getInstance(this, i);
				list_Preferences.add(preferences);
			}
		}
	}
	/**
	 * Binds the three tiles, sizes them from the screen width and draws each slot once. Both image
	 * lists must be filled before the final updateUI loop, because updateUI indexes into them.
	 */
	private void setupViews() {
		
		relate_one=(RelativeLayout) findViewById(R.id.relate_device_one);
		relate_two=(RelativeLayout) findViewById(R.id.relate_device_two);
		relate_three=(RelativeLayout) findViewById(R.id.relate_device_three);
	
		imageView_1=(ImageView) findViewById(R.id.device_image1);
		imageView_2=(ImageView) findViewById(R.id.device_image2);
		imageView_3=(ImageView) findViewById(R.id.device_image3);
		
		
		imageView_one=(MyImageView) findViewById(R.id.image_one);
		imageView_two=(MyImageView) findViewById(R.id.image_two);
		imageView_three=(MyImageView) findViewById(R.id.image_three);
		
		WindowManager dm = getWindowManager();
		int width=dm.getDefaultDisplay().getWidth();
		//圆
		ViewGroup.LayoutParams layoutparam_one=relate_one.getLayoutParams();
		layoutparam_one.width=width*2/7;
		layoutparam_one.height=width*2/7;
		// The side tiles end up square, with a side of width*2/7 plus the value getMarginLeft
		// returns. For example, a 1080-pixel-wide display gives 2160/7 = 308 after integer
		// division, and the margin is then added.
		layoutparam_one.width=(int)(width*2/7+imageView_one.getMarginLeft());
		layoutparam_one.height=(int)(width*2/7+imageView_one.getMarginLeft());
		Log.i("tag", "1:"+layoutparam_one.width);
		
		ViewGroup.LayoutParams layoutparam_three=relate_three.getLayoutParams();
		layoutparam_three.width=width*2/7;
		layoutparam_three.height=width*2/7;
		layoutparam_three.width=(int)(width*2/7+imageView_three.getMarginLeft());
		layoutparam_three.height=(int)(width*2/7+imageView_three.getMarginLeft());
		Log.i("tag", "3:"+layoutparam_three.width);
		
		ViewGroup.LayoutParams layoutparam_two=relate_two.getLayoutParams();
		layoutparam_two.width=width*3/7;
		layoutparam_two.height=width*3/7;
		// The middle tile uses 3/7 instead, e.g. 3240/7 = 462 on a 1080-pixel display, so it is
		// larger than the two side tiles.
		layoutparam_two.width=(int)(width*3/7+imageView_two.getMarginLeft());
		layoutparam_two.height=(int)(width*3/7+imageView_two.getMarginLeft());
		Log.i("tag", "2:"+layoutparam_two.width);
		// The order of the add calls fixes the slot indexes: tile one is 0, two is 1 and three is
		// 2, matching swDevicesList and list_Preferences.
		if(imageList==null){
			imageList=new ArrayList<MyImageView>();
			imageList.add(imageView_one);
			imageList.add(imageView_two);
			imageList.add(imageView_three);
		}
		
		if(imageArrayList==null){
			imageArrayList=new ArrayList<ImageView>();
			imageArrayList.add(imageView_1);
			imageArrayList.add(imageView_2);
			imageArrayList.add(imageView_3);
		}
		
		// Each tile gets its own listener instance, so touch timing and the pending long-press
		// state are never shared between tiles.
		relate_one.setOnTouchListener(new TouchListener());
		relate_two.setOnTouchListener(new TouchListener());
		relate_three.setOnTouchListener(new TouchListener());
		
		for(int i=0;i<3;i++){
			updateUI(i);
		}
		
	}
	/**
	 * Asks, by broadcast, for the slot given by tag to be reconnected; the slot index travels in
	 * the CHOICE extra.
	 */
	void reconnectTag(int tag){
		Intent intent=new Intent("com.pelvivo.genesis.reconnect");
		intent.putExtra(MyBleService.CHOICE, tag);
		sendBroadcast(intent);
	}
	private void registerBroadCast(){
		IntentFilter intentFilter=new IntentFilter("com.pelvivo.genesis.ACTION_CONNECTED"); 
		intentFilter.addAction("com.pelvivo.genesis.ACTION_DISCONNECTED");
		intentFilter.addAction(ACTION_RefreshImage);
		registerReceiver(receiver,intentFilter);
	}
	/**
	 * Picks the placeholder or the icon view for slot tag. With no device list, the slot shows its
	 * placeholder. Status 0 with type 0 is an empty slot, and status 0 with a type shows that
	 * type's built-in icon. Any other status shows the ring: gray for status 1 or 5,
	 * item_device_back for 2, and the previous color for any other status.
	 */
	void updateUI(int tag){
		if(application.swDevicesList==null){
			imageArrayList.get(tag).setVisibility(View.VISIBLE);
			imageList.get(tag).setVisibility(View.INVISIBLE);
		}else {
			int status=application.swDevicesList.get(tag).getDeviceStatus();
			int device_type=application.swDevicesList.get(tag).deviceType;
			if(status==0){
				if(device_type==0){
					imageArrayList.get(tag).setVisibility(View.VISIBLE);
					imageList.get(tag).setVisibility(View.INVISIBLE);
				}else{
					imageArrayList.get(tag).setVisibility(View.INVISIBLE);
					imageList.get(tag).setVisibility(View.VISIBLE);
					Bitmap bitmap=null;
					// Type codes 1 to 6 map to built-in icons. Any other type leaves bitmap null,
					// and the view keeps its previous image.
					switch (device_type) {
					case 1:
						
						bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_eva);
						break;
					case 2:
						bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_ring);
						break;
					case 3:
						bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_n1);
						break;
					case 4:
						bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_f0);
						break;
					case 5:
						bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_f6);
						break;
					case 6:
						bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_sbv);
						break;
					default:
						break;
					}
					if(bitmap!=null){
						imageList.get(tag).setImage(bitmap);
					}
					imageList.get(tag).setLineColor(getResources().getColor(R.color.item_device_back));
				}
			}else{
				imageArrayList.get(tag).setVisibility(View.INVISIBLE);
				imageList.get(tag).setVisibility(View.VISIBLE);
				switch (status) {
				case 1:					
					imageList.get(tag).setLineColor(getResources().getColor(R.color.item_gray));
					break;
				case 2:
					imageList.get(tag).setLineColor(getResources().getColor(R.color.item_device_back));
					break;
				case 5:
					imageList.get(tag).setLineColor(getResources().getColor(R.color.item_gray));
					break;
				default:
					break;
				}
				Log.i("tag", "tag1:"+tag+" imagePath:"+application.swDevicesList.get(tag).imagePath);
				Bitmap bitmap=null;
				// A slot that still carries the default image name uses the built-in type icon;
				// otherwise the picture is loaded from imagePath. A file that cannot be decoded
				// leaves bitmap null, so the old image stays and only a log line is written.
				if(application.swDevicesList.get(tag).imageName.equals(Utils.Default_imageName)){
					switch (device_type) {
					case 1:
						
						bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_eva);
						break;
					case 2:
						bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_ring);
						break;
					case 3:
						bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_n1);
						break;
					case 4:
						bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_f0);
						break;
					case 5:
						bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_f6);
						break;
					case 6:
						bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_sbv);
						break;
					default:
						break;
					}
				}else {
					bitmap=BitmapFactory.decodeFile(application.swDevicesList.get(tag).imagePath);
				}
				if(bitmap!=null){
					imageList.get(tag).setImage(bitmap);
				}else{
					Log.i("tag", " bitmap:"+tag+"为空");
				}
			}
		}
		
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.relate_device_one:
			if(!MyStatics.canUse){
				showCanUseDialog(getString(R.string.unsupport_ble));
				return;
			}
			if(application.swDevicesList.get(0).deviceType==0){
				startDeviceType(0);
			}else{
				start(0);
			}
			
			break;
		case R.id.relate_device_two:
			if(!MyStatics.canUse){
				showCanUseDialog(getString(R.string.unsupport_ble));
				return;
			}
			if(application.swDevicesList.get(1).deviceType==0){
				startDeviceType(1);
			}else{
				start(1);
			}
			break;
		case R.id.relate_device_three:
			if(!MyStatics.canUse){
				showCanUseDialog(getString(R.string.unsupport_ble));
				return;
			}
			if(application.swDevicesList.get(2).deviceType==0){
				startDeviceType(2);
			}else{
				start(2);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Status 2 with a non-empty _id opens the detail screen for that slot. Status 2 without an id,
	 * or any other status, opens the search screen; for example, a slot at status 1 always goes to
	 * search.
	 */
	void start(int index){
		if(!MyStatics.canUse){
			showCanUseDialog(getText(R.string.unsupport_ble).toString());
		}else { 
			if(application.swDevicesList.get(index).getDeviceStatus()==2){
				device=application.swDevicesList.get(index);
				if(TextUtils.isEmpty(device._id)){
					startSearchActivity(index);
				}else{
					startDeviceInfos(index);
				}
			}else{
				startSearchActivity(index);
			}
		}
		
	}
	/**
	 * Cancels any dialog still held in myDialog before building a new one, so only one such dialog
	 * stays referenced. Dismissing it also applies the left-enter, right-exit transition.
	 */
	void showUnConnectDialog2(String content){
		if(myDialog!=null){
			myDialog.cancel();
		}
		myDialog=new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(content);
		myDialog.setLeftButtonText(getText(R.string.ok).toString());
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				myDialog.dismiss();
				overridePendingTransition(R.anim.enter_left,R.anim.exit_right);
			}
		});
		myDialog.show();
	}
	
	/**
	 * Sets the type of slot device_select_choice, shows its icon with a gray ring and stores the
	 * type in the database. Only types 1 to 5 have an icon here; any other value leaves the
	 * previous image.
	 */
	void updateBackground(int type){
		imageArrayList.get(device_select_choice).setVisibility(View.INVISIBLE);
		imageList.get(device_select_choice).setVisibility(View.VISIBLE);
		application.swDevicesList.get(device_select_choice).deviceType=type;
		bitmap=null;
		switch (type) {
		case 1:
			
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_eva);
			break;
		case 2:
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_ring);
			break;
		case 3:
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_n1);
			break;
		case 4:
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_f0);
			break;
		case 5:
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.icon_f6);
			break;
		default:
			break;
		}
		imageList.get(device_select_choice).setLineColor(getResources().getColor(R.color.item_gray));
		if(bitmap!=null){
			imageList.get(device_select_choice).setImage(bitmap);
		}
		ArrayList<DeviceTypeinfo> deviceTypeinfos=new ArrayList<DeviceTypeinfo>();
		// Polls every 10 ms until the shared flag reports the database free, then clears it. The
		// flag is set back to true only after close, so other code that checks the same flag waits
		// in the meantime.
		while(true){
			if(MyStatics.dbFreeFlag){
				break;
			}else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		MyStatics.dbFreeFlag=false;
		DBRecord dbRecord=new DBRecord(this);
		dbRecord.open();
		deviceTypeinfos=dbRecord.getDeviceTypeinfos(MyStatics.userId,device_select_choice);
		// Update-or-insert: the first stored row for this user and slot gets the new type, and
		// when there is none, a new row is inserted.
		if(deviceTypeinfos!=null&&deviceTypeinfos.size()>0){
			dbRecord.updateDeviceTypeInfo(deviceTypeinfos.get(0).getId(),type);
		}else {
			DeviceTypeinfo deviceTypeinfo=new DeviceTypeinfo(device_select_choice, type, MyStatics.userId);
			dbRecord.insertDeviceTypeInfo(deviceTypeinfo);
		}
		dbRecord.close();
		MyStatics.dbFreeFlag=true;
		
	}
	/**
	 * Opens a shop page with ACTION_VIEW for tags 1 to 3; any other tag leaves the Uri null.
	 * NEW_TASK lets the viewer start in its own task.
	 */
	void startConnectNetShop(int tag){
		Uri uri = null;
		if(tag==1){
			uri = Uri.parse("http://item.jd.com/1592406.html");
		}else if(tag==2){
			uri = Uri.parse("http://www.shop.example/");
		}else if(tag==3){
			uri = Uri.parse("http://www.shop.example/");
		}
		Intent it = new Intent(Intent.ACTION_VIEW,uri);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
	}
	private void showCanUseDialog(String content){
		// The dialog is built on the activity returned by getParent(), the one hosting this
		// activity, rather than on this activity itself.
		final MyDialog myDialog=new MyDialog(this.getParent());
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(content);
		myDialog.setLeftButtonText(getText(R.string.ok));
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				myDialog.dismiss();
			}
		});
		myDialog.show();
	}
	/**
	 * Each of the three starters passes the slot index under CHOICE_DEVICE and plays the
	 * enter-right, exit-left transition right after startActivity.
	 */
	private void startDeviceType(int index) {
		Intent intent=new Intent(this, DeviceTypeActivity.class);
		intent.putExtra(CHOICE_DEVICE, index);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_right,R.anim.exit_left);
	}
	private void startDeviceInfos(int index) {
		Intent intent=new Intent(this, DeviceInfosActivity.class);
		intent.putExtra(CHOICE_DEVICE, index);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_right,R.anim.exit_left);
	}
	private void startSearchActivity(int index) {
		Intent intent=new Intent(this, SearchActivity.class);
		intent.putExtra(CHOICE_DEVICE, index);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_right,R.anim.exit_left);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	@Override
	public boolean onLongClick(View v) {
		if(!MyStatics.canUse){
			showCanUseDialog(getString(R.string.unsupport_ble));
			return false;
		}
		switch (v.getId()) {
		case R.id.relate_device_one:
			if(application.swDevicesList.get(0).getDeviceType()!=0){
				delectDeviceInfos(0);
			}
			break;
		case R.id.relate_device_two:
			if(application.swDevicesList.get(1).getDeviceType()!=0){
				delectDeviceInfos(1);
			}
			break;
		case R.id.relate_device_three:
			if(application.swDevicesList.get(2).getDeviceType()!=0){
				delectDeviceInfos(2);
			}
			break;
		default:
			break;
		}
		return false;
	}
	/**
	 * Asks for confirmation, and only the right button deletes. The in-memory slot is reset first.
	 * delectDevice then runs, because it still needs the saved Bluetooth address. Only after that
	 * is the address cleared and the slot redrawn, which now shows the placeholder since status
	 * and type are 0.
	 */
	void delectDeviceInfos(final int tag){
		final MyDialog dialog=new MyDialog(this);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.caution);
		dialog.setContent(R.string.sure_to_delete);
		dialog.setLeftButtonText(R.string.cancel);
		dialog.setRightButtonText(R.string.ok);
		dialog.setCancelable(false);
		dialog.getLeftButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.getRighrButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(application.swDevicesList!=null){
					application.swDevicesList.get(tag).remove();
					application.swDevicesList.get(tag).setDeviceStatus(0);
					application.swDevicesList.get(tag).alias="";
					application.swDevicesList.get(tag).imageName=Utils.Default_imageName;
					application.swDevicesList.get(tag).imagePath="";
					application.swDevicesList.get(tag).deviceType=0;
					application.swDevicesList.get(tag)._id="";
					// delectDevice finds the device row by the Bluetooth address stored for this
					// slot, so it must run before that address is cleared on the next line.
					delectDevice(tag);
					list_Preferences.get(tag).saveBluetoohAddress("");
					updateUI(tag);
				}
			}
		});
		dialog.show();
	}
	/**
	 * Removes the slot's rows in two locked steps. The first step deletes the first device-info
	 * row matching the user and the slot's saved address. The second deletes the first device-type
	 * row matching the user and the slot index. An empty lookup skips its delete.
	 */
	void delectDevice(int tag){
		while(true){
			if(MyStatics.dbFreeFlag){
				break;
			}else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		ArrayList<DeviceInfo> arrayList=new ArrayList<DeviceInfo>();
		MyStatics.dbFreeFlag=false;
		DBRecord dbRecord=new DBRecord(this);
		dbRecord.open();
		arrayList=dbRecord.getDeviceNewname(MyStatics.userId, list_Preferences.get(tag).getBluetoohAddress());
		if(arrayList!=null&&arrayList.size()>0){
			dbRecord.delectDeviceInfos(arrayList.get(0));
		}
		dbRecord.close();
		MyStatics.dbFreeFlag=true;
		
		// The second record object takes the flag again, following the same wait, clear and
		// restore rule.
		while(true){
			if(MyStatics.dbFreeFlag){
				break;
			}else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		MyStatics.dbFreeFlag=false;
		DBRecord dbRecord2=new DBRecord(this);
		dbRecord2.open();
		ArrayList<DeviceTypeinfo> arrayList2=new ArrayList<DeviceTypeinfo>();
		arrayList2=dbRecord2.getDeviceTypeinfos(MyStatics.userId, tag);
		if(arrayList2!=null&&arrayList2.size()>0){
			dbRecord2.delectDeviceTypeInfo(arrayList2.get(0));
		}
		dbRecord2.close();
		MyStatics.dbFreeFlag=true;
		
	}
	/**
	 * Tells taps, holds and swipes apart on one tile. A down event records the time and position
	 * and schedules a ClickRunnable for 1000 ms later. A move marks the gesture as not upward as
	 * soon as any step goes down the screen. An up or cancel event removes the pending runnable
	 * and decides the outcome, unless the long press has already fired.
	 */
	private class TouchListener implements OnTouchListener{
		long downTime = 0;
		float downY = 0;
		float lastY = 0;
		boolean isUp = false;
		boolean isDoLongClick = false;//是否执行长按

		Handler handler = new Handler();
		Runnable mRunnable = null;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Log.e("action", "down:"+System.currentTimeMillis());
                downTime = System.currentTimeMillis();
                downY = lastY = event.getRawY();
                isUp = true;
                isDoLongClick = false;
                create(v);
				break;
			case MotionEvent.ACTION_MOVE:
				Log.e("action", "move:"+System.currentTimeMillis());

                // Only downward steps count: moveY > 0 means the finger moved down the screen,
                // which rules out an upward swipe for the rest of the gesture. For example, raw Y
                // of 800, then 810, then 700 contains a +10 step, so isUp is false even though the
                // finger ends above its start.
                if (!isDoLongClick) {
                    float curY = event.getRawY();
                    float moveY = curY - lastY;
                    lastY = curY;
                    if (moveY > 0) {
                        isUp = false;
                    }
                }
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				Log.e("action", "up:"+System.currentTimeMillis());
                cancel();
                // Example with a touch slop of 24: down at 800 and up at 700 is 100 pixels, beyond
                // the slop, so with no downward step it counts as an upward swipe and asks to
                // delete. Up at 790 is within the slop and counts as a tap or hold.
                if (!isDoLongClick) {
                    float curY = event.getRawY();
                    
                    // moved further than the touch slop: treat as a fling
                    if (Math.abs(curY - downY) > ViewConfiguration.get(DeviceActivity.this).getScaledTouchSlop()) {
                        if (isUp) {
                            // fling up asks to delete the device
                        	if(!MyStatics.canUse){
                    			showCanUseDialog(getString(R.string.unsupport_ble));
                    			return false;
                    		}
                    		switch (v.getId()) {
                    		case R.id.relate_device_one:
                    			if(application.swDevicesList.get(0).getDeviceType()!=0){
                    				delectDeviceInfos(0);
                    			}
                    			break;
                    		case R.id.relate_device_two:
                    			if(application.swDevicesList.get(1).getDeviceType()!=0){
                    				delectDeviceInfos(1);
                    			}
                    			break;
                    		case R.id.relate_device_three:
                    			if(application.swDevicesList.get(2).getDeviceType()!=0){
                    				delectDeviceInfos(2);
                    			}
                    			break;
                    		default:
                    			break;
                    		}
                        }
                    } else {
                        // Reached only when the runnable has not yet fired, so a hold just past
                        // 1000 ms still triggers the long press here.
                        if (System.currentTimeMillis() - downTime > 1000) {
                            // times up
                            onLongClick(v);
                        } else {
                            // normal click
							switch (v.getId()) {
							case R.id.relate_device_one:
								if(!MyStatics.canUse){
									showCanUseDialog(getString(R.string.unsupport_ble));
									return false;
								}
								if(application.swDevicesList.get(0).deviceType==0){
									startDeviceType(0);
								}else{
									start(0);
								}
								
								break;
							case R.id.relate_device_two:
								if(!MyStatics.canUse){
									showCanUseDialog(getString(R.string.unsupport_ble));
									return false;
								}
								if(application.swDevicesList.get(1).deviceType==0){
									startDeviceType(1);
								}else{
									start(1);
								}
								break;
							case R.id.relate_device_three:
								if(!MyStatics.canUse){
									showCanUseDialog(getString(R.string.unsupport_ble));
									return false;
								}
								if(application.swDevicesList.get(2).deviceType==0){
									startDeviceType(2);
								}else{
									start(2);
								}
								break;
							default:
								break;
							}
                        }
                    }
                }
                break;
		}
		// Returning true consumes every event, so the view's standard click and long-click
		// handling never runs for these tiles; all behavior comes from this listener.
		return true;
		}
		
		/**
		 * Replaces any pending long-press runnable with a new one for this view, due 1000 ms after
		 * the down event.
		 */
		private void create(View v) {
            cancel();
            mRunnable = new ClickRunnable(v);
            handler.postDelayed(mRunnable, 1000);
		}
		
		/**
		 * Removing the callback and dropping the reference lets an up or cancel event stop a long
		 * press that has not fired yet. Calling it again does nothing, because mRunnable is then
		 * null.
		 */
		private void cancel() {
            if (mRunnable != null) {
            	handler.removeCallbacks(mRunnable);
                mRunnable = null;
            }
		}
		
		/**
		 * Same checks as the activity's onLongClick, but it returns nothing and only shows the BLE
		 * notice when use is flagged off.
		 */
		private void onLongClick(View v){
			if(!MyStatics.canUse){
    			showCanUseDialog(getString(R.string.unsupport_ble));
    		}else {
    		switch (v.getId()) {
    		case R.id.relate_device_one:
    			if(application.swDevicesList.get(0).getDeviceType()!=0){
    				delectDeviceInfos(0);
    			}
    			break;
    		case R.id.relate_device_two:
    			if(application.swDevicesList.get(1).getDeviceType()!=0){
    				delectDeviceInfos(1);
    			}
    			break;
    		case R.id.relate_device_three:
    			if(application.swDevicesList.get(2).getDeviceType()!=0){
    				delectDeviceInfos(2);
    			}
    			break;
    		default:
    			break;
    		}
    		}
		}
		
		private class ClickRunnable implements Runnable {

            View v;

            public ClickRunnable(View v) {
                this.v = v;
            }

            @Override
            public void run() {
                // long press timeout reached
                isDoLongClick = true;
                // isDoLongClick, set just before, makes the following up event skip both swipe and
                // tap handling, so a gesture acts only once. cancel then drops the spent runnable
                // reference.
                onLongClick(v);
                cancel();
            }
        }
	}

}
