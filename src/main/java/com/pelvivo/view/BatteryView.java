/*
 * Draws a round battery gauge: a dark outer ring, a grey filled disc, a text label near the top,
 * and a clockwise run of tick marks from twelve o'clock whose sweep follows the battery level.
 * onMeasure fixes the size and then calls init, which derives every stroke width, radius and tick
 * length from the width, so the styled attribute values read in the constructor are replaced once
 * the view is measured. updateBattery converts a percentage into degrees and setLowPower switches
 * the tick colour; both trigger a redraw that onDraw renders from those fields.
 */
package com.pelvivo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.pelvivo.xiaoyi.R;

import java.util.ArrayList;
import java.util.List;

public class BatteryView extends View {

	private Paint paint;

	/**
	 * The first entry is the label drawn at the top of the gauge; the rest are the strings "4"
	 * through "476".
	 */
	private List<String> strArray;
	private int centerFullRoundColor;

	private float density = getResources().getDisplayMetrics().density;
	private float innerStrokeRoundWidth;
	private float outerStrokeRoundWidth;

	private float width;
	private float height;
	private float centerFullRoundRadius;
	/**
	 * Both start as raw pixel values, but init replaces them with values scaled from the measured
	 * width.
	 */
	private float pointViewRadius = 11;
	private float scalLenth = 20;
	private float scalWidth;
	/**
	 * 360 / 120 is 3 in integer division, so tick i sits at 3 * i degrees.
	 */
	private int scalNums = 120;
	private int progressColor;
	/**
	 * Held in degrees (0–360) rather than percent, so onDraw can compare it directly with each
	 * tick's angle.
	 */
	private int batteryValue = 0;
	private int outerStrokeRoundColor;
	private int innerStrokeRoundColor;
	private RectF outerRect;
	private int textColor = Color.WHITE;
	/**
	 * onDraw tests progressColor against this value by equality to pick the tick colour, so the
	 * two must stay the same int.
	 */
	private int lowPowerColor = Color.rgb(255, 95, 32);

	public BatteryView(Context context) {
		this(context, null);
	}

	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Dimensions are multiplied by density here, but init overwrites the stroke widths and
		// centre radius with values derived from the measured width.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BatteryView);
		centerFullRoundColor = a.getColor(R.styleable.BatteryView_centerFullRoundColor, Color.WHITE);
		innerStrokeRoundColor = a.getColor(R.styleable.BatteryView_innerStrokeRoundColor, Color.argb(255, 204, 171, 156));
		outerStrokeRoundColor = a.getColor(R.styleable.BatteryView_outerStrokeRoundColor, Color.argb(255, 140, 116, 104));
		progressColor = a.getColor(R.styleable.BatteryView_progressColor, Color.WHITE);
		innerStrokeRoundWidth = a.getDimension(R.styleable.BatteryView_innerStrokeRoundWidth, 7) * density;
		outerStrokeRoundWidth = a.getDimension(R.styleable.BatteryView_innerStrokeRoundWidth, 10) * density;
		centerFullRoundRadius = a.getDimension(R.styleable.BatteryView_centerFullRoundRadius, 64) * density;
		a.recycle();

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(13 * density);
		paint.setTypeface(Typeface.DEFAULT);

