/*
 * Draws a bitmap clipped to a hexagon centred in the view, with a pointed top and bottom and
 * vertical sides, and strokes its outline in lineColor. onMeasure fixes width and height (250 by
 * 100 dp when not exact) and calls initPath. initPath rebuilds the hexagon, two side mask paths
 * and three circle bounds from those sizes, and onDraw only reads them. setImage, setLineColor and
 * setNeedRssi invalidate to redraw, while setRssiState and setMarginLeft only store a value.
 */
package com.pelvivo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.pelvivo.xiaoyi.R;

public class MyImageView extends View {
	private String tagString = "MyImageView";
	private float width;
	private float height;
	private Paint paint;
	private Path ciclepath;
	private Bitmap bitmap;
	private int lineColor;
	private int orangeColor = Color.rgb(241, 144, 24);
	private float lineWidth;
	private Path maskPathLeft;
	private Path maskPathRight;
	private float radius;
	float marginLeft;
	private int halfWhite = Color.parseColor("#40ffffff");
	public boolean needRssi = true;
	
	private int rssiState = 3;
	float density;
	RectF rectF;
	RectF dotRect;
	RectF outerRect;
	RectF middleRect;
	RectF signalRect;
	float rssiCenterX;
	float rssiCenterY;
	float rssRadius;
	public MyImageView(Context context) {
		super(context);
		init();
		initPath();
	}
	public MyImageView(Context context,float width, float height) {
		super(context);
		this.width = width;
		this.height = height;
		init();
		initPath();
	}
	
	public MyImageView(Context context, boolean needRssi) {
		super(context);
		this.needRssi = needRssi;
		init();
		initPath();
	}
	
	/**
	 * No initPath here; the paths are first built in onMeasure, which runs before any draw.
	 */
	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (widthMode==MeasureSpec.EXACTLY) {
			width = widthSize;
		}else {
			// The cast truncates: at density 1.5 the default size is 375 by 150 px.
			width = (int)(250*density);
		}
		if (heightMode==MeasureSpec.EXACTLY) {
			height = heightSize;
		}else {
			height = (int) (100*density);
		}
		setMeasuredDimension((int) width, (int) height);
		initPath();
	}
	
	private void init() {
		this.lineColor = getResources().getColor(R.color.item_device_back);
		density = getResources().getDisplayMetrics().density;
		paint = new Paint();
		paint.setAntiAlias(true);
		ciclepath = new Path();
		maskPathLeft = new Path();
		maskPathRight = new Path();
		
	}
	
	private void initPath() {
		rectF = new RectF(0, 0, width, height);
		lineWidth = width*0.02f;
		paint.setStrokeWidth(lineWidth);
		// The stroke is centred on the path, so the hexagon is inset by half the line width to
		// keep the top and bottom vertices inside the view. For 250 by 100 px: lineWidth = 5,
		// radius = 47.5, and the sides sit at x = 125 ± 41.14 (radius·sin60), from y = 26.25 to
		// 73.75.
		radius = height/2-lineWidth/2;
		ciclepath.reset();
		ciclepath.moveTo(width/2, lineWidth/2);
		rssiCenterX = width/2+radius*mSin(60);
		rssiCenterY = height/2-radius*mSin(30);
		ciclepath.lineTo(rssiCenterX, rssiCenterY);
		ciclepath.lineTo(width/2+radius*mSin(60), radius*mSin(30)+radius+lineWidth/2);
		ciclepath.lineTo(width/2, height-lineWidth/2);
		// marginLeft + lineWidth/2 is the left side's x, so rssRadius is 83.86 in the example
		// above.
		marginLeft = width/2-radius*mSin(60)-lineWidth/2;
		rssRadius = marginLeft+lineWidth/2;
		
		float dotRaidus = 1.5f*density;
		float outerRadius = rssRadius*1f;
		float middleRadius = rssRadius*0.55f;
		float centerX = rssiCenterX;
		// All three circles share a centre half an rssRadius below the upper-right corner. The dot
		// radius is 1.5 dp, the middle ring 55% of rssRadius and the outer ring all of it.
		float centerY = rssiCenterY+rssRadius/2;
		dotRect = new RectF(centerX-dotRaidus, centerY-dotRaidus, centerX+dotRaidus, centerY+dotRaidus);
		middleRect = new RectF(centerX-middleRadius, centerY-middleRadius, centerX+middleRadius, centerY+middleRadius);
		outerRect = new RectF(centerX-outerRadius, centerY-outerRadius, centerX+outerRadius, centerY+outerRadius);
		ciclepath.lineTo(marginLeft+lineWidth/2, radius*mSin(30)+radius+lineWidth/2);
		ciclepath.lineTo(marginLeft+lineWidth/2, height/2-radius*mSin(30));
		ciclepath.close();
		
		// maskPathLeft covers the area left of the hexagon, bounded by its upper-left and
		// lower-left edges and left side. maskPathRight mirrors it on the right.
		maskPathLeft.reset();
		maskPathLeft.moveTo(0, 0);
		maskPathLeft.lineTo(width/2, 0);
		maskPathLeft.lineTo(marginLeft+lineWidth/2, height/2-radius*mSin(30));
		maskPathLeft.lineTo(marginLeft+lineWidth/2, radius*mSin(30)+radius+lineWidth/2);
		maskPathLeft.lineTo(width/2, height);
		maskPathLeft.lineTo(0, height);
		maskPathLeft.close();
		
		maskPathRight.reset();
		maskPathRight.moveTo(width, 0);
		maskPathRight.lineTo(width, height);
		maskPathRight.lineTo(width/2, height);
		maskPathRight.lineTo(width/2+radius*mSin(60), radius*mSin(30)+radius+lineWidth/2);
		maskPathRight.lineTo(width/2+radius*mSin(60), height/2-radius*mSin(30));
		maskPathRight.lineTo(width/2, 0);
		maskPathRight.close();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.e(tagString, "onDraw");
		paint.setColor(Color.TRANSPARENT);
		if (bitmap!=null)
		{
			canvas.save();
			// The clip confines the white fill and the bitmap, which is stretched over the whole
			// view, to the hexagon. White shows through transparent bitmap pixels.
			canvas.clipPath(ciclepath);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(bitmap, null, rectF, null);
			
			
			// Restoring before stroking keeps the clip from cutting off the outer half of the
			// outline.
			canvas.restore();
		}
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(lineColor);
		paint.setStrokeWidth(lineWidth);
		canvas.drawPath(ciclepath, paint);
	}
	
	public void setImage(Bitmap bm ) {
		bitmap = bm;
		invalidate();
	}
	public float getMarginLeft() {
		return marginLeft;
	}
	
	/**
	 * initPath overwrites this on the next measure.
	 */
	public void setMarginLeft(float marginLeft) {
		this.marginLeft = marginLeft;
	}
	
	public void setRssiState(int rssiState) {
		this.rssiState = rssiState;
	}
	
	public void setNeedRssi(boolean needRssi) {
		this.needRssi = needRssi;
		invalidate();
	}
	
	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
		invalidate();
	}
	
	/**
	 * Takes degrees: mSin(30) = 0.5 and mSin(60) ≈ 0.866.
	 */
	private float mSin(float degree) {
		return (float)Math.sin(degree*Math.PI/180);
	}
	private float mCos(float degree) {
		return (float)Math.cos(degree*Math.PI/180);
	}
}
