/*
 * Runs a firmware update for a connected Bluetooth device. It fetches the firmware versions for
 * the device's hardware version from an update server, lists them, downloads the chosen image to
 * external storage, then streams it to the device through the panel activity's ExternalTxxx
 * method. Progress is held as a string in OAD_State and advanced by the broadcast receiver as
 * reply chunks arrive: NULL, OADStart, OADStart_END, OADBatch_FRIST, OADBatch_FINISH, OADEnd,
 * SUCCESS. A one-second timer counts retries in Trytimers while pages are being sent. The receiver
 * is registered in onResume and removed in onPause, and the timer is cancelled in onPause and
 * restarted in onResume.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivo.raltanex.MainActivity;
import com.pelvivo.util.MyStatics;
import com.pelvivo.view.BatteryView;
import com.pelvivo.xiaoyi.R;
import com.raltanex.bluetooth.OADDataManager;
import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.DigitalTrans;
import com.raltanex.util.HttpIo;
import com.raltanex.util.PhoneCallBack;
import com.raltanex.util.UpdateVersion;
import com.raltanex.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFirmwareUpdateActivity extends Activity {
	private static final String TAG = "RaltaNex";
	private String HardwareVersion;
	private String SN;
	private String SoftwareVersion;

	/**
	 * Hex text from data chunks, gathered across broadcasts until a frame or an expected marker is
	 * found, then reset to an empty string.
	 */
	private String stringReceiveBuffer;
	/**
	 * "NULL" and "SUCCESS" count as idle. In any other state a disconnect ends the app after a
	 * dialog, and leaving the screen asks for confirmation.
	 */
	private String OAD_State = "NULL";
	/**
	 * The whole downloaded image, sent in 128-byte pages. oadBytesPage is the index of the last
	 * page, not the page count.
	 */
	private byte[] oadBytes;
	private int oadBytesPage;
	private String newFilename;
	private Timer timer;
	private BatteryView device_update_progress;
	private Button btn_current_update;
	private Date startDate;
	private Date endDate;
	/**
	 * A page is resent on a repeat request only while Trytimers is at most this value. The timer
	 * also raises Trytimers once per second.
	 */
	private int OADBatch_TryTimes = 4;
	private int OADBatchIndex = 0;
	private int Trytimers = 0;

	/**
	 * Runs on the main thread, so every state change and view update here happens there, in the
	 * same order as the chunks arrive.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				// A disconnect while idle is ignored. In the middle of an update, the dialog's OK
				// closes this activity and the panel activity and exits the process.
				if (OAD_State.equals("SUCCESS") || OAD_State.equals("NULL")) {

				} else {
					AlertDialog.Builder normalDialog = new AlertDialog.Builder(DeviceFirmwareUpdateActivity.this);
					normalDialog.setTitle(getResources().getString(R.string.Notice));
					normalDialog.setMessage(getResources().getString(R.string.Disconnected));
					normalDialog.setPositiveButton(getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									FinishCurrentAndPanelActivity();

								}
							});
					normalDialog.show();
				}

			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
				Log.d(TAG, data + "发现一个数据包：");
				if (stringReceiveBuffer != "" && stringReceiveBuffer != null)
					stringReceiveBuffer += data;
				else
					stringReceiveBuffer = data;
				// Finds the first frame that starts with AA and ends with AC, matching whole byte
				// pairs lazily and ignoring case. The leading .*? and trailing .* let matches()
				// accept text around the frame, and that text is dropped when the buffer is
				// cleared. For example, "12AA0301A50158ACFF" yields "AA0301A50158AC".
				Pattern p = Pattern.compile(".*?(AA(?:\\w{2})*?AC).*", Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(stringReceiveBuffer);
				if (m.matches()) {
					stringReceiveBuffer = "";
					String stringReceiveOK = m.group(1);
					Log.d(TAG, stringReceiveOK + "发现一个有效数据包：");
					// RXD acts only on one exact frame. Any other frame is consumed here and has
					// no effect.
					RXD(stringReceiveOK);
					((TextView) findViewById(R.id.tv_debug)).setText(OAD_State);
				} else {

					if (OAD_State.equals("OADStart")) {
						((TextView) findViewById(R.id.tv_debug)).setText(OAD_State + "/" + stringReceiveBuffer);
						// Once the buffer holds "0643" anywhere, the handshake is done. The first
						// page is not sent yet: that waits for the next chunk, in the OADStart_END
						// branch.
						p = Pattern.compile(".*0643.*", Pattern.CASE_INSENSITIVE);
						m = p.matcher(stringReceiveBuffer);
						if (m.matches()) {
							OAD_State = "OADStart_END";
							stringReceiveBuffer = "";
						} else {
							// Tests only the latest chunk, not the buffer. A chunk of "43" sends
							// the 133-byte first frame, built from a file name and the image
							// length as decimal text, as hex split into 40-character pieces with a
							// 20 ms gap between them.
							if (data.equalsIgnoreCase("43")) {
								device_update_progress.updateBattery(30);
								Log.d(TAG, "第一步先由接收方，发送一个字符'C'  送第一帧数据包，内容如下：SOH 00 FF Foo.c NUL[123] CRC CRC");
								int byteSize = 133;
								String String_bytes = DigitalTrans.bytes2HexString(OADDataManager.getFirstFrame("MaBoardAES_x.bin", oadBytes.length + "", byteSize));
								Log.d(TAG, "发送开始     第一帧数据包" + String_bytes);
								List<String> List_g = Util.getStrList(String_bytes, 40);
								for (int i = 0; i < List_g.size(); i++) {
									String sub_action = List_g.get(i);
									Util.delay(20);
									DevicePanelActivity.getDevicePanelActivity().ExternalTxxx(sub_action);
									Log.d(TAG, i + " sub data : " + sub_action);
								}
								Log.d(TAG, "发送完成     第一帧数据包");
								return;
							} else if (data.equalsIgnoreCase("FE")) {
								((TextView) findViewById(R.id.tv_debug)).setText(OAD_State + "/ Error: Find return 0xFE");
								new Handler().postDelayed(new Runnable() {
									public void run() {
										DevicePanelActivity.getDevicePanelActivity().ExternalTxxx(BluetoothDataPacket.Pack("03 A5 01"));
									}
								}, 2000);

							}
						}

					} else if (OAD_State.equals("OADStart_END")) {

						// Any chunk arriving in this state starts page 0. The increment counts
						// that first send against the retry limit.
						device_update_progress.updateBattery(50);

						stringReceiveBuffer = "";
						Log.d(TAG, "准备发送数据包  第一包");
						OAD_State = "OADBatch_FRIST";
						stringReceiveBuffer = "";
						((TextView) findViewById(R.id.tv_debug)).setText(OAD_State);
						OADBatchIndex = 0;
						Trytimers++;
						sendOADBatch(OADBatchIndex);
						Util.delay(20);
					} else {
						// "06" moves to the next page and clears the retry count, and "43" resends
						// the current page. Other chunks in this state fall to the checks below.
						if ((data.equalsIgnoreCase("06") || data.equalsIgnoreCase("43")) && OAD_State.equals("OADBatch_FRIST")) {
							if(data.equalsIgnoreCase("06"))
							{
								OADBatchIndex++;
								Trytimers = 0;
							}
							// The comparison is <= because oadBytesPage is the last index. After
							// the last page is acknowledged, the index is oadBytesPage + 1 and the
							// state moves to finish without sending.
							if (OADBatchIndex <= oadBytesPage) {
								stringReceiveBuffer = "";
								((TextView) findViewById(R.id.tv_debug)).setText(OAD_State + ":" + OADBatchIndex + "/" + oadBytesPage + " Trytimers:" + String.valueOf(Trytimers));
								// Past the limit nothing is resent here. The timer keeps counting
								// and restarts the whole transfer when Trytimers reaches 20.
								if (Trytimers <= OADBatch_TryTimes) {
									Trytimers++;
									sendOADBatch(OADBatchIndex);
								}
								// Maps the page index onto 50–100 with integer division. For
								// example, index 1 with oadBytesPage 4 gives 1*50/4 + 50 = 62.
								device_update_progress.updateBattery(OADBatchIndex * 50 / oadBytesPage + 50);

							} else {
								OAD_State = "OADBatch_FINISH";
								((TextView) findViewById(R.id.tv_debug)).setText(OAD_State);
							}

						} else {
							// The buffer is not cleared here, so replies pile up until "0643"
							// appears. "04" is sent for every chunk, including the one that
							// completes the match.
							if (OAD_State.equals("OADBatch_FINISH")) {

								p = Pattern.compile(".*0643.*", Pattern.CASE_INSENSITIVE);
								m = p.matcher(stringReceiveBuffer);
								if (m.matches()) {
									OAD_State = "OADEnd";
									stringReceiveBuffer = "";
									((TextView) findViewById(R.id.tv_debug)).setText(OAD_State + ":" + OADBatchIndex + "/" + oadBytesPage + " Trytimers:" + String.valueOf(Trytimers));
								}
								// Sent as bare hex, without BluetoothDataPacket.Pack.
								DevicePanelActivity.getDevicePanelActivity().ExternalTxxx("04");
								Util.delay(100);

							} else if (OAD_State.equals("OADEnd")) {

								// Accepts any buffer containing a '0' character. The elapsed time
								// comes from startDate, set when the user confirmed the update;
								// for example, a difference of 95400 ms shows as 95 s.
								p = Pattern.compile(".*0.*", Pattern.CASE_INSENSITIVE);
								m = p.matcher(stringReceiveBuffer);
								if (m.matches()) {
									OAD_State = "SUCCESS";
									endDate = new Date(System.currentTimeMillis());
									long diff = endDate.getTime() - startDate.getTime();
									stringReceiveBuffer = "";
									((TextView) findViewById(R.id.tv_debug)).setText(OAD_State);
									AlertDialog.Builder normalDialog = new AlertDialog.Builder(
											DeviceFirmwareUpdateActivity.this);
									normalDialog.setTitle(getResources().getString(R.string.Notice));
									normalDialog.setMessage(
											getResources().getString(R.string.device_oad_success) + "\n\r"
													+ String.valueOf((int) (diff / 1000)) + "s");
									normalDialog.setPositiveButton(getResources().getString(R.string.OK),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													FinishCurrentAndPanelActivity();
												}
											});
									normalDialog.show();
								}

								// The 133-byte last frame is filled by OADDataManager and sent for
								// every chunk in this state, including the one that just reported
								// success.
								int byteLength = 133;
								byte[] bytes = new byte[byteLength];

								OADDataManager.lastFrame(bytes, byteLength);
								String String_bytes = DigitalTrans.bytes2HexString(bytes);
								Log.d(TAG, "发送开始     最后一帧数据包 : " + String_bytes);

								List<String> List_Batch = Util.getStrList(String_bytes, 40);
								for (int i_Batch = 0; i_Batch < List_Batch.size(); i_Batch++) {

									String sub_action = List_Batch.get(i_Batch);
									DevicePanelActivity.getDevicePanelActivity().ExternalTxxx(sub_action);
									Log.d(TAG, i_Batch + " sub sub data : " + sub_action);
									Util.delay(20);
								}
							} else {

								// The buffer is kept, so these chunks stay in front of the next
								// ones.
								Log.d(TAG, "发现无效数据包 缓存，抛弃！" + stringReceiveBuffer);

							}

						}

					}

				}

			}

		}
	};

	/**
	 * Filled from the server's JSON in onCreate. The adapter reads rows from it by position.
	 */
	List<UpdateVersion> versionList = new ArrayList<UpdateVersion>();
	BaseAdapter updateAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return versionList == null ? 0 : versionList.size();
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		// Reuses row views through the ViewHolder tag. Each bind installs a new click listener
		// that captures the row's position, and btn_current_update ends up holding the button of
		// the row bound last.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_device_firmware_adapter, null);
				viewHolder = new ViewHolder();
				viewHolder.tv_sversion = (TextView) convertView.findViewById(R.id.tv_sversion);
				viewHolder.tv_note = (TextView) convertView.findViewById(R.id.tv_note);
				viewHolder.btn_update = (Button) convertView.findViewById(R.id.btn_update_fw);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tv_note.setText(versionList.get(position).desc);
			viewHolder.tv_sversion.setText(versionList.get(position).sversion + "");

			Log.i("tag", "versionList:" + versionList.get(position).sversion);
			btn_current_update = viewHolder.btn_update;

			viewHolder.btn_update.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder normalDialog = new AlertDialog.Builder(DeviceFirmwareUpdateActivity.this);
					normalDialog.setTitle(getResources().getString(R.string.Notice));
					normalDialog.setMessage(getResources().getString(R.string.oad_caution_content));
					normalDialog.setNegativeButton(getResources().getString(R.string.Cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					normalDialog.setPositiveButton(getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								// Confirming starts the update: it records the start time, deletes
								// any old copy of the file, and downloads on a background thread.
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startDate = new Date(System.currentTimeMillis());
									device_update_progress.updateBattery(5);
									UpdateVersion version = versionList.get(position);
									final String BinUrl = version.url;

									// 下面开始下载文件操作
									String path = Environment.getExternalStorageDirectory().getAbsolutePath();
									// The local name is the text after the last '/', saved in the
									// external storage root. A URL ending in "/fw/board.bin" saves
									// as "board.bin".
									String filename = BinUrl.substring(BinUrl.lastIndexOf("/") + 1);
									newFilename = path + "/" + filename;

									File file = new File(newFilename);// 定义文件对象
									if (file.exists()) {// 先判断该文件是否已经存在
										file.delete();
									}
									// 在后台线程下载, 结果回到界面线程
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												// 联网获取文件
												URL url = new URL(BinUrl);
												// This policy applies only to the download thread.
												// penaltyLog reports disk and network access in the
												// log instead of stopping it.
												StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
														.detectDiskReads().detectDiskWrites().detectNetwork()
														.penaltyLog().build();
												StrictMode.setThreadPolicy(policy);
												URLConnection con = url.openConnection();
												// The length is only logged. The copy loop reads
												// until read returns -1, whatever the server
												// reports.
												int contentLength = con.getContentLength();
												System.out.println("长度 :" + contentLength);
												InputStream is = con.getInputStream();
												byte[] bs = new byte[1024];
												// 读取到-1时表示结束
												int len;
												// 输出的文件流
												OutputStream os = null;
												// The finally block closes both streams even when
												// the copy fails. The exception then reaches the
												// outer catch, which reports it on the UI thread and
												// resets the progress bar.
												try {
													os = new FileOutputStream(newFilename);
													while ((len = is.read(bs)) != -1) {
														os.write(bs, 0, len);
													}
												} finally {
													// 完毕，关闭所有链接
													if (os != null)
														os.close();
													is.close();
												}
												// restartOAD touches views and starts the device
												// handshake, so it runs on the UI thread, and only
												// after the file is fully written.
												runOnUiThread(new Runnable() {
													public void run() {
														restartOAD();
													}
												});
											} catch (final Exception e) {
												runOnUiThread(new Runnable() {
													public void run() {
														((TextView) findViewById(R.id.tv_debug)).setText("Download error:" + e.getMessage());
														device_update_progress.updateBattery(0);
														Util.showTips(DeviceFirmwareUpdateActivity.this,
																"Download Error:\r\n" + e.getMessage());
													}
												});
											}
										}
									}).start();

								}
							});

					normalDialog.show();

				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView tv_note;
			TextView tv_sversion;
			Button btn_update;
		}
	};

	/**
	 * Message 1, sent after the version JSON is parsed, refreshes the list.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					updateAdapter.notifyDataSetChanged();

					break;

				default:
					;
			}
		}
	};
	@SuppressLint("HandlerLeak")
	Handler handlerstartTimer = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("FastWheelSDK", String.valueOf(Trytimers));
			if(Trytimers > 100)
				Trytimers = 100;
			if (OAD_State.equals("OADBatch_FRIST")) {
				((TextView) findViewById(R.id.tv_debug)).setText(OAD_State + ":" + OADBatchIndex + "/" + oadBytesPage + " Trytimers:" + String.valueOf(Trytimers)+  " Handler Timer" );
					if(Trytimers > OADBatch_TryTimes) {
						((TextView) findViewById(R.id.tv_debug)).setText(OAD_State + ":" + OADBatchIndex + "/" + oadBytesPage + " Trytimers:" + String.valueOf(Trytimers)+  " Timer Out" );
						if (Trytimers >= 20)
							restartOAD();
					}
					Trytimers++;
			}



			super.handleMessage(msg);

		}
	};

	/**
	 * Re-encodes the whole image as hex on each call and takes the i-th 256-character slice. The
	 * cast makes the sequence number wrap: page 0 is sent as 1, and page 255 as (byte) 256, which
	 * is 0.
	 */
	void sendOADBatch(int i) {
		List<String> List_g = Util.getStrList(DigitalTrans.bytes2HexString(oadBytes), 256);
		String sub_page = List_g.get(i);
		byte[] sub_bytes = DigitalTrans.hex2byte(sub_page);
		byte[] bytes = OADDataManager.getBatchFrame(sub_bytes, (byte) (i + 1));
		String String_bytes = DigitalTrans.bytes2HexString(bytes);
		Log.d(TAG, "数据 页数:" + i + "/" + oadBytesPage + "\r\nString_bytes" + String_bytes);
		List<String> List_Batch = Util.getStrList(String_bytes, 40);
		for (int i_Batch = 0; i_Batch < List_Batch.size(); i_Batch++) {

			String sub_action = List_Batch.get(i_Batch);
			DevicePanelActivity.getDevicePanelActivity().ExternalTxxx(sub_action);
			Log.d(TAG, i_Batch + " sub sub data : " + sub_action);
			Util.delay(20);
		}
	}



	/**
	 * Only the exact frame AA0301A50158AC starts the update. It sets OADStart before sending, so
	 * the replies that follow are read as handshake chunks. It then sends a command carrying SN as
	 * hex and loads the image.
	 */
	void RXD(String data) {
		Pattern p = Pattern.compile("AA0301A50158AC");
		Matcher m = p.matcher(data);
		if (m.matches()) {

			OAD_State = "OADStart";
			String action = BluetoothDataPacket.Pack("03 A6 30 0C " + DigitalTrans.string2HexString(SN) + " 01");
			((TextView) findViewById(R.id.tv_debug)).setText(action);

			Log.d(TAG, "发送进入更新");
			List<String> List_g = Util.getStrList(action, 40);
			for (int i = 0; i < List_g.size(); i++) {
				String sub_action = List_g.get(i);
				DevicePanelActivity.getDevicePanelActivity().ExternalTxxx(sub_action);

				Log.d(TAG, "sub_action1 : " + sub_action);
				Util.delay(20);

			}
			oadBytes = loadFile(newFilename);
			// An image of 300 bytes gives (300 - 1) / 128 = 2, so pages 0, 1 and 2 are sent. An
			// image of exactly 256 bytes gives 1, with no empty page.
			oadBytesPage = (oadBytes.length-1) / 128;
		}

	}

	/**
	 * Called after a download and by the timer. It resets the state, retry count and buffer before
	 * the device replies, then sends the start command.
	 */
	void restartOAD() {
		((TextView) findViewById(R.id.tv_debug)).setText("Download success");
		OAD_State = "OADStart";
		device_update_progress.updateBattery(5);
		DevicePanelActivity.getDevicePanelActivity().ExternalTxxx(BluetoothDataPacket.Pack("03 A5 01"));
		((TextView) findViewById(R.id.tv_debug)).setText("retry => 03 A5 01");
		Trytimers = 0;
		stringReceiveBuffer = "";

	}

	/**
	 * Sizes the buffer from available() and reads once. Returns null when the file cannot be
	 * opened.
	 */
	public static byte[] loadFile(String file) {

		byte[] buffer = null;
		File f = new File(file);
		try {
			FileInputStream fis = new FileInputStream(f);

			int length = fis.available();
			buffer = new byte[length];
			fis.read(buffer);
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return buffer;
	}

	/**
	 * Reads the device's versions and SN from the launching intent, then requests the firmware
	 * list for that hardware version. With no network, a dialog offers only an option that closes
	 * the activity and exits the process.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_firmware_update);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		((TextView) findViewById(R.id.tv_debug)).setText("");

		Intent intent = getIntent();
		HardwareVersion = intent.getStringExtra("HardwareVersion");
		SoftwareVersion = intent.getStringExtra("SoftwareVersion");
		SN = intent.getStringExtra("SN");

		device_update_progress = (BatteryView) findViewById(R.id.device_update_progress);

		((TextView) findViewById(R.id.tv_fw_s)).setText(SoftwareVersion);
		((TextView) findViewById(R.id.tv_fw_h)).setText(HardwareVersion);

		findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quit();
			}
		});

		ListView listView = (ListView) findViewById(R.id.device_update_listview);
		listView.setAdapter(updateAdapter);

		if (Util.isNetworkConnected(this)) {
			String url = MyStatics.server("http://updates.example:8800") + "/firmware/index.php?hversion=" + HardwareVersion;
			if (Util.isNetworkConnected(DeviceFirmwareUpdateActivity.this))
			{
				Util.showprogressdialog(DeviceFirmwareUpdateActivity.this, "Loading...", true, false);
				PhoneCallBack rc = new PhoneCallBack(new Handler() {
					@Override
					public void handleMessage(Message msg) {
						try {
							if (Util.xh_pDialog != null) {
								Util.xh_pDialog.dismiss();
							}
							// Every object needs desc, hversion, sversion, downloadURL and
							// downloadURL_2. A missing key throws JSONException, which is shown as
							// a tip.
							String result = msg.obj.toString();
							versionList.clear();
							JSONObject jsonObject;
							try {
								JSONArray jsonArray = new JSONArray(result);
								// An empty array shows the raw reply in the debug view. The list
								// is still refreshed, now empty because it was cleared above.
								if (jsonArray != null && jsonArray.length() > 0) {
									for (int i = 0; i < jsonArray.length(); i++) {
										jsonObject = jsonArray.getJSONObject(i);
										UpdateVersion updateVersion = new UpdateVersion();
										updateVersion.desc = jsonObject.getString("desc");

										updateVersion.sversion = jsonObject.getString("hversion") + " / "
												+ jsonObject.getString("sversion");
										updateVersion.url = jsonObject.getString("downloadURL");
										updateVersion.url_2 = jsonObject.getString("downloadURL_2");

										versionList.add(updateVersion);
									}
								} else {
									((TextView) findViewById(R.id.tv_debug)).setText( "" + result);
								}
								handler.sendEmptyMessage(1);

							} catch (JSONException e) {
								e.printStackTrace();
								Util.showTips(DeviceFirmwareUpdateActivity.this, e.getMessage());
							}

						} catch (Exception e) {
							e.printStackTrace();
							Util.showTips(DeviceFirmwareUpdateActivity.this, e.getMessage());
						}

					}
				});
				new HttpIo(DeviceFirmwareUpdateActivity.this, url, rc);
			}
			else
			{
				Util.showTips(this, getResources().getString(R.string.Network_connection_failed));
			}
		}
		else
		{
			AlertDialog alert = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.Notice))
					.setMessage(getResources().getString(R.string.Network_connection_failed))
					.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							finish();
							System.exit(0);
						}
					}).create();

			alert.show();
		}

		// Also started again in onResume, which cancels this timer first, so only one timer runs
		// at a time.
		startTimer();

	}

	/**
	 * In an idle state it leaves at once. Otherwise Forced_Quit sets the state to NULL, so the
	 * following onBackPressed call comes back here and takes the idle path.
	 */
	void quit() {
		if (OAD_State.equalsIgnoreCase("NULL") || OAD_State.equalsIgnoreCase("SUCCESS")) {
			super.onBackPressed();
			finish();
		} else {
			AlertDialog.Builder normalDialog = new AlertDialog.Builder(DeviceFirmwareUpdateActivity.this);
			normalDialog.setTitle(getResources().getString(R.string.Notice));
			normalDialog.setMessage(getResources().getString(R.string.oad_caution_content));
			normalDialog.setNegativeButton(getResources().getString(R.string.Forced_Quit),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							OAD_State = "NULL";
							onBackPressed();
						}

					});
			normalDialog.setPositiveButton(getResources().getString(R.string.Continue),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			normalDialog.show();
		}

	}

	@Override
	public void onBackPressed() {
		quit();
	}

	/**
	 * TimerTask runs on the timer's own thread, so it only posts a message, and handlerstartTimer
	 * does the view work on the main thread. The first tick comes after one second, then one every
	 * second.
	 */
	private void startTimer() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				handlerstartTimer.sendMessage(message);
			}
		}, 1000, 1000);
	}

	/**
	 * Opens MainActivity, tells the panel activity to exit, then ends this activity and the
	 * process.
	 */
	void FinishCurrentAndPanelActivity()
	{
		Intent intent = new Intent(DeviceFirmwareUpdateActivity.this, MainActivity.class);
		startActivity(intent);

		DevicePanelActivity.getDevicePanelActivity().SystemExit();

		finish();
		System.exit(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so chunks that arrive while the screen is paused
		// are never seen.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

		if (timer != null) {
			timer.cancel();
		}
		startTimer();

	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);

		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onPause has usually cancelled it already, and cancelling a Timer twice has no further
		// effect.
		timer.cancel();
		timer = null;
	}

	/**
	 * The receiver handles only the disconnect and data actions. The other two actions reach it
	 * and do nothing.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

}
