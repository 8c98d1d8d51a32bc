/*
 * Draws a pie chart of eight slices, each a share of a total given to the second constructor, and
 * lets the user pick a slice by touch. setItems turns seven values into percentages, adds a
 * remainder slice, and hands the list to setAdapter, which sets the slice count. onMeasure derives
 * the centre and radius from sizes read from MySharedPreferences. onDraw walks the slices, adding
 * each sweep to fStartAngle, shifts the selected slice outward and labels large slices.
 * onTouchEvent maps the touch angle onto the running percentages to choose a slice, reports it and
 * toggles the selection.
 */
package com.pelvivo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.pelvivo.util.MySharedPreferences;

import java.util.ArrayList;

/*
 * 饼状图自定义View
 */
public class PieChart extends View {

	private static final String TAG = PieChart.class.getName();
	private OnSelectedLisenter onSelectedListener = null;// 选中区域的监听
	public static final String ERROR_NOT_EQUAL_TO_100 = "NOT_EQUAL_TO_100";

	private Paint paintPieFill;// 画饼状图用的画笔
	private Paint paintPieBorder;// 画饼状图边框用的画笔
	/**
	 * Static, so it is shared by every PieChart and replaced by any later instance or setColors
	 * call; onDraw indexes it by slice, so it needs at least iDataSize entries.
	 */
	private static String[] PIE_COLORS = null;// 饼状图颜色数组，需要在activity传进来
	private static int iColorListSize = 0;// 饼状图的数据块数
	private ArrayList<Float> alPercentage = new ArrayList<Float>();// 饼状图的数据百分比，由传进来的float数组计算得到
	private int iDataSize;// 数据大小
	private int iSelectedIndex = -1;// 选中的饼状图区域，默认是-1,若选择是中间的小圆圈，则还原到最初状态。

	private RectF arcBounds = null;// 绘制饼状图的矩形边框
	/**
	 * Running start angle during onDraw; it is reset to 0 after each pass, so every frame starts
	 * from 0.
	 */
	private float fStartAngle;
	/**
	 * Holds the sweep of the current slice in degrees, not an end angle.
	 */
	private float fEndAngle;
	private int iCenterWidth = 0;// 饼状图的中心宽度（也就是X轴）
	private int iCenterY;// 饼状图的中心高度(Y轴)
	/**
	 * Distance in pixels the selected slice moves outward: 40dp here, 15dp in the second
	 * constructor.
	 */
	private int iShift = 0;// 饼状图选中散开的距离
	private int iMargin = 0;// 饼状图边框的边距

	private int iDisplayWidth;// 屏幕宽度
	private int iDisplayHeight;// 屏幕高度
	/**
	 * Set in onMeasure; slices use it through arcBounds, and labels sit at 3/5 of it.
	 */
	float bigRadius;// 饼状图带边框的半径的大小
	private float fDensity = 0.0f;// 手机像素密度