		strArray = new ArrayList<String>();
		strArray.add(context.getString(R.string.user_about));
		for (int i = 1; i < scalNums; i++) {
			strArray.add(i * 4 + "");
		}
	}

	@Override
	protected void onMeasure(int width, int height) {
		super.onMeasure(width, height);

		int widthMode = MeasureSpec.getMode(width);
		int widthSize = MeasureSpec.getSize(width);
		int heightMode = MeasureSpec.getMode(height);
		int heightSize = MeasureSpec.getSize(height);

		// AT_MOST and UNSPECIFIED both fall back to 250 dp, so wrap_content gives a fixed square.
		if (widthMode == MeasureSpec.EXACTLY)
			this.width = widthSize;
		else
			this.width = (int) (250 * density);
		if (heightMode == MeasureSpec.EXACTLY)
			this.height = heightSize;
		else
			this.height = (int) (250 * density);

		setMeasuredDimension((int) this.width, (int) this.height);
		// init must run after width and height are set, because every size it computes comes from
		// them.
		init();
	}

	/**
	 * With width 500 px: centre radius 110, outer stroke 20, tick length 40, point radius 22,
	 * inner stroke 14, and outerRect from 22 to 478 on each axis.
	 */
	private void init() {
		centerFullRoundRadius = (float) (0.44 * (width / 2));
		outerStrokeRoundWidth = width / 25;
		scalLenth = outerStrokeRoundWidth * 2;
		scalWidth = 1 * density;
		pointViewRadius = (float) (1.1 * outerStrokeRoundWidth);
		innerStrokeRoundWidth = (float) (outerStrokeRoundWidth * 0.7);
		outerRect = new RectF(pointViewRadius, pointViewRadius, width - pointViewRadius, height - pointViewRadius);
	}

	public float getInnerStrokeRoundWidth() {
		return innerStrokeRoundWidth;
	}

	/**
	 * Any value set through these setters is replaced the next time init runs, which happens on
	 * measure and in setWidth or setHeight.
	 */
	public void setInnerStrokeRoundWidth(float innerStrokeRoundWidth) {
		this.innerStrokeRoundWidth = innerStrokeRoundWidth;
	}

	public float getOuterStrokeRoundWidth() {
		return outerStrokeRoundWidth;
	}

	public void setOuterStrokeRoundWidth(float outerStrokeRoundWidth) {
		this.outerStrokeRoundWidth = outerStrokeRoundWidth;
	}

	public float getCenterFullRoundRadius() {
		return centerFullRoundRadius;
	}

	public void setCenterFullRoundRadius(float centerFullRoundRadius) {
		this.centerFullRoundRadius = centerFullRoundRadius;
	}

	public float getPointViewRadius() {
		return pointViewRadius;
	}

	public void setPointViewRadius(float pointViewRadius) {
		this.pointViewRadius = pointViewRadius;
	}

	/**
	 * Overrides the measured width until the next onMeasure, then recomputes the derived sizes and
	 * redraws.
	 */
	public void setWidth(float width) {
		this.width = width;
		init();
		this.invalidate();
	}

	public void setHeight(float height) {
		this.height = height;
		init();
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// 外圈圆环
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(this.getResources().getColor(R.color.item_black));
		// For width 500 and outer stroke 20, this ring has radius 230 and a stroke 30 px wide, so
		// it spans radii 215 to 245.
		paint.setStrokeWidth(3 * outerStrokeRoundWidth / 2);
		canvas.drawCircle(width / 2, height / 2, width / 2 - outerStrokeRoundWidth, paint);

		// 中间填充圆
		paint.setColor(this.getResources().getColor(R.color.item_gray));
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(innerStrokeRoundWidth);
		// The disc radius is 250 − 30 = 220, so it fills the area inside the ring's centreline.
		canvas.drawCircle(width / 2, height / 2,
				width / 2 - 3 * outerStrokeRoundWidth / 2, paint);

		float strWidth = paint.measureText(strArray.get(0));
		float x = width / 2 - outerStrokeRoundWidth / 2;
		// At density 2 with the sizes above: x = 240 and y = 22 + 10 + 40 + 14 = 86. The text
		// baseline lands at 100, horizontally centred on x.
		float y = pointViewRadius + outerStrokeRoundWidth / 2 + scalLenth + 14 * density / 2;

		paint.setColor(textColor);
		canvas.drawText(strArray.get(0), x - strWidth / 2, y + 14 * density / 2, paint);

		// 刻度线
		float x1_scaleStart = width / 2;// 刻度线起点
		float y1_scaleStart = outerStrokeRoundWidth / 2;
		float x1_scaleEnd = width / 2;// 刻度线终点
		// Each tick is a vertical segment at the top of the circle, rotated about the centre.
		// Start y is 10 and end y is 2·22/3 + 40 ≈ 54.7, so the radii below come to 240 and about
		// 195.3.
		float y1_scaleEnd = 2 * pointViewRadius / 3 + scalLenth;
		// 刻度文字点
		float strRadius = height / 2 - y;
		// 刻度线起点
		float scaleStartRadius = height / 2 - y1_scaleStart;
		// 刻度线终点
		float scaleEndRadius = height / 2 - y1_scaleEnd;
		float x_str;
		float y_str;
		float translateX_scaleStart = 0;
		float translateY_scaleStart = 0;
		float translateX_scaleEnd = 0;
		float translateY_scaleEnd = 0;

		paint.setStrokeWidth(outerStrokeRoundWidth / 5);
		// A level of 0 draws no ticks at all.
		if (batteryValue > 0) {
			for (int i = 0; i < scalNums; i++) {
				int progress = 360 / scalNums * i;
				// Rotating the top point clockwise by angle a gives x offset R·sin a and y offset
				// R − R·cos a from that point. At 90° this is (R, R), which is the right side at
				// centre height.
				if (progress <= 90 && progress <= batteryValue) {
					float angle = 360 / scalNums * i;
					x_str = strRadius * mSin(angle);
					y_str = strRadius - strRadius * mCos(angle);
					translateX_scaleStart = scaleStartRadius * mSin(angle);
					translateY_scaleStart = scaleStartRadius - scaleStartRadius * mCos(angle);
					translateX_scaleEnd = scaleEndRadius * mSin(angle);
					translateY_scaleEnd = scaleEndRadius - scaleEndRadius * mCos(angle);
				} else if (progress > 90 && progress <= 180 && progress <= batteryValue) {
					float angle = 360 / scalNums * i - 90;
					x_str = strRadius * mCos(angle);
					y_str = strRadius + strRadius * mSin(angle);
					translateX_scaleStart = scaleStartRadius * mCos(angle);
					translateY_scaleStart = scaleStartRadius + scaleStartRadius * mSin(angle);
					translateX_scaleEnd = scaleEndRadius * mCos(angle);
					translateY_scaleEnd = scaleEndRadius + scaleEndRadius * mSin(angle);
				} else if (progress > 180 && progress <= 270 && progress <= batteryValue) {
					float angle = 360 / scalNums * i - 180;
					x_str = -strRadius * mSin(angle);
					y_str = strRadius + strRadius * mCos(angle);
					translateX_scaleStart = -scaleStartRadius * mSin(angle);
					translateY_scaleStart = scaleStartRadius + scaleStartRadius * mCos(angle);
					translateX_scaleEnd = -scaleEndRadius * mSin(angle);
					translateY_scaleEnd = scaleEndRadius + scaleEndRadius * mCos(angle);
				} else if (progress > 270 && progress <= batteryValue) {
					float angle = 360 / scalNums * i - 270;
					x_str = -strRadius * mCos(angle);
					y_str = strRadius - strRadius * mSin(angle);
					translateX_scaleStart = -scaleStartRadius * mCos(angle);
					translateY_scaleStart = scaleStartRadius - scaleStartRadius * mSin(angle);
					translateX_scaleEnd = -scaleEndRadius * mCos(angle);
					translateY_scaleEnd = scaleEndRadius - scaleEndRadius * mSin(angle);
				}
				// Ticks use the low-power colour only after setLowPower(true); otherwise they use
				// the item_blue resource, whatever progressColor holds.
				paint.setColor(progressColor == lowPowerColor ? progressColor : this.getResources().getColor(R.color.item_blue));
				canvas.drawLine(x1_scaleStart + translateX_scaleStart, y1_scaleStart + translateY_scaleStart, x1_scaleEnd
						+ translateX_scaleEnd, y1_scaleEnd + translateY_scaleEnd, paint);
				// Restores the text colour so the next draw starts with the label colour on the
				// shared paint.
				paint.setColor(textColor);
			}
		}
		super.onDraw(canvas);
	}

	// 角度制正弦
	private float mSin(float degree) {
		return (float) Math.sin(degree * Math.PI / 180);
	}

	// 角度制余弦
	private float mCos(float degree) {
		return (float) Math.cos(degree * Math.PI / 180);
	}

	public void updateBattery(int battery) {
		// Integer math: 50 % gives 180 degrees, which draws ticks 0 to 60 (61 ticks); 1 % gives 3
		// degrees; 100 % gives 360 degrees, which includes every tick up to 357.
		batteryValue = battery * 360 / 100;
		invalidate();
	}

	public void setLowPower(boolean isLowPower) {
		// The colour change only decides the tick colour in onDraw; the label and rings keep their
		// own colours.
		if (isLowPower) {
			progressColor = lowPowerColor;
		} else {
			progressColor = Color.WHITE;
		}
		invalidate();
	}

}
