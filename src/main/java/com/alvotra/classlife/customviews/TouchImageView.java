package com.alvotra.classlife.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch, between 1x and 4x, around the pinch's focus.
 */
public class TouchImageView extends ImageView {
	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 4f;
	private float zoom = 1f;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				applyZoom(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public float getCurrentZoom() {
		return zoom;
	}

	public void setZoom(float scale) {
		applyZoom(scale, getWidth() / 2f, getHeight() / 2f);
	}

	private void applyZoom(float newZoom, float focusX, float focusY) {
		newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
		if (newZoom == 1f) {
			setScaleType(ScaleType.FIT_CENTER);
		} else {
			matrix.reset();
			matrix.postScale(newZoom, newZoom, focusX, focusY);
			setScaleType(ScaleType.MATRIX);
			setImageMatrix(matrix);
		}
		zoom = newZoom;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		return super.onTouchEvent(event) || scaleDetector.isInProgress();
	}
}
