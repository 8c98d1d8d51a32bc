/*
 * Splash screen that plays a logo animation, then runs a one-time update of saved users and opens
 * the login or main screen. onCreate resets the resource configuration, picks the logo by language
 * and sizes a top view to a quarter of the display height; onAnimationEnd does the routing and
 * finishes the splash so it leaves the back stack.
 */
package com.pelvivo.raltanex;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.UserAccountInfo;
import com.pelvivo.userlogin.LoginActivity;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.xiaoyi.R;

import java.util.ArrayList;

public class WelcomeActivity extends Activity implements
		Animation.AnimationListener {
	ImageView imageView  , logo;
	MySharedPreferences mySharedPreferences;
	View top_view;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mySharedPreferences = MySharedPreferences.getInstance(this);
		// requestWindowFeature must precede setContentView, or the window feature is rejected.
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		Resources res = getResources();
		// Applies a default Configuration to the app's resources before inflation, so the layout
		// resolves against defaults rather than device settings.
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		setContentView(R.layout.activity_welcome);
		imageView = (ImageView)findViewById(R.id.image_welcome);
		top_view = findViewById(R.id.welcome_view);
		logo = (ImageView)findViewById(R.id.my);
		if(MyStatics.isChinese(this)){
			 logo.setImageResource(R.drawable.bg_welcome_logo);
		}else{
			logo.setImageResource(R.drawable.bg_welcome_logo_en);
		}
		WindowManager wm = this.getWindowManager();  
        int height = wm.getDefaultDisplay().getHeight();  
        ViewGroup.LayoutParams params = top_view.getLayoutParams();
        // Example: a 1920-pixel display gives a height of 480; the params change before the first
        // layout, so it uses them.
        params.height = height/4;
		Animation startAnimation = AnimationUtils.loadAnimation(this,
				R.anim.logo);
		startAnimation.setFillEnabled(true);
		// Keeps the last animation frame shown after the animation ends.
		startAnimation.setFillAfter(true);
		imageView.setAnimation(startAnimation);
		startAnimation.setAnimationListener(this);		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// 查看是否已经存入自定义字段了
		if(!mySharedPreferences.getHasUserInfoInsertZiduan()){
			// Guarded by a preference flag, so insertZiDuan and the blanking of every saved user's
			// image path and name run only once.
			DBRecord dbRecord = new DBRecord(this);
			dbRecord.open();
			dbRecord.insertZiDuan();
			mySharedPreferences.saveHasUserInfoInsertZiduan(true);
			//清空所有用户的头像路径和用户名
			ArrayList<UserAccountInfo> userAccountInfos = dbRecord.getAllUserAccountInfo();
			if(userAccountInfos!=null && userAccountInfos.size() > 0){
				for(UserAccountInfo userAccountInfo:userAccountInfos){
					userAccountInfo.setUserImagePath("");
					userAccountInfo.setUsername("");
					dbRecord.updateUserAccountInfo(userAccountInfo);
				}
			}
			dbRecord.close();
		}
		
		Intent intent;
		// A user id of zero or less means no saved login, so LoginActivity opens.
		if(mySharedPreferences.getUserId()<=0){
			 intent = new Intent(this,LoginActivity.class);
		}else{
			//if hada login,go to main
			 intent = new Intent(this,MainActivity.class);
		}
		//以下两条语句获取并保存手机屏幕的密度值
		float density = getResources().getDisplayMetrics().density;
		mySharedPreferences.saveK(density);
		startActivity(intent);
		finish();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
