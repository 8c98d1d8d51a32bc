/*
 * Collects a name, email and password, checks them on the device, then registers the account by
 * posting them from a worker thread and shows the server's answer through a Handler. The shared
 * click listener sends the back area to finish() with a slide animation and the register button to
 * register(). register() checks the fields in a fixed order and shows a toast for the first one
 * that fails. When all pass, it shows a progress dialog, posts JSON with the password passed
 * through MD5Util.md5, and maps the reply's err code to a message for mHandler. The progress
 * dialog field is shared between register() and the handler.
 */
package com.pelvivo.userlogin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.util.MD5Util;
import com.pelvivo.util.MyStatics;
import com.pelvivo.view.MyProgressDialog2;
import com.pelvivo.xiaoyi.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * app 注册类
 *
 */
public class NewRegisterActivity extends BaseActivity {
    private RelativeLayout back;
    private EditText edt_email,edt_pwd,edt_name;
    private Button btn_ok;
    /**
     * Created anew on each submission that passes validation; mHandler cancels it when a result
     * message arrives.
     */
    MyProgressDialog2 dialog2;
    private View view;

    /**
     * One listener serves both the back area and the register button, choosing the action by view
     * id.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.key_register_back:
                    finish();
                    overridePendingTransition(R.anim.enter_left,
                            R.anim.exit_right);
                    break;
                case R.id.key_btn_register:
                    register();
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Built as a field while the activity is constructed, so it runs on the UI thread; the worker
     * thread in register() posts to it. Only what == 1 is acted on, with the text to show in obj.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (dialog2 != null || dialog2.isShowing()) {
                dialog2.cancel();
            }
            switch (msg.what) {
                case 1:
                    String mString = (String) msg.obj;
                    showToast(mString);
                    break;
                default:
                    break;
            }

        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_newuserregister);
        init();
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated
     * key_newuserregister layout.
     */
    private void init() {
        back = (RelativeLayout) findViewById(R.id.key_register_back);
        edt_email = (EditText) findViewById(R.id.key_edt_register_email);
        edt_pwd = (EditText) findViewById(R.id.key_edt_newpwd);
        edt_name = (EditText) findViewById(R.id.key_edt_register_name);
        btn_ok = (Button) findViewById(R.id.key_btn_register);

        back.setOnClickListener(listener);
        btn_ok.setOnClickListener(listener);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    /**
     * Builds a custom toast from the toastshow layout, stretched across the top of the screen. The
     * offset is 50 dp turned into pixels; for example, density 2.0 gives 100 px.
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

    /**
     * 注册
     */
    private void register() {
        final String email = edt_email.getText().toString();
        final String pwd = edt_pwd.getText().toString();
        final String name = edt_name.getText().toString();
        
        // The checks stop at the first failure, so one click shows only one toast. For example, an
        // empty name together with a bad email reports only the name.
        if(name == null || name.equals("")){
        	showToast(getText(R.string.name_null).toString());
        }else if (email == null || email.equals("")) {// 此处应该用正则表达式
            showToast(getText(R.string.email_null).toString());
        }
        else if(!email.contains("@")){
        	showToast(getText(R.string.wrong_email).toString());
        }
        else if (pwd.equals("") || pwd == null) {
            showToast(getText(R.string.pwd_null).toString());
        }
        else if(pwd.length()>15){
        	showToast(getText(R.string.pwd_too_long).toString());
        }
        else {
            dialog2 = new MyProgressDialog2(this);
            // The dialog is not cancelable, so the user cannot close it while the request runs;
            // only mHandler cancels it.
            dialog2.setCancelable(false);
            dialog2.show();
            // The network request runs off the UI thread; results return only through mHandler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("Alias", name);
                        object.put("email", email);
                        // The password goes into the request only in its MD5Util.md5 form, never
                        // as typed.
                        object.put("accountPassword",MD5Util.md5(pwd));
                        JSONObject jo = MyStatics.doPost(object, "register",
                                "registerString", 0);

                        Message msg = new Message();

                        // err 2 maps to incomplete_information, 3 to used_email and 1 to
                        // register_success; any other value maps to net_fail. Every branch uses
                        // what = 1, so the handler shows the text as a toast.
                        if (jo.getInt("err") == 2) {// 判断是否为空

                            msg.what = 1;
                            msg.obj = getResources().getString(
                                    R.string.incomplete_information);
                            mHandler.sendMessage(msg);
                        } else if (jo.getInt("err") == 3) {// email已注册
                            msg.what = 1;
                            msg.obj = getResources()
                                    .getString(R.string.used_email);
                            mHandler.sendMessage(msg);
                        } else if (jo.getInt("err") == 1) {// 注册成功
                            msg.what = 1;
                            msg.obj = getResources().getString(
                                    R.string.register_success);
                            mHandler.sendMessage(msg);
                            // After a successful registration, the screen closes with the same
                            // animation as the back control.
                            finish();
                            overridePendingTransition(R.anim.enter_left,
                                    R.anim.exit_right);
                        } else {// 未知错误
                            msg.what = 1;
                            msg.obj = getString(R.string.net_fail);
                            mHandler.sendMessage(msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply with no readable integer err lands here and is reported as a
                        // network failure, so the user still gets a message.
                        mHandler.obtainMessage(1, getString(R.string.net_fail)).sendToTarget();
                    }
                }
            }).start();

        }

    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the slide-out animation is applied so leaving matches
        // the back control.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
    }
}
