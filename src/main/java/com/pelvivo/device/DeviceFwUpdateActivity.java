/*
 * Lets the user pick a server firmware image for one BLE device from application.swDevicesList and
 * push it to that device over the air, showing progress in a ring view. onCreate fetches the
 * version list for the device's hardware version, or first reads the program state and waits for
 * an ACTION_OAD_FOM broadcast or a 10-second fallback. A row's update button arms a 15-minute
 * watchdog and calls startOad, which downloads one or two image files if they are not cached and
 * passes them to device.startOAD. Progress, failure, disconnect and rejection arrive as broadcasts
 * filtered by device index, and each ending removes the watchdog and shows a dialog. The static
 * isOAD flag blocks a second update and back navigation while one runs.
 */
package com.pelvivo.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.raltanex.MApplication;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.service.MyBleService;
import com.pelvivo.util.MyStatics;
import com.pelvivo.util.UpdateVersion;
import com.pelvivo.util.Utils;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog2;
import com.pelvivo.view.RoundProgressView;
import com.pelvivo.xiaoyi.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFwUpdateActivity extends BaseActivity implements
		OnClickListener {
	TextView tv_fw_h, tv_fw_s;
	MApplication application;
	RelativeLayout back_Layout;
	RoundProgressView progress_view;
	ListView listView;
	SwDeviceNew device;
	IntentFilter filter;
	/**
	 * Static, so it is shared by every instance of this activity. Set when an update button starts
	 * an update; cleared by the OK of the fail and success dialogs and by onDestroy.
	 */
	public static boolean isOAD = false;
	/**
	 * Index into application.swDevicesList. It is also compared with each broadcast's
	 * MyBleService.CHOICE extra, so events for other devices are ignored.
	 */
	int select_choice = 0;
	/**
	 * Fallback posted 10 s after a program-state read. An ACTION_OAD_FOM broadcast for this device
	 * removes it first. If hVersion still arrived, the list is fetched; otherwise the caution
	 * dialog's OK closes the activity.
	 */
	Runnable checkGetFwRunnable = new Runnable() {
		@Override
		public void run() {
			if (dialog2 != null) {
				dialog2.cancel();
			}
			if (device.hVersion != null && !device.hVersion.equals("")) {
				getAllFirmware();
			} else {
				showCautionDialog("设备硬件版本获取失败，请重试");
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_device_fwupdate);
		application = (MApplication) getApplication();
		tv_fw_h = (TextView) findViewById(R.id.tv_fw_h);
		tv_fw_s = (TextView) findViewById(R.id.tv_fw_s);
		progress_view = (RoundProgressView) findViewById(R.id.device_update_progress);
		back_Layout = (RelativeLayout) findViewById(R.id.device_update_back);
		back_Layout.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.device_update_listview);
		listView.setAdapter(updateAdapter);

		// A missing extra defaults to 0, the first device in the list.
		select_choice = getIntent().getIntExtra("choice", 0);
		device = application.swDevicesList.get(select_choice);
		// Concatenating with "" turns a null version into the text "null".
		tv_fw_h.setText(device.hVersion + "");
		tv_fw_s.setText(device.sVersion + "");
		// Registered before readProgramState is issued below, so the ACTION_OAD_FOM broadcast can
		// reach the receiver.
		registReceiver();
		if (!MyStatics.hasNetwork(this)) {
			showCautionDialog(getString(R.string.foot_map_no_net));
		} else {
			// A programState of -94 only adds a warning; the version fetch below still runs.
			if (device.programState == -94) {
				showOADCautionDialog(getString(R.string.oad_update_fail_caution));
			}

			// The server query needs the hardware version. Without it, the program state is read
			// and a non-cancelable spinner waits for ACTION_OAD_FOM or checkGetFwRunnable.
			if (device.hVersion != null && !device.hVersion.equals("")) {
				getAllFirmware();
			} else {
				device.readProgramState();
				dialog2 = new MyProgressDialog2(this);
				dialog2.setCancelable(false);
				dialog2.show();
				handler.postDelayed(checkGetFwRunnable, 10 * 1000);
			}
		}
		Log.i("tag", "device.sVersion:" + device.sVersion + "device.hVersion:"
				+ device.hVersion);
	}

	/**
	 * Used for fatal states (no network, no hardware version). Unlike the OAD dialogs, its OK also
	 * closes the activity with the slide-back animation.
	 */
	void showCautionDialog(String message) {
		final MyDialog myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(message);
		myDialog.setLeftButtonText(getText(R.string.ok));
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				DeviceFwUpdateActivity.this.finish();
				overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			}
		});

		myDialog.show();
	}

	/**
	 * One receiver covers six actions; onDestroy unregisters it.
	 */
	void registReceiver() {
		filter = new IntentFilter("com.pelvivo.genesis.ACTION_OAD_PROGRESS");
		filter.addAction("com.pelvivo.genesis.ACTION_OAD_FAIL");
		filter.addAction("com.pelvivo.genesis.ACTION_DISCONNECTED");
		filter.addAction("com.pelvivo.genesis.ACTION_OAD_FOM");
		filter.addAction("com.pelvivo.genesis.get_c");
		filter.addAction("com.pelvivo.genesis.ACTION_OAD_Rejected");
		registerReceiver(receiver, filter);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.device_update_back:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	/**
	 * State shared by the receiver, the adapter's button and the dialogs: the last progress value,
	 * the last action, the dialog text, and whether the success dialog was already shown.
	 */
	int progress = 0;
	int get_select = 0;
	String action = "";
	String oadMessage = "";
	boolean progressDone = false;

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives -1, which matches no list index, so such a broadcast is
			// ignored.
			get_select = intent.getIntExtra(MyBleService.CHOICE, -1);
			action = intent.getAction();

			if (action.equals("com.pelvivo.genesis.ACTION_OAD_PROGRESS")) {
				if (get_select == select_choice) {
					progress = intent.getIntExtra(MyBleService.PROGRESS, -1);
					if (progress >= 0) {
						// The spinner opened by startOad is closed only on a progress value of
						// exactly 13; other values leave it up.
						if (progress == 13 && dialog2 != null) {
							dialog2.cancel();
						}
						progress_view.setProgress(progress);
						// The success dialog appears once per run. For 99, 100, 100 the dialog
						// shows on the first 100 and the second is skipped. Any value other than
						// 100 resets the flag.
						if (progress == 100 && !progressDone) {
							progressDone = true;
							Log.i("tag", "progress:" + progress);
							handler.removeCallbacks(checkOADIsSuccessRunnable);
							oadMessage = getString(R.string.device_oad_success);
							showOADSuccessDialog(oadMessage);
						} else {
							progressDone = false;
						}
					}
				}
			} else if (action.equals("com.pelvivo.genesis.ACTION_OAD_FAIL")) {
				if (get_select == select_choice) {
					progress = 0;
					progress_view.setProgress(progress);
					if (dialog2 != null) {
						dialog2.cancel();
					}
					device.stopOAD();
					// Clearing sVersion stops startOad's equality check from rejecting a retry. A
					// device at "1.2" that fails becomes "", so choosing "1.2" again is not "no
					// update".
					device.sVersion = "";
					handler.removeCallbacks(checkOADIsSuccessRunnable);
					oadMessage = getString(R.string.device_oad_fail);
					showOADSuccessDialog(oadMessage);
				}
			}

			else if (action.equals("com.pelvivo.genesis.ACTION_DISCONNECTED")) {
				if (get_select == select_choice) {
					// A disconnect counts as failure only while isOAD is set and progress is still
					// below 100. After 100 is reached it is ignored.
					if (isOAD && progress >= 0 && progress < 100) {
						progress = 0;
						progress_view.setProgress(progress);
						if (dialog2 != null) {
							dialog2.cancel();
						}
						device.stopOAD();
						device.sVersion = "";
						handler.removeCallbacks(checkOADIsSuccessRunnable);
						oadMessage = getString(R.string.device_oad_fail);
						showOADSuccessDialog(oadMessage);
					}
				}
			}

			else if (action.equals("com.pelvivo.genesis.ACTION_OAD_FOM")) {
				if (get_select == select_choice) {
					// Versions are re-read from the device object. The 10-second fallback is
					// removed before the list is fetched, so the list is not fetched twice.
					tv_fw_h.setText(device.hVersion + "");
					tv_fw_s.setText(device.sVersion + "");
					if (dialog2 != null) {
						dialog2.cancel();
					}
					handler.removeCallbacks(checkGetFwRunnable);
					getAllFirmware();
				}
			} else if (action.equals("com.pelvivo.genesis.get_c")) {
				if (get_select == select_choice) {
					// Only warns; the update is not stopped and isOAD stays set.
					showOADCautionDialog(getString(R.string.device_oad_fail_reset));
				}
			} else if (action.equals("com.pelvivo.genesis.ACTION_OAD_Rejected")) {
				if (get_select == select_choice) {
					// The watchdog is removed at once. The OK stops the update and finishes
					// without clearing isOAD, which onDestroy then resets.
					handler.removeCallbacks(checkOADIsSuccessRunnable);
					final MyDialog dialog = new MyDialog(DeviceFwUpdateActivity.this);
					dialog.setTitle(R.string.caution);
					dialog.setContent(getText(R.string.oad_rejected));
					dialog.setLeftButtonText(getText(R.string.ok));
					dialog.setCancelable(false);
					dialog.getLeftButton().setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									device.stopOAD();
									finish();
									dialog.dismiss();
								}
							});
					dialog.show();

				}
			}

		}
	};

	/**
	 * Filled by getAllFirmware's callback and read by the adapter. A row's position indexes this
	 * list directly.
	 */
	List<UpdateVersion> versionList = new ArrayList<UpdateVersion>();
	BaseAdapter updateAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return versionList == null ? 0 : versionList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId are placeholders. getView reads versionList itself.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates a row once and keeps its views in a tag holder. Recycled rows reuse that
			// holder instead of calling findViewById again.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.list_item_updateinfo, null);
				viewHolder = new ViewHolder();
				viewHolder.tv_sversion = (TextView) convertView
						.findViewById(R.id.tv_sversion);
				viewHolder.tv_note = (TextView) convertView
						.findViewById(R.id.tv_note);
				viewHolder.btn_update = (Button) convertView
						.findViewById(R.id.btn_update_fw);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.tv_note.setText(versionList.get(position).desc);
			viewHolder.tv_sversion.setText(versionList.get(position).sversion
					+ "");
			Log.i("tag", "versionList:" + versionList.get(position).sversion);
			// The listener is set again on every bind, so a recycled row's button captures the
			// current position.
			viewHolder.btn_update.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Presses are ignored while isOAD is set. The 900000 ms watchdog is armed
					// before startOad, so each early exit in startOad must remove it, and those
					// exits do.
					if (!isOAD) {
						if (device.isConnected()) {
							isOAD = true;
							progressDone = false;
							handler.postDelayed(checkOADIsSuccessRunnable,
									15 * 60 * 1000);
							startOad(position);
						} else {
							oadMessage = getString(R.string.oad_not_connected);
							showOADFailDialog(oadMessage);
						}
					}

				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView tv_sversion, tv_note;
			Button btn_update;
		}
	};
	MyProgressDialog2 dialog2 = null;
	/**
	 * Handles results of the version fetch: 1 closes the spinner and redraws the list, 2 only
	 * closes the spinner, 3 closes it and reports a load failure.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (dialog2 != null) {
					dialog2.cancel();
				}
				updateAdapter.notifyDataSetChanged();

				break;
			case 2:
				if (dialog2 != null) {
					dialog2.cancel();
				}

				break;
			case 3:
				if (dialog2 != null) {
					dialog2.cancel();
				}
				oadMessage = getString(R.string.device_oad_load_fail);
				showOADFailDialog(oadMessage);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs when no terminal broadcast arrived within 15 minutes of the button press. It does the
	 * same cleanup as ACTION_OAD_FAIL and reports failure through the success dialog, whose OK
	 * closes the screen.
	 */
	Runnable checkOADIsSuccessRunnable = new Runnable() {
		@Override
		public void run() {
			if (dialog2 != null) {
				dialog2.cancel();
			}
			device.stopOAD();
			device.sVersion = "";
			oadMessage = getString(R.string.device_oad_fail);
			showOADSuccessDialog(oadMessage);
		}
	};

	/**
	 * Clears the list, then sends a GET with a 15000 ms timeout. The body must be a JSON array
	 * whose objects each have desc, sversion, downloadURL, downloadURL_2 and hversion. If a key is
	 * missing, getString throws; the exception is only printed, rows parsed before it stay in the
	 * list, and message 1 is not sent. An empty array sends no message.
	 */
	private void getAllFirmware() {
		versionList.clear();

		// hVersion is appended as the hversion query parameter without URL encoding.
		String url = MyStatics.server("http://firmware-server.example:8800") + "/beibaoshi/index.php?hversion=" + device.hVersion;
		RequestParams params = new RequestParams();
		HttpUtils httpUtils = new HttpUtils(15000);
		httpUtils.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String msg) {
						Log.e("tag", " 下载fail" + msg);
						// Network failure goes through message 3, which closes the spinner and
						// shows the load-failure dialog.
						handler.sendEmptyMessage(3);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.e("tag", " 下载sucess"
								+ responseInfo.result.toString());
						try {
							JSONArray jsonArray = new JSONArray(
									responseInfo.result.toString());
							if (jsonArray != null && jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject = jsonArray
											.getJSONObject(i);
									UpdateVersion updateVersion = new UpdateVersion();
									updateVersion.desc = jsonObject
											.getString("desc");
									updateVersion.sversion = jsonObject
											.getString("sversion");
									updateVersion.url = jsonObject
											.getString("downloadURL");
									updateVersion.url_2 = jsonObject
											.getString("downloadURL_2");
									updateVersion.hversion = jsonObject
											.getString("hversion");
									versionList.add(updateVersion);
								}
								handler.sendEmptyMessage(1);
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				});
	}

	/**
	 * Opens a cancelable spinner and takes one of three branches. If the chosen version equals the
	 * device's current software version, there is no update. If url_2 is non-empty, two images are
	 * used. Otherwise one image is used after an isSupportVersion check on its hardware version.
	 */
	void startOad(final int position) {
		dialog2 = new MyProgressDialog2(this);
		dialog2.setCancelable(true);
		dialog2.show();
		final UpdateVersion version = versionList.get(position);
		if (version.sversion.equals(device.sVersion)) {
			if (dialog2 != null) {
				dialog2.cancel();
			}
			handler.removeCallbacks(checkOADIsSuccessRunnable);
			oadMessage = getString(R.string.device_oad_no_update);
			showOADFailDialog(oadMessage);
		} else if (versionList.get(position).url_2 != null
				&& !versionList.get(position).url_2.equals("")) {
			// 表示使用双版本
			if (version.isDownload(this) && version.isDownload_2(this)) {
				Log.e("", " 已下载，进行OAD");
				// Every startOAD call in this method is preceded by setting OAD_STEP to 0.
				device.OAD_STEP = 0;
				device.startOAD(
						Utils.loadFile(version.getFilePath(this)),
						Utils.loadFile(version.getFilePath2(this)));
			} else {
				Log.e("", " version.url:" + version.url);
				// Image downloads use a 5000 ms timeout, shorter than the list fetch.
				final HttpUtils httpUtils = new HttpUtils(5000);
				httpUtils.download(version.url, version.getFilePath(this),
						false, true, new RequestCallBack<File>() {
							public void onSuccess(ResponseInfo<File> info) {
								Log.e("", "zhu  下载成功, ");
								httpUtils.download(version.url_2,
										version.getFilePath2(DeviceFwUpdateActivity.this),
										false, true,
										new RequestCallBack<File>() {
											public void onSuccess(
													ResponseInfo<File> fileInfo) {
												Log.e("", " cong 下载成功,进行OAD");
												device.OAD_STEP = 0;
												device.startOAD(
														Utils.loadFile(version
																.getFilePath(DeviceFwUpdateActivity.this)),
														Utils.loadFile(version
																.getFilePath2(DeviceFwUpdateActivity.this)));

											}

											public void onFailure(
													HttpException exception,
													String msg) {
												Log.i("tag",
														"从下载失败:" + msg);
												if (dialog2 != null) {
													dialog2.cancel();
												}
												handler.removeCallbacks(checkOADIsSuccessRunnable);
												oadMessage = getString(
														R.string.device_oad_load_fail)
														.toString();
												showOADFailDialog(oadMessage);

											}

										});
							}

							public void onFailure(HttpException exception,
									String msg) {
								Log.i("tag", "主下载失败:" + msg);
								if (dialog2 != null) {
									dialog2.cancel();
								}
								handler.removeCallbacks(checkOADIsSuccessRunnable);
								oadMessage = getString(
										R.string.device_oad_load_fail)
										.toString();
								showOADFailDialog(oadMessage);
							}
						});

			}

		} else {
			// With one image, a cached file is used directly. The same isSupportVersion check runs
			// before startOAD whether the file was cached or just downloaded, and startOAD gets
			// null for the second image.
			if (version.isDownload(this)) {
				Log.e("", " 已下载，进行OAD");
				if (device.isSupportVersion(version.hversion)) {
					device.OAD_STEP = 0;
					device.startOAD(Utils.loadFile(version.getFilePath(this)),
							null);
				} else {
					if (dialog2 != null) {
						dialog2.cancel();
					}
					handler.removeCallbacks(checkOADIsSuccessRunnable);
					// An unsupported hardware version ends the attempt through the fail dialog,
					// whose OK clears isOAD so another row can be tried.
					oadMessage = getString(R.string.device_oad_false_use);
					showOADFailDialog(oadMessage);
				}

			} else {
				Log.e("", " version.url:" + version.url);
				final HttpUtils httpUtils = new HttpUtils(5000);
				httpUtils.download(version.url, version.getFilePath(this),
						false, true, new RequestCallBack<File>() {

							public void onSuccess(ResponseInfo<File> info) {
								Log.e("", "下载成功,进行OAD");
								if (device.isSupportVersion(version.hversion)) {
									Log.e("", "下载成功,进行OAD2");
									device.OAD_STEP = 0;
									device.startOAD(Utils
											.loadFile(version
													.getFilePath(DeviceFwUpdateActivity.this)),
											null);
								} else {
									if (dialog2 != null) {
										dialog2.cancel();
									}
									handler.removeCallbacks(checkOADIsSuccessRunnable);
									oadMessage = getString(
											R.string.device_oad_false_use)
											.toString();
									showOADFailDialog(oadMessage);
								}
							}

							public void onFailure(HttpException exception,
									String msg) {

								if (dialog2 != null) {
									dialog2.cancel();
								}
								handler.removeCallbacks(checkOADIsSuccessRunnable);
								oadMessage = getString(
										R.string.device_oad_load_fail)
										.toString();
								showOADFailDialog(oadMessage);
							}
						});

			}

		}
	}

	/**
	 * Shared by the three OAD dialogs. Each cancels the previous one before replacing it, so only
	 * one shows at a time, and onDestroy cancels whichever is current.
	 */
	MyDialog myDialog = null;

	/**
	 * Its OK clears isOAD and dismisses, leaving the activity open so the user can retry.
	 */
	void showOADFailDialog(String message) {
		if (myDialog != null) {
			myDialog.cancel();
		}
		myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(message);
		myDialog.setLeftButtonText(getText(R.string.ok));
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isOAD = false;
				myDialog.dismiss();

			}
		});
		myDialog.show();

	}

	/**
	 * Its OK only dismisses; isOAD and the running update are left as they were.
	 */
	void showOADCautionDialog(String message) {
		if (myDialog != null) {
			myDialog.cancel();
		}
		myDialog = new MyDialog(this);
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
	 * Shows success and failure results alike. Its OK clears isOAD, broadcasts
	 * DeviceInfosActivity.DEVICEINFOSEXITT and closes this screen.
	 */
	void showOADSuccessDialog(String message) {
		if (myDialog != null) {
			myDialog.cancel();
		}
		myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(message);
		myDialog.setLeftButtonText(getText(R.string.ok));
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isOAD = false;
				myDialog.dismiss();
				Intent intent = new Intent(DeviceInfosActivity.DEVICEINFOSEXITT);
				sendBroadcast(intent);
				DeviceFwUpdateActivity.this.finish();
				overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			}
		});
		myDialog.show();

	}

	@Override
	public void onBackPressed() {
		// While an update runs, back shows a warning instead of leaving. That dialog's OK clears
		// isOAD, so the next back press leaves.
		if (isOAD) {
			showOADFailDialog(getString(R.string.oad_caution_content));
		} else {
			super.onBackPressed();
			finish();
		}

	}

	@Override
	protected void onDestroy() {
		// Removes both pending runnables so neither touches the device or dialogs after
		// destruction. It then sets the sleep interval to 35, stops any update, resets the static
		// flag and unregisters the receiver from onCreate.
		super.onDestroy();
		if (myDialog != null) {
			myDialog.cancel();
		}
		handler.removeCallbacks(checkOADIsSuccessRunnable);
		handler.removeCallbacks(checkGetFwRunnable);
		device.setSleepInterval(35);
		device.stopOAD();
		isOAD = false;
		unregisterReceiver(receiver);
	}

}
