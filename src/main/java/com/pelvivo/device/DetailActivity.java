/*
 * Edits one device slot chosen by the "choice" intent extra, an index into
 * application.swDevicesList. The user can rename the device (saved when the screen pauses),
 * replace its picture by camera or gallery followed by a square crop, or delete it after a
 * confirmation. A registered receiver lets the screen follow its device when the service moves it
 * to another slot index, and refreshes the serial label on connection. Every database write first
 * spins until MyStatics.dbFreeFlag is true, clears it while the DBRecord is open, and sets it back
 * afterwards. Changes are announced with DeviceActivity.ACTION_RefreshImage broadcasts.
 */
package com.pelvivo.device;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.Button;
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

public class DetailActivity extends BaseActivity implements View.OnClickListener,
		ActionSheet.ActionSheetListener {
	MApplication application;
	MySharedPreferences mySharedPreferences;
	/**
	 * Index into swDevicesList and into the per-slot MySharedPreferences; the update broadcast can
	 * move it to another index.
	 */
	int select_choice = 0;
	/**
	 * Read once in onCreate and used as the lookup key for delete and picture updates, while
	 * saveDb reads the address afresh.
	 */
	String mac = "";
	DeviceInfo deviceInfo;
	EditText edit_alias;
	ImageButton btn_select_pic;
	MyImageView image;
	String oldAlias;
	String newAlias;
	Button btn_delete;
	SwDeviceNew editDevice;
	int Id = 0;
	TextView tv_sn;
	IntentFilter filter = null;
	Handler handler = new Handler();
	// 拍照保存
	private String PHOTO_FILE_PATH = getPath(Environment
			.getExternalStorageDirectory() + "/FastWheel/");

	private String PHOTO_FILE_NAME = "";
	private String PHOTO_FILE_NAME2 = "";
	private String PHOTO_FILE_NAME3 = "";
	/**
	 * tempFile receives the crop output, tempFile2 the camera output, and temFile3 is the renamed
	 * crop file used after a slot move.
	 */
	private File tempFile;
	private File tempFile2;
	private File temFile3;
	/**
	 * The bitmap on screen; it is recycled before a cropped picture replaces it.
	 */
	Bitmap bitmap = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		application = (MApplication) this.getApplication();
		select_choice = getIntent().getIntExtra("choice", 0);
		mySharedPreferences = MySharedPreferences
				.getInstance(this, select_choice);
		editDevice = application.swDevicesList.get(select_choice);
		oldAlias = editDevice.alias;
		mac = mySharedPreferences.getBluetoohAddress();
		RelativeLayout btnback = (RelativeLayout) findViewById(R.id.btn_back);
		btnback.setOnClickListener(this);

		btn_select_pic = (ImageButton) findViewById(R.id.btn_select_pic);
		btn_select_pic.setOnClickListener(this);

		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_delete.setOnClickListener(this);

		edit_alias = (EditText) findViewById(R.id.edit_alias);
		edit_alias.setText(oldAlias);

		tv_sn = (TextView) findViewById(R.id.tv_detail_deviceId);
		// A device whose id equals this fixed value is shown with a fixed label instead of its id.
		if (editDevice._id.equals("F0_FastWheel")) {
			tv_sn.setText("iR_RaltaNex");
		} else {
			tv_sn.setText(editDevice._id);
		}
		image = (MyImageView) findViewById(R.id.image);
		image.setNeedRssi(false);
		image.setOnClickListener(this);
		// For choice 2 this gives photo2.jpg for the cropped result and photo2two.jpg for the raw
		// camera shot.
		PHOTO_FILE_NAME = "photo" + select_choice + ".jpg";
		PHOTO_FILE_NAME2 = "photo" + select_choice + "two.jpg";
		// The files are created empty up front so the camera and crop activities have a file URI
		// to write into.
		tempFile = getFile(PHOTO_FILE_PATH + "/" + PHOTO_FILE_NAME);
		tempFile2 = getFile(PHOTO_FILE_PATH + "/" + PHOTO_FILE_NAME2);
		

		// decodeFile returns null when the path can't be read, which the null check below absorbs
		// by keeping the placeholder view.
		if (editDevice.imageName.equals(Utils.Default_imageName)) {
			bitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.default_img);
		} else {
			Log.i("tag", "imagePath_1:" + editDevice.imagePath);
			bitmap = BitmapFactory.decodeFile(editDevice.imagePath);
		}
		if (bitmap != null) {
			image.setImage(bitmap);
		}
		// Paired with unregisterReceiver in onDestroy.
		regist();
	}

	/**
	 * 返回路径
	 * @param path
	 * @return
	 */
	private static String getPath(String path) {
		// If mkdirs fails the absolute path is still returned, pointing at a directory that
		// doesn't exist.
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		return f.getAbsolutePath();
	}

	/**
	 * 创建临时文件
	 * 
	 * @param path
	 * @return
	 */
	private File getFile(String path) {
		// An IOException is only printed; the File is returned whether or not creation succeeded.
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
	 * Filled from broadcasts: b_update becomes true once this screen's slot was moved, and
	 * new_select keeps the target index for later use.
	 */
	int old_select = -1;
	int new_select = -1;
	boolean b_update = false;
	int con_select = -1;

	void regist() {
		filter = new IntentFilter("com.pelvivo.genesis.updatedevice");
		filter.addAction("com.pelvivo.genesis.ACTION_CONNECTED");
		registerReceiver(receiver, filter);
	}
	
	String action = "";
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// When the moved slot is this one the screen follows it; with old 1, new 3 and
			// select_choice 1, select_choice becomes 3.
			if (intent.getAction().equals("com.pelvivo.genesis.updatedevice")) {
				old_select = intent.getIntExtra(MyBleService.OLDDEVICE_UPDATE,
						-1);
				new_select = intent.getIntExtra(MyBleService.NEWDEVICE_UPDATE,
						-1);
				if (old_select == select_choice) {
					select_choice = new_select;
					editDevice = application.swDevicesList.get(select_choice);
					b_update = true;
				}
			}else if (intent.getAction()
					.equals("com.pelvivo.genesis.ACTION_CONNECTED")) {
				// A connection on this slot may have supplied a device id, so the label is
				// recomputed from the refreshed list entry.
				con_select = intent.getIntExtra(MyBleService.CHOICE, -1);
				if (con_select == select_choice) {
					editDevice = application.swDevicesList.get(select_choice);
					if (editDevice._id.equals("F0_FastWheel")) {
						tv_sn.setText("iR_RaltaNex");
					} else {
						tv_sn.setText(editDevice._id);
					}
				}
			}
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// Re-resolves the device from new_select so the alias is written to the slot the device
		// now occupies.
		if (b_update) {
			if (new_select >= 0) {
				select_choice = new_select;
				editDevice = application.swDevicesList.get(select_choice);
			}
		}
		newAlias = edit_alias.getText().toString();
		// The in-memory alias always takes the edited text, but the database is written only for a
		// non-empty, changed name.
		editDevice.alias = newAlias;
		if (newAlias != null && !newAlias.equals("")
				&& !newAlias.equals(oldAlias)) {
			saveDb();
			oldAlias = newAlias;
			// Lets the device list redraw with the new name.
			Intent intent = new Intent(DeviceActivity.ACTION_RefreshImage);
			sendBroadcast(intent);
		}
	}
	
	ArrayList<DeviceInfo> nameInfoList = new ArrayList<DeviceInfo>();
	/**
	 * Takes the first row matching the current user and stored Bluetooth address and renames it;
	 * no matching row means no write.
	 */
	void saveDb() {
		while (!MyStatics.dbFreeFlag) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		MyStatics.dbFreeFlag = false;
		DBRecord dbRecord = new DBRecord(this);
		dbRecord.open();
		String address = mySharedPreferences.getBluetoohAddress();
		nameInfoList = dbRecord.getDeviceNewname(MyStatics.userId, address);
		Log.i("tag", "nameInfoList:size:" + nameInfoList.size());
		if (nameInfoList != null && nameInfoList.size() > 0) {
			deviceInfo = nameInfoList.get(0);
			deviceInfo.setDeviceName(newAlias);
			dbRecord.updateDeviceNewName(deviceInfo.getId(), newAlias);
		}
		dbRecord.close();
		MyStatics.dbFreeFlag = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			break;
		case R.id.btn_select_pic:
			// The theme is switched before the sheet is built so the sheet picks up that style.
			setTheme(R.style.ActionSheetStyleIOS7);
			showActionSheet();
			break;
		case R.id.btn_delete:
			deleteSafeCard();
			break;
		default:
			break;
		}

	}

	private void deleteSafeCard() {// 删除设备
		// Confirmation dialog: cancel only dismisses, OK deletes the device and leaves the screen.
		final MyDialog dialog = new MyDialog(this);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.caution);
		dialog.setContent(R.string.sure_to_delete);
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
				if (application.swDevicesList != null) {
					// The row is removed first, then the slot is reset to default alias and
					// picture, empty id, and a cleared saved address, so the list shows the slot
					// as empty.
					delectDevice();
					editDevice.remove();
					editDevice.setDeviceStatus(0);
					editDevice.alias = getString(R.string.alias);
					editDevice.imageName = Utils.Default_imageName;
					editDevice.imagePath = "";
					editDevice._id = "";
					mySharedPreferences.saveBluetoohAddress("");

				}
				Intent intent = new Intent(DeviceActivity.ACTION_RefreshImage);
				// The slot index tells the receiver which entry to redraw.
				intent.putExtra(MyBleService.CHOICE, select_choice);
				sendBroadcast(intent);
				// Closes the devices-info screen as well, then this screen goes back.
				Intent intent2 = new Intent(DeviceInfosActivity.DEVICEINFOSEXITT);// 发关闭更多设备的ACTION
				sendBroadcast(intent2);
				onBackPressed();
			}
		});
		dialog.show();

	}

	/**
	 * Deletes the first row for the current user and the mac captured in onCreate, using the same
	 * busy-flag protocol as saveDb.
	 */
	void delectDevice() {
		while (!MyStatics.dbFreeFlag) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		MyStatics.dbFreeFlag = false;
		DBRecord dbRecord = new DBRecord(this);
		dbRecord.open();
		ArrayList<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();
		deviceInfoList = dbRecord.getDeviceNewname(MyStatics.userId, mac);
		if (deviceInfoList != null && deviceInfoList.size() > 0) {
			dbRecord.delectDeviceInfos(deviceInfoList.get(0));
		}
		dbRecord.close();
		MyStatics.dbFreeFlag = true;
	}

	/**
	 * Request codes that route results in onActivityResult.
	 */
	private static final int PHOTO_REQUEST_CAMERA = 1;// 拍照请求
	private static final int PHOTO_REQUEST_GALLERY = 2;// 相册请求
	private static final int PHOTO_REQUEST_CUT = 3;// 结果

	@SuppressLint("NewApi")
	public void showActionSheet() {
		ActionSheet.createBuilder(this, getFragmentManager())
				.setCancelButtonTitle(R.string.cancel)
				.setOtherButtonTitles(getString(R.string.take_photo),
						getString(R.string.from_album))
				.setCancelableOnTouchOutside(true).setListener(this).show();
	}

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
	}

	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		// Index 0 is the take-photo button and 1 is the album button, in the order given to
		// setOtherButtonTitles.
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

	private void gallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
	}

	private void camera() {
		// Without external storage nothing is launched; with it, the camera writes its full-size
		// shot into tempFile2.
		if (Utils.hasSdcard()) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile2));
			startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Flow: gallery or camera result goes to crop with tempFile as output, and the crop result
		// is decoded and saved. Any other case, including a cancelled camera or crop, shows a
		// failure toast.
		if (requestCode == PHOTO_REQUEST_GALLERY && data != null) {
			crop(data.getData(), Uri.fromFile(tempFile));
		} else if (requestCode == PHOTO_REQUEST_CAMERA
				&& resultCode == Activity.RESULT_OK) {
			crop(Uri.fromFile(tempFile2), Uri.fromFile(tempFile));
		} else if (requestCode == PHOTO_REQUEST_CUT && data != null) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			bitmap = decodeUriAsBitmap(Uri.fromFile(tempFile));
			image.setImage(bitmap);
			Log.i("tag", "imagePath1:" + editDevice.imagePath);
			// If the slot moved, the crop file is renamed to match the new index, e.g. new_select
			// 3 gives photo3.jpg, and that name is stored for the device.
			if (b_update && new_select >= 0) {
				select_choice = new_select;
				editDevice = application.swDevicesList.get(new_select);
				PHOTO_FILE_NAME3 = "photo" + new_select + ".jpg";
				temFile3 = new File(PHOTO_FILE_PATH + "/" + PHOTO_FILE_NAME3);
				tempFile.renameTo(temFile3);
				editDevice.imagePath = temFile3.getAbsolutePath();
				editDevice.imageName = PHOTO_FILE_NAME3;
				// Same busy-flag wait as saveDb before opening the database.
				while (!MyStatics.dbFreeFlag) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				MyStatics.dbFreeFlag = false;
				DBRecord dbRecord = new DBRecord(this);
				dbRecord.open();
				ArrayList<DeviceInfo> deviceInfoList = dbRecord.getDeviceNewname(
						MyStatics.userId, mac);
				if (deviceInfoList != null && deviceInfoList.size() > 0) {
					Id = deviceInfoList.get(0).getId();
					dbRecord.updateDeviceImageName(Id, PHOTO_FILE_NAME3);
				}
				dbRecord.close();
				MyStatics.dbFreeFlag = true;
			} else {
				// Unmoved slot: the crop file keeps its name and only the row's image name is
				// updated.
				editDevice.imagePath = tempFile.getAbsolutePath();
				Log.i("tag", "imagePath2:" + editDevice.imagePath + " :mac :"
						+ mac);
				editDevice.imageName = PHOTO_FILE_NAME;
				while (!MyStatics.dbFreeFlag) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				MyStatics.dbFreeFlag = false;
				DBRecord dbRecord = new DBRecord(this);
				dbRecord.open();
				ArrayList<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();
				deviceInfoList = dbRecord.getDeviceNewname(MyStatics.userId, mac);
				if (deviceInfoList != null && deviceInfoList.size() > 0) {
					Id = deviceInfoList.get(0).getId();
					dbRecord.updateDeviceImageName(Id, PHOTO_FILE_NAME);
				}
				dbRecord.close();
				MyStatics.dbFreeFlag = true;
			}
			// Tells the list to reload the picture for this slot index.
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
	 * 裁切图片
	 * 
	 * @param uri
	 */
	private void crop(Uri uri, Uri cutImgUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// Asks for a 1:1 crop scaled to 500 by 500 JPEG, written to cutImgUri; return-data false
		// means the picture arrives through that file rather than in the result intent.
		intent.putExtra("crop", "true");
		// aspectX aspectY 宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 裁剪图片宽高
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		intent.putExtra("outputFormat", "JPEG");// 返回格式
		intent.putExtra("noFaceDetection", true); // 取消人脸识别
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cutImgUri);
		intent.putExtra("return-data", false);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	/**
	 * 将uri转为Bitmap
	 * 
	 * @param uri
	 * @return 读取失败则返回空
	 */
	public Bitmap decodeUriAsBitmap(Uri uri) {
		// Returns null when the URI can't be opened; decodeStream also gives null for data it
		// can't decode.
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	@Override
	public void onBackPressed() {
		// Adds the same slide-out animation the back button uses.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches regist() so the receiver doesn't outlive the activity.
		unregisterReceiver(receiver);
	}
}
