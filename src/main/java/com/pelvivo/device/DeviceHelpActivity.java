/*
 * Help screen with a back header and a continue button. Both the header and the system back
 * broadcast SearchActivity.SEARCH_FINISH before closing. Continue closes the screen without that
 * broadcast.
 */
package com.pelvivo.device;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.xiaoyi.R;

public class DeviceHelpActivity extends BaseActivity implements View.OnClickListener {
	int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		setupViews();
		Log.e("", " type:"+type);
	}

	private void setupViews() {
		RelativeLayout btnback = (RelativeLayout) findViewById(R.id.device_help_back);
		btnback.setOnClickListener(this);
		Button btn_continue = (Button) findViewById(R.id.btn_device_continue);
		btn_continue.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Sent only on the back path, not by the continue button.
		Intent intent = new Intent(SearchActivity.SEARCH_FINISH);
		sendBroadcast(intent);
		finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.device_help_back:
			onBackPressed();
			break;
		case R.id.btn_device_continue:
            // Closes without SEARCH_FINISH, unlike the back path.
            finish();
			overridePendingTransition(R.anim.enter_left, R.anim.exit_right);

			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
