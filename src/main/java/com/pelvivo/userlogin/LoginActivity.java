/*
 * Runs the login screen: it checks the typed email and password, then sends the email and the MD5
 * hash of the password to the "login" service on a worker thread. The worker turns the reply's err
 * code into mHandler messages: 1 shows a toast, 3 shows a modal dialog, and 2 opens MainActivity
 * and closes this screen. On success it stores the profile fields in preferences and replaces the
 * local account row. It then reads the user's footprints from the local database, or starts
 * fetchFootprints to download them, before sending 2. A broadcast receiver registered in onCreate
 * and removed in onDestroy clears the password field when another screen reports back.
 */
package com.pelvivo.userlogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.FootInfo;
import com.pelvivo.entity.UserAccountInfo;
import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.raltanex.MApplication;
import com.pelvivo.raltanex.MainActivity;
import com.pelvivo.util.MD5Util;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog2;
import com.pelvivo.xiaoyi.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 * */
public class LoginActivity extends BaseActivity {

	/**
	 * Broadcast actions this screen listens for; SELECT_EXTRA is the int extra read when
	 * RESULTLOGIN arrives.
	 */
	public static String RESULTLOGIN = "com.example.loginactivity";
	public static String RESULTFIND = "com.example.loginactivity.find";
	public static String SELECT_EXTRA = "login2recive";

	private MApplication application;

