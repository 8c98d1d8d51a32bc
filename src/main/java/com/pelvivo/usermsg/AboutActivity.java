/*
 * Shows the app's about screen, with a version label built from the installed version name and a
 * back control that closes the screen with a slide animation.
 */
package com.pelvivo.usermsg;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.util.MyStatics;
import com.pelvivo.xiaoyi.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

	TextView tv_vision;

	RelativeLayout relate_back;

	TextView tv_phone_two;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_use_about);
		init();
	}

	/**
	 * Binds the views, fills in the version text, wires the back control to onClick, and hides the
	 * second phone number in both locale branches.
	 */
	void init() {
		tv_phone_two = (TextView) this.findViewById(R.id.tv_phone_two);
		tv_vision = (TextView) this.findViewById(R.id.tv_user_vision);
		// For example, a version name of "2.1" gives the label "Version_V2.1".
		String version = "Version_V" + MyStatics.getAppVersionName(this);
		tv_vision.setText(version);
		relate_back = (RelativeLayout) this.findViewById(R.id.user_about_back);
		relate_back.setOnClickListener(this);
		// INVISIBLE keeps the view's layout space, so other views do not shift. GONE frees that
		// space.
		if (MyStatics.isChinese(this)) {
			tv_phone_two.setVisibility(View.INVISIBLE);
		} else {
			tv_phone_two.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_about_back:
			finish();
			overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			break;
		}
	}
}
