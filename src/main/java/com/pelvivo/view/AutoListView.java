/*
 * A list with a pull-down header and an auto-loading footer. onTouchEvent moves a drag from the
 * top through NONE, PULL and RELEASE, and setState shows each state as header padding, arrow and
 * text. Releasing in RELEASE switches to REFRESHING and calls onRefresh, which the caller ends
 * with onRefreshComplete. The scroll listener calls onLoad when scrolling stops on the last row.
 * The caller then reports the page size through setResultSize or finishes with onLoadComplete,
 * which picks the footer view to show.
 */
package com.pelvivo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivo.xiaoyi.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * 下拉刷新 (一个 header), 滑到底部自动加载更多 (footer) 的 ListView
 */
public class AutoListView extends ListView {

	private static final int PAGE_SIZE = 10;// 每页条数, 返回不足一页即已全部加载
	/**
	 * NONE hides the header above the top, PULL and RELEASE make it follow the finger, and
	 * REFRESHING shows it fully with the spinner.
	 */
	private static final int NONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

	private View header, arrow, refreshing;
	private TextView tip, lastUpdate;
	private View loadFull, noData, more, loading;
	private int headerHeight;
	private int state = NONE;
	/**
	 * -1 means no drag is tracked; a drag counts only once the first row is visible.
	 */
	private float startY = -1;
	/**
	 * canLoad turns true only after a full page came back, and isLoading blocks a second onLoad
	 * until the result arrives.
	 */
	private boolean canLoad, isLoading;
	boolean showLoading = true;// 加载时 footer 显示进度, 等待 onLoadComplete
	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		header = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		arrow = header.findViewById(R.id.arrow);
		refreshing = header.findViewById(R.id.refreshing);
		tip = (TextView) header.findViewById(R.id.tip);
		lastUpdate = (TextView) header.findViewById(R.id.lastUpdate);
		// Measured once here, so the header can be hidden by a top padding of minus its height.
		header.measure(0, 0);
		headerHeight = header.getMeasuredHeight();
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.listview_footer, this, false);
		loadFull = footer.findViewById(R.id.loadFull);
		noData = footer.findViewById(R.id.noData);
		more = footer.findViewById(R.id.more);
		loading = footer.findViewById(R.id.loading);
		addFooterView(footer, null, false);

		setState(NONE);
		showFooter(null);
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 停止滚动且 footer 可见时加载
				if (scrollState == SCROLL_STATE_IDLE && canLoad && !isLoading && onLoadListener != null
						&& getLastVisiblePosition() == getCount() - 1) {
					// getCount includes the header and footer, so the last position is the footer
					// row. When showLoading is false, onLoad is still called, but isLoading stays
					// false and the footer is unchanged.
					if (showLoading) {
						isLoading = true;
						showFooter(loading);
					}
					onLoadListener.onLoad();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	// 清空列表前重置: 收起 header, 数据返回 (setResultSize) 前不加载
	public void setClearListView() {
		startY = -1;
		canLoad = false;
		isLoading = false;
		setState(NONE);
		showFooter(null);
	}

	public void onRefreshComplete() {
		lastUpdate.setText(getContext().getString(R.string.lastUpdateTime,
				DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date())));
		lastUpdate.setVisibility(View.VISIBLE);
		setState(NONE);
	}

	public void onLoadComplete() {
		isLoading = false;
		showFooter(canLoad ? more : loadFull);
	}

	// 本次返回的条数: 0 无数据, 不足一页已全部加载, 否则还可加载更多
	public void setResultSize(int resultSize) {
		isLoading = false;
		// Example: 10 results keep loading enabled and show the more footer, 3 results show
		// load-full, and 0 shows no-data.
		canLoad = resultSize >= PAGE_SIZE;
		showFooter(resultSize == 0 ? noData : canLoad ? more : loadFull);
	}

	/**
	 * Exactly one footer view is visible when given one of the four; null hides all of them.
	 */
	private void showFooter(View shown) {
		loadFull.setVisibility(shown == loadFull ? View.VISIBLE : View.GONE);
		noData.setVisibility(shown == noData ? View.VISIBLE : View.GONE);
		more.setVisibility(shown == more ? View.VISIBLE : View.GONE);
		loading.setVisibility(shown == loading ? View.VISIBLE : View.GONE);
	}

	private void setState(int state) {
		this.state = state;
		header.setPadding(0, state == REFRESHING ? 0 : -headerHeight, 0, 0);
		arrow.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		arrow.setRotation(state == RELEASE ? 180 : 0);
		refreshing.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		tip.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		tip.setText(state == RELEASE ? R.string.release_to_refresh : R.string.pull_to_refresh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (state == REFRESHING || onRefreshListener == null)
				break;
			if (startY < 0) {
				// 向上滚回顶部后开始下拉
				if (getFirstVisiblePosition() == 0)
					startY = ev.getY();
				break;
			}
			// The finger's travel is halved. With a 100 px header, a 300 px drag gives 150, which
			// is RELEASE with padding 50. A 120 px drag gives 60, which is PULL with padding -40.
			int space = (int) (ev.getY() - startY) / 2;
			int newState = space > headerHeight ? RELEASE : space > 0 ? PULL : NONE;
			if (newState != state)
				setState(newState);
			if (newState != NONE)
				header.setPadding(0, space - headerHeight, 0, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (state == RELEASE) {
				setState(REFRESHING);
				// RELEASE can be reached only with a refresh listener set, because moves are
				// ignored without one.
				onRefreshListener.onRefresh();
			} else if (state == PULL) {
				setState(NONE);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}
}
