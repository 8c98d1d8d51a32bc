/*
 * Shows the signed-in user's profile screen: avatar, alias, app version, a notification switch and
 * rows that open other screens, check for updates or log out. The avatar comes from the URL stored
 * in preferences or from a cached file in the VendorApp folder named after
 * MyStatics.headImageName; onCreate tries the URL first and onResume tries the file first.
 * Changing the avatar is a chain of activity results and handler messages: an action sheet picks
 * camera or gallery, the picture is cropped into tempFile, a worker thread fetches an upload token
 * and file key, tempFile is uploaded with the Qiniu UploadManager, and on success the image is
 * cached and the database and preferences are updated. Steps hand data to each other through the
 * token, headImageName and bitmap fields, MyStatics statics and MySharedPreferences.
 */
package com.pelvivo.usermsg;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.SyncImageGetLoader;
import com.pelvivo.entity.SyncImageGetLoader.OnImageLoadListener;
import com.pelvivo.entity.SyncImageLoader;
import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.raltanex.MApplication;
import com.pelvivo.raltanex.MainActivity;
import com.pelvivo.service.DownloadService;
import com.pelvivo.service.MyBleService;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.util.Utils;
import com.pelvivo.view.ActionSheet;
import com.pelvivo.view.MyDialog;
import com.pelvivo.xiaoyi.R;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lidroid.xutils.BitmapUtils;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the avatar and the row layouts, and as the listener for the
 * photo-source action sheet.
 */
