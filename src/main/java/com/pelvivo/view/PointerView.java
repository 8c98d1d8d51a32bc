/*
 * Draws a triangular needle and a hub disc in the chosen color, outlined in gray and rotated about
 * the view centre; setPointerColorAndRotate stores both values and redraws.
 */
package com.pelvivo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 色环中心的指针: 用所选颜色绘制, 旋转到色环上的角度 (顶部为 0, 顺时针)
 */
public class PointerView extends View {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path path = new Path();
	private int color = Color.WHITE;
	private float angle;

	public PointerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPointerColorAndRotate(int color, float rotation) {
		this.color = color;
		this.angle = rotation;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// r is half the shorter side; the tip reaches 0.9 r above the centre, the base is 0.3 r
		// wide and the hub radius is 0.25 r, so r = 100 gives a 90 px needle.
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		// save/restore keeps the rotation from affecting later drawing on this canvas.
		canvas.save();
		canvas.rotate(angle, cx, cy);
		path.reset();
		path.moveTo(cx, cy - r * 0.9f);
		path.lineTo(cx - r * 0.15f, cy);
		path.lineTo(cx + r * 0.15f, cy);
		path.close();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawPath(path, paint);
		canvas.drawCircle(cx, cy, r * 0.25f, paint);
		// 灰色描边, 浅色时也能看清
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(r * 0.03f);
		paint.setColor(Color.GRAY);
		canvas.drawPath(path, paint);
		canvas.drawCircle(cx, cy, r * 0.25f, paint);
		canvas.restore();
	}
}
