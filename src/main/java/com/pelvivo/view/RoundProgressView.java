/*
 * Draws a round progress ring: a background circle, an arc whose sweep is progress out of max, and
 * optionally the percentage centred inside. The constructor reads colours, stroke width, text
 * size, max and the text switch from XML attributes, each with a fixed default. setProgress clamps
 * the value and schedules a redraw, and onDraw rebuilds the whole picture from these fields with
 * one shared Paint.
 */
package com.pelvivo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelvivo.xiaoyi.R;

/**
 * 圆环进度条, 中间显示百分比
 */
public class RoundProgressView extends View {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();
	private int roundColor, roundProgressColor, textColor;
	private float roundWidth, textSize;
	private int max;
	private boolean textIsDisplayable;
	private int progress;

	public RoundProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressView);
		roundColor = a.getColor(R.styleable.RoundProgressView_roundColor, Color.rgb(221, 221, 221));
		roundProgressColor = a.getColor(R.styleable.RoundProgressView_roundProgressColor, Color.rgb(30, 130, 255));
		roundWidth = a.getDimension(R.styleable.RoundProgressView_roundWidth, 6 * density);
		textColor = a.getColor(R.styleable.RoundProgressView_textColor, Color.DKGRAY);
		// A size of 0, which is the default, makes onDraw use half the ring radius instead.
		textSize = a.getDimension(R.styleable.RoundProgressView_textSize, 0);
		max = a.getInteger(R.styleable.RoundProgressView_max, 100);
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressView_textIsDisplayable, true);
		a.recycle();
	}

	// 可在非 UI 线程调用
	public void setProgress(int progress) {
		// Clamped to 0..max, so with max 100 a value of 130 draws as 100 and -5 draws as 0.
		this.progress = Math.max(0, Math.min(max, progress));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// Inset by half the stroke so the stroke stays inside the view: a 200x120 view with a 12
		// px stroke gets radius 60 - 6 = 54.
		float radius = Math.min(cx, cy) - roundWidth / 2;

		// 底圆环
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		canvas.drawCircle(cx, cy, radius, paint);

		// 进度弧, 从顶部顺时针
		paint.setColor(roundProgressColor);
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawArc(oval, -90, 360f * progress / max, false, paint);

		if (textIsDisplayable) {
			String text = progress * 100 / max + "%";
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setTextSize(textSize > 0 ? textSize : radius / 2);
			// Subtracting half of descent plus ascent centres the glyphs vertically on cy, because
			// ascent is negative.
			canvas.drawText(text, cx - paint.measureText(text) / 2, cy - (paint.descent() + paint.ascent()) / 2, paint);
		}
	}
}
