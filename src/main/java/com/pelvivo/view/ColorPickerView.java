/*
 * Draws a hue ring and turns touches into colors. onSizeChanged sizes the ring and builds its
 * gradient. onTouchEvent converts the touch angle into a fully saturated, full-brightness color
 * and reports its RGB and the pointer rotation.
 */
package com.pelvivo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 色环: 触摸时按角度取色, 回调 RGB 和指针角度 (顶部为 0, 顺时针)
 */
public class ColorPickerView extends View {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float centerX, centerY, radius;
	private OnColorPickListener listener;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setColorPickListener(OnColorPickListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		centerX = w / 2f;
		centerY = h / 2f;
		// The stroke is an eighth of the shorter side and its centre line sits half a stroke
		// inside the edge; a 400x400 view gives width 50 and radius 175.
		float ringWidth = Math.min(w, h) / 8f;
		radius = Math.min(w, h) / 2f - ringWidth / 2;
		paint.setStrokeWidth(ringWidth);
		// 色相 0..360 沿顺时针 (从 3 点钟方向开始), 与 onTouchEvent 的取色一致
		int[] colors = new int[7];
		// Seven stops, the last repeating red (360 % 360 = 0), so the ring closes without a seam.
		for (int i = 0; i < colors.length; i++)
			colors[i] = Color.HSVToColor(new float[] { i * 60 % 360, 1, 1 });
		paint.setShader(new SweepGradient(centerX, centerY, colors, null));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(centerX, centerY, radius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			getParent().requestDisallowInterceptTouchEvent(true);
		float dx = event.getX() - centerX, dy = event.getY() - centerY;
		// 圆心附近角度不稳定, 不取色
		if (Math.hypot(dx, dy) < radius / 4)
			return true;
		float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
		if (angle < 0)
			angle += 360;
		int color = Color.HSVToColor(new float[] { angle, 1, 1 });
		if (listener != null)
			listener.onColorChanged(Color.red(color), Color.green(color), Color.blue(color), (angle + 90) % 360);
		return true;
	}

	public interface OnColorPickListener {
		void onColorChanged(int red, int green, int blue, float rotation);
	}
}
