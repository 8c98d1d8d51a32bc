/*
 * Shows a progress dialog with the my_progress layout, centred on screen. textView is looked up
 * only in onCreate. Before the dialog has been shown it is null, so setText and setTextWainShow
 * must be called only after show.
 */
package com.pelvivo.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvivo.xiaoyi.R;

public class MyProgressDialog2 extends ProgressDialog {
	public TextView textView;
	private boolean flag = false;
	private float dimAmount;
	public MyProgressDialog2(Context context) {
		super(context);
	}
	
	public MyProgressDialog2(Context context,int themeResId, float dim) {
		super(context, themeResId);
		dimAmount = dim;
		flag = true;
	}
	
	public void setTextWainShow()
	{
		textView.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_progress);
		textView = (TextView) findViewById(R.id.pro_wain);
		setScreenBrightness();
	}

	private void setScreenBrightness()
	{
		// This runs after setContentView, so the window exists and its attributes can be edited
		// and reapplied with setAttributes.
		Window window = getWindow();
		window.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = window.getAttributes();
		if (flag) {
			lp.dimAmount = dimAmount;
		}else {
			lp.dimAmount = 0.2f;
		}
		lp.dimAmount = 0.4f;
		window.setAttributes(lp);
			
	}
	public void setText(String string)
	{
		textView.setText(string);
	}
}
