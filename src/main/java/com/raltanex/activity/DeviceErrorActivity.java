/*
 * Shows an error code passed in the "ErrorCode" extra together with its description string, and
 * closes when the back control is tapped.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.pelvivo.xiaoyi.R;

/**
 * Holds no state of its own; everything shown comes from the launching intent in onCreate.
 */
public class DeviceErrorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_error);

		final Intent intent = getIntent();
		final String StringErrorCode = intent.getStringExtra("ErrorCode");
		// Codes "00" to "10" are hex-style text mapped to error_0 through error_16, so "0A" shows
		// "0A/" plus the error_10 text, and "10" shows error_16. contentEquals is case-sensitive,
		// so "0a" or "A" falls through to the last branch and shows only the raw code. The extra
		// must be present, because the comparison calls a method on it directly.
		if (StringErrorCode.contentEquals("00")) {
			((TextView) findViewById(R.id.tv_errorCode)).setText(StringErrorCode+"/"+getResources().getString(R.string.error_0));
		} else if (StringErrorCode.contentEquals("01")) {
			((TextView) findViewById(R.id.tv_errorCode)).setText(StringErrorCode+"/"+getResources().getString(R.string.error_1));
		} else if (StringErrorCode.contentEquals("02")) {
			((TextView) findViewById(R.id.tv_errorCode)).setText(StringErrorCode+"/"+getResources().getString(R.string.error_2));
		} else if (StringErrorCode.contentEquals("03")) {
			((TextView) findViewById(R.id.tv_errorCode)).setText(StringErrorCode+"/"+getResources().getString(R.string.error_3));
		} else if (StringErrorCode.contentEquals("04")) {
			((TextView) findViewById(R.id.tv_errorCode)).setText(StringErrorCode+"/"+getResources().getString(R.string.error_4));
		} else if (StringErrorCode.contentEquals("05")) {
			((TextView) findViewById(R.id.tv_errorCode)).setText(StringErrorCode+"/"+getResources().getString(R.string.error_5));
		} else if (StringErrorCode.contentEquals("06")) {
			((TextView) findViewById(R.id.tv_errorCode)).setText(StringErrorCode+"/"+getResources().getString(R.string.error_6));
		} else if (StringErrorCode.contentEquals("07")) {
			((TextView) findViewById(R.id.tv_errorCode)).setText(StringErrorCode+"/"+getResources().getString(R.string.error_7));
		} else if (StringErrorCode.contentEquals("08")) {
			((TextView) findViewById(R.id.tv_errorCode)).setText(StringErrorCode+"/"+getResources().getString(R.string.error_8));
		} else if (StringErrorCode.contentEquals("09")) {
			((TextView) findViewById(R.id.tv_errorCode)).setText(StringErrorCode+"/"+getResources().getString(R.string.error_9));
		} else if (StringErrorCode.contentEquals("0A")) {
			((TextView) findViewById(R.id.tv_errorCode)).setText(StringErrorCode+"/"+getResources().getString(R.string.error_10));
		} else if (StringErrorCode.contentEquals("0B")) {
			((TextView) findViewById(R.id.tv_errorCode)).setText(StringErrorCode+"/"+getResources().getString(R.string.error_11));
		} else if (StringErrorCode.contentEquals("0C")) {
			((TextView) findViewById(R.id.tv_errorCode)).setText(StringErrorCode+"/"+getResources().getString(R.string.error_12));
		} else if (StringErrorCode.contentEquals("0D")) {
			((TextView) findViewById(R.id.tv_errorCode)).setText(StringErrorCode+"/"+getResources().getString(R.string.error_13));
		} else if (StringErrorCode.contentEquals("0E")) {
			((TextView) findViewById(R.id.tv_errorCode)).setText(StringErrorCode+"/"+getResources().getString(R.string.error_14));
		} else if (StringErrorCode.contentEquals("0F")) {
			((TextView) findViewById(R.id.tv_errorCode)).setText(StringErrorCode+"/"+getResources().getString(R.string.error_15));
		} else if (StringErrorCode.contentEquals("10")) {
			((TextView) findViewById(R.id.tv_errorCode)).setText(StringErrorCode+"/"+getResources().getString(R.string.error_16));
		} else {
			((TextView) findViewById(R.id.tv_errorCode)).setText(StringErrorCode);
		}

		// Tapping back only finishes this activity; no result is set for the caller.
		this.findViewById(R.id.deviceinfos_back).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						DeviceErrorActivity.this.finish();
					}
				});
	}
}
