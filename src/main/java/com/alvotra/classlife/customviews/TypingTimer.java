package com.alvotra.classlife.customviews;

import android.os.CountDownTimer;

/**
 * A countdown that remembers whose typing it times, by the owner's hash code.
 */
public abstract class TypingTimer extends CountDownTimer {
	private final int ownerHashcode;

	public TypingTimer(long millisInFuture, long countDownInterval, int ownerHashcode) {
		super(millisInFuture, countDownInterval);
		this.ownerHashcode = ownerHashcode;
	}

	public int getOwnerHashcode() {
		return ownerHashcode;
	}
}
