/*
 * Builds a dialog whose layout is inflated in the constructor. Callers can therefore fill the
 * title, the editable content and the two button texts through the setters before showing it. They
 * read the edited text back with getContent and attach click handling through the returned
 * buttons. onCreate hides the right button with its divider, and the title, when they are still
 * empty, and only then installs the view. Text set after that first onCreate does not make hidden
 * parts visible again.
 */
package com.pelvivo.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.xiaoyi.R;

public class MapDialog extends Dialog{
	TextView tv_title;
	EditText edt_content;
	Button btn_left;
	Button btn_right;
	Context context;
	View view;
	View line_vertical;
	RelativeLayout relative_area;
	float k;
	public MapDialog(Context context,int theme) {
		super(context, theme);
		this.context = context;
		// Inflating here rather than in onCreate means the child views exist as soon as the dialog
		// is built, so every setter works before show.
		view = LayoutInflater.from(context).inflate(R.layout.dialog_map, null);
		relative_area = (RelativeLayout) view.findViewById(R.id.relative_area);
		tv_title = (TextView) view.findViewById(R.id.text_map_title);
		edt_content = (EditText) view.findViewById(R.id.edt_map_content);
		
		btn_left = (Button) view.findViewById(R.id.btn_mapdialog_left);
		btn_right = (Button) view.findViewById(R.id.btn_mapdialog_right);
		line_vertical = view.findViewById(R.id.line_vertical);
		
		k = MySharedPreferences.getInstance(context).getK();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(false);
		// With no right-button text only the left button remains, and the vertical divider between
		// the two buttons is hidden with it.
		if (btn_right.getText()==null||btn_right.getText().equals("")) {
			btn_right.setVisibility(View.GONE);
			line_vertical.setVisibility(View.GONE);
		}
		tv_title.getPaint().setFakeBoldText(true);
		// An empty title removes the title row, so setTitle has to be called before the dialog is
		// first shown.
		if (tv_title.getText().toString()==null||tv_title.getText().toString().equals("")) {
			tv_title.setVisibility(View.GONE);
		}
		setContentView(view);
	}
	@Override
	public void setTitle(CharSequence title) {
		tv_title.setText(title);
	}
	
	@Override
	public void setTitle(int titleId) {
		tv_title.setText(titleId);
	}
	
	public void setContent(CharSequence content) {
		edt_content.setText(content);
	}
	
	public String getContent() {
		return edt_content.getText().toString();
	}
	
	public void setContent(int contentId) {
		edt_content.setText(contentId);
	}
	
	public void setLeftButtonText(CharSequence text) {
		btn_left.setText(text);
	}
	public void setLeftButtonText(int textid) {
		btn_left.setText(textid);
	}
	
	public void setRightButtonText(CharSequence text) {
		btn_right.setText(text);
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
