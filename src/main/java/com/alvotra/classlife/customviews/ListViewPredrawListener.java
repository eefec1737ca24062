package com.alvotra.classlife.customviews;

import android.view.ViewTreeObserver;
import android.widget.ListView;

/**
 * Holds back the drawing of a list while it is locked, so a rebuilt list is drawn only once its
 * position is restored.
 */
public class ListViewPredrawListener implements ViewTreeObserver.OnPreDrawListener {
	private final ListView listView;
	private boolean locked = false;

	public ListViewPredrawListener(ListView listView) {
		this.listView = listView;
	}

	public void lock() {
		if (!locked) {
			locked = true;
			listView.getViewTreeObserver().addOnPreDrawListener(this);
		}
	}

	public void unlock() {
		if (locked) {
			locked = false;
			listView.getViewTreeObserver().removeOnPreDrawListener(this);
			listView.invalidate();
		}
	}

	@Override
	public boolean onPreDraw() {
		return !locked;
	}
}
