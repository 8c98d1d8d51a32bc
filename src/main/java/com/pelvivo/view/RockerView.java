/*
 * Joystick view: onTouchEvent scales the touch offset from the centre into the -100..100 range,
 * setPoint clamps it to the circle and stores it, and onDraw maps it back to pixels for the dot.
 */
package com.pelvivo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 摇杆: 在圆内拖动的圆点。拖动时把圆点位置报给监听者 (x 向右, y 向下, 各为 -100 ~ 100, 松手回到中心);
 * setPoint 只移动圆点, 不报告
 */
public class RockerView extends View {

	public interface RockerChangeListener {
		void report(float x, float y);
	}

	private RockerChangeListener listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float pointX, pointY;

	public RockerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRockerChangeListener(RockerChangeListener listener) {
		this.listener = listener;
	}

	public void setPoint(float x, float y) {
		float length = (float) Math.hypot(x, y);
		// Clamps to length 100 and keeps the direction: (120, 160) has length 200 and becomes (60,
		// 80).
		float scale = length > 100 ? 100 / length : 1;
		pointX = x * scale;
		pointY = y * scale;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		// Release, cancel or a view with no size yet resets the dot to the centre, which also
		// avoids dividing by zero.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || radius <= 0) {
			setPoint(0, 0);
		} else {
			setPoint((event.getX() - getWidth() / 2f) * 100 / radius, (event.getY() - getHeight() / 2f) * 100 / radius);
		}
		// Reports after every event, including the (0, 0) from release.
		if (listener != null) {
			listener.report(pointX, pointY);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		paint.setColor(Color.LTGRAY);
		canvas.drawCircle(cx, cy, r, paint);
		paint.setColor(Color.DKGRAY);
		// The dot centre moves at most 0.7 r and the dot radius is 0.3 r, so it stays inside the
		// background circle.
		canvas.drawCircle(cx + pointX * r * 0.7f / 100, cy + pointY * r * 0.7f / 100, r * 0.3f, paint);
	}
}
