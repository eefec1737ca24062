package com.alvotra.classlife.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText in the Roboto font that can keep the Enter key from starting a new line.
 */
public class RobotoEditText extends EditText {
	private boolean interceptEnter = false;

	public RobotoEditText(Context context) {
		super(context);
		setTypeface(FontableTextView.font(context, "RobotoRegular.ttf"));
	}

	public RobotoEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(FontableTextView.font(context, "RobotoRegular.ttf"));
	}

	public void setInterceptEnterAction(boolean intercept) {
		interceptEnter = intercept;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (interceptEnter && keyCode == KeyEvent.KEYCODE_ENTER) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
