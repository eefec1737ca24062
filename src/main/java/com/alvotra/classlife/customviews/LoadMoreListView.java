/*
 * Registers itself as its own scroll listener, so it sees every scroll and can still pass events
 * on to a listener set by the caller. When the last row comes into view, it sets loading and calls
 * onLoadMore once. Later scrolling requests nothing more until the caller calls
 * onLoadMoreComplete.
 */
package com.alvotra.classlife.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks for the next page when it is scrolled to its last row. The caller ends
 * each load with onLoadMoreComplete().
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnLoadMoreListener onLoadMoreListener;
	private OnScrollListener userScrollListener;
	private boolean loading = false;

	public LoadMoreListView(Context context) {
		super(context);
		// Calls super because the overridden setter below only stores the caller's listener.
		super.setOnScrollListener(this);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		onLoadMoreListener = listener;
	}

	/** The caller's scroll listener is chained behind the end-of-list check. */
	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		// Does not call super, so this view remains the listener the list notifies.
		userScrollListener = listener;
	}

	public void onLoadMoreComplete() {
		// If the caller never calls this, no further page is ever requested.
		loading = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (userScrollListener != null) {
			userScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (userScrollListener != null) {
			userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		// Example: with 20 rows and 5 visible from row 15, 15 + 5 >= 20 triggers a load. The
		// loading flag blocks repeats, and an empty list (total 0) never triggers one.
		if (onLoadMoreListener != null && !loading && visibleItemCount > 0 && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			loading = true;
			onLoadMoreListener.onLoadMore();
		}
	}
}
