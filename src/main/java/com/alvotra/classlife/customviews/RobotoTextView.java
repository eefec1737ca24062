/*
 * Like the Neucha view but with RobotoRegular.ttf, taken from the shared cache in both
 * constructors, so views built in code and views inflated from XML match.
 */
package com.alvotra.classlife.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the Roboto font.
 */
public class RobotoTextView extends TextView {

	public RobotoTextView(Context context) {
		super(context);
		setTypeface(FontableTextView.font(context, "RobotoRegular.ttf"));
	}

	public RobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(FontableTextView.font(context, "RobotoRegular.ttf"));
	}
}
