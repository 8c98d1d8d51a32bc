/*
 * NumberPicker whose input field shows black 20sp text.
 */
package com.pelvivo.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * 字体放大的 NumberPicker
 */
public class MyNumPicker extends NumberPicker {

	public MyNumPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 在 NumberPicker 构造时加入输入框, 此时设置的字体也用于滚轮绘制
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// Only the EditText child is restyled. No fields are used here, because the call happens
		// while the superclass constructor is still running.
		if (child instanceof EditText) {
			((EditText) child).setTextColor(Color.BLACK);
			((EditText) child).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
	}
}
