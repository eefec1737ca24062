/*
 * Installs its own scroll listener at construction and keeps any listener set later as a delegate,
 * so scroll events reach both. On each scroll it estimates a pixel offset, sets the scroll
 * direction and reports to the callbacks. Touch down, up and cancel mark the start and end of a
 * drag. Nothing is reported until setScrollViewCallbacks is called.
 */
package com.alvotra.classlife.customviews.observing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that reports its vertical scroll position in pixels, and the start and end of each
 * drag, to its ObservableScrollViewCallbacks.
 */
public class ObservableListView extends ListView implements Scrollable {
	private ObservableScrollViewCallbacks callbacks;
	private ViewGroup touchInterceptionViewGroup;
	private int scrollY;
	private int prevScrollY;
	private boolean firstScroll;
	private boolean dragging;
	private ScrollState scrollState;
	/**
	 * The caller's listener; setOnScrollListener stores it here instead of replacing the built-in
	 * one.
	 */
	private OnScrollListener originalScrollListener;

	private final OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int state) {
			if (originalScrollListener != null) {
				originalScrollListener.onScrollStateChanged(view, state);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (originalScrollListener != null) {
				originalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			onScrollChanged();
		}
	};

	public ObservableListView(Context context) {
		super(context);
		// Calls the superclass directly, since the override only records a delegate.
		super.setOnScrollListener(scrollListener);
	}

	public ObservableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(scrollListener);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		originalScrollListener = l;
	}

	private void onScrollChanged() {
		if (callbacks == null || getChildCount() == 0) {
			return;
		}
		// The offset of the first visible row, plus the heights of the rows above it as far as
		// they are known from their current views.
		View first = getChildAt(0);
		int firstPos = getFirstVisiblePosition();
		int above = 0;
		// Assumes that every row above has the first visible row's height. With rows of 50 px,
		// first position 4 and a top of -10, scrollY is 200 + 10 = 210.
		if (firstPos > 0 && first.getHeight() > 0) {
			above = firstPos * first.getHeight();
		}
		scrollY = above - first.getTop();
		// Equal values keep the last direction; a rising offset is UP.
		if (prevScrollY < scrollY) {
			scrollState = ScrollState.UP;
		} else if (scrollY < prevScrollY) {
			scrollState = ScrollState.DOWN;
		}
		callbacks.onScrollChanged(scrollY, firstScroll, dragging);
		// firstScroll is true only for the first report after a down event.
		firstScroll = false;
		prevScrollY = scrollY;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (callbacks != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// With callbacks set, the down event is caught here before any child handles it, so
			// each drag sets both flags.
			firstScroll = dragging = true;
			callbacks.onDownMotionEvent();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (callbacks != null) {
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				dragging = false;
				callbacks.onUpOrCancelMotionEvent(scrollState);
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
		callbacks = listener;
	}

	@Override
	public void setTouchInterceptionViewGroup(ViewGroup viewGroup) {
		touchInterceptionViewGroup = viewGroup;
	}

	@Override
	public void scrollVerticallyTo(int y) {
		View first = getChildAt(0);
		if (first != null && first.getHeight() > 0) {
			// The inverse of the estimate in onScrollChanged: with rows of 50 px, y = 210 selects
			// row 4 with its top at -10.
			setSelectionFromTop(y / first.getHeight(), -(y % first.getHeight()));
		}
	}

	@Override
	public int getCurrentScrollY() {
		return scrollY;
	}
}
