/*
 * Exercises custom views under Robolectric by measuring them, laying them out, drawing them onto a
 * recording canvas and dispatching synthetic taps. The anonymous Canvas keeps no pixels. It
 * appends the paint colour of each drawLine, drawText and drawCircle call to one of three lists,
 * and the tests read those lists back by index. A test that inspects a later draw clears the
 * matching list first, so that index 0 belongs to that draw. The lay and tap helpers give each
 * view a real size, and a down/up pair at one point, before the assertions run.
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.util.ReflectionHelpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import com.pelvivo.util.SwitchButton;

/* The custom views as code or a layout makes them: measured, drawn and tapped. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Pixels per dp. The last test expects a measured size of 250 and 100 times this value,
	 * truncated by the int cast, so at a density of 1.5 the width is 375.
	 */
	private final float density = context.getResources().getDisplayMetrics().density;
	/**
	 * JUnit 4 builds a new instance of the class for each test method, so every test starts with
	 * these lists empty.
	 */
	private final List<Integer> lineColours = new ArrayList<Integer>(), textColours = new ArrayList<Integer>(),
			circleColours = new ArrayList<Integer>();
	// a canvas that notes the colour each line, text and circle is drawn in
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
		// None of the overrides calls super, so the 400×400 bitmap stays blank and each list entry
		// stands for exactly one draw call.
		@Override
		public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
			lineColours.add(paint.getColor());
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			textColours.add(paint.getColor());
		}

		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			circleColours.add(paint.getColor());
		}
	};

	/**
	 * The same spec goes to both axes, so an EXACTLY 300 spec yields a 300×300 view. Laying out at
	 * the origin with the measured size makes getWidth and getHeight agree with it.
	 */
	private static void lay(View v, int spec) {
		v.measure(spec, spec);
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
	}

	/**
	 * Both events share one downTime and hit point (5,5), and the up comes 20 ms after the down,
	 * which is enough for a click.
	 */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/**
	 * The first tap checks the switch and starts its slide, and the second tap lands while the
	 * slide is still running. After 600 ms of wall-clock sleep, a third tap must uncheck the
	 * switch.
	 */
	@Test
	public void aSwitchMadeInCodeDrawsAndIgnoresATapWhileItSlides() throws Exception {
		SwitchButton button = new SwitchButton(context);
		button.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY));
		button.layout(0, 0, 200, 60);
		// Drawing once before any toggle checks that a fresh switch can draw at 200×60.
		button.draw(canvas);
		button.setAnimation(true);
		tap(button);
		tap(button); // still sliding: not a second toggle
		assertTrue(button.isChecked());
		Thread.sleep(600);
		tap(button);
		assertFalse(button.isChecked());
	}

	@Test
	public void theBatteryGaugeMadeInCodeShowsItsLabelAndLowPower() {
		BatteryView gauge = new BatteryView(context);
		lay(gauge, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		gauge.draw(canvas);
		// Index 0 holds the first text drawn by the first draw, and its colour must not be fully
		// transparent.
		assertTrue(Color.alpha(textColours.get(0)) > 0);
		gauge.updateBattery(20);
		gauge.setLowPower(true);
		// Clearing the list makes index 0 the first line of the second draw, after the gauge is
		// set to 20 and low power.
		lineColours.clear();
		gauge.draw(canvas);
		assertEquals((Integer) Color.rgb(255, 95, 32), lineColours.get(0));
	}

	@Test
	public void aPieChartFromALayoutMeasuresAndDraws() {
		// The static PIE_COLORS is set to null before the chart is built from an empty attribute
		// set, so the chart has to measure and draw with that field cleared.
		ReflectionHelpers.setStaticField(PieChart.class, "PIE_COLORS", null);
		PieChart chart = new PieChart(context, Robolectric.buildAttributeSet().build());
		lay(chart, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		chart.draw(canvas);
		assertEquals((Integer) Color.WHITE, circleColours.get(0)); // the centre
	}

	@Test
	public void aRedrawnCustomViewDrawsItsShapeOnce() {
		CustomView view = new CustomView(context);
		lay(view, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		view.draw(canvas);
		// The point count of strokePath is read through its ShadowPath. Drawing a second time must
		// leave the count unchanged, so a redraw does not append the shape again.
		int points = ((ShadowPath) Shadow.extract(ReflectionHelpers.<Path>getField(view, "strokePath"))).getPoints().size();
		view.draw(canvas);
		assertEquals(points, ((ShadowPath) Shadow.extract(ReflectionHelpers.<Path>getField(view, "strokePath"))).getPoints().size());
	}

	@Test
	public void theDeviceImageTakesItsOwnSizeWhenTheLayoutLeavesItOpen() {
		MyImageView image = new MyImageView(context, Robolectric.buildAttributeSet().build());
		// AT_MOST 1000 leaves the view free to choose its size, so it reports 250×100 dp converted
		// with the density.
		image.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals((int) (250 * density), image.getMeasuredWidth());
		assertEquals((int) (100 * density), image.getMeasuredHeight());
	}
}
