/*
 * A TextView that sets the cached Neucha typeface in both constructors, so views built in code and
 * views inflated from XML get it alike.
 */
package com.alvotra.classlife.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the Neucha font.
 */
public class NeuchaTextView extends TextView {

	public NeuchaTextView(Context context) {
		super(context);
		setTypeface(FontableTextView.font(context, "Neucha.ttf"));
	}

	public NeuchaTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(FontableTextView.font(context, "Neucha.ttf"));
	}
}
