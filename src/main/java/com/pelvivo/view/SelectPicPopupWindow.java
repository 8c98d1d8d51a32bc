/*
 * Shows a full-width, focusable popup built from R.layout.light_line that holds one SeekBar. The
 * caller supplies the bar's starting progress and its change listener. A touch on the content view
 * whose release falls outside a 150dp band starting at pop_layout's top closes the popup.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.pelvivo.device.DeviceInfosActivity;
import com.pelvivo.xiaoyi.R;

/**
 * 
 * @Description: 设置界面的PopupWindow
 */

public class SelectPicPopupWindow extends PopupWindow {

	private View mMenuView;

	private SeekBar seekBar;
	LinearLayout layout;

	@SuppressWarnings("deprecation")
	public SelectPicPopupWindow(Activity context, int progress, SeekBar.OnSeekBarChangeListener seekbarlistener) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.light_line, null);
		// 执行定义好的布局
		seekBar = (SeekBar) mMenuView.findViewById(R.id.seek_bar);
		layout = (LinearLayout) mMenuView.findViewById(R.id.pop_layout);
		// 监听器监听开始，调节，完成时的变化。
		seekBar.setOnSeekBarChangeListener(seekbarlistener);
		// The listener is attached first, so if progress differs from the current value it is told
		// at once, with fromUser false.
		seekBar.setProgress(progress);

		// 设置SelectPicPopupWindow的View
		this.setContentView(mMenuView);
		// 设置SelectPicPopupWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置SelectPicPopupWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置SelectPicPopupWindow弹出窗体可点击
		this.setFocusable(true);
		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(0x00000000);
		// 设置SelectPicPopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// top is in mMenuView coordinates, the same frame as event.getY here.
				int top = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// With density 2 and top 400, a release above 400 or below 700 dismisses.
					if (y < top || y > top + 150.0F * DeviceInfosActivity.density) {
						dismiss();
					}
				}
				// Consumes every touch on the content view.
				return true;
			}
		});

	}

}
