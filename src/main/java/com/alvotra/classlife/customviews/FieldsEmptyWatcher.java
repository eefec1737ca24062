package com.alvotra.classlife.customviews;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Clears a field's error mark as soon as the user types into it again.
 */
public class FieldsEmptyWatcher implements TextWatcher {
	private final TextView field;

	public FieldsEmptyWatcher(TextView field) {
		this.field = field;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() > 0 && field.getError() != null) {
			field.setError(null);
		}
	}
}