public class UserMessageActivity extends BaseActivity implements
		OnClickListener , ActionSheet.ActionSheetListener{

	ImageView imageView;
	RelativeLayout rootLayout, exitLayout,  rankLayout ,aboutLayout,user_unit;
	ProgressBar progressBar_runBar;
	TextView tv_name,tv_about,fans_num,gaze_num,people_num, tv_version;
    Switch switch1;
    MySharedPreferences mySharedPreferences;
    
	/**
	 * Runs when the instance is built and creates the VendorApp directory on external storage if
	 * it is absent; temp files and cached avatars both live here.
	 */
	private String PHOTO_FILE_PATH = getPath(Environment.getExternalStorageDirectory() + "/VendorApp/");
	/**
	 * Request codes that onActivityResult uses to tell camera, gallery and crop results apart.
	 */
	private static final int PHOTO_REQUEST_CAMERA = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 结果
	/**
	 * tempFile holds the cropped avatar that gets uploaded, tempFile2 receives the raw camera
	 * shot, and userimageFile is the cached copy named after the server-assigned key.
	 */
	private File tempFile, tempFile2, userimageFile;
	/**
	 * Decoded copy of the uploaded avatar; it is recycled before being replaced and again in
	 * onDestroy, and handler message 3 compresses it into the cache file.
	 */
	Bitmap bitmap = null;
	
	SyncImageLoader syncImageLoader;
	SyncImageGetLoader syncImageGetLoader;
	BitmapUtils bitmapUtils = null;

	/**
	 * The listener's only effect is to hide the spinner once the avatar URL load ends, whether it
	 * succeeded or failed; bitmapUtils is what puts the image in the view.
	 */
	OnImageLoadListener imageLoadListener = new OnImageLoadListener() {

		@Override
		public void onImageLoad(Integer t, Drawable drawable) {
			progressBar_runBar.setVisibility(View.GONE);
		}

	
		@Override
		public void onError(Integer t) {
			progressBar_runBar.setVisibility(View.GONE);
		}
	};
	
	MApplication application;

	
	/**
	 * Closes this screen when any component broadcasts the "broatcastall" action; it is registered
	 * in onCreate and unregistered in onDestroy.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("broatcastall")) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_main);
		application = (MApplication) getApplication();
		
		syncImageLoader = new SyncImageLoader();
		syncImageGetLoader = new SyncImageGetLoader();
		bitmapUtils = new BitmapUtils(this);

		// Must run before the switch and image view are used below, because init is where they are
		// looked up.
		init();
		
		mySharedPreferences = MySharedPreferences.getInstance(this);
		switch1.setChecked(mySharedPreferences.getMiSwich());
		
		// Names are based on MyStatics.userId, so each user gets fixed temp file names; getFile
		// creates them empty if absent, so they exist before the camera or crop writes into them.
		tempFile = getFile(PHOTO_FILE_PATH + "/" + MyStatics.userId + ".jpg");
		tempFile2 = getFile(PHOTO_FILE_PATH + "/" + MyStatics.userId + "two"
				+ ".jpg");

		registerReceiver(receiver, new IntentFilter("broatcastall"));
		MyStatics.headImageName = mySharedPreferences.getHeadImageName();
		Log.e("tag","MyStatics.headImageName:"+MyStatics.headImageName+"  :"+MyStatics.headImageNetUrl);
		
		try {
			Thread.sleep(10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		
		// Here the network URL wins over the cached file; a non-empty stored URL and a live
		// network are both needed.
		if (MyStatics.hasNetwork(UserMessageActivity.this)
				&& mySharedPreferences.getUserImageUrl() != null
				&& !mySharedPreferences.getUserImageUrl().equals("")) {
			
			bitmapUtils.display(imageView, mySharedPreferences.getUserImageUrl());
			syncImageGetLoader.loadImage(1, mySharedPreferences.getUserImageUrl(),
					imageLoadListener);
		}
		else if (MyStatics.headImageName != null && !MyStatics.headImageName.equals("")) {
			
			// getFile creates an empty file when none exists, so the path is set even before any
			// avatar was cached; an undecodable or empty file yields a null drawable and leaves
			// the view unchanged.
			MyStatics.headImageLoadPath = getFile(
					PHOTO_FILE_PATH + "/" + MyStatics.headImageName
							+ ".jpg").getAbsolutePath();

			File imageFile = new File(MyStatics.headImageLoadPath);
			if (imageFile.exists()) {
				try {

					Drawable drawable = Drawable.createFromStream(
							new FileInputStream(imageFile), "src");

					if (drawable != null) {

						imageView.setImageDrawable(drawable);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				
			}
		}
		
		 tv_version=(TextView) findViewById(R.id.tv_version);
		 // Shows the version name with a "V" prefix, for example "V2.1.0".
		 tv_version.setText("V"+MyStatics.getAppVersionName(this));

	}
	/**
	 * Takes a View parameter, the signature used by layout onClick handlers, and simply starts the
	 * update check.
	 */
	public void checkUpdateAction(View view){
		checkUpdate();
	}
	/**
	 * Reads 4096-byte chunks until read returns -1, decoding each chunk with the platform default
	 * charset and appending it; an empty stream gives "".
	 */
	public String inputStream2String(InputStream input) throws IOException {
		StringBuffer sb = new StringBuffer();
		byte[] buff = new byte[4096];
		while (true) {
			int len = input.read(buff);
			if (len == -1) {
				break;
			}
			sb.append(new String(buff, 0, len));
		}
		return sb.toString();
	}

	/**
	 * Shows a progress dialog, then fetches the latest version code on a new thread, because
	 * network access cannot run on the main thread; results and dismissal go back through
	 * runOnUiThread.
	 */
	private void checkUpdate() {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 从服务器上获取版本号，通过版本号对比，是否弹出更新对话框
					// 需要放子线程
					String downloadUrlString = MyStatics.server("http://oem.example") + "/appinfo/edition.txt";
					URL url = new URL(downloadUrlString);
					// HttpURLConnection是继承URLConnection 不仅仅适用于Http协议
					HttpURLConnection con = (HttpURLConnection) url
							.openConnection();
					// 建立链接
					con.connect();
					// 获得输入流
					InputStream is = con.getInputStream();
					final String str = inputStream2String(is);
					// The file body must be a bare integer once trimmed, so "12\n" becomes 12.
					final int latestCode = Integer.valueOf(str.trim());
					Log.e("", "download str:" + str);
					final int code = MyStatics.getAppVersionCode(UserMessageActivity.this);
					// Stores the installed version code in preferences on each successful fetch.
					mySharedPreferences.saveNowCode(code);
					Log.e("tag","i:"+latestCode+" code:"+code);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							// Example: server 12 and installed 11 opens the update dialog; an
							// equal or lower server code shows the no-update toast.
							if (latestCode > code) {
								showUpdateDialog();
							} else {
								Toast.makeText(UserMessageActivity.this,
										getString(R.string.no_need_update),
										Toast.LENGTH_SHORT).show();
							}
						}
					});

				} catch (MalformedURLException e) {
					// On URL or I/O failure the dialog is only dismissed, with no message to the
					// user.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					});
				} catch (IOException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The right button stores the APK URL in preferences before starting DownloadService, so the
	 * URL is already saved when the service starts.
	 */
	public void showUpdateDialog() {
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
				// 下载
				String downloadUrlString = MyStatics.server("http://oem.example") + "/appinfo/raltanex.apk";
				MySharedPreferences.getInstance(UserMessageActivity.this).saveAPKUrl(
						downloadUrlString);

				Intent downloadApk = new Intent(UserMessageActivity.this,
						DownloadService.class);
				startService(downloadApk);
			}
		});

		myDialog.show();
	}

	/**
	 * 获取字符串中的数字
	 * 
	 * @param data
	 * @return
	 */
	private String getNumberString(String data) {
		// Keeps the leading run of digits and dots and stops at the first other character:
		// "2.3.1beta" gives "2.3.1", "v2" gives "", and null or empty input gives null.
		if (!TextUtils.isEmpty(data)) {
			String string = "";
			for (int i = 0; i < data.length(); i++) {
				char temp = data.charAt(i);
				if ((temp >= '0' && temp <= '9') || temp == '.') {
					string = string + temp;
				} else {
					return string;
				}
			}

            return string;
		} else {
			return null;
		}
	}

	/**
	 * Looks up the views and wires the avatar, the five row layouts and the switch to their
	 * handlers.
	 */
	void init() {
		
		progressBar_runBar = (ProgressBar) findViewById(R.id.user_main_refreshing);
		imageView = (ImageView) findViewById(R.id.user_image);
		imageView.setOnClickListener(this);
		tv_about=(TextView) findViewById(R.id.tv_about);
		tv_name = (TextView) findViewById(R.id.user_name);
		fans_num=(TextView) findViewById(R.id.user_fans_count);
		gaze_num=(TextView) findViewById(R.id.user_gaze_count);
		people_num=(TextView) findViewById(R.id.user_popularity_count);
		rootLayout = (RelativeLayout) findViewById(R.id.user_root);
		exitLayout = (RelativeLayout) findViewById(R.id.user_exit);
		rankLayout = (RelativeLayout) findViewById(R.id.user_rank);
		aboutLayout = (RelativeLayout) findViewById(R.id.user_about);
		user_unit = (RelativeLayout) findViewById(R.id.user_unit);
		switch1=(Switch) findViewById(R.id.switch1);
        // Each toggle is written straight to preferences; onCreate reads the same value back to
        // set the initial state.
        switch1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mySharedPreferences.saveMiSwich(isChecked);
			}
		});
		
		user_unit.setOnClickListener(this);
		rootLayout.setOnClickListener(this);
		exitLayout.setOnClickListener(this);
		rankLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		if(MyStatics.isChinese(UserMessageActivity.this)){
			tv_about.setText("About");
		}

	}

	@Override
	public void onClick(View v) {
		// Routes clicks by view id: the avatar opens the photo-source sheet and each row opens its
		// screen or the exit dialog.
		switch (v.getId()) {
		case R.id.user_image:
			/* 相机设置 */
			showActionSheet() ;

			break;
		case R.id.user_root:// 脚印
			toFoot();
			break;
		case R.id.user_rank:// 排位
			toRank();
			break;
		case R.id.user_unit:// 单位设置
			toUnit();
			break;
		case R.id.user_exit:// 退出
			showExitDialog();
			break;
		case R.id.user_about:// 关于
			toAbout();
			break;
		default:
			break;
		}
	}	
	
	@SuppressLint("NewApi")
	public void showActionSheet() {  
		// The theme is set before the sheet is built, so the sheet picks up the iOS7-style
		// attributes.
		setTheme(R.style.ActionSheetStyleIOS7);
        ActionSheet.createBuilder(this, getFragmentManager())  
                .setCancelButtonTitle(R.string.cancel)  
                .setOtherButtonTitles(getString(R.string.take_photo), getString(R.string.from_album))  
                .setCancelableOnTouchOutside(true) 
                .setListener(this)  
                .show();  
    } 
	
	
	@Override  
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {  
        // The index follows the order given to setOtherButtonTitles: 0 is take photo and 1 is from
        // album.
        switch (index) {  
            case 0:  
                camera();  
                break;  
            case 1:  
                gallery();  
                break;  
            default:  
                break;  
        }  
    }
	
	@Override  
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {  
          
    }  
	
	/**
	 * The picked image comes back as a content URI in the result Intent and is handled under
	 * PHOTO_REQUEST_GALLERY.
	 */
	private void gallery() {// 从相册中选择
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
	}

	private void camera() {// 拍照
		// Does nothing without an SD card; the camera writes the full-size shot into tempFile2
		// instead of returning it in the Intent.
		if (Utils.hasSdcard()) {

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 指定调用相机拍照后照片的存储路径
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(tempFile2));
			startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
		}
	}

	

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gallery and crop results are accepted whenever data is non-null, while the camera needs
		// RESULT_OK because its picture arrives through the file. Both sources crop into tempFile,
		// and any other result, such as a cancel, hides the spinner.
		if (requestCode == PHOTO_REQUEST_GALLERY && data != null) {
			// 从相册返回的数据
			crop(data.getData(), Uri.fromFile(tempFile));

		} else if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == RESULT_OK) {

			// 从相机返回的数据

			crop(Uri.fromFile(tempFile2), Uri.fromFile(tempFile));

		} else if (requestCode == PHOTO_REQUEST_CUT && data != null) {

			getImageThread();
		} else {
			progressBar_runBar.setVisibility(View.GONE);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void crop(Uri uri, Uri outUri) {

		// Asks the system crop activity for a square 500x500 JPEG written to outUri.
		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.setDataAndType(uri, "image/*");

		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例

		intent.putExtra("aspectX", 1);

		intent.putExtra("aspectY", 1);

		// outputX,outputY 是剪裁图片的宽高

		intent.putExtra("outputX", 500);

		intent.putExtra("outputY", 500);

		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true); // no face detection
		// With return-data off the bitmap stays out of the result Intent, and the crop is read
		// only from outUri.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}
	

	
	
	/**
	 * Returns null when the URI cannot be opened, and also when the stream does not decode to a
	 * bitmap.
	 */
	public Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
        	bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

	/**
	 * Creates an empty file if none exists; an IOException is only logged and the File is returned
	 * anyway.
	 */
	private File getFile(String name) {
		File file = new File(name);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * Static so that the PHOTO_FILE_PATH field initializer can call it; it creates any missing
	 * parent directories.
	 */
	private static String getPath(String path) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}
	
	/**
	 * The worker thread in getImageThread sets both values, and uploadHeadImage and handler
	 * message 3 read them after message 1 is delivered.
	 */
	String token = "";
	String headImageName = "";

	/**
	 * Shows the spinner, then asks the server for an upload token and file key off the main
	 * thread.
	 */
	void getImageThread() {
		progressBar_runBar.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					JSONObject json = MyStatics.doPost2(MyStatics.userId + "", "getUploadToken", "userId", 0);
					Log.i("tag", json.toString() + ">>>>>>>>>>>>>>>>>>>>>>>");
					// An err value of 1 means success here; any other value sends message 2, and a
					// JSONException only logs and sends no message.
					if (json.getInt("err") == 1) {
						token = json.getString("token");
						headImageName = json.getString("headImageName");
						// Handing off through the handler starts the upload from the main thread
						// once token and headImageName are set.
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(2);
					}

				} catch (JSONException e) {
					e.printStackTrace();

				}

			}
		}).start();

	}
	
	void uploadHeadImage() {
		 // The upload host is the authority of the URL returned by MyStatics.server, pinned as a
		 // fixed zone.
		 UploadManager uploadManager = new UploadManager(new Configuration.Builder().zone(new FixedZone(new String[]{Uri.parse(MyStatics.server("http://upload.qiniu.com")).getAuthority()})).build());
		// Uploads tempFile under the server-chosen key headImageName with the fetched token; the
		// trailing null means no extra upload options.
		uploadManager.put(tempFile.getAbsolutePath(), headImageName, token, new UpCompletionHandler() {

		            public void complete(String key, ResponseInfo info, JSONObject response) {
		                Log.i("qiniu", info.toString());
		                // On success any earlier bitmap is recycled and tempFile is decoded again,
		                // both as the drawable to show and as the bitmap to cache.
		                if (info.isOK()) {
		                	if(bitmap != null){
		                		bitmap.recycle();
		                	}

		        			Drawable drawable = null;
		        			try {
		        				
		        				
		        				drawable = Drawable.createFromStream(new FileInputStream(tempFile),"src");
		        				
		        				
		        			} catch (FileNotFoundException e) {
		        				e.printStackTrace();
		        			}
		        			bitmap =  decodeUriAsBitmap(Uri.fromFile(tempFile));
		        			Log.i("tag", "bitmap:\u93c4\ue21a\u60c1\u6d93\u8679\u2516\u951b\ufffd"+(bitmap == null)+"  tempFile:"+tempFile);
		        			// If the upload succeeded but the file cannot be decoded, tempFile is
		        			// deleted and message 4 reports a failure.
		        			if ( bitmap == null) {
		        				File deleFile = new File(
		        						tempFile.getAbsolutePath());
		        				deleFile.delete();
		        				handler.sendEmptyMessage(4);
		        			} else {
		        				imageView.setImageDrawable(drawable);
		        				handler.sendEmptyMessage(3);
		        			}
		                } else {
		                	// A failed upload deletes both temp files and reports through message
		                	// 4.
		                	File deleFile = new File(
	        						tempFile.getAbsolutePath());
	        				deleFile.delete();
	        				File deleFile2 = new File(
	        						tempFile2.getAbsolutePath());
	        				deleFile2.delete();
	        				handler.sendEmptyMessage(4);
		                }
		            }
		        }, null);	 	
	}

	void toFoot() {
		// Chinese locale opens FootMapActivity; any other locale needs Google Play services for
		// FootGoogleMapActivity and otherwise shows a caution dialog.
		if (MyStatics.isChinese(UserMessageActivity.this)) {
			Intent intent = new Intent(this, FootMapActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
		}else{
			if(checkGooglePlayServicesAvailable()){
				Intent intent = new Intent(this, FootGoogleMapActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
			}else{
				showCautionDialog(getString(R.string.no_google_service));
			}
		}
	}
	

	void toRank() {
		Intent intent = new Intent(this, RankActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
	}
	
	
	void toAbout() {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
	}

	void toUnit() {
		Intent intent = new Intent(this, SetActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
	}
	
	/**
	 * Returns false only for errors the user can resolve, such as missing or outdated services;
	 * success and any non-recoverable status both return true.
	 */
	boolean checkGooglePlayServicesAvailable() {
		final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		return !GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode);
	}

	/**
	 * On confirm it broadcasts MainActivity.EXIT, stores user id 0, stops MyBleService and then
	 * ends the whole process with System.exit.
	 */
	public void showExitDialog() {

		final MyDialog myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(R.string.sure_exit);

		myDialog.setLeftButtonText(R.string.cancel);
		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();

			}
		});

		myDialog.setRightButtonText(R.string.ok);
		myDialog.getRighrButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();

				Intent exit = new Intent(MainActivity.EXIT);

				UserMessageActivity.this.sendBroadcast(exit);
				mySharedPreferences.saveUserId(0);

				Intent intent = new Intent();

				intent.setClass(UserMessageActivity.this, MyBleService.class);

				UserMessageActivity.this.stopService(intent);
				
				System.exit(0);

			}

		});

		myDialog.show();

	}
	
	/**
	 * Shows a caution dialog that cannot be cancelled and has only one OK button, which dismisses
	 * it.
	 */
	void showCautionDialog(String message){

		final MyDialog myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(message);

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
	 * Message codes: 1 starts the upload, 2 means the token request failed, 3 means the upload
	 * succeeded and the avatar should be cached, and 4 means the photo update failed.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				uploadHeadImage();
				break;
			case 2:
				progressBar_runBar.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), getString(R.string.net_fail), Toast.LENGTH_LONG).show();
				break;
			case 3:
				progressBar_runBar.setVisibility(View.GONE);
				// The cache path is built from the server key, the same place onCreate and
				// onResume look it up under PHOTO_FILE_PATH.
				userimageFile = new File(Environment
						.getExternalStorageDirectory()
						+ "/VendorApp/"
						+ headImageName + ".jpg");
				
				MyStatics.headImageName = headImageName;
				
				try {
					if (!userimageFile.exists()) {
						try {
							userimageFile.createNewFile();
						} catch (IOException e) {
							
							e.printStackTrace();
						}
					}
					FileOutputStream out = new FileOutputStream(userimageFile);
					
					Log.i("tag", "bitmap:\u93c4\ue21a\u60c1\u6d93\u8679\u2516\u951b\ufffd"+(bitmap == null));

					if (bitmap != null)  {

						// The bitmap is encoded as PNG, and PNG ignores the quality argument of
						// 70; the stream is flushed and closed only when compress returns true.
						if (bitmap.compress(
								Bitmap.CompressFormat.PNG, 70, out)) {
							try {

								out.flush();
								out.close();
								
							} catch (IOException e) {
								
								e.printStackTrace();
							}

						}

					}

				} catch (FileNotFoundException e1) {
					e1.printStackTrace();

				}
				
				// wait until no one else is using the database
				while (!MyStatics.dbFreeFlag) {
					try {
						
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Claims the shared flag before opening the database and sets it back after
				// closing, so other code that checks dbFreeFlag waits for this update.
				MyStatics.dbFreeFlag = false;

				
				DBRecord dbRecord = new DBRecord(UserMessageActivity.this);
				dbRecord.open();
				
				dbRecord.updateUserAccountInfoByheadImageName(MyStatics.userId, headImageName);
				dbRecord.close();
				
				MyStatics.dbFreeFlag = true;
				
				// Preferences and MyStatics.headImageLoadPath are updated last, so the next
				// onResume finds the new cached file.
				mySharedPreferences.saveHeadImageName(headImageName);
				MyStatics.headImageLoadPath = userimageFile.getAbsolutePath();
				break;
			case 4:
				progressBar_runBar.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), getString(R.string.update_photo_fail), Toast.LENGTH_SHORT).show();
				break;
			default:

				break;
			}

		};
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.e("tag","usm:"+MyStatics.Alais);
		// MyStatics.Alais is read on every resume, so a name changed on another screen shows up
		// when the user returns.
		tv_name.setText(MyStatics.Alais);
		
		// Expects swDevicesList to hold at least three entries, and asks each connected device
		// among the first three to read its device info.
		if (MyStatics.canUse && MyStatics.bluetoothEnabled) {

			for (int i = 0; i < 3; i++) {
				if (application.swDevicesList.get(i).isConnected()) {
					
					application.swDevicesList.get(i).readDeviceInfo();
					
				}
			}
		}
		
		try {
			Thread.sleep(50);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		// Unlike onCreate, the cached file comes first. If it is missing, getFile creates an empty
		// one, which gives a null drawable, and the network URL is used instead.
		if (MyStatics.headImageName != null && !MyStatics.headImageName.equals("")) {
			
			MyStatics.headImageLoadPath = getFile(
					PHOTO_FILE_PATH + "/" + MyStatics.headImageName
							+ ".jpg").getAbsolutePath();
			File imageFile = new File(MyStatics.headImageLoadPath);
			if (imageFile.exists()) {
				try {
					
					Drawable drawable = Drawable.createFromStream(new FileInputStream(imageFile), "src");
					if (drawable != null) {
						imageView.setImageDrawable(drawable);
                    } else if (MyStatics.hasNetwork(UserMessageActivity.this)
							&& mySharedPreferences.getUserImageUrl() != null
							&& !mySharedPreferences.getUserImageUrl().equals("")) {
							bitmapUtils.display(imageView, mySharedPreferences.getUserImageUrl());
							syncImageGetLoader.loadImage(1, mySharedPreferences.getUserImageUrl(),
								imageLoadListener);	
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else if (MyStatics.hasNetwork(UserMessageActivity.this)
				&& mySharedPreferences.getUserImageUrl() != null
				&& !mySharedPreferences.getUserImageUrl().equals("")) {
			bitmapUtils.display(imageView, mySharedPreferences.getUserImageUrl());
			syncImageGetLoader.loadImage(1, mySharedPreferences.getUserImageUrl(),
					imageLoadListener);			
		}
		
		Log.e("tag","MyStatics.headImageName:"+MyStatics.headImageName+"  :"+mySharedPreferences.getUserImageUrl());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Hides the spinner whenever the screen leaves the foreground, whatever step it belonged
		// to.
		progressBar_runBar.setVisibility(View.GONE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the cached bitmap and unregisters the receiver that onCreate registered.
		if (bitmap != null) {
			bitmap.recycle();
			
		}
		unregisterReceiver(receiver);
	}

}
