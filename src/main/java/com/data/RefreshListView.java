/*
 * A ListView whose hidden header is pulled down to refresh and whose footer asks for more rows
 * when the end of the list is reached. The header is moved by its top padding: it starts at minus
 * its measured height and is revealed by half the finger's travel. Both actions set isRefreshing,
 * which blocks further pulls and loads. The owner must clear isRefreshing itself, because
 * refreshView does not, and call refreshView to reset the header and footer. isServerData, set by
 * the owner, decides whether the footer shows and whether more() is called.
 */
package com.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.renrendaigou.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、滑到底部加载更多的列表
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * refresh() calls refreshing() and hands its result straight to refreshed(), synchronously
	 * within the touch-up event.
	 */
	public interface RefreshListener {
		// 下拉刷新时调用，返回值交给refreshed()
		Object refreshing();

		void refreshed(Object obj);

		// 滑到底部时加载更多
		void more();
	}

	public boolean isRefreshing = false; // 正在向服务器请求数据
	public boolean isServerData = false; // 服务器还有更多数据

	private RefreshListener refreshListener;
	private final View header;
	private final View footer;
	private final int headerHeight;
	private float downY = -1;
	private boolean releaseToRefresh = false;

	public RefreshListView(Context context) {
		super(context);
		header = LayoutInflater.from(context).inflate(R.layout.refresh_list_header, this, false);
		footer = LayoutInflater.from(context).inflate(R.layout.refresh_list_footer, this, false);
		// measure(0, 0) passes UNSPECIFIED specs, so the header reports its natural height before
		// any layout. That height is then used to hide the header with negative padding.
		header.measure(0, 0);
		headerHeight = header.getMeasuredHeight();
		setHeaderPadding(-headerHeight);
		// Header and footer are added as non-selectable rows, so with one header the first data
		// row is at position 1.
		addHeaderView(header, null, false);
		addFooterView(footer, null, false);
		footer.setVisibility(View.GONE);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(RefreshListener listener) {
		refreshListener = listener;
	}

	// 数据加载完毕后，恢复头部和底部的状态
	public void refreshView() {
		setHeaderPadding(-headerHeight);
		header.findViewById(R.id.refresh_list_header_progressbar).setVisibility(View.GONE);
		header.findViewById(R.id.refresh_list_header_pull_down).setVisibility(View.VISIBLE);
		header.findViewById(R.id.refresh_list_header_release_up).setVisibility(View.GONE);
		((TextView) header.findViewById(R.id.refresh_list_header_text)).setText(R.string.app_list_header_refresh_down);
		((TextView) header.findViewById(R.id.refresh_list_header_last_update)).setText(
				getContext().getString(R.string.app_list_header_refresh_last_update)
						+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		footer.findViewById(R.id.refresh_list_footer_progressbar).setVisibility(View.GONE);
		((TextView) footer.findViewById(R.id.refresh_list_footer_text)).setText(R.string.app_list_footer_more);
		// The footer stays hidden unless the owner has set isServerData before calling this.
		footer.setVisibility(isServerData ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshListener != null && !isRefreshing) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A pull can start only when position 0, the header row, is the first visible row.
				// Otherwise downY is -1 and later moves are ignored.
				downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (downY >= 0 && ev.getY() > downY) {
					// Half of the finger's travel: dragging 200 px down gives a distance of 100.
					pulled((int) ((ev.getY() - downY) / 2));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only a release past the threshold refreshes. Any other release, including a
				// cancel, hides the header again.
				if (downY >= 0 && releaseToRefresh) {
					refresh();
				} else {
					setHeaderPadding(-headerHeight);
				}
				downY = -1;
				releaseToRefresh = false;
				break;
			}
		}
		// The event is always passed on, so the list keeps its normal scrolling while the header
		// is pulled.
		return super.onTouchEvent(ev);
	}

	// 头部随手指下拉，超过头部高度时松开即刷新
	private void pulled(int distance) {
		// With headerHeight 80, a distance of 30 gives padding -50 (partly shown). A distance of
		// 80 gives padding 0, and releaseToRefresh becomes true.
		setHeaderPadding(distance - headerHeight);
		releaseToRefresh = distance >= headerHeight;
		header.findViewById(R.id.refresh_list_header_pull_down).setVisibility(releaseToRefresh ? View.GONE : View.VISIBLE);
		header.findViewById(R.id.refresh_list_header_release_up).setVisibility(releaseToRefresh ? View.VISIBLE : View.GONE);
		((TextView) header.findViewById(R.id.refresh_list_header_text)).setText(
				releaseToRefresh ? R.string.app_list_header_refresh_up : R.string.app_list_header_refresh_down);
	}

	private void refresh() {
		isRefreshing = true;
		// Padding 0 keeps the whole header showing its progress bar while the owner loads.
		setHeaderPadding(0);
		header.findViewById(R.id.refresh_list_header_pull_down).setVisibility(View.GONE);
		header.findViewById(R.id.refresh_list_header_release_up).setVisibility(View.GONE);
		header.findViewById(R.id.refresh_list_header_progressbar).setVisibility(View.VISIBLE);
		((TextView) header.findViewById(R.id.refresh_list_header_text)).setText(R.string.app_list_header_refreshing);
		refreshListener.refreshed(refreshListener.refreshing());
	}

	private void setHeaderPadding(int top) {
		header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(), header.getPaddingBottom());
	}

	/**
	 * totalItemCount counts the header and footer, so with one of each it must be at least 3. An
	 * empty list therefore never calls more(). The range check passes once the last row, the
	 * footer, is within the visible range.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 滑到有数据的列表底部，服务器还有数据且不在刷新中，则加载更多
		if (refreshListener != null && isServerData && !isRefreshing
				&& totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			// Set before more() so the scroll callbacks that keep arriving during the load do not
			// call it again.
			isRefreshing = true;
			footer.findViewById(R.id.refresh_list_footer_progressbar).setVisibility(View.VISIBLE);
			((TextView) footer.findViewById(R.id.refresh_list_footer_text)).setText(R.string.app_list_footer_loading);
			refreshListener.more();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
