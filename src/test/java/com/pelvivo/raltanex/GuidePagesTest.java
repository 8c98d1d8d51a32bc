/*
 * Checks the welcome guide under Robolectric: the pager holds three pages, the white dot follows
 * the current page while the others turn gray, the start button stays invisible until the last
 * page, a recreated activity fills its page images again, and pressing start launches MainActivity
 * and finishes the guide.
 */
package com.pelvivo.raltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.pelvivo.xiaoyi.R;

@RunWith(RobolectricTestRunner.class)
public class GuidePagesTest {

	/**
	 * Returns the drawable resource the dot's ImageView was created from, read through its
	 * Robolectric shadow, so a dot can be compared with white_round or gray_round.
	 */
	private static int dot(WelcomeInfosFragmentActivity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void threePagesWithDotsAndTheLastStartsTheApp() {
		WelcomeInfosFragmentActivity a = Robolectric.buildActivity(WelcomeInfosFragmentActivity.class).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.welcome_vPager);
		View start = a.findViewById(R.id.welcome_btn_start);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(View.INVISIBLE, start.getVisibility());
		assertEquals(R.drawable.white_round, dot(a, R.id.welcome_image_one));

		pager.setCurrentItem(1);
		// Drains the main looper so any work posted by the page change has run before the dots and
		// the button are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.white_round, dot(a, R.id.welcome_image_two));
		assertEquals(R.drawable.gray_round, dot(a, R.id.welcome_image_one));
		assertEquals(View.INVISIBLE, start.getVisibility());

		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.white_round, dot(a, R.id.welcome_image_three));
		assertEquals(R.drawable.gray_round, dot(a, R.id.welcome_image_two));
		assertTrue(((ImageView) a.findViewById(R.id.image_w_c)).getDrawable() != null);
		assertEquals(View.VISIBLE, start.getVisibility());

		// A second activity is built for the recreation check; the start click below still acts on
		// the first activity, a.
		ActivityController<WelcomeInfosFragmentActivity> turned = Robolectric.buildActivity(WelcomeInfosFragmentActivity.class).setup();
		turned.recreate(); // turned: Android makes the pages again
		assertTrue(((ImageView) turned.get().findViewById(R.id.image_w_a)).getDrawable() != null);

		start.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
