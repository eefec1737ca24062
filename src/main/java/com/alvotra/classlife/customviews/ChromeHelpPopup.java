/*
 * Builds a PopupWindow from a vertical layout that puts an arrow glyph above a padded text box,
 * both in the same color so the arrow reads as part of the bubble. show anchors the bubble below a
 * view and remembers that view; movePopupStickly later uses it to show the bubble at screen
 * coordinates if it is not showing yet. Text, link handling, click and dismiss listeners are set
 * directly on the inner views and the window.
 */
package com.alvotra.classlife.customviews;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A help bubble with an arrow, shown under (or over) an anchor view. A tap on it dismisses it
 * when dismissOnTouch is set.
 */
public class ChromeHelpPopup {
	private final PopupWindow window;
	private final TextView textView;
	private final TextView arrowView;
	/**
	 * Stored by show even when the bubble could not be shown, so movePopupStickly can still use
	 * its window later.
	 */
	private View anchor;

	public ChromeHelpPopup(Context context, boolean dismissOnTouch) {
		this(context, "", dismissOnTouch);
	}

	public ChromeHelpPopup(Context context, String text, boolean dismissOnTouch) {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		arrowView = new TextView(context);
		arrowView.setText("\u25B2");
		arrowView.setTextColor(0xFFFFE082);
		content.addView(arrowView);
		textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(0xFF222222);
		textView.setBackgroundColor(0xFFFFE082);
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		textView.setPadding(pad, pad, pad, pad);
		content.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A transparent background, so the bubble's look comes only from the arrow and text views.
		window.setBackgroundDrawable(new ColorDrawable(0));
		// Touches outside the bubble dismiss it only when dismissOnTouch is set.
		window.setOutsideTouchable(dismissOnTouch);
		if (dismissOnTouch) {
			content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public void setSpannableString(SpannableString text) {
		textView.setText(text);
		// LinkMovementMethod makes ClickableSpans in the text respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void setTextClickListener(View.OnClickListener listener) {
		textView.setOnClickListener(listener);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}

	public void hideArrow() {
		arrowView.setVisibility(View.GONE);
	}

	public void show(View anchor) {
		this.anchor = anchor;
		// A view without a window token is not attached to a window, so nothing is shown.
		if (anchor != null && anchor.getWindowToken() != null) {
			window.showAsDropDown(anchor);
		}
	}

	public void showWithoutArrows(View anchor) {
		hideArrow();
		show(anchor);
	}

	/**
	 * Places the bubble at x, y of the screen. A bubble not showing yet is shown there in the
	 * window of the anchor given to show.
	 */
	public void movePopupStickly(int x, int y) {
		if (window.isShowing()) {
			// Width and height of -1 keep the current size and only move the window.
			window.update(x, y, -1, -1);
		} else if (anchor != null && anchor.getWindowToken() != null) {
			window.showAtLocation(anchor.getRootView(), Gravity.NO_GRAVITY, x, y);
		}
	}

	public int getPopupHeight() {
		View content = window.getContentView();
		// Measured without constraints, so the result is the natural height of the text plus the
		// arrow (unless the arrow is hidden), and it is valid even before the bubble is shown.
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return content.getMeasuredHeight();
	}

	public void dismiss() {
		// The isShowing check makes repeated dismiss calls harmless.
		if (window.isShowing()) {
			window.dismiss();
		}
	}
}
