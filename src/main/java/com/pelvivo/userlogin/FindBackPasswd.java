/*
 * Runs the password-recovery screen, where the user types an email address and asks the server to
 * reset that account's password. sendMsg checks the text on the UI thread, shows a non-cancelable
 * progress dialog, then posts the email to the "getPwd" service on a worker thread. The outcome
 * reaches handler as a message whose what is 1 for failure or 2 for success, with the text to show
 * in obj. handler closes the progress dialog and shows that text in a modal dialog. On success the
 * worker also deletes the locally stored account for that email, taking turns with other database
 * users through the shared MyStatics.dbFreeFlag.
 */
package com.pelvivo.userlogin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.database.DBRecord;
import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.util.MyStatics;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog2;
import com.pelvivo.xiaoyi.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码找回密码类
 * 
 */
public class FindBackPasswd extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.key_find);
		// init must run after setContentView, because the findViewById calls need the inflated
		// layout.
		init();
	}

	//声明控件
	private RelativeLayout btn_back;
	private Button btn_ok;
	private EditText edtEmail;

	/**
	 * 初始化控件和两个按钮的点击事件
	 * 
	 */
	private void init() {
		btn_back = (RelativeLayout) findViewById(R.id.key_find_back);
		btn_ok = (Button) findViewById(R.id.key_btn_find_ok);
		edtEmail = (EditText) findViewById(R.id.key_find_email);

		btn_back.setOnClickListener(listener);
		btn_ok.setOnClickListener(listener);
	}

	/**
	 * One listener serves both buttons and picks the action from the clicked view's id.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// 返回
			case R.id.key_find_back:
				finish();
				// Runs the same slide-out animation as onBackPressed, so both ways of leaving look
				// alike.
				overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
				break;
			case R.id.key_btn_find_ok:
				sendMsg();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 发送找回密码请求
	 * 
	 */
	private void sendMsg() {
		final String email = edtEmail.getText().toString();
		if (email != null && !email.equals("")) {
			// This is the only format check: any text containing '@', such as "a@", is sent to the
			// server.
			if (!email.contains("@")) {
				showToast(getText(R.string.wrong_email).toString());
			} else {
				// Kept in a field so handler can close it once the worker reports back.
				dialog2 = new MyProgressDialog2(this);
				dialog2.setCancelable(false);
				dialog2.show();
				// The request and the database work run off the UI thread, and results return only
				// through handler messages.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject param = new JSONObject();
							param.put("email", email);
							JSONObject resultObject = MyStatics.doPost(param,
									"getPwd", "getPwdString", 0);
							Log.i("tag", resultObject.toString()
									+ ">>>>>>>>>>>>>>>>>>>>>>>");
							Message msg = new Message();
							// err 1 means success; the message goes out before the local delete so
							// the result dialog does not wait on the database.
							if (resultObject.getInt("err") == 1) {
								msg.what = 2;
								msg.obj = getString(R.string.pwd_find_sucess);
								handler.sendMessage(msg);
								//成功删除本地数据库的信息
								while (!MyStatics.dbFreeFlag) {
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								// The loop above polls dbFreeFlag every 50 ms until it is true;
								// clearing it claims the database for this thread until it is set
								// back to true after close.
								MyStatics.dbFreeFlag=false;
								DBRecord dbRecord = new DBRecord(
										FindBackPasswd.this);
								dbRecord.open();
								dbRecord.deleteUserAccountInfo(email);
								dbRecord.close();
								MyStatics.dbFreeFlag=true;
								return;
							} else {
								msg.what = 1;
								// err 0 shows the network-failure text, and any other code, for
								// example 2, shows the email-not-found text.
								msg.obj = getString(resultObject.getInt("err") == 0 ? R.string.net_fail : R.string.pwd_email_fail);
								handler.sendMessage(msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A malformed reply, such as one with no "err" key, is reported to the
							// user as a network failure.
							handler.obtainMessage(1, getString(R.string.net_fail)).sendToTarget();
						}
					}
				}).start();
			}
		} else {
			showToast(getText(R.string.email_null).toString());
		}
	}

	MyProgressDialog2 dialog2;
	/**
	 * Built during field initialisation on the main thread, so handleMessage runs on the UI thread
	 * and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (dialog2 != null || dialog2.isShowing()) {
				dialog2.cancel();
			}
			String message;
			// Both codes get the same treatment; the success or failure wording is already chosen
			// by the worker.
			switch (msg.what) {
			case 1:
				message = (String) msg.obj;
				showResultDialog(message);
				break;
			case 2:
				message = (String) msg.obj;
				showResultDialog(message);
				break;
			}
		}
	};
	MyDialog myDialog=null;
	void showResultDialog(String message) {
		// Closes any earlier result dialog so that at most one is on screen.
		if(myDialog!=null){
			myDialog.cancel();
		}
		 myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(message);
		myDialog.setLeftButtonText(getText(R.string.ok).toString());
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
		myDialog.show();
	}
	Toast toast;

	void showToast(String message) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toastshow,
				null);
		TextView textView = (TextView) layout.findViewById(R.id.toastshow);
		textView.setText(message);
		Toast toast = new Toast(this);
		double density = getResources().getDisplayMetrics().density;
		// The offset is 50 dp in pixels; at density 2.0 the toast sits 100 px below the top.
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, (int) (50 * density));
		toast.setDuration(1500);
		toast.setView(layout);
		toast.show();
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
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the result dialog so it does not stay attached to the destroyed activity.
		if(myDialog!=null){
			myDialog.cancel();
		}
	}
}
