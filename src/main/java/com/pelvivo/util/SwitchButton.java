/*
 * Draws a toggle as a rounded track with a circular thumb and flips it on touch. The constructor
 * reads colours, border width and the starting checked state from XML attributes. onMeasure fixes
 * the size and calls init, which builds every rect and path that onDraw and the touch code use, so
 * drawing depends on measurement having run first. thumbRect is the shared state: setChecked,
 * onTouchEvent and drawAnimation point it at the left or right thumb slot, and onDraw paints
 * whatever it holds. checkedDirection decides which slot means checked; it is right by default.
 */
package com.pelvivo.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.pelvivo.xiaoyi.R;

public class SwitchButton extends View {
	private int borderColor, thumbColor, offColor, onColor;
	private RectF leftRect, thumbLeftRect, rightRec, thumbRightRect,
			thumbRect;
	private float width, height;
	private Path bgPath;
	private Path borderPath;
	private Paint paint;
	private OnCheckedChangeListener checkedChangeListener;
	/**
	 * Values for checkedDirection: with Right, the checked thumb sits in thumbRightRect and the
	 * unchecked one in thumbLeftRect; with Left, the slots swap.
	 */
	public final int CheckedDirectionLeft = 1, CheckedDirectionRight = 2;
	float thumbRadius, borderRadius;
	float density;
	private String tagString = "SwitchButton";
	private float borderWidth = 2;
	private boolean isChecked = false;
	private boolean animation = false;
	private boolean enabled = true;
	/**
	 * Written by the animation thread and read on the UI thread; volatile makes the reset to false
	 * visible to onTouchEvent.
	 */
	private volatile boolean animating = false;
	private int checkedDirection = CheckedDirectionRight;
	int grayColor = Color.parseColor("#66686868");

	public SwitchButton(Context context) {
		this(context, null);
		density = getResources().getDisplayMetrics().density;
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.density = getResources().getDisplayMetrics().density;
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.SwitchButton);
		this.borderColor = ta.getColor(R.styleable.SwitchButton_borderColor,
				Color.TRANSPARENT);
		this.thumbColor = ta.getColor(R.styleable.SwitchButton_thumbColor,
				Color.WHITE);
		this.offColor = ta.getColor(R.styleable.SwitchButton_offColor,
				Color.TRANSPARENT);
		this.onColor = ta.getColor(R.styleable.SwitchButton_onColor,
				Color.argb(255, 40, 171, 225));
		// The default border is 2 dp converted to pixels, e.g. 6 px at density 3.
		this.borderWidth = ta.getDimension(
				R.styleable.SwitchButton_borderWidth, 2 * density);
		this.isChecked = ta.getBoolean(R.styleable.SwitchButton_checked, false);

