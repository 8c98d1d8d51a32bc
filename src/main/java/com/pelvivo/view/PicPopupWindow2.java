/*
 * Builds a popup that spans the full width, is as tall as its content, and is inflated from
 * layout_pop2. It hands out the drag bar and progress bar so the caller can wire them up.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.pelvivo.xiaoyi.R;

public class PicPopupWindow2 extends PopupWindow {
	private View mMenuView;
	MylineSeekBar seekBar;
	ProgressBar progressBar;
	
	public MylineSeekBar getSeekBar() {
		return seekBar;
	}
	
	public ProgressBar getProgressBar() {
		return progressBar;
	}
	public PicPopupWindow2(Activity context) {

		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.layout_pop2, null);
		// The view with id btn_2 in that layout must be a MylineSeekBar, or this cast throws
		// ClassCastException.
		seekBar = (MylineSeekBar) mMenuView.findViewById(R.id.btn_2);
		progressBar = (ProgressBar) mMenuView.findViewById(R.id.progress);		
		setContentView(mMenuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// With zero alpha the popup draws no background of its own, only the layout's.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		setBackgroundDrawable(dw);
	}
}