	private MySharedPreferences mySharedPreferences;
	// 用户信息id
	int userId;
	private EditText edt_login_email, edt_login_pwd;
	private Button btn_Login, btn_register, btn_noLogin, btn_updatepwd;
	// 声明监听器
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// btn_reget opens password recovery, btn_updatepwd opens the password-change screen,
			// and btn_register opens registration carrying select_tag.
			switch (view.getId()) {
			// 找回密码
			case R.id.btn_reget:
				Intent findIntent = new Intent().setClass(LoginActivity.this,
						FindBackPasswd.class);
				startActivity(findIntent);
				break;

			case R.id.btn_login:
				// 执行登录操作
				login();
				break;
			case R.id.btn_updatepwd:
				Intent updateIntent = new Intent().setClass(LoginActivity.this,
						UpdatePasswdActivity.class);
				startActivity(updateIntent);
				break;
			// 注册
			case R.id.btn_register:
				Intent registerIntent = new Intent().setClass(
						LoginActivity.this, NewRegisterActivity.class);
				// select_tag is the last value delivered by a RESULTLOGIN broadcast, or 0 if none
				// has arrived.
				registerIntent.putExtra("select", select_tag);
				startActivity(registerIntent);

				break;
			default:
				break;
			}
		}

	};
	// 用户昵称
	String alias = "";
	// 邮箱账号
	String email = "";
	// 密码
	String pwd = "";

	int distance;
	// 等级名称
	String rankString = "";
	int rankNum;

	// 头像地址
	String userImagePath = "";

	String headImageName = "";

	private JSONObject param;
	/**
	 * Written by the login worker thread and cleared in onResume.
	 */
	private JSONObject resultObject;
	MyProgressDialog2 dialog2;
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String message;
			super.handleMessage(msg);
			// Codes: 1 shows the text in obj as a toast, 2 opens the main screen, and 3 shows the
			// text in a modal dialog.
			switch (msg.what) {
			case 1:
				if (dialog2 != null || dialog2.isShowing()) {
					dialog2.cancel();
				}
				message = (String) msg.obj;
				showToast(message);
				break;
			case 2:
				if (dialog2 != null || dialog2.isShowing()) {
					dialog2.cancel();
				}
				Log.e("tag", "userID1:" + userId);
				Intent msgIntent = new Intent(LoginActivity.this,
						MainActivity.class);
				startActivity(msgIntent);
				// Finishing after startActivity removes the login screen, so Back from
				// MainActivity does not return here.
				finish();
				break;
			case 3:
				if (dialog2 != null || dialog2.isShowing()) {
					dialog2.cancel();
				}
				message = (String) msg.obj;
				showCanUseDialog(message);
				break;
			}
		}
	};
	MyDialog myDialog;
	int select_tag = 0;

	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(android.content.Context context, Intent intent) {
			if (intent.getAction().equals(RESULTLOGIN)) {
				// A missing extra leaves select_tag at 0.
				select_tag = intent.getIntExtra(SELECT_EXTRA, 0);
				clearUpdate();
			} else if (intent.getAction().equals(RESULTFIND)) {
				clearUpdate();
			}
		}
	};

	private IntentFilter filter;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_main);
		initPreferences();
		init();
		btn_listener();
		// Registered last, because clearUpdate needs edt_login_pwd, which init assigns.
		registerResultReceiver();
	}

	void registerResultReceiver() {
		filter = new IntentFilter(RESULTLOGIN);
		filter.addAction(RESULTFIND);
		registerReceiver(receiver, filter);
	}

	void initPreferences() {

		mySharedPreferences = MySharedPreferences.getInstance(this);

	}

	/**
	 * 选择控件
	 * */
	void init() {
		edt_login_email = (EditText) findViewById(R.id.edit_account);
		edt_login_pwd = (EditText) findViewById(R.id.edit_pwd);

		btn_Login = (Button) findViewById(R.id.btn_login);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_noLogin = (Button) findViewById(R.id.btn_reget);
		btn_updatepwd = (Button) findViewById(R.id.btn_updatepwd);
		// Prefills the email saved by the last login attempt.
		edt_login_email.setText(mySharedPreferences.getEmailAccount());
	}

	void btn_listener() {
		btn_Login.setOnClickListener(listener);
		btn_register.setOnClickListener(listener);
		btn_noLogin.setOnClickListener(listener);
		btn_updatepwd.setOnClickListener(listener);
	}

	/**
	 * 登录操作
	 * */
	private void login() {
		email = edt_login_email.getText().toString();
		pwd = edt_login_pwd.getText().toString();
		// Checks run in order and stop at the first failure: "abc" gets wrong_email, "a@b" with an
		// empty password gets pwd_null, and a 16-character password gets pwd_too_long.
		if (email.equals("") || email == null || !email.contains("@")) {
			showToast(getString(R.string.wrong_email));
			return;
		} else if (pwd == null || pwd.equals("")) {
			showToast(getString(R.string.pwd_null));
			return;
		}else if(pwd.length()>15){
			showToast(getString(R.string.pwd_too_long));
			return;
		}
		// The email is saved before any network check, so it is prefilled next time even if this
		// login fails.
		mySharedPreferences.saveEmailAccount(email);
		dialog2 = new MyProgressDialog2(this);
		dialog2.setCancelable(false);
		dialog2.show();
		// With no network the progress dialog is closed straight away and no thread is started.
		if (!MyStatics.hasNetwork(LoginActivity.this)) {
			if (dialog2 != null || dialog2.isShowing()) {
				dialog2.cancel();
			}
			showToast(getString(R.string.no_network));
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						param = new JSONObject();
						param.put("accountName", email);
						// Only the MD5 hash goes to the server; the same hash is stored in the
						// local account row below.
						param.put("accountPassword", MD5Util.md5(pwd));
						resultObject = MyStatics.doPost(param, "login",
								"loginString", 0);
						Log.i("tag", resultObject.toString()
								+ ">>>>>>>>>>>>>>>>>>>>>>>");
						Message msg = new Message();

						// err 3 and 2 both give incomplete_information, 5 gives a dialog, 1 is
						// success, and any other code falls through to net_fail.
						if (resultObject.getInt("err") == 3) {
							msg.what = 1;
							msg.obj = getText(R.string.incomplete_information);
							mHandler.sendMessage(msg);
							return;
						}
						if (resultObject.getInt("err") == 2) {
							msg.what = 1;
							msg.obj = getResources().getString(
									R.string.incomplete_information);
							mHandler.sendMessage(msg);
							return;
						}
						if (resultObject.getInt("err") == 5) {
							msg.what = 3;
							msg.obj = getResources().getString(
									R.string.pwd_email_fail);

							mHandler.sendMessage(msg);
							return;
						}

						if (resultObject.getInt("err") == 1) {

							mySharedPreferences.saveEmailAccount(email);
							userId = resultObject.getInt("userId");
							alias = resultObject.getString("Alias");
							distance = resultObject.getInt("TotalDistance");
							rankNum = resultObject.getInt("rank1");
							rankString = resultObject.getString("rank2");

							userImagePath = resultObject
									.getString("headImageURL");
							if (userImagePath != null
									&& !userImagePath.equals("")) {
								// Keeps the last path segment as the image name; for "a/b/c.jpg"
								// the saved name is "c.jpg".
								String strs[] = userImagePath.split("\\/");
								String imageName = strs[strs.length - 1];
								mySharedPreferences
										.saveHeadImageName(imageName);
							} else {
								mySharedPreferences.saveHeadImageName("");
							}
							String passwd = MD5Util.md5(pwd);

							mySharedPreferences.saveUserId(userId);
							mySharedPreferences.saveAlais(alias);
							mySharedPreferences.saveRankNum(rankNum);
							mySharedPreferences.saverankString(rankString);
							mySharedPreferences.saveAllWays(distance);
							mySharedPreferences
									.saveUserImageUrl(userImagePath);
							Log.e("tag", "userId:" + userId + "alias:" + alias);
							UserAccountInfo account = new UserAccountInfo(
									userId, alias, userImagePath, headImageName,
									email, passwd);
							DBRecord dbRecord = new DBRecord(LoginActivity.this);
							dbRecord.open();
							// Deleting any existing row before the insert keeps a single account
							// row per email.
							if (dbRecord.getUserAccountInfo(email) != null) {
								dbRecord.deleteUserAccountInfo(email);
							}
							dbRecord.insertUserAccountInfo(account);
							dbRecord.close();
							//获取脚印列表数据，存到本地
							List<FootInfo> list;
				
							DBRecord dbRecord1 = new DBRecord(LoginActivity.this);
							dbRecord1.open();
							list = dbRecord1.getFootTotalInfos(userId);
							dbRecord1.close();
							// Footprints already stored for this user skip the download and go
							// straight to the main screen.
							if (list != null && list.size() > 0) {
								mHandler.sendEmptyMessage(2);
							} else {

								// fetchFootprints returns as soon as it has started its own
								// thread, so the 100 ms pause does not wait for the download or
								// inserts to finish.
								fetchFootprints(userId);
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								mHandler.sendEmptyMessage(2);

							}

						} else {
							msg.what = 1;
							msg.obj = getString(R.string.net_fail);
							mHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed reply, such as one missing "userId", is reported as a
						// network failure.
						mHandler.obtainMessage(1, getString(R.string.net_fail)).sendToTarget();
					}
				}
			}).start();
		}
	}

	/**
	 * Requests the user's footprints with operationType 2 and turns each item's points, title,
	 * startTime, endTime and distance into a FootInfo row with 0 as its last argument. All items
	 * are parsed before any insert, so a JSON error on one item leaves the database untouched. An
	 * empty items array returns without claiming the database.
	 */
	void fetchFootprints(final int user_Id) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject param = new JSONObject();
					param.put("operationType", 2);
					param.put("userId", user_Id);
					JSONObject resultObject = MyStatics.doPost(param,
							"footprint", "requestString", 0);
					Log.i("tag2", resultObject.toString());
					if (resultObject.getInt("err") == 1) {
						JSONArray items = resultObject.getJSONArray("items");
						if (items.length() == 0) {
							return;
						}
						List<FootInfo> foot_list = new ArrayList<FootInfo>();
						for (int i = 0; i < items.length(); i++) {
							JSONObject jo = (JSONObject) items.opt(i);
							String latLngString = jo.getString("points");
							String title = jo.getString("title");

							long startTime = jo.getLong("startTime");
							long endTime = jo.getLong("endTime");
							int totalDistance = jo.getInt("distance");

							FootInfo footInfo = new FootInfo(user_Id, title,
									startTime, endTime, totalDistance,
									latLngString, 0);
							foot_list.add(footInfo);

						}
						while (!MyStatics.dbFreeFlag) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// The loop above waits in 50 ms steps until no other thread holds
						// dbFreeFlag; clearing it here claims the database until the inserts
						// finish.
						MyStatics.dbFreeFlag = false;
						// Uses the application context, which stays valid after this activity has
						// finished.
						DBRecord db = new DBRecord(getApplicationContext());
						db.open();

						for (int i = 0; i < foot_list.size(); i++) {
							db.insertFootTotalTInfos(foot_list.get(i));
						}
						db.close();
						// Releases the database for the other threads that poll this flag.
						MyStatics.dbFreeFlag=true;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	/**
	 * 显示提示
	 * */
	void showToast(String message) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toastshow,
				null);
		TextView textView = (TextView) layout.findViewById(R.id.toastshow);
		textView.setText(message);
		Toast toast = new Toast(this);
		double density = getResources().getDisplayMetrics().density;
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
		toast.setDuration(1500);
		toast.setView(layout);
		toast.show();
	}

	void clearUpdate() {
		// Only the password field is emptied; the email stays so the user can retry.
		edt_login_pwd.setText("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		resultObject = null;
	}

	/**
	 * 不可取消的提示对话框
	 * */
	private void showCanUseDialog(String message) {
		if (myDialog != null) {
			myDialog.cancel();
		}
		myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(message);
		myDialog.setLeftButtonText(getText(R.string.ok));
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.UPDATEMAN);
				sendBroadcast(intent);
				myDialog.dismiss();
			}
		});
		myDialog.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (myDialog != null) {
			myDialog.cancel();
		}
		// Matches registerReceiver in onCreate, so the receiver does not outlive the activity.
		unregisterReceiver(receiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
