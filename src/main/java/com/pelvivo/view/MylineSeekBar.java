/*
 * Turns a button into a horizontal drag handle inside its parent. Each move shifts it by the
 * finger's travel and keeps its top at 0. Once its centre would leave the allowed range, it snaps
 * to the left or right edge. After each move the listener receives the left offset as a fraction
 * of the free track. setParentWidthAndHeightByDP must run before the size is known, because
 * onSizeChanged centres the button from the parent size. onAttachedToWindow keeps the starting
 * layout params so resetCenter can return there.
 */
package com.pelvivo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

public class MylineSeekBar extends Button{

	String TAG = "DragView";
	private float beginX, beginY;
	private boolean dragEnable;
	private float width, height;
	private float lastLeftMargin, lastTopMargin;
	private float parentWidth, parentHeight;
	private float centerMargin;
	private float orignalCenterX, orignalCenterY;
	RelativeLayout.LayoutParams orignalLayoutParams;
	private OnDragLineListener dragListener;
	
	private float desnity;
	
	public MylineSeekBar(Context context) {
		super(context);
		initDefaults();
	}

	public MylineSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDefaults();
	}

	public MylineSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDefaults();
	}
	
	public void setOnDragListener(OnDragLineListener listener) {
		this.dragListener = listener;
	}

	private void initDefaults() {
		desnity = getResources().getDisplayMetrics().density;
		this.dragEnable = true;
	}
	
	/**
	 * Recomputes the centred offsets and reapplies the params captured on attach, so the next
	 * layout pass returns the button to its starting place.
	 */
	public void resetCenter() {
		lastLeftMargin = parentWidth / 2 - width / 2;
		lastTopMargin = parentHeight / 2 - height / 2;
		setLayoutParams(orignalLayoutParams);
	}
	
	
	public void setParentWidthAndHeightByDP(float pwidth, float pheight) {
		parentWidth = pwidth;
		parentHeight = pheight;
		
		orignalCenterX = parentWidth / 2;
		orignalCenterY = parentHeight / 2;
	}
	
	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        orignalLayoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		
		lastLeftMargin = parentWidth / 2 - width / 2;
		lastTopMargin = parentHeight / 2 - height / 2;
		centerMargin = width / 2;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			beginX = event.getX();
			beginY = event.getY();
			
			if (dragListener != null) {
				this.dragListener.onDragBegin();
			}
			
		} if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// getX is relative to the button, which previous moves have already shifted. So x -
			// beginX is the travel since the last move, and adding it to lastLeftMargin keeps the
			// finger over the same spot.
			float x = event.getX();
			float y = event.getY();
			
			float deltaY = y-beginY;
			float deltaX = x-beginX;
			
			float centerX =  lastLeftMargin + deltaX + width / 2;
			float centerY =  lastTopMargin + deltaY + height / 2;
			float offCenterX = centerX - orignalCenterX;
			float offCenterY = centerY - orignalCenterY;
			
			// range is how far the centre may move from the parent's middle without leaving the
			// parent. A 300 px parent and a 60 px button give 120, so a centre at 280 (offset 130)
			// snaps.
			float range = parentWidth / 2 - centerMargin;
			
			boolean isUp = false;
			
			if (  offCenterX * offCenterX > range * range) {
				isUp = true;
			} 
			
			if (dragEnable && !isUp) {
				lastLeftMargin += deltaX;
				lastTopMargin += deltaY;
				// Vertical travel is discarded, so the button stays on the parent's top edge.
				lastTopMargin = 0;
				layout((int) lastLeftMargin , (int) lastTopMargin ,(int) (lastLeftMargin + width),
						(int) (lastTopMargin + height));
			} else {
				float tan = (float) Math.sqrt(offCenterX*offCenterX + offCenterY*offCenterY) ;
				
				// Only the sign of offCenterX picks the edge. If either offset is exactly 0, no
				// branch matches and the button keeps its position.
				if (offCenterX > 0 && offCenterY > 0) {
					Log.e(TAG, "右下角  orignalCenterX:" + orignalCenterX + "  orignalCenterY" + orignalCenterY);
					lastLeftMargin = parentWidth - width;
					lastTopMargin = 0;
					
					layout((int) lastLeftMargin , (int) lastTopMargin,(int) (lastLeftMargin + width),
							(int) (lastTopMargin + height));
				} else if  (offCenterX > 0 && offCenterY < 0) {
					Log.e(TAG, "右上角  orignalCenterX:" + orignalCenterX + "  orignalCenterY" + orignalCenterY);
					lastLeftMargin = parentWidth - width;
					lastTopMargin = 0;
					layout((int) lastLeftMargin , (int) lastTopMargin ,(int) (lastLeftMargin + width),
							(int) (lastTopMargin + height));
				} else if (offCenterX < 0 && offCenterY < 0) {
					Log.e(TAG, "左上角  orignalCenterX:" + orignalCenterX + "  orignalCenterY" + orignalCenterY);
					lastLeftMargin = 0;
					lastTopMargin = 0;
					layout((int) lastLeftMargin , (int) lastTopMargin ,(int) (lastLeftMargin + width),
							(int) (lastTopMargin + height));
				} else if (offCenterX < 0 && offCenterY > 0) {
					Log.e(TAG, "左上角  orignalCenterX:" + orignalCenterX + "  orignalCenterY" + orignalCenterY);
					lastLeftMargin = 0;
					lastTopMargin = 0;
					layout((int) lastLeftMargin , (int) lastTopMargin ,(int) (lastLeftMargin + width),
							(int) (lastTopMargin + height));
				}
				
			}
			
			// Runs from 0 at the left edge to 1 at the right: a left of 120 with a 300 px parent
			// and a 60 px button gives 120 / 240 = 0.5.
			float progress = lastLeftMargin / (parentWidth - width);
			
			if (dragListener != null) {
				this.dragListener.onDraging(0, progress);
			}
			
		}  else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (dragListener != null) {
				this.dragListener.onDragEnd();
			}
		}
		
		return true;
	}

	/**
	 * This class passes 0 as the first argument and the fraction as the second.
	 */
	public interface OnDragLineListener {
		void onDraging(float progress, float progress2);
		void onDragBegin();
		void onDragEnd();
	}
	
	
}
