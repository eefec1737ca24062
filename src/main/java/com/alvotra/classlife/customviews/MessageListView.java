/*
 * A ListView that passes each size change to one optional listener after the list has handled it;
 * setting a new listener replaces the old one.
 */
package com.alvotra.classlife.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that reports its size changes, for example when the keyboard opens.
 */
public class MessageListView extends ListView {

	public interface OnSizeChangedListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	private OnSizeChangedListener onSizeChangedListener;

	public MessageListView(Context context) {
		super(context);
	}

	public MessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		onSizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// super runs first so the list's own state is updated before the listener reacts.
		super.onSizeChanged(w, h, oldw, oldh);
		if (onSizeChangedListener != null) {
			onSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
