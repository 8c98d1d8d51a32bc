/*
 * Draws a card inset by a margin on every side: a white rounded shape with a small downward tail
 * at the bottom centre, overlaid by a vertical colour bar on the left edge. The bar colour comes
 * from a five-entry palette chosen by an integer tag. onMeasure sets width and height and then
 * calls init, which builds every corner rectangle from them; onDraw rebuilds both paths on each
 * pass from those rectangles.
 */
package com.pelvivo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.pelvivo.xiaoyi.R;

public class CustomView extends View {
	// Paint
	private Paint paint = new Paint();
	private Paint strokePaint = new Paint();
	private Path path = new Path();
	private Path strokePath = new Path();
	String tagStr = "CustomView";
	/**
	 * Both are in dp and are multiplied by density wherever they are used, e.g. 15 dp and 10 dp
	 * become 30 px and 20 px at density 2.
	 */
	float radius = 15f;
	float margin = 10f;
	RectF rect;
	RectF leftTopRect;
	RectF leftBottomRect;
	RectF rightTopRect;
	RectF rightBottomRect;
	RectF cornerRight, cornerLeft;
	/**
	 * Indexed by tag, so tag must be 0–4 or setTag and init throw ArrayIndexOutOfBoundsException.
	 */
	int[] colors = new int[] { Color.rgb(0, 187, 255), Color.rgb(204, 212, 80), Color.rgb(239, 76, 76),
			Color.rgb(254, 232, 68), Color.rgb(196, 118, 166) };

	// width and height
	public float width;
	public float height;

	float density;
	private String title;

	public CustomView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		Log.e(tagStr, "111");
		setBackgroundColor(Color.TRANSPARENT);// 使背景透明
		density = getResources().getDisplayMetrics().density;
		// Of the styled attributes, only titleText is read; any other index falls through the
		// switch unhandled.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomView, defStyleAttr, 0);
		int n = a.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attr = a.getIndex(i);
			switch (attr) {
			case R.styleable.CustomView_titleText: // 根据xml中的属性，初始化CustomView

				title = a.getString(attr);
				Log.e(tagStr, "title:" + title);
				break;
			

			}
		}
		a.recycle();
	}

	private int tag;

	public CustomView(Context context) {
		this(context, null);
		Log.e(tagStr, "222");
	}

	/**
	 * An int overload separate from View.setTag(Object); it recolours the bar immediately and
	 * stores the index so init reapplies it after measuring.
	 */
	public void setTag(int tag) {
		Log.e(tagStr, "hjhj:" + tag);
		paint.setColor(colors[tag]);
		this.tag = tag;
		invalidate();
	}

	/**
	 * Changes the height and measured size without calling init, so the corner rectangles reflect
	 * the new height only after the next onMeasure.
	 */
	public void setHight(int hight) {
		this.height = hight;
		this.setMeasuredDimension((int) width, (int) height);
	}

	/**
	 * At density 2 with the 500×200 px default: rect is (20,20,480,180), leftTopRect is
	 * (20,20,50,50) and leftBottomRect is (20,150,50,180).
	 */
	private void init() {
		paint.setColor(colors[tag]);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		// 左边两个圆角
		leftTopRect = new RectF(0 + margin * density, 0 + margin * density, radius * density + margin * density,
				radius * density + margin * density);
		leftBottomRect = new RectF(0 + margin * density, height - radius * density - margin * density, radius * density
				+ margin * density, height - margin * density);

		// 右边两个圆角
		rightTopRect = new RectF(width - radius * density - margin * density, 0 + margin * density, width - margin
				* density, radius * density + margin * density);
		rightBottomRect = new RectF(width - radius * density - margin * density, height - radius * density - margin
				* density, width - margin * density, height - margin * density);

		// 中间矩形
		rect = new RectF(0 + margin * density, 0 + margin * density, width - margin * density, height - margin * density);
		// Two circles of radius margin, centred at width/2 ± margin on the bottom edge. The tail
		// arcs between them meet at (width/2, height), the view's bottom edge.
		cornerRight=new RectF(width/2, height-margin*density, width/2+2*margin*density, height+margin*density);
		cornerLeft=new RectF(width/2-2*margin*density, height-margin*density, width/2, height+margin*density);
		
		strokePaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.FILL);
	}

	public CustomView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		Log.e(tagStr, "333");
	}

	@Override
	protected void onMeasure(int width, int height) {
		Log.e(tagStr, "onMeasure");
		int widthMode = MeasureSpec.getMode(width);
		int widthSize = MeasureSpec.getSize(width);
		int heightMode = MeasureSpec.getMode(height);
		int heightSize = MeasureSpec.getSize(height);

		if (widthMode == MeasureSpec.EXACTLY) {
			this.width = widthSize;
			Log.e(tagStr, "width 1:" + this.width);
		} else {
			// Without an exact size the card defaults to 250×100 dp.
			this.width = (int) (250 * density);
			Log.e(tagStr, "width 2:" + this.width);
		}
		if (heightMode == MeasureSpec.EXACTLY) {
			this.height = heightSize;
			Log.e(tagStr, "height 1:" + this.height);
		} else {
			this.height = (int) (100 * density);
			Log.e(tagStr, "height 2:" + this.height);
		}

		setMeasuredDimension((int) this.width, (int) this.height);
		init();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Log.e(tagStr, "onDraw" + width + " " + height + ":" + tag);
		// Both paths are rebuilt on every draw, so they must be cleared first or the segments
		// would pile up.
		path.reset();
		strokePath.reset();
		// 左侧色条
		path.moveTo(0 + radius / 2 * density + margin * density, 0 + margin * density);
		path.lineTo(20 * density + margin * density, 0 + margin * density);
		path.lineTo(20 * density + margin * density, height - margin * density);
		path.lineTo(0 + radius / 2 * density + margin * density, height - margin * density);
		path.arcTo(leftBottomRect, 90, 90);// 左下角圆角
		path.lineTo(0 + margin * density, 0 + radius / 2 * density + margin * density);// 左竖边
		path.arcTo(leftTopRect, 180, 90);// 左上角圆角
		
		//绘制border
		strokePath.moveTo(0 + radius / 2 * density + margin * density, 0 + margin * density);
		strokePath.lineTo(width - radius / 2 * density - margin * density, 0 + margin * density);// 顶边
		strokePath.arcTo(rightTopRect, 270, 90);// 右上角圆角
		strokePath.lineTo(width - margin * density, height - radius / 2 * density - margin * density);// 右竖边
		strokePath.arcTo(rightBottomRect, 0, 90);// 右下角圆角
		// The bottom edge runs left to near the centre, dips through the two arcs to a tip at the
		// bottom edge, then continues left.
		strokePath.lineTo(width / 2+margin*density/2, height - margin * density);//底边1
		strokePath.arcTo(cornerRight,270,-90);//弧1
		strokePath.arcTo(cornerLeft,0,-90);//弧2
		strokePath.lineTo(0 + radius / 2 * density + margin * density, height - margin * density);//底边2
		strokePath.arcTo(leftBottomRect, 270, -90);// 左下角圆角
		strokePath.lineTo(0 + margin * density, 0 + radius / 2 * density + margin * density);// 左竖边
		strokePath.arcTo(leftTopRect, 0, -90);// 左上角圆角
		// The white body is drawn first so that the coloured bar lands on top of it.
		canvas.drawPath(strokePath, strokePaint);
		canvas.drawPath(path, paint);
		super.onDraw(canvas);
	}

}
