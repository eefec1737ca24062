package com.alvotra.classlife.customviews.observing;

public final class ScrollUtils {

	private ScrollUtils() {
	}

	/** value kept within min and max. */
	public static float getFloat(float value, float minValue, float maxValue) {
		return Math.min(maxValue, Math.max(minValue, value));
	}
}
