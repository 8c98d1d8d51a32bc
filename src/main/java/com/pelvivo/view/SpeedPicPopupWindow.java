/*
 * Shows a full-width popup built from R.layout.layout_pop1. Its DragView, MylineSeekBar and
 * ProgressBar are exposed through getters, so the caller wires and updates them. No listeners are
 * set here, and setFocusable is not called, unlike the settings popup.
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

/**
 * 
 * @Description: 得到速度变化的PopuoWindow
 */
public class SpeedPicPopupWindow extends PopupWindow {

	private View mMenuView;
	/**
	 * Returns the reference found once in the constructor; findViewById gives null if the layout
	 * lacks that id.
	 */
	public DragView getDragview() {
		return dragview;
	}

	public MylineSeekBar getSeekBar() {
		return seekBar;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	DragView dragview;
	MylineSeekBar seekBar;
	ProgressBar progressBar;

	@SuppressWarnings("deprecation")
	public SpeedPicPopupWindow(Activity context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.layout_pop1, null);
		// 执行定义好的布局
		dragview = (DragView) mMenuView.findViewById(R.id.dragview);
		seekBar = (MylineSeekBar) mMenuView.findViewById(R.id.btn_2);
		progressBar = (ProgressBar) mMenuView.findViewById(R.id.progress);
		// 设置SpeedPicPopupWindow的View
		this.setContentView(mMenuView);
		// 设置SpeedPicPopupWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置SpeedPicPopupWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(0x00000000);
		// 设置SpeedPicPopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
	}

}
