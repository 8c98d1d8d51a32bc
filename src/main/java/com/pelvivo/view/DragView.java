/*
 * Lets the user drag a view around inside a RelativeLayout while keeping its centre within a
 * circle around the parent's centre. The radius of that circle is half the parent width minus half
 * the view width. The parent size is supplied in dp through setParentWidthAndHeightByDP, and
 * onSizeChanged places the view at the parent centre from those numbers, so the parent size has to
 * be set before the size change or resetCenter called afterwards. Each move calls layout()
 * directly and reports the centre offset to an OnDragListener as up and right ratios.
 */
package com.pelvivo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class DragView extends View {
	String TAG = "DragView";

	private float beginX;
	private float beginY;
	/**
	 * Captured when the view is attached and reapplied by resetCenter to return the view to its
	 * laid-out place.
	 */
	RelativeLayout.LayoutParams orignalLayoutParams;
	private float parentWidth;
	private float width;
	private float height;
	private float parentHeight;
	/**
	 * The view's current left and top in parent pixels; onTouchEvent updates them on every move
	 * and passes them to layout().
	 */
	private float lastLeftMargin;
	private float lastTopMargin;
	private float orignalCenterX;
	private float orignalCenterY;
	private float centerMargin;// 中心点到view边缘的间距
	private boolean dragEnable;
	private float desnity;
	private DragView.OnDragListener dragListener;

	public void setOnDragListener(DragView.OnDragListener listener) {
		this.dragListener = listener;
	}

	public DragView(Context context) {
		super(context);
		initDefaults();
	}

	public DragView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDefaults();
	}

	public DragView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initDefaults();
	}

	private void initDefaults() {
		desnity = getResources().getDisplayMetrics().density;
		dragEnable = true;
	}

	public void resetCenter() {
		// layout() moves the view without touching its LayoutParams, so reapplying the saved
		// params makes the parent lay it out again at its original spot.
		lastLeftMargin = parentWidth / 2 - width / 2;
		lastTopMargin = parentHeight / 2 - height / 2;
		this.setLayoutParams(orignalLayoutParams);
	}

	/**
	 * 设置父布局的宽和高（dp）
	 * 
	 * @param parentWidth
	 * @param parentHeight
	 */
	public void setParentWidthAndHeightByDP(float parentWidth, float parentHeight) {
		// The parent centre is stored as the origin for all drag offsets and clamping; e.g. 200 dp
		// at density 2 gives a parent 400 px wide centred at 200.
		this.parentWidth = desnity * parentWidth;
		this.parentHeight = desnity * parentHeight;
		this.orignalCenterX = this.parentWidth / 2;
		this.orignalCenterY = this.parentHeight / 2;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The view must sit in a RelativeLayout, otherwise this cast throws ClassCastException.
		orignalLayoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.width = w;
		this.height = h;
		// Uses parentWidth and parentHeight, which are still 0 unless setParentWidthAndHeightByDP
		// ran first; in that case the view would start at −width/2.
		this.lastLeftMargin = parentWidth / 2 - width / 2;
		this.lastTopMargin = parentHeight / 2 - height / 2;
		centerMargin = width / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Stored in the view's own coordinates, which move with the view after each layout()
			// call.
			beginX = event.getX();
			beginY = event.getY();
			if (dragListener != null) {
				dragListener.onDragBegin();
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			float currX = event.getX();
			float currY = event.getY();

			float deltaY = currY - beginY;
			// Because the view has already been moved to follow the finger, this delta is only the
			// motion since the last layout, which is why the margins are accumulated with +=
			// below.
			float deltaX = currX - beginX;

			float currCenterX = lastLeftMargin + deltaX + width / 2;
			float currCenterY = lastTopMargin + deltaY + height / 2;
			float currDeltaX = currCenterX - orignalCenterX;
			float currDeltaY = currCenterY - orignalCenterY;
			// With a 400 px parent and a 100 px view, validRadius is 150, so the view's edge stays
			// within the circle inscribed in the parent width.
			float validRadius = parentWidth / 2 - centerMargin;

			// Squared lengths are compared so no square root is needed while the drag stays inside
			// the circle.
			boolean isClampRadius = (currDeltaX * currDeltaX + currDeltaY * currDeltaY) > (validRadius * validRadius);
			if (dragEnable && !isClampRadius) {
				lastLeftMargin += deltaX;
				lastTopMargin += deltaY;
				layout((int) lastLeftMargin, (int) lastTopMargin, (int) (lastLeftMargin + width),
						(int) (lastTopMargin + height));
			} else {
				// 超出范围时把中心点拉回到有效圆周上
				float radius = (float) Math.sqrt(currDeltaX * currDeltaX + currDeltaY * currDeltaY);

				// Each quadrant branch applies the same scaling with its own signs. If either
				// offset is exactly zero, no branch runs, the view stays put, and the listener
				// gets the unscaled ratios.
				if (currDeltaX > 0 && currDeltaY > 0) {
					Log.e(TAG, "\u53f3\u4e0b\u89d2  orignalCenterX:" + orignalCenterX + "  orignalCenterY" + orignalCenterY);
					float clampedOffsetX = currDeltaX * validRadius / radius;
					float clampedOffsetY = Math.abs(currDeltaY) * validRadius / radius;
					float clampedCenterX = orignalCenterX + clampedOffsetX;
					float clampedCenterY = orignalCenterY + clampedOffsetY;
					// Converts the clamped centre back to the top-left margins that layout() and
					// the next move expect.
					lastLeftMargin = clampedCenterX - width / 2;
					lastTopMargin = clampedCenterY - height / 2;
					layout((int) lastLeftMargin, (int) lastTopMargin, (int) (lastLeftMargin + width),
							(int) (lastTopMargin + height));

					currDeltaX = clampedCenterX - orignalCenterX;
					currDeltaY = clampedCenterY - orignalCenterY;
				} else if (currDeltaX > 0 && currDeltaY < 0) {
					Log.e(TAG, "\u53f3\u4e0a\u89d2  orignalCenterX:" + orignalCenterX + "  orignalCenterY" + orignalCenterY);
					float clampedOffsetX = currDeltaX * validRadius / radius;
					float clampedOffsetY = Math.abs(currDeltaY) * validRadius / radius;
					float clampedCenterX = orignalCenterX + clampedOffsetX;
					float clampedCenterY = orignalCenterY - clampedOffsetY;
					lastLeftMargin = clampedCenterX - width / 2;
					lastTopMargin = clampedCenterY - height / 2;
					layout((int) lastLeftMargin, (int) lastTopMargin, (int) (lastLeftMargin + width),
							(int) (lastTopMargin + height));

					currDeltaX = clampedCenterX - orignalCenterX;
					currDeltaY = clampedCenterY - orignalCenterY;
				} else if (currDeltaX < 0 && currDeltaY < 0) {
					Log.e(TAG, "\u5de6\u4e0a\u89d2  orignalCenterX:" + orignalCenterX + "  orignalCenterY" + orignalCenterY);
					float clampedOffsetX = Math.abs(currDeltaX) * validRadius / radius;
					float clampedOffsetY = currDeltaY * validRadius / radius;
					float clampedCenterX = orignalCenterX - clampedOffsetX;
					float clampedCenterY = orignalCenterY + clampedOffsetY;
					lastLeftMargin = clampedCenterX - width / 2;
					lastTopMargin = clampedCenterY - height / 2;
					layout((int) lastLeftMargin, (int) lastTopMargin, (int) (lastLeftMargin + width),
							(int) (lastTopMargin + height));

					currDeltaX = clampedCenterX - orignalCenterX;
					currDeltaY = clampedCenterY - orignalCenterY;
				} else if (currDeltaX < 0 && currDeltaY > 0) {
					Log.e(TAG, "\u5de6\u4e0a\u89d2  orignalCenterX:" + orignalCenterX + "  orignalCenterY" + orignalCenterY);
					float clampedOffsetX = Math.abs(currDeltaX) * validRadius / radius;
					float clampedOffsetY = currDeltaY * validRadius / radius;
					float clampedCenterX = orignalCenterX - clampedOffsetX;
					float clampedCenterY = orignalCenterY + clampedOffsetY;
					lastLeftMargin = clampedCenterX - width / 2;
					lastTopMargin = clampedCenterY - height / 2;
					layout((int) lastLeftMargin, (int) lastTopMargin, (int) (lastLeftMargin + width),
							(int) (lastTopMargin + height));

					currDeltaX = clampedCenterX - orignalCenterX;
					currDeltaY = clampedCenterY - orignalCenterY;
				}
			}

			// Screen y grows downward, so the sign is flipped to make upward positive. A centre 75
			// px above the origin with validRadius 150 gives deltaTop 0.5.
			float deltaTop = -currDeltaY / validRadius;
			float deltaRight = currDeltaX / validRadius;

			if (dragListener != null) {
				dragListener.onDraging(deltaTop, deltaRight);
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (dragListener != null) {
				dragListener.onDragEnd();
			}
		}
		return true;
	}

	/**
	 * 拖拽时改变，deltaTop 上方向：[-1,1] deltaRight 右方向：[-1,1]
	 */
	public interface OnDragListener {

		/**
		 * 拖拽时改变
		 * 
		 * @param deltaTop
		 *            上方向：[-1,1]
		 * @param deltaRight
		 *            右方向：[-1,1]
		 */
		void onDraging(float deltaTop, float deltaRight);

		/**
		 * Called on every ACTION_DOWN, before any onDraging call.
		 */
		void onDragBegin();

		/**
		 * Called on ACTION_UP.
		 */
		void onDragEnd();
	}
}
