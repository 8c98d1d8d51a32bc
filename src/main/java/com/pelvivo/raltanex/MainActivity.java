/*
 * Hosts the app's three-tab shell: a map tab picked by locale, a device tab and a user tab,
 * switched by three bottom-bar layouts. onCreate starts and binds MyBleService, copies the stored
 * profile into MyStatics, builds the tabs, registers MyBroadcastReceiver and starts a background
 * version check that may offer an APK download. The flag field links onClick, backRun and
 * onResume: it is true only while Home was last chosen, and only then does onResume force the Home
 * tab. The back key sends the user to the launcher instead of finishing, and an EXIT broadcast
 * ends the process.
 */
package com.pelvivo.raltanex;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.pelvivo.device.DeviceActivity;
import com.pelvivo.device.DeviceFwUpdateActivity;
import com.pelvivo.manager.SKNotificationManager;
import com.pelvivo.service.DownloadService;
import com.pelvivo.service.MyBleService;
import com.pelvivo.usermsg.FootGoogleMapActivity;
import com.pelvivo.usermsg.FootMapActivity;
import com.pelvivo.usermsg.UserMessageActivity;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.view.MyDialog;
import com.pelvivo.xiaoyi.R;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends TabActivity implements OnClickListener {
	private String tag = "MainActivity";
	/**
	 * True while Home was last chosen; the device and user buttons and backRun clear it, the Home
	 * button sets it, and onResume reselects Home only while it is true.
	 */
	boolean flag = true;
	public int fragMentChoice = 1;
	private MApplication application;
	public TabHost tabHost;
	private LinearLayout  btn_video, btn_device, btn_user;
	private TextView videoTextView, deviceTextView, userTextView;
	private ImageView videoImageView, deviceImageView, userImageView;
	MySharedPreferences mPreferences, preferences;
	private List<MySharedPreferences> list_preferences = new ArrayList<MySharedPreferences>();
	Handler handler = new Handler();
	/**
	 * Action sent by broadcastAll and again by the EXIT handler before shutdown.
	 */
	public static final String BROATCASTALL = "broatcastall";
	Intent intent;
	MyBleService myBleService;
	MyBroadcastReceiver receiver;
	/**
	 * Action MyBroadcastReceiver answers by switching back to the Home tab; EXIT below makes it
	 * shut the app down.
	 */
	public static String UPDATEMAN = "com.pelvivo.fastwheel.update";

	public static String EXIT = "com.pelvivo.fastwheel.EXIT";
	private Button btn_upload;
	int num = -1;
	boolean first = true;
	boolean have_key_flag = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView on the decor view, so the hiding applies to the whole window.
		hide(getWindow().getDecorView());
		setContentView(com.kl.ble.R.layout.activity_main);

		bindMainService();
		myBleService = MyBleService.getInstance();
		mPreferences = MySharedPreferences.getInstance(this);
		 checkUpdate();
		 final LinearLayout mainLayout = (LinearLayout)findViewById(R.id.main_window);
		 ViewTreeObserver vto = mainLayout.getViewTreeObserver();   
	     // The view has no height yet during onCreate, so this waits for the first layout pass;
	     // the listener removes itself after storing the height, so later relayouts leave
	     // MyStatics.height unchanged.
	     vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {    
	        @SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override    
	        public void onGlobalLayout() {    
	              MyStatics.height  = mainLayout.getHeight();    
	              mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);   
	              }   
	    });    
		
		

		MyStatics.userId = mPreferences.getUserId();
		MyStatics.Alais = mPreferences.getAlais();
		MyStatics.headImageNetUrl = mPreferences.getUserImageUrl();
		MyStatics.headImageName =mPreferences.getHeadImageName();

		// canUse records whether the device supports Bluetooth Low Energy.
		MyStatics.canUse = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

		application = (MApplication) getApplication();

		btn_video = (LinearLayout) findViewById(R.id.btn_video);
		btn_device = (LinearLayout) findViewById(R.id.btn_device);
		btn_user = (LinearLayout) findViewById(R.id.btn_user);

		btn_video.setOnClickListener(this);
		btn_device.setOnClickListener(this);
		btn_user.setOnClickListener(this);

		videoImageView = (ImageView) findViewById(R.id.videoview);
		videoTextView = (TextView) findViewById(R.id.videotxt);
		deviceImageView = (ImageView) findViewById(R.id.devicevideo);
		deviceTextView = (TextView) findViewById(R.id.devicetxt);
		userImageView = (ImageView) findViewById(R.id.userview);
		userTextView = (TextView) findViewById(R.id.usertxt);

		btn_upload = (Button)findViewById(R.id.btn_upload);
		btn_upload.setOnClickListener(this);
		
		SKNotificationManager.cancelAll();
		tabHost = getTabHost();
		Intent intent;
		// The Home tab hosts one of two map activities chosen by MyStatics.isChinese; the tags
		// Home, device and user added here are the keys that onClick, onResume and the receiver
		// select by, and Home is index 0.
		if(MyStatics.isChinese(this)){
			intent = new Intent().setClass(this, FootMapActivity.class);
		}else{
			intent = new Intent().setClass(this, FootGoogleMapActivity.class);
		}
		TabSpec tabSpec = tabHost.newTabSpec("Home").setIndicator("Home")
				.setContent(intent);
		tabHost.addTab(tabSpec);
		intent = new Intent().setClass(this, DeviceActivity.class);
		tabSpec = tabHost.newTabSpec("device").setIndicator("device")
				.setContent(intent);
		tabHost.addTab(tabSpec);
		intent = new Intent().setClass(this, UserMessageActivity.class);
		tabSpec = tabHost.newTabSpec("user").setIndicator("user")
				.setContent(intent);
		tabHost.addTab(tabSpec);
		tabHost.setCurrentTab(0);

		// Registered for the whole activity lifetime and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction(EXIT);
		filter.addAction(UPDATEMAN);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		receiver = new MyBroadcastReceiver();
		registerReceiver(receiver, filter);

	}

	/**
	 * startService makes the service run independently of the binding, so it keeps running after
	 * this activity unbinds or is destroyed until stopBleService stops it; BIND_AUTO_CREATE
	 * creates it if needed.
	 */
	private void bindMainService() {
		Intent bindIntent = new Intent(this, MyBleService.class);
		startService(bindIntent);
		bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Both callbacks are empty and the binder is not kept; the activity reaches the service
	 * through MyBleService.getInstance() instead.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {

		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {

		}
	};

    
	@Override
	protected void onResume() {
		Log.e(tag, "hehe onResume flag:" + flag);
		// showFlag is false while the tab and highlight are reset below and true once onResume has
		// finished.
		MyStatics.showFlag = false;
		super.onResume();
		// After backRun or the device and user buttons, flag is false and the current tab is kept.
		if (flag) {
			tabHost.setCurrentTabByTag("Home");
			btn_upload.setVisibility(View.VISIBLE);
			videoTextView.setTextColor(getResources().getColor(
					R.color.item_blue));
			deviceTextView.setTextColor(getResources().getColor(
					R.color.item_white));
			userTextView.setTextColor(getResources().getColor(
					R.color.item_white));
			videoImageView.setImageResource(R.drawable.icon_video_press);
			deviceImageView.setImageResource(R.drawable.icon_device_nomal);
			userImageView.setImageResource(R.drawable.icon_my_nomal);

		}
		MyStatics.showFlag = true;
		// Analytics session tracking runs only when MyStatics.UMENG_SDK_OPEN is set; onPause makes
		// the matching call.
		if(MyStatics.UMENG_SDK_OPEN){
			MobclickAgent.onResume(this);
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		if(MyStatics.UMENG_SDK_OPEN){
			MobclickAgent.onPause(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Clears notifications and drops the receiver from onCreate; the BLE service is not
		// stopped here.
		SKNotificationManager.cancelAll();
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	void broadcastAll() {
		Intent intent = new Intent(BROATCASTALL);
		sendBroadcast(intent);
	}

	public static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000;

	/**
	 * Moves the app to the background instead of closing it: launching the home screen as a new
	 * task leaves this activity alive. The broadcast is skipped while DeviceFwUpdateActivity.isOAD
	 * is true, and flag is cleared so the next onResume keeps the current tab.
	 */
	void backRun() {
		if (!DeviceFwUpdateActivity.isOAD) {
			broadcastAll();
		}
		flag = false;
		Intent i = new Intent(Intent.ACTION_MAIN);

		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			backRun();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();

			if (intentAction.equals(UPDATEMAN)) {
				Log.i("tag", "update:updater");
				// Switches to Home without touching flag or the bottom-bar colors.
				tabHost.setCurrentTabByTag("Home");
			}

			if (intentAction.equals(EXIT)) {
				// Shutdown order: notify other receivers, stop the BLE service, finish, then
				// System.exit(0) ends the whole process.
				sendBroadcast(new Intent(BROATCASTALL));
				stopBleService();
				finish();
				System.exit(0);

			}
			// A home-key reason is only logged and the recent-apps reason does nothing.
			if (intentAction.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent
						.getStringExtra(SYSTEM_REASON);
				if (reason != null) {
					if (reason.equals(SYSTEM_HOME_KEY)) {
						Log.e(tag, "hehe home  key\u6fb6\u52ed\u608a\u9410\ufffd");
					} else if (reason.equals(SYSTEM_RECENT_APPS)) {

					}
				}
			}

		}

	}


	private void stopBleService() {
		stopService(new Intent(MainActivity.this, MyBleService.class));
	}

	final String SYSTEM_REASON = "reason";
	final String SYSTEM_HOME_KEY = "homekey";
	final String SYSTEM_RECENT_APPS = "recentapps";

	@Override
	public void onClick(View view) {
		// Each case selects a tab by tag, sets flag (true only for Home), shows btn_upload only on
		// Home, and paints the chosen item blue with its pressed icon while the other two get
		// white text and normal icons.
		switch (view.getId()) {

		case R.id.btn_video: {
			tabHost.setCurrentTabByTag("Home");
			flag = true;
			btn_upload.setVisibility(View.VISIBLE);
			videoTextView
					.setTextColor(getResources().getColor(R.color.item_blue));
			deviceTextView.setTextColor(getResources().getColor(
					R.color.item_white));
			userTextView.setTextColor(getResources().getColor(
					R.color.item_white));
			videoImageView.setImageResource(R.drawable.icon_video_press);
			deviceImageView.setImageResource(R.drawable.icon_device_nomal);
			userImageView.setImageResource(R.drawable.icon_my_nomal);

		}
			break;

		case R.id.btn_device: {
			tabHost.setCurrentTabByTag("device");
			flag = false;
			btn_upload.setVisibility(View.INVISIBLE);
			videoTextView.setTextColor(getResources().getColor(
					R.color.item_white));
			deviceTextView.setTextColor(getResources().getColor(
					R.color.item_blue));
			userTextView.setTextColor(getResources().getColor(
					R.color.item_white));
			videoImageView.setImageResource(R.drawable.icon_video_nomal);
			deviceImageView.setImageResource(R.drawable.icon_device_press);
			userImageView.setImageResource(R.drawable.icon_my_nomal);
		}
			break;
		case R.id.btn_user: {
			tabHost.setCurrentTabByTag("user");
			flag = false;
			btn_upload.setVisibility(View.INVISIBLE);
			videoTextView.setTextColor(getResources().getColor(
					R.color.item_white));
			deviceTextView.setTextColor(getResources().getColor(
					R.color.item_white));
			userTextView.setTextColor(getResources().getColor(R.color.item_blue));
			videoImageView.setImageResource(R.drawable.icon_video_nomal);
			deviceImageView.setImageResource(R.drawable.icon_device_nomal);
			userImageView.setImageResource(R.drawable.icon_my_press);
		}
			break;
		default:

			break;

		}
		Log.i("tag", "fragMentChoice:" + fragMentChoice);
	}

	private void showCanUseDialog(String string) {
		final MyDialog myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(string);
		myDialog.setLeftButtonText(getText(R.string.ok));
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
		myDialog.show();
	}
	 /**
	  * Same reflection as BaseActivity.hide: if reading SYSTEM_UI_FLAG_HIDE_NAVIGATION fails,
	  * value stays null, invoking the int setter throws and the outer catch prints the trace.
	  */
	 public static void hide(View view) { 
		if (hasSmartBar()) { 
	    try { 
	        Method method = View.class.getMethod( "setSystemUiVisibility", int.class); 
	        Field field = View.class.getField("SYSTEM_UI_FLAG_HIDE_NAVIGATION"); 
	        Object value = null; 
	        try { 
	            value = field.get(null ); 
	        } catch (Exception ignored) { 
	        } 
	        method.invoke(view, value); 
	    } catch (Exception e) { 
	        e.printStackTrace(); 
	    } 
	}
}
	 

	/**
	 * Returns the platform's own hasSmartBar() answer when reflection finds it; if any reflection
	 * step throws, only a fingerprint containing one of the two substrings gives true.
	 */
	public static boolean hasSmartBar() { 
	
	// 判断设备是否有smart bar 
	String fingerprint = Build.FINGERPRINT.toLowerCase();
	Log.i("tag", fingerprint);
	try {
		Class<?> build = Class.forName("android.os.Build");
	    boolean hasSmartBar = false;
	    Method method = build.getMethod("hasSmartBar");
	    // 按照ICS的Build类如果有hasSmartBar方法优先调用
	    if (method != null) {
	        hasSmartBar = (Boolean) method.invoke(null);
	    }
	    return hasSmartBar;
	} catch (Exception e) {
	}
	// 无法获取方法，使用特殊设备判定
	   
	    if (fingerprint.contains("meizu" ) || fingerprint.contains("flyme" )) { 
	        return true; 
	    } 
	    if (Build.DEVICE.equals("mx" ) || Build.DEVICE.equals("m9" )) { 
	        return false; 
	    } 
	return false; 
	}
	
	/**
	 * Appends chunks of up to 4096 bytes, each decoded with the platform default charset, until
	 * read returns -1; an empty stream gives an empty string, and the caller closes the stream.
	 */
	public String inputStream2String(InputStream in) throws IOException {
		StringBuffer out = new StringBuffer();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;) {
			out.append(new String(b, 0, n));
		}
		return out.toString();
	}
	
    /**
     * The check runs on a new thread because network access on the main thread is refused.
     * Looper.prepare gives this thread a message queue before showUpdateDialog runs on it;
     * Looper.loop is reached only after that call, since every other outcome returns first.
     */
    private void checkUpdate(){	
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
			try {
				String url = MyStatics.server("http://updates.example") + "/appinfo/edition.txt";
				URL downloadurl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) downloadurl
						.openConnection();
				conn.connect();				
				InputStream inputStream = conn.getInputStream();
				String str = inputStream2String(inputStream);
				inputStream.close();
				conn.disconnect();
				// The body must be a bare integer version code; trim drops a trailing newline.
				// Example: body 12 with installed code 11 shows the update dialog, while an
				// installed code of 12 or more returns.
				int latestCode = Integer.valueOf(str.trim());
				Log.e("", "download str:"+str);
				int code = MyStatics.getAppVersionCode(MainActivity.this);
				// The installed code is saved whether or not an update is offered.
				mPreferences.saveNowCode(code);
				Log.e("tag", "i:"+latestCode + " code:"+code);
				if(latestCode > code){
					showUpdateDialog();
				} else {
					return;
				}
				
				} catch (MalformedURLException e) {
					Log.e("", "hehe 11111111111");
					return;
				} catch (IOException e) {
					Log.e("", "hehe 33333333333");
					return;
				}
				Looper.loop();		
			}
		}).start();
	}
	
	
	/**
	 * Cancel only dismisses. Update saves the APK address, MyStatics.server plus /appinfo/app.apk,
	 * to preferences before starting DownloadService, so it is stored by the time the service
	 * starts.
	 */
	public void showUpdateDialog(){
		
		final MyDialog myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(R.string.soft_update_info);
		myDialog.setLeftButtonText(R.string.cancel);
		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
		
		myDialog.setRightButtonText(R.string.soft_update_updatebtn);
		myDialog.getRighrButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				String url = MyStatics.server("http://updates.example") + "/appinfo/app.apk";
				MySharedPreferences.getInstance(MainActivity.this).saveAPKUrl(url);
				Intent intent = new Intent(MainActivity.this, DownloadService.class);
				MainActivity.this.startService(intent);
			}
		});
		myDialog.show();
		
	}
	

	
}