	private static final int DEGREE_360 = 360;// 饼状图一圈的度数
	float scale;// 放大/缩小系数
	int width;// 饼状图的宽度
	int height;// 饼状图的高度
	/**
	 * Divisor in setItems; it stays 0 with the first constructor, where float division gives
	 * Infinity or NaN.
	 */
	float total;// 饼状图数据的总和
	float[] items;// 饼状图源数据
	Paint mypaint;
	Paint textPaint;// 文本显示Paint

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);

		// PIE_COLORS is not set here, so this view uses whatever array an earlier instance or
		// setColors left.
		iColorListSize = PIE_COLORS == null ? 0 : PIE_COLORS.length;
		scale = MySharedPreferences.getInstance(context).getK();
		height = MySharedPreferences.getInstance(context).getHeight();
		width = MySharedPreferences.getInstance(context).getWidth();

		// Must run before fnGetRealPxFromDp; while fDensity is still 0 every dp value converts to
		// 0 px.
		fnGetDisplayMetrics(context);

		iShift = (int) fnGetRealPxFromDp(40);
		iMargin = (int) fnGetRealPxFromDp(30);

		paintPieFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintPieFill.setStyle(Paint.Style.FILL);

		paintPieBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintPieBorder.setStyle(Paint.Style.STROKE);
		paintPieBorder.setStrokeWidth(fnGetRealPxFromDp(2));
		paintPieBorder.setColor(Color.WHITE);

		mypaint = new Paint();
		mypaint.setAntiAlias(true);
		mypaint.setStyle(Paint.Style.FILL);
		mypaint.setColor(Color.WHITE);// 中间小圆圈的颜色是白色

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(fnGetRealPxFromDp(18));
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(fnGetRealPxFromDp(2));
		textPaint.setColor(Color.WHITE);
	}

	public PieChart(Context context, String[] colors1, float total1) {
		super(context);

		// colors1 must not be null, because its length is read on the next line.
		PIE_COLORS = colors1;
		iColorListSize = PIE_COLORS.length;

		scale = MySharedPreferences.getInstance(context).getK();
		height = MySharedPreferences.getInstance(context).getHeight();
		width = MySharedPreferences.getInstance(context).getWidth();
		total = total1;

		fnGetDisplayMetrics(context);

		iShift = (int) fnGetRealPxFromDp(15);// 选中区域散开的距离
		iMargin = (int) fnGetRealPxFromDp(35);

		paintPieFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintPieFill.setStyle(Paint.Style.FILL);

		paintPieBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintPieBorder.setStyle(Paint.Style.STROKE);
		paintPieBorder.setStrokeWidth(fnGetRealPxFromDp(2));
		paintPieBorder.setColor(Color.WHITE);

		mypaint = new Paint();
		mypaint.setAntiAlias(true);
		mypaint.setStyle(Paint.Style.FILL);
		mypaint.setColor(Color.WHITE);// 中间小圆圈的颜色是白色

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(fnGetRealPxFromDp(18));
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(fnGetRealPxFromDp(2));
		textPaint.setColor(Color.WHITE);
	}

	public void setColors(String[] colors) {
		// Writes the shared static array; there is no invalidate here, so the new colors appear on
		// the next redraw.
		this.PIE_COLORS = colors;
	}

	public interface OnSelectedLisenter {
		public void onSelected(int index);
	}

	public void setOnSelectedListener(OnSelectedLisenter listener) {
		onSelectedListener = listener;
	}

	/**
	 * onDraw函数用于画饼状图
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < iDataSize; i++) {
			// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
			paintPieFill.setColor((Color.parseColor(PIE_COLORS[i])));

			fEndAngle = alPercentage.get(i);
			// Percentage to degrees: 25% gives a 90° sweep.
			fEndAngle = fEndAngle / 100 * 360;

			if (iSelectedIndex == i) {

				// Save and restore keep the shift to this slice and its border only.
				canvas.save(Canvas.MATRIX_SAVE_FLAG);

				// Mid-angle of the slice: start 0 with sweep 90 gives 45°, so the slice moves
				// iShift*0.707 right and down, since drawArc angles run clockwise from three
				// o'clock.
				float fAngle = fStartAngle + fEndAngle / 2;

				// use cartisian coordinate
				double dxRadius = Math.toRadians((fAngle + 360) % 360);

				float fY = (float) Math.sin(dxRadius);// 正弦
				float fX = (float) Math.cos(dxRadius);// 余弦

				canvas.translate(iShift * fX, iShift * fY);
			}

			canvas.drawArc(arcBounds, fStartAngle, fEndAngle, true, paintPieFill);

			if (iSelectedIndex == i) {/* 选中的区域再画一圈边框 */

				canvas.drawArc(arcBounds, fStartAngle, fEndAngle, true, paintPieBorder);
				canvas.restore();
			}

			// 40° is about 11.1% of the total; smaller slices get no label.
			if (Math.abs(fEndAngle) > 40) {// 区域足够大时才显示数值

				// The four quadrant branches all reduce to x = cx + 0.6R·cos(degree), y = cy +
				// 0.6R·sin(degree); for 60° that puts the label at cx+0.3R, cy+0.52R.
				int degree = (int) (fStartAngle + fEndAngle / 2);

				float x = 0, y = 0;
				if (degree >= 0 && degree < 90) {

					double hudu = Math.toRadians((90 - degree + 360) % 360);

					x = (float) (iCenterWidth + (bigRadius * 3) / 5 * Math.sin(hudu));
					y = (float) (iCenterY + (bigRadius * 3) / 5 * Math.cos(hudu));

				} else if (degree >= 90 && degree < 180) {

					double hudu = Math.toRadians((degree - 90 + 360) % 360);

					x = (float) (iCenterWidth - (bigRadius * 3) / 5 * Math.sin(hudu));
					y = (float) (iCenterY + (bigRadius * 3) / 5 * Math.cos(hudu));

				} else if (degree >= 180 && degree < 270) {

					double hudu = Math.toRadians((degree - 180 + 360) % 360);

					x = (float) (iCenterWidth - (bigRadius * 3) / 5 * Math.cos(hudu));
					y = (float) (iCenterY - (bigRadius * 3) / 5 * Math.sin(hudu));
				} else if (degree >= 270 && degree < 360) {

					double hudu = Math.toRadians((degree - 270 + 360) % 360);

					x = (float) (iCenterWidth + (bigRadius * 3) / 5 * Math.sin(hudu));
					y = (float) (iCenterY - (bigRadius * 3) / 5 * Math.cos(hudu));
				}
				// Moves the text start left by 10*scale pixels.
				x -= 10 * scale;
				// Shows the raw item value, not its percentage, so the remainder slice reads
				// items[7].
				canvas.drawText(items[i] + "", x, y, textPaint);// 饼状图每个数据块的数值
			}

			fStartAngle += fEndAngle;

		}
		// Without this reset the angles would keep growing across frames.
		fStartAngle = 0;
		// Drawn after the slices, so the white disc covers their common point.
		canvas.drawCircle(iCenterWidth, iCenterY, 35 * scale, mypaint);// 画中间的白色小圆圈

		
		if (iDataSize == 0) {// 数据个数是0的时候
			mypaint.setStyle(Paint.Style.STROKE);
			mypaint.setColor(0xb0000000);
			canvas.drawCircle(iCenterWidth, iCenterY, bigRadius, mypaint);
			
			// mypaint is reused for the disc on the next frame, so its fill style and white color
			// are restored.
			mypaint.setStyle(Paint.Style.FILL);
			mypaint.setColor(Color.WHITE);
			canvas.drawCircle(iCenterWidth, iCenterY, 35 * scale, mypaint);// 画中间的白色小圆圈
		}
	}

	/**
	 * 测量图形宽高的
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (iDisplayWidth > iDisplayHeight) {
			iDisplayWidth = iDisplayHeight;
		}
		// Clamps the chart to a square that fits the shorter side.
		if (width > height) {
			width = height;
		}
		iCenterWidth = width / 2;

		Log.e(TAG, "hehe " + height + " " + width);

		// With height 1000 and scale 1, areaHeight is 685, iCenterY 342 after integer division,
		// and bigRadius is 342 minus iMargin.
		int areaHeight = (int) (height - 314.5 * scale);
		iCenterY = areaHeight / 2;

		/* 图形可显示的区域bigRadius为半径，获得圆心坐标，来画圆边框及百分比坐标 */
		bigRadius = areaHeight / 2 - iMargin;

		Log.e(TAG, "hehe areaHeight:" + areaHeight + " iCenterWidth:" + iCenterWidth + " iCenterY:" + iCenterY + " bigRadius:" + bigRadius);

		// Made once; later measure passes change iCenterY and bigRadius but keep these bounds.
		if (arcBounds == null) {// 只在第一次测量时创建
			arcBounds = new RectF(iCenterWidth - bigRadius, iCenterY - bigRadius, iCenterWidth + bigRadius, iCenterY + bigRadius);
		}
		setMeasuredDimension(height, width);
	}

	/**
	 * 触摸事件(触摸到饼状图的时候)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int oldiSelectedIndex = iSelectedIndex;
		// With screen y pointing down, atan2 gives the clockwise angle from three o'clock, which
		// matches drawArc. A touch straight below the centre gives 90°.
		float fDegree = (float) (Math.atan2(event.getY() - iCenterY, event.getX() - iCenterWidth) / (2.0 * Math.PI) * DEGREE_360);// Math.atan2函数的坐标原点是圆心，返回-180到180度

		// Maps -180..180 onto 0..360.
		fDegree = (fDegree + DEGREE_360) % DEGREE_360;

		float fSelectedPercent = 100 * fDegree / DEGREE_360;
		float fTotalPercent = 0;

		// 90° is 25%; with slices of 10% and 20% the running totals 10 and 30 select index 1. If
		// no total exceeds the touch percent, the old index stays.
		for (int i = 0; i < iDataSize; i++) {
			fTotalPercent += alPercentage.get(i);

			if (fTotalPercent > fSelectedPercent) {
				iSelectedIndex = i;
				break;
			}
		}

		// The listener gets the touched index before the toggle below, even when this touch
		// deselects.
		if (onSelectedListener != null) {
			onSelectedListener.onSelected(iSelectedIndex);
		}

		// Touching the selected slice again clears the selection to -1.
		if (oldiSelectedIndex == iSelectedIndex) {
			iSelectedIndex = -1;
		}

		invalidate();

		return super.onTouchEvent(event);
	}

	/* 获得屏幕信息Display对象 */
	private void fnGetDisplayMetrics(Context cxt) {
		final DisplayMetrics dm = cxt.getResources().getDisplayMetrics();

		fDensity = dm.density;

		Log.e(TAG, "hehe fDensity:" + fDensity);
	}

	/* 将dp转化为像素 */
	private float fnGetRealPxFromDp(float fDp) {
		// 40dp at density 2.0 gives 80px.
		return (fDensity != 1.0f) ? fDp * fDensity : fDp;
	}

	/**
	 * 
	 * 这个过程也就是得出饼状图百分比数据的过程
	 * 
	 * @param alPercentage
	 */
	private void setAdapter(ArrayList<Float> alPercentage) {

		// Keeps the caller's list itself; onDraw and onTouchEvent read it later.
		this.alPercentage = alPercentage;
		iDataSize = alPercentage.size();

		float fSum = 0;
		for (int i = 0; i < iDataSize; i++) {
			fSum += alPercentage.get(i);
		}
		
	}

	/**
	 * items needs at least seven entries here. Example: total 100 and seven values of 10 give
	 * seven 10% slices and a 30% remainder. There is no invalidate, so the chart shows the change
	 * on its next redraw.
	 */
	public void setItems(float[] items) {
		this.items = items;
		
		ArrayList<Float> alPercentage = new ArrayList<Float>();
		alPercentage.add(items[0] / total * 100);
		alPercentage.add(items[1] / total * 100);
		alPercentage.add(items[2] / total * 100);
		alPercentage.add(items[3] / total * 100);
		alPercentage.add(items[4] / total * 100);
		alPercentage.add(items[5] / total * 100);
		alPercentage.add(items[6] / total * 100);
		// The remainder slice completes 100%. It goes negative when the seven values add up to
		// more than total.
		alPercentage.add(100 - items[6] / total * 100 - items[0]/total*100 - items[1]/total*100 -items[2]/total*100 - items[3]/total*100 - items[4]/total*100 -items[5]/total*100);// 剩余部分
		
		setAdapter(alPercentage);

	}

}
