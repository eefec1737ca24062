/*
 * Records where a touch starts, and takes over the gesture once the finger has moved up past 64 dp
 * while the child cannot scroll further down. When the finger is released past the same distance,
 * it shows the spinner and calls the listener. The spinner stays until setRefreshing(false) is
 * called, and no new pull is taken while refreshing.
 */
package com.alvotra.classlife.customviews.pulluplib;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import android.view.Gravity;

/**
 * Pull up to refresh: holds one scrolling child, and a pull upwards while that child is at its
 * bottom asks the listener to refresh. A spinner at the bottom shows while refreshing.
 */
public class SwipeRefreshLayoutBottom extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener listener;
	private boolean refreshing = false;
	private float downY;
	private final ProgressBar spinner;
	private final int threshold;

	public SwipeRefreshLayoutBottom(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayoutBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
		spinner = new ProgressBar(context);
		spinner.setVisibility(View.GONE);
		threshold = (int) (64 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Added after inflation so the inflated content stays child 0, which childAtBottom checks.
		addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		listener = l;
	}

	/** The spinner takes the first colour. */
	public void setColorSchemeResources(int c1, int c2, int c3, int c4) {
		// mutate keeps the tint off other views that share this drawable.
		spinner.getIndeterminateDrawable().mutate().setColorFilter(getResources().getColor(c1), PorterDuff.Mode.SRC_IN);
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		spinner.setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}

	private boolean childAtBottom() {
		View child = getChildAt(0);
		if (child instanceof AbsListView) {
			AbsListView list = (AbsListView) child;
			int count = list.getCount();
			// An empty list counts as being at its bottom.
			if (count == 0) {
				return true;
			}
			View last = list.getChildAt(list.getChildCount() - 1);
			// The list is at its bottom when the last item is visible and its view ends within the
			// list's height.
			return list.getLastVisiblePosition() == count - 1 && last != null && last.getBottom() <= list.getHeight();
		}
		// Any other child is at its bottom when it cannot scroll down further; with no child, this
		// returns false.
		return child != null && !child.canScrollVertically(1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && childAtBottom() && downY - ev.getY() > threshold) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && !refreshing && downY - ev.getY() > threshold) {
			setRefreshing(true);
			if (listener != null) {
				listener.onRefresh();
			}
			return true;
		}
		// Consumes moves so the gesture stays with this layout until release.
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE || super.onTouchEvent(ev);
	}
}
