/*
 * Lets the user pick miles or kilometres with two radio buttons: both are set from the stored
 * switch, and every later change in the group is saved straight back to shared preferences (false
 * for miles, true for km), which SetActivity reads when it resumes.
 */
package com.pelvivo.usermsg;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.xiaoyi.R;

public class SetkmActivity extends BaseActivity implements View.OnClickListener{

	TextView tv_vision;
	RadioGroup radioGroup1;
	TextView tv_phone_two;
	RadioButton radioMeiles,radioKm;
	RelativeLayout relate_back;
	MySharedPreferences mySharedPreferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setkm);
		mySharedPreferences=new MySharedPreferences(this);
		init();
	}
	   void init(){
		    relate_back=(RelativeLayout)findViewById(R.id.user_about_back);
			relate_back.setOnClickListener(this);
			radioGroup1=(RadioGroup)findViewById(R.id.radioGroup);
			radioMeiles=(RadioButton)findViewById(R.id.meiles);
			// Both buttons are set before the change listener is attached below, so this initial
			// state is not written back to preferences.
			radioMeiles.setChecked(!mySharedPreferences.getMiSwich());
			radioKm=(RadioButton)findViewById(R.id.km);
			radioKm.setChecked(mySharedPreferences.getMiSwich());
			radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Any checked id other than the miles button saves true, meaning km.
					if(checkedId==R.id.meiles){
						mySharedPreferences.saveMiSwich(false);
					}else{
						mySharedPreferences.saveMiSwich(true);
					}
				}
			});
	   }
	   @Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.user_about_back:
				finish();
				overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
				break;

			default:
				break;
			}
		}
}