		ta.recycle();

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(borderWidth);
	}

	private void init() {
		// With height 100 and borderWidth 2: thumbRadius is 48 and borderRadius 49, so
		// thumbLeftRect is (2,2,98,98) and, at width 250, thumbRightRect is (152,2,248,98), which
		// leaves 150 px of travel.
		thumbRadius = height / 2 - borderWidth;
		borderRadius = height / 2 - borderWidth / 2;
		// The border rects are inset by half the border width, so a stroke centred on the path
		// stays inside the view.
		leftRect = new RectF(borderWidth / 2, borderWidth / 2, borderWidth
				+ borderRadius * 2, height - borderWidth / 2);
		rightRec = new RectF(width - borderRadius * 2 - borderWidth,
				borderWidth / 2, width - borderWidth / 2, height - borderWidth
						/ 2);
		thumbLeftRect = new RectF(borderWidth, borderWidth, borderWidth
				+ thumbRadius * 2, height - borderWidth);
		thumbRightRect = new RectF(width - thumbRadius * 2 - borderWidth,
				borderWidth, width - borderWidth, height - borderWidth);

		// The slot is picked from isChecked here as well, because a setChecked call made before
		// the first measure only sees null rects.
		if (isChecked) {
			this.thumbRect = checkedDirection == CheckedDirectionRight ? thumbRightRect
					: thumbLeftRect;
		} else {
			this.thumbRect = checkedDirection == CheckedDirectionRight ? thumbLeftRect
					: thumbRightRect;
		}

		borderPath = new Path();
		bgPath = new Path();
		// Traces the track outline: start at the bottom of the left arc, sweep 180 degrees from 90
		// over the left end, run along the top, sweep 180 degrees from -90 over the right end,
		// then close along the bottom.
		borderPath.moveTo(borderWidth / 2 + borderRadius, height - borderWidth
				/ 2);
		borderPath.arcTo(leftRect, 90, 180);
		borderPath.lineTo(width - (borderWidth / 2 + borderRadius),
				borderWidth / 2);
		borderPath.arcTo(rightRec, -90, 180);
		borderPath.close();

		// Same pill shape as borderPath, but touching the view edges; it is used as the filled
		// track and as the disabled overlay.
		bgPath.moveTo(borderWidth + thumbRadius, height);
		bgPath.arcTo(new RectF(0, 0, borderWidth * 2 + thumbRadius * 2, height), 90, 180);
		bgPath.lineTo(width - (borderWidth + thumbRadius), 0);
		bgPath.arcTo(new RectF(width - thumbRadius * 2 - borderWidth * 2, 0, width,
						height), -90, 180);
		bgPath.close();
	}

	public void setChecked(boolean ischecked) {
		isChecked = ischecked;
		if (isChecked) {
			thumbRect = checkedDirection == CheckedDirectionRight ? thumbRightRect
					: thumbLeftRect;
		} else {
			thumbRect = checkedDirection == CheckedDirectionRight ? thumbLeftRect
					: thumbRightRect;
		}
		// Moves the thumb at once, with no animation, and does not call the listener.
		invalidate();
	}
	public boolean isChecked() {
		return isChecked;
	}

	public void setAnimation(boolean animation) {
		this.animation = animation;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		this.enabled = enabled;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		// width
		if (widthSpecMode == MeasureSpec.EXACTLY) {
			width = widthSpecSize;
		} else {
			// Without an exact size, the view takes 250 by 100 dp, e.g. 750 by 300 px at density
			// 3.
			width = (int) (250 * density);
		}
		// height
		if (heightSpecMode == MeasureSpec.EXACTLY) {
			height = heightSpecSize;
		} else {
			height = (int) (100 * density);
		}
		setMeasuredDimension((int) width, (int) height);
		// Geometry is rebuilt on every measure pass, so it follows size changes.
		init();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(isChecked)
		{
			// When checked, only the track is filled with onColor, with no border stroke.
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(onColor);
			canvas.drawPath(bgPath, paint);
		}
		else
		{
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(offColor);
			canvas.drawPath(bgPath, paint);	
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(borderColor);
			canvas.drawPath(borderPath, paint);
		}
		// The shared Paint's style and colour are set before every shape, since each branch above
		// leaves them changed.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(thumbColor);
		canvas.drawArc(thumbRect, 0, 360, false, paint);		
		if(!isChecked)
		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(borderColor);
			canvas.drawOval(thumbRect,paint);			
		}
		
		// When disabled, a half-transparent grey (alpha 127) is laid over the whole track shape,
		// thumb included.
		if (!enabled) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(127, 199, 203, 201));
			canvas.drawPath(bgPath, paint);
		}	
		super.onDraw(canvas);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		checkedChangeListener = listener;
	}

	public interface OnCheckedChangeListener {
		public void onCheckedChanged(SwitchButton button, boolean isChecked);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		// Returning false while animating or disabled lets the event go to other handlers, so taps
		// are ignored until the thumb has stopped.
		if (animating || !enabled) {
			return false;
		}
		// Returning true for ACTION_DOWN is what makes Android deliver the rest of the gesture,
		// including the ACTION_UP that toggles.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// consume the press without passing it to the superclass
			return handled;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// A release anywhere in the view toggles it; neither the touch position nor any
			// movement is checked.
			isChecked = !isChecked;
			if (animation) {
				drawAnimation();
			} else {
				if (isChecked) {
					thumbRect = checkedDirection == CheckedDirectionRight ? thumbRightRect
							: thumbLeftRect;
				} else {
					thumbRect = checkedDirection == CheckedDirectionRight ? thumbLeftRect
							: thumbRightRect;
				}
				invalidate();
			}
			// The listener hears the new state at once, before any animation has finished.
			if (checkedChangeListener != null) {
				checkedChangeListener.onCheckedChanged(this, isChecked);
			}
		}
		// MOVE and UP events still reach View's default handling, whose result is returned.
		handled = super.onTouchEvent(event);
		return handled;
	}

	private void drawAnimation() {
		animating = true;
		if (isChecked) {
			// Starts from a copy, so moving thumbRect leaves the shared thumbLeftRect slot
			// unchanged.
			thumbRect = new RectF(thumbLeftRect.left, thumbLeftRect.top, thumbLeftRect.right, thumbLeftRect.bottom);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Moves one pixel per step and sleeps 300 ms divided by the travel, so the
					// slide takes about 300 ms: 150 px gives 150 steps of 2 ms, and travel over
					// 300 px cuts the sleep to 0.
					for (int i = 0; i < thumbRightRect.left - thumbLeftRect.left; i++) {
						Log.e(tagString, "i:" + i);
						if (checkedDirection == CheckedDirectionRight) {
							thumbRect.left += 1;
							thumbRect.right += 1;
						} else {
							thumbRect.left -= 1;
							thumbRect.right -= 1;
						}
						// postInvalidate can be called from this background thread, while
						// invalidate is for the UI thread.
						postInvalidate();
						try {
							Thread.sleep((long) (300.0 / (thumbRightRect.left - thumbLeftRect.left)));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					animating = false;
				}
			}).start();
		} else {
			// Unchecking is not animated: the thumb moves straight to its slot and animating is
			// cleared at once.
			thumbRect = checkedDirection == CheckedDirectionRight ? thumbLeftRect : thumbRightRect;
			invalidate();
			animating = false;
		}
	}
}
