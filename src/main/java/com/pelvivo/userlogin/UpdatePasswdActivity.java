/*
 * Changes an account password. It checks the email, old password and new password on the form,
 * then posts the MD5Util.md5 forms of both passwords from a worker thread. When the server reports
 * success, it also writes the new hashed password to the local DBRecord entry for that email, if
 * one exists. Results return through mHandler, which cancels the progress dialog and opens a
 * failure dialog for what 1 or a success dialog for what 2; any other value shows nothing. The
 * myDialog field is shared by both dialog builders and onDestroy.
 */
package com.pelvivo.userlogin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.UserAccountInfo;
import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.util.MD5Util;
import com.pelvivo.util.MyStatics;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyProgressDialog2;
import com.pelvivo.xiaoyi.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * app 更改密码
 * 
 */
public class UpdatePasswdActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText edt_email, edt_oldpwd, edt_newpwd;
	private Button btn_ok;
	private RelativeLayout btn_back;
	/**
	 * Created in update() for each request that passes validation and cancelled by mHandler when a
	 * result arrives.
	 */
	MyProgressDialog2 dialog2;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (dialog2 != null || dialog2.isShowing()) {
				dialog2.cancel();
			}
			// Read before the switch; it is null when the message comes from sendEmptyMessage(0).
			String mString = (String) msg.obj;
			switch (msg.what) {
			case 1:// 修改密码失败，提示对话框
				showFailDialog(mString);
				break;
			case 2: // 修改成功，弹出提示对话框，点击返回
				showSuccessDialog(mString);
				break;
			default:
				break;
			}

		}
	};
	/**
	 * Holds the current alert dialog. Each builder cancels the previous dialog before replacing
	 * it, and onDestroy cancels it so it does not outlive the activity.
	 */
	MyDialog myDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.key_updatepwd);
		init();
	}

	void init() {
		edt_email = (EditText) findViewById(R.id.key_update_email);
		edt_oldpwd = (EditText) findViewById(R.id.key_update_oldpwd);
		edt_newpwd = (EditText) findViewById(R.id.key_update_newpwd);
		btn_ok = (Button) findViewById(R.id.key_update_ok);
		btn_back = (RelativeLayout) findViewById(R.id.key_update_back);

		btn_ok.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.key_update_back:
			finish();
			overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			break;
		case R.id.key_update_ok:
			update();
			break;

		default:
			break;
		}
	}

	/**
	 * The failure dialog cannot be cancelled, so OK is the only way to close it. OK only dismisses
	 * it, leaving the form open for another try.
	 */
	void showFailDialog(String str) {
		if (myDialog != null)
			myDialog.cancel();
		myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(str);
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

	/**
	 * On the success dialog, OK dismisses it and then finishes the activity with the slide
	 * animation.
	 */
	void showSuccessDialog(String str) {
		if (myDialog != null)
			myDialog.cancel();
		myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(str);
		myDialog.setLeftButtonText(getText(R.string.ok).toString());
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				finish();
				overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			}
		});
		myDialog.show();
	}

	/**
	 * This is the same top-pinned custom toast as the register screen: a 50 dp offset, or 150 px
	 * at density 3.0.
	 */
	void showToast(String str) {
		View layout = getLayoutInflater().inflate(R.layout.toastshow, null);
		TextView text = (TextView) layout.findViewById(R.id.toastshow);
		text.setText(str);
		Toast toast = new Toast(this);
		final double scale = getResources().getDisplayMetrics().density;// 当前屏幕的密度
		toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, (int) (50.0 * scale));
		toast.setDuration(1500);
		toast.setView(layout);
		toast.show();
	}

	void update() {
		final String email = edt_email.getText().toString();
		final String oldpwd = edt_oldpwd.getText().toString();
		final String newpwd = edt_newpwd.getText().toString();
		// The checks stop at the first failure and show one toast; the format check is only for an
		// @ sign.
		if (email == null || email.equals("")) {
			showToast(getText(R.string.email_null).toString());
		}
		else if(!email.contains("@")){
			showToast(getText(R.string.wrong_email).toString());
		}
		else if (oldpwd.equals("") || oldpwd == null || newpwd.equals("")
				|| newpwd == null) {
			showToast(getText(R.string.pwd_null).toString());
		}
		else if(oldpwd.length()>15 || newpwd.length()>15){
			showToast(getText(R.string.pwd_too_long).toString());
		}
		else {

			dialog2 = new MyProgressDialog2(this);
			dialog2.setCancelable(false);
			dialog2.show();
			// The request and the database write both run on this worker thread; the UI is updated
			// only through mHandler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject object = new JSONObject();
						object.put("email", email);
						object.put("oldPwd", MD5Util.md5(oldpwd));
						object.put("newPwd", MD5Util.md5(newpwd));
						JSONObject jo = MyStatics.doPost(object, "changePwd",
								"changePwdString", 0);
						Log.i("tag", jo.toString());
						Message msg = new Message();
						// err 2 sends what 0, which the handler ignores, so only the progress
						// dialog closes. err 3 maps to pwd_email_fail, err 1 to success, and any
						// other value to net_fail.
						if (jo.getInt("err") == 2) {// 密码修改失败，不提示
							mHandler.sendEmptyMessage(0);
						} else if (jo.getInt("err") == 3) {// 原始密码错误
							msg.what = 1;
							msg.obj = getString(R.string.pwd_email_fail);
							mHandler.sendMessage(msg);
						} else if (jo.getInt("err") == 1) {// 密码修改成功
							// 更新数据库信息
							Log.i("tag", "changpwd:1");
							// If no local account matches the email, the local update is skipped
							// but the change is still reported as a success.
							DBRecord db = new DBRecord(UpdatePasswdActivity.this);
							db.open();
							UserAccountInfo userAccountInfo = db.getUserAccountInfo(email);
							if (userAccountInfo != null) {
								// The local copy is stored in the same md5 form that was sent to
								// the server.
								userAccountInfo.setPasswd(MD5Util.md5(newpwd));
								db.updateUserAccountInfoByPassWd(userAccountInfo.getUserId(), userAccountInfo.getPasswd());
							}
							db.close();
							Log.i("tag", "changpwd:2");
							msg.what = 2;
							msg.obj = getString(R.string.pwd_update_sucess);
							mHandler.sendMessage(msg);
						} else {// 未知错误
							msg.what = 1;
							msg.obj = getString(R.string.net_fail);
							mHandler.sendMessage(msg);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						// A reply with no readable integer err is reported as a network failure in
						// the failure dialog.
						mHandler.obtainMessage(1, getString(R.string.net_fail)).sendToTarget();
					}
				}
			}).start();
		}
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
		// If an alert dialog is still open when the activity is destroyed, it is cancelled here.
		if (myDialog != null) {
			myDialog.cancel();
		}
	}
}
