/*
 * Runs a three-page welcome ViewPager whose pages are the A, B and C welcome fragments, with three
 * dot ImageViews marking the current page. Each page change lights the matching dot and shows the
 * start button only on the last page. The start button opens MainActivity and closes this screen.
 * The int extra "tab" chooses the page shown first.
 */
package com.pelvivo.raltanex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.pelvivo.entity.MainFragmentAdapter;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.xiaoyi.R;

import java.util.ArrayList;

public class WelcomeInfosFragmentActivity extends FragmentActivity{
	// 声明fragment
	WelcomeAFragment aFragment;
	WelcomeBFragment bFragment;
	WelcomeCFragment cFragment;

	// 开始按钮和3个ImageView
	ImageButton btn_start;
	ImageView imageView_one;
	ImageView imageView_two;
	ImageView imageView_three;
	// Fragment集合
	ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	// ImageView 集合
	ArrayList<ImageView> imageViewsList = new ArrayList<ImageView>();

	// ViewPager定义，主要用于滚动
	private ViewPager viewPager;

	// Adapter适配器
	private MainFragmentAdapter adapter;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// 这个Activity对应的layout
		setContentView(R.layout.activity_welcome_info);

		// Must be set before init, because the start button's click handler reads the user id from
		// it.
		mySharedPreferences = MySharedPreferences.getInstance(this);
		init();
		initTab(getIntent());
	}

	private int defaultTab = 0;
	private void initTab(Intent intent) {
		// Runs after init, since viewPager and its adapter must exist; without the extra it starts
		// at page 0, and values 0 to 2 map to the A, B and C pages.
		defaultTab = intent.getIntExtra("tab", 0);
		viewPager.setCurrentItem(defaultTab);
	}

	MySharedPreferences mySharedPreferences;
	void init() {
		// 3个图标所用的ImageView
		imageView_one = (ImageView) findViewById(R.id.welcome_image_one);
		imageView_two = (ImageView) findViewById(R.id.welcome_image_two);
		imageView_three = (ImageView) findViewById(R.id.welcome_image_three);
		imageViewsList.add(imageView_one);
		imageViewsList.add(imageView_two);
		imageViewsList.add(imageView_three);

		btn_start = (ImageButton) findViewById(R.id.welcome_btn_start);
		// 默认不显示
		btn_start.setVisibility(View.INVISIBLE);
		// 点击事件
		btn_start.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent ;
				if(mySharedPreferences.getUserId() > 0){
					intent = new Intent(WelcomeInfosFragmentActivity.this, MainActivity.class);
				}else{
					intent = new Intent(WelcomeInfosFragmentActivity.this, MainActivity.class);
				}
				startActivity(intent);
				// Finishing here removes the welcome screen from the back stack, so Back from
				// MainActivity does not return to it.
				finish();
				overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
			}
		});

		viewPager = (ViewPager) findViewById(R.id.welcome_vPager);
		// With only three pages, a limit of 3 keeps every page fragment alive instead of
		// rebuilding them while swiping.
		viewPager.setOffscreenPageLimit(3);

		aFragment = new WelcomeAFragment(WelcomeInfosFragmentActivity.this);
		bFragment = new WelcomeBFragment(WelcomeInfosFragmentActivity.this);
		cFragment = new WelcomeCFragment(WelcomeInfosFragmentActivity.this);

		fragments.add(aFragment);
		fragments.add(bFragment);
		fragments.add(cFragment);

		adapter = new MainFragmentAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(pageChangeListener);
	}

	private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			Log.i("tag", "index:" + position);
			// Position 2 is the last page, cFragment, the only one that shows the start button.
			if (position == 2) {
				btn_start.setVisibility(View.VISIBLE);
			} else {
				btn_start.setVisibility(View.INVISIBLE);
			}
			// Index i matches the order of imageViewsList: the selected dot turns white and the
			// other two gray.
			for (int i = 0; i < 3; i++) {
				if (i == position) {
					imageViewsList.get(i).setImageResource(R.drawable.white_round);
				} else {
					imageViewsList.get(i).setImageResource(R.drawable.gray_round);
				}

			}
		}

		// 当滑动状态改变时调用
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		// 当当前页面被滑动时调用
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Uses the reverse of the start button's slide animation, so the screen slides out to the
		// right.
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}
}
