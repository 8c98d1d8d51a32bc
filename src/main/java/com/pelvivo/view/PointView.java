/*
 * Draws one dot at the top centre of its area and rotates the whole view by a battery percentage,
 * so the dot circles the view's centre. onMeasure sets the size and the dot radius, and
 * setLowPower switches the dot's color and redraws.
 */
package com.pelvivo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * @Description: 随电量旋转的小圆点
 * 
 */
public class PointView extends View {
	/**
	 * Replaced by init after the first measure.
	 */
	private float pointViewRadius = 11f;
	private Paint paint;// 画笔
	private float height;
	private float width;
	private float density;

	public PointView(Context context, AttributeSet attrs) {
		super(context, attrs);
		 paint = new Paint();
		 paint.setColor(Color.WHITE);
		 paint.setAntiAlias(true);
			
		density = getResources().getDisplayMetrics().density;
	}

	// 重写测绘控件大小的函数
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int mWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int mWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int mHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int mHeightSize = MeasureSpec.getSize(heightMeasureSpec);
		// 测量模式为精确值时使用给定大小，否则使用默认值
		if (mWidthMode == MeasureSpec.EXACTLY) {
			width = mWidthSize;
		} else {
			// Any mode other than EXACTLY falls back to 250dp.
			width = (int) (250 * density);// 默认250dp
		}
		if (mHeightMode == MeasureSpec.EXACTLY) {
			height = mHeightSize;
		} else {
			// 高度
			height = (int) (250 * density);
		}
		setMeasuredDimension((int) width, (int) height);// 保存测量的宽和高
		init();
	}

	private void init() {
		// The radius scales with width: a width of 500 gives 22px.
		pointViewRadius = (float) (1.1*(width/25f));
	}

	/**
	 * 按电量百分比旋转控件
	 * 
	 */
	public void updateBattery(int battery) {

		// 0 gives 0°, 50 gives 180° and 100 gives 360°; the rotation pivots on the view centre by
		// default.
		setRotation((float) (360.0 * (battery / 100.0)));
	}

	public void setLowPower(boolean low) {
		if (low) {
			paint.setColor(Color.rgb(255, 95, 32));
		} else {
			paint.setColor(Color.WHITE);
		}
		invalidate();
	}

	// 画顶部的小圆点
	@Override
	protected void onDraw(Canvas canvas) {
		// Centre y equals the radius, so the dot touches the top edge.
		canvas.drawCircle((float) (width / 2.0), pointViewRadius, pointViewRadius, paint);
		super.onDraw(canvas);
	}
}
