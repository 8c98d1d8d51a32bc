/*
 * Lets the user rename a device and pick a photo for it, for the device entry chosen by the CHOICE
 * index in the launching intent. onCreate resolves that index to an entry in the application's
 * shared device list and to per-index preferences, fills the views, and polls the device id until
 * it is known. A broadcast receiver follows index changes and info reads for this device, and
 * onPause and the photo flow then use the new index. Photos go from camera or gallery through a
 * crop step into a file whose name is stored in the database. Both database writes wait on the
 * shared MyStatics.dbFreeFlag before opening DBRecord.
 */
package com.pelvivo.device;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.DeviceInfo;
import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.raltanex.MApplication;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.service.MyBleService;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.util.Utils;
import com.pelvivo.view.ActionSheet;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyImageView;
import com.pelvivo.xiaoyi.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class EditActivity extends BaseActivity implements View.OnClickListener,ActionSheet.ActionSheetListener {
	//Camera
	private static final int PHOTO_REQUEST_CAMERA = 1;// 拍照
    /**
     * The request codes let onActivityResult tell the results apart; camera and gallery results
     * both lead into crop().
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
    private static final int PHOTO_REQUEST_CUT = 3;// 结果
    
    /**
     * Set in onCreate from the index: index 2 gives photo2.jpg as the cropped target and
     * photo2two.jpg for the raw camera shot. PHOTO_FILE_NAME3 is built only after an index change.
     */
    private String PHOTO_FILE_NAME = ""; // 头像文件
    private String PHOTO_FILE_NAME2 = ""; // 头像文件
    private String PHOTO_FILE_NAME3 = ""; // 头像文件
    /**
     * Runs at field initialization, before onCreate, creating the folder under external storage if
     * absent; getPath is static so it can run this early.
     */
    private String PHOTO_FILE_PATH = getPath(Environment.getExternalStorageDirectory() + "/FastWheel/");
    /**
     * tempFile receives the cropped image, temFile2 the camera capture, temFile3 the renamed crop
     * after an index change.
     */
    private File tempFile; //头像文件
    private File temFile2;
    private File temFile3;
    /**
     * Last decoded crop, recycled before the next one is decoded.
     */
    Bitmap bitmap = null;//保存返回图片
    
	MyImageView my_image;
	ImageButton btn_setpic;
	/**
	 * Index into application.swDevicesList; the update broadcast can replace it.
	 */
	int select_choice = 0;
	
	MySharedPreferences mySharedPreferences;
	/**
	 * Read once in onCreate; the receiver fills it only if still empty. Image records are looked
	 * up by this value.
	 */
	String mac = "";
	
	MApplication application;
	DeviceInfo deviceInfo;
	
	TextView tv_sn;
	TextView tv_mac;
	SwDeviceNew editDevice;
	
	EditText edit_alias;
	/** 更改前昵称 */
	String oldAlias;
	/** 更改后昵称 */
	String newAlias;
	
	int Id = 0;

	/** 读取设备信息 */
	Runnable readDeviceInfoRunnable = new Runnable() {
		@Override
		public void run() {
			Log.e("tag", "editDevice._id:"+editDevice._id);
			if(editDevice._id.equals("F0_FastWheel")){
				tv_sn.setText("iR_RaltaNex");
			}else{
				tv_sn.setText(editDevice._id);
			}
			
			if (editDevice.isConnected() && (editDevice._id == null || editDevice._id.equals(""))) {
				editDevice.readDeviceInfo();
				handler.postDelayed(readDeviceInfoRunnable, 1000);
			}
		}
	};
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread.
	 */
	Handler handler = new Handler();

	IntentFilter filter = null;
	/**
	 * b_update turns true once a move of this device's index arrives; new_select then holds the
	 * new index, or -1 if the extra was absent.
	 */
	boolean b_update = false;
	int old_select = -1;
	int new_select = -1;
	int con_select;
	String action = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		// Registered before anything else so no broadcast is missed; onDestroy unregisters it.
		regist();
		application = (MApplication)getApplication();
		
		select_choice = getIntent().getIntExtra(MyBleService.CHOICE, 0);
		mySharedPreferences = MySharedPreferences.getInstance(EditActivity.this, select_choice);
		mac = mySharedPreferences.getBluetoohAddress();
		// This is the shared list entry, so alias and image changes made here also reach other
		// code that reads the list.
		editDevice = application.swDevicesList.get(select_choice);
		
		// An empty alias gets the default string, which also becomes oldAlias, so an unedited
		// default is never written to the database.
		if(editDevice.alias != null && !editDevice.alias.equals("")){
			oldAlias = editDevice.alias;
		}else{
			editDevice.alias = getString(R.string.alias);
			oldAlias = editDevice.alias;
		}
		
		setupViews();
		
		PHOTO_FILE_NAME = "photo" + select_choice + ".jpg";
        PHOTO_FILE_NAME2 = "photo" + select_choice + "two" + ".jpg";
        
        // getFile creates empty files if needed so the camera and crop have targets.
        tempFile = getFile(PHOTO_FILE_PATH + "/" + PHOTO_FILE_NAME);
        temFile2 = getFile(PHOTO_FILE_PATH + "/" + PHOTO_FILE_NAME2);
        
        // The first id check runs after 500 ms.
        handler.postDelayed(readDeviceInfoRunnable, 500);
	}
	
	void regist(){
		filter = new IntentFilter("com.pelvivo.genesis.updatedevice");
		filter.addAction("com.pelvivo.genesis.ReadDeviceInfo");
		filter.addAction("com.pelvivo.genesis.get_c");
		registerReceiver(receiver, filter);
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			// A move is handled only if the old index is ours. With select_choice 1 and a
			// broadcast of old 1, new 0, the screen switches to entry 0 and its preferences, and
			// b_update tells onPause and the crop result to use index 0.
			if(action.equals("com.pelvivo.genesis.updatedevice")){
				Log.e("tag", "update :1");
				old_select = intent.getIntExtra(MyBleService.OLDDEVICE_UPDATE, -1);
				new_select = intent.getIntExtra(MyBleService.NEWDEVICE_UPDATE, -1);
				
				Log.e("tag", "update 2:" +old_select + " :" + new_select);
				if(old_select == select_choice){
					Log.e("tag", "update 2:" + new_select);
					select_choice = new_select;
					
					mySharedPreferences = MySharedPreferences.getInstance(EditActivity.this, select_choice);
					if(mac == null || mac.equals("")){
						mac = mySharedPreferences.getBluetoohAddress();
						tv_mac.setText(mac);
					}
					
					editDevice = application.swDevicesList.get(select_choice);
					
					if(editDevice._id.equals("F0_FastWheel")){
						tv_sn.setText("iR_RaltaNex");
					}else{
						tv_sn.setText(editDevice._id);
					}
					
					b_update = true;
				}
				
			}else if(action.equals("com.pelvivo.genesis.ReadDeviceInfo")){
				// Refreshes the id label once the info read for this index arrives.
				con_select = intent.getIntExtra(MyBleService.CHOICE, -1);
				Log.e("tag", "con_select:"+con_select+"  select_choice:"+select_choice);
				if(con_select == select_choice){
					editDevice = application.swDevicesList.get(select_choice);
					if(editDevice._id.equals("F0_FastWheel")){
						tv_sn.setText("iR_RaltaNex");
					}else{
						tv_sn.setText(editDevice._id);
					}
					mySharedPreferences = MySharedPreferences.getInstance(EditActivity.this, select_choice);
				}
			}else if(action.equals("com.pelvivo.genesis.get_c")){
				// Only this device's index shows the caution dialog.
				con_select = intent.getIntExtra(MyBleService.CHOICE, -1);
				
				if(con_select == select_choice){
					showCanUseDialog(getString(R.string.device_oad_fail_reset));
				}
			}
		}
	};
	
	MyDialog myDialog = null;
	
	/**
	 * Keeps at most one dialog: the previous one is cancelled first. Because the dialog is not
	 * cancelable, only OK closes it.
	 */
	private void showCanUseDialog(String content) {
		if(myDialog != null){
			myDialog.cancel();
		}
		myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(content);
		myDialog.setLeftButtonText(getText(R.string.ok));
		myDialog.setCancelable(false);

		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}});
		myDialog.show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Applies any index change before the alias is written back.
		if(b_update && new_select >= 0){
			select_choice = new_select;
			editDevice = application.swDevicesList.get(select_choice);
		}
		
		newAlias = edit_alias.getText().toString();
		// The list entry always takes the typed text, even empty; the database is written only for
		// a non-empty change. With oldAlias "A", typing "B" saves and makes "B" the new baseline,
		// while typing nothing saves nothing.
		application.swDevicesList.get(select_choice).alias = newAlias;
		
		if(newAlias != null && !newAlias.equals("") && !newAlias.equals(oldAlias)){
			saveDb();
			oldAlias = newAlias;
		}
	}
	
	ArrayList<DeviceInfo> nameInfoList = new ArrayList<DeviceInfo>();
	ArrayList<DeviceInfo> imageInfoList = new ArrayList<DeviceInfo>();
	/**
	 * Polls every 10 ms, blocking the calling thread, until the shared flag is free. It then takes
	 * the flag, updates the first record for the user and address, and frees the flag. Every
	 * database writer in this file follows the same order.
	 */
	void saveDb(){
		while (true) {
			if (MyStatics.dbFreeFlag) {
				break;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		MyStatics.dbFreeFlag = false;
		DBRecord dbOpen = new DBRecord(EditActivity.this);
		dbOpen.open();
		if (nameInfoList != null) {
			nameInfoList.clear();
		}
		
		String address = mySharedPreferences.getBluetoohAddress();
		// The address comes from the current preferences, not from the mac field.
		nameInfoList = dbOpen.getDeviceNewname(MyStatics.userId, address);
		Log.i("tag", "nameInfoList:size:"+nameInfoList.size());
		
		// Only the first matching record is renamed; with no match nothing is written.
		if (nameInfoList != null && nameInfoList.size() > 0) {
			deviceInfo = nameInfoList.get(0);
			deviceInfo.setDeviceName(newAlias);
			dbOpen.updateDeviceNewName(deviceInfo.getId(), newAlias);
		}
		dbOpen.close();
		MyStatics.dbFreeFlag = true;
	}

	private void setupViews() {
		RelativeLayout btnback = (RelativeLayout) findViewById(R.id.btn_back);
		btnback.setOnClickListener(this);
		
		btn_setpic= (ImageButton) findViewById(R.id.btn_select_pic);
		btn_setpic.setOnClickListener(this);
		
		my_image = (MyImageView) findViewById(R.id.btn_myimage);
		my_image.setNeedRssi(false);
		my_image.setOnClickListener(this);
		// Stays hidden until a crop has been decoded.
		my_image.setVisibility(View.INVISIBLE);
		
		tv_mac = (TextView) findViewById(R.id.tv_mac);
		tv_mac.setText(mac);
		
		tv_sn = (TextView) findViewById(R.id.tv_edit_deviceId);
		// Uses substring matches here, broader than the exact comparison used elsewhere.
		if(editDevice._id.contains("F0") || editDevice._id.contains("Fast") || editDevice._id.contains("Wheel")){
			tv_sn.setText("iR_RaltaNex");
		}else{
			tv_sn.setText(editDevice._id);
		}
		edit_alias = (EditText) findViewById(R.id.edit_alias);
		edit_alias.setText(oldAlias);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			break;
		case R.id.btn_select_pic:
			showActionSheet();		
			break;
		case R.id.btn_myimage:
			showActionSheet();	
			break; 
		default:
			break;
		}
	}
	
	@SuppressLint("NewApi")
	public void showActionSheet() {
		// The theme is set before building so the sheet picks up that style; button order must
		// match the indices in onOtherButtonClick.
		this.setTheme(R.style.ActionSheetStyleIOS7);
		ActionSheet.createBuilder(this, getFragmentManager())
                .setCancelButtonTitle(R.string.cancel)
                 
                .setOtherButtonTitles(getString(R.string.take_photo),
                		getString(R.string.from_album)
                        )
                .setCancelableOnTouchOutside(true)
                .setListener(this).show();
	}
	
	// 从相册中取图片
	private void gallery() {
		Intent gallery = new Intent(Intent.ACTION_PICK);
		gallery.setType("image/*");
		startActivityForResult(gallery, PHOTO_REQUEST_GALLERY);
	}
	
	// 从照相机中取图片
	private void camera() {
		// With no SD card, choosing the camera does nothing.
		if (Utils.hasSdcard()) {
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full image into temFile2, which the camera branch of
			// onActivityResult then crops.
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temFile2));
			startActivityForResult(camera, PHOTO_REQUEST_CAMERA);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A gallery result needs only non-null data, a camera result needs RESULT_OK, and a crop
		// needs non-null data. Anything else, such as a cancelled camera, shows the failure toast.
		if (requestCode == PHOTO_REQUEST_GALLERY && data != null) {
			// Both sources crop into tempFile, which the crop branch decodes.
			crop(data.getData(), Uri.fromFile(tempFile));
		} else if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == RESULT_OK) {
			crop(Uri.fromFile(temFile2), Uri.fromFile(tempFile));
		} else if (requestCode == PHOTO_REQUEST_CUT && data != null) {
			if (bitmap != null) {
				bitmap.recycle();
			}

			bitmap = decodeUriAsBitmap(Uri.fromFile(tempFile));
			my_image.setVisibility(View.VISIBLE);
			my_image.setImage(bitmap);
			
			// After an index change the crop is renamed for the new index, e.g. new_select 0 gives
			// photo0.jpg, and that name is stored.
			if(b_update && new_select >= 0){
				select_choice = new_select;
				editDevice = application.swDevicesList.get(new_select);
				
				PHOTO_FILE_NAME3 = "photo" + new_select + ".jpg";
				temFile3 = new File(PHOTO_FILE_PATH + "/" + PHOTO_FILE_NAME3);
				tempFile.renameTo(temFile3);
				
				editDevice.imagePath = temFile3.getAbsolutePath();
				editDevice.imageName = PHOTO_FILE_NAME3;
				
				// Same flag protocol as saveDb; the record is found by the mac field.
				while (true) {
					if (MyStatics.dbFreeFlag) {
						break;
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				MyStatics.dbFreeFlag = false;
				DBRecord dbOpen = new DBRecord(EditActivity.this);
				dbOpen.open();
				if (imageInfoList != null) {
					imageInfoList.clear();
				}
				imageInfoList = dbOpen.getDeviceNewname(MyStatics.userId, mac);
				if (imageInfoList != null && imageInfoList.size() > 0) {
					Id = imageInfoList.get(0).getId();
					dbOpen.updateDeviceImageName(Id, PHOTO_FILE_NAME3);
				}
				dbOpen.close();
				MyStatics.dbFreeFlag = true;
			}else{
				editDevice.imagePath = tempFile.getAbsolutePath();
				editDevice.imageName = PHOTO_FILE_NAME;
				
				while (true) {
					if (MyStatics.dbFreeFlag) {
						break;
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				MyStatics.dbFreeFlag = false;
				DBRecord dbOpen = new DBRecord(EditActivity.this);
				dbOpen.open();
				if (imageInfoList != null) {
					imageInfoList.clear();
				}
				imageInfoList = dbOpen.getDeviceNewname(MyStatics.userId, mac);
				if (imageInfoList != null && imageInfoList.size() > 0) {
					Id = imageInfoList.get(0).getId();
					dbOpen.updateDeviceImageName(Id, PHOTO_FILE_NAME);
				}
				dbOpen.close();
				MyStatics.dbFreeFlag = true;
			}
			
			// Tells the device screen which index has a new image.
			Intent intent = new Intent(DeviceActivity.ACTION_RefreshImage);
			intent.putExtra(MyBleService.CHOICE, select_choice);
			 
			sendBroadcast(intent);
		} else {
			Toast.makeText(getApplicationContext(), "截取图片失败",
					Toast.LENGTH_SHORT).show();
		}
	
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns the absolute path whether or not the folders could be made.
	 */
	private static String getPath(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }
	
	/**
     * 剪切图片（返回类型为file）
     * 
     * @param uri
     */
    private void crop(Uri uri, Uri cutImgUri) {
        // Requests a square 1:1 crop scaled to 500x500 JPEG. return-data false sends the image to
        // cutImgUri rather than the result intent, so the crop branch decodes it from tempFile.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);
        
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", false);
        
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cutImgUri);
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }
    
    /**
     * Returns null when the file cannot be opened; decodeStream can also yield null for
     * undecodable data.
     */
    public Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(getContentResolver()
                    .openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }
    
    /**
     * Returns the File even when creating it failed.
     */
    private File getFile(String path) {
        File f = new File(path);

        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return f;
    }

	/**
	 * Dismissal needs no action.
	 */
	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
		
	}

	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		// Index 0 is the camera and index 1 the album, in the order given in showActionSheet.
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
	public void onBackPressed() {
	    super.onBackPressed();
	    // Adds the same slide animation as the back button in onClick.
	    finish();
	    overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with regist() in onCreate.
		unregisterReceiver(receiver);
	}
}
