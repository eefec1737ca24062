/*
 * Countdown timer that only records completion in isFinished; retry clears the flag and restarts
 * the full countdown, and onTick does nothing.
 */
package com.alvotra.classlife.entities;

import android.os.CountDownTimer;

public class CustomTimer extends CountDownTimer {
	public boolean isFinished = false;

	@Override
	public void onFinish() {
		this.isFinished = true;
	}

	public CustomTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}
	
	public void retry() {
		isFinished = false;
		this.start();
	}
}
