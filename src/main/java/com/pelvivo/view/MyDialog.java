/*
 * A two-button dialog built from one inflated layout. The setters fill the title, content and
 * button texts, and callers attach click handling through the returned buttons.
 */
package com.pelvivo.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvivo.xiaoyi.R;

public class MyDialog extends Dialog {
	TextView tv_title;
	TextView tv_content;
	Button btn_left;
	Button btn_right;
	View view;
	View line_vertical;

	/**
	 * Views are inflated in the constructor, so the setters work before the dialog is shown.
	 */
	public MyDialog(Context context) {
		super(context, R.style.MyDialog);
		view = LayoutInflater.from(context).inflate(R.layout.dialog_my, null);
		tv_title = (TextView) view.findViewById(R.id.text_title);
		tv_content = (TextView) view.findViewById(R.id.text_content);
		btn_left = (Button) view.findViewById(R.id.btn_mydialog_left);
		btn_right = (Button) view.findViewById(R.id.btn_mydialog_right);
		line_vertical = view.findViewById(R.id.line_vertical);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(false);
		// Checked only when the dialog is first created, so setRightButtonText must come before
		// show(). With no right text, the right button and its divider are hidden and only the
		// left button remains.
		if (btn_right.getText() == null || btn_right.getText().equals("")) {
			btn_right.setVisibility(View.GONE);
			line_vertical.setVisibility(View.GONE);
		}
		// The text paint draws a fake bold, without needing a bold font.
		tv_title.getPaint().setFakeBoldText(true);
		setContentView(view);
	}

	@Override
	public void setTitle(int titleId) {
		tv_title.setText(titleId);
	}

	public void setContent(CharSequence content) {
		tv_content.setText(content);
	}

	public void setContent(int contentId) {
		tv_content.setText(contentId);
	}

	public void setLeftButtonText(CharSequence text) {
		btn_left.setText(text);
	}

	public void setLeftButtonText(int textid) {
		btn_left.setText(textid);
	}

	public void setRightButtonText(int textid) {
		btn_right.setText(textid);
	}

	public Button getLeftButton() {
		return btn_left;
	}

	public Button getRighrButton() {
		return btn_right;
	}
}
