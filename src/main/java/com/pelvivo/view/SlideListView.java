/*
 * Lets a list row slide left by the width of its last child, which shows that child as a delete
 * button, while taps and vertical scrolls stay with the ListView. onInterceptTouchEvent records
 * the down point and the row under it. It takes over once horizontal movement passes the touch
 * slop and beats vertical movement. onTouchEvent then scrolls that row and snaps it open or shut
 * on release. A touch that starts while a row is open only closes that row.
 */
package com.pelvivo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * 左滑显示删除按钮的 ListView.
 * 行布局的最后一个子 View (删除按钮) 放在行宽之外, 左滑时整行按其宽度滚动露出.
 */
public class SlideListView extends ListView {

	private int touchSlop;
	private float downX, downY;
	private View slideView;// 正在滑动或已滑开的行
	private int slideWidth;// 删除按钮宽度
	private boolean sliding;
	private boolean blocked;// 本次触摸只用于关闭已滑开的行

	public SlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	// 关闭已滑开的行
	public void reset() {
		if (slideView != null)
			slideView.scrollTo(0, 0);
		slideView = null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			sliding = false;
			blocked = false;
			// Outside any row pointToPosition gives -1, so getChildAt returns null, and startSlide
			// then never starts for this gesture.
			View row = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
			if (slideView != null && slideView.getScrollX() > 0) {
				// 点在已露出的删除按钮上: 交给按钮
				if (row == slideView && downX > row.getWidth() - row.getScrollX())
					return false;
				reset();
				blocked = true;
				return true;
			}
			slideView = row;
			slideWidth = 0;
			if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1)
				slideWidth = ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1).getWidth();
			break;
		case MotionEvent.ACTION_MOVE:
			if (startSlide(ev))
				return true;
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (blocked)
			return true;
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE)
			startSlide(ev);
		if (!sliding)
			return super.onTouchEvent(ev);
		if (action == MotionEvent.ACTION_MOVE) {
			// Drag distance to the left, held to 0..slideWidth: with a 160 px button, a 200 px
			// drag opens the row to 160.
			slideView.scrollTo((int) Math.max(0, Math.min(slideWidth, downX - ev.getX())), 0);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Snaps open past the halfway point: with a 160 px button, a row at 100 opens fully
			// and a row at 70 closes.
			slideView.scrollTo(slideView.getScrollX() > slideWidth / 2 ? slideWidth : 0, 0);
			sliding = false;
		}
		return true;
	}

	// 横向移动超过阈值时开始滑动行, 并取消列表自身的点击/滚动
	private boolean startSlide(MotionEvent ev) {
		if (sliding)
			return true;
		float dx = Math.abs(ev.getX() - downX);
		if (slideView == null || slideWidth == 0 || dx < touchSlop || dx < Math.abs(ev.getY() - downY))
			return false;
		sliding = true;
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		return true;
	}
}
