/*
 * Feeds a fixed list of fragments to a ViewPager: page n shows fragments.get(n), and the page
 * count is the list size.
 */
package com.pelvivo.entity;

import java.util.ArrayList;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/*
 * 引导页 ViewPager 的 Fragment 适配器
 */
public class MainFragmentAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragments;

	public MainFragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// position must lie inside the list; get throws IndexOutOfBoundsException otherwise.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
