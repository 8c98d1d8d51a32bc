/*
 * Settings screen with a back control and a row that opens SetkmActivity, and a label that shows
 * the chosen distance unit ("km" when the stored switch is true, "miles" otherwise).
 */
package com.pelvivo.usermsg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.xiaoyi.R;

public class SetActivity extends BaseActivity implements View.OnClickListener{
	RelativeLayout relate_back;
	TextView tv_km;
	LinearLayout user_set;
	String miUnit=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		init();
	}

	void init() {
		relate_back = (RelativeLayout) findViewById(R.id.set_up);
		relate_back.setOnClickListener(this);
		tv_km=(TextView)findViewById(R.id.tv_km);
		user_set = (LinearLayout) findViewById(R.id.user_set);
		user_set.setOnClickListener(this);
	}

	/**
	 * The unit label is refreshed in onResume rather than onCreate, so a change made in
	 * SetkmActivity shows on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(MySharedPreferences.getInstance(SetActivity.this).getMiSwich()){
			miUnit="km";
		}else{
			miUnit="miles";
		}
		tv_km.setText(miUnit);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.set_up:
			// Closes the screen with the slide-back transition.
			finish();
			overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			break;

		case R.id.user_set:
			toSetkm();
			break;
		default:
			break;
		}
	}

	void toSetkm() {
		Intent intent = new Intent(SetActivity.this,
				SetkmActivity.class);
		startActivity(intent);
		// Uses the forward slide pair, mirroring the enter_left/exit_right pair used when leaving.
		overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
	}
}
