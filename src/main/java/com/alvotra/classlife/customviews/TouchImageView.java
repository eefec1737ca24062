/*
 * Passes every touch to a ScaleGestureDetector. It scales the image with a matrix that first fits
 * the drawable into the padded view, then scales by the zoom around the focus point. Zoom is
 * clamped to the allowed range, and at exactly 1 the view returns to FIT_CENTER. setZoom zooms
 * around the view's center.
 */
package com.alvotra.classlife.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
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
		// Example: at zoom 3.5, a pinch factor of 1.5 gives 5.25, which is clamped to 4.
		newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
		if (newZoom == 1f) {
			// At exactly 1 the matrix is dropped in favour of the platform fit, which also
			// discards any earlier focus offset.
			setScaleType(ScaleType.FIT_CENTER);
		} else {
			// Rebuilt from scratch each time so scales do not compound: the base fit is recomputed
			// and then scaled by the absolute zoom.
			matrix.reset();
			Drawable drawable = getDrawable();
			// A drawable without an intrinsic size gets no base fit, so it is scaled from the
			// identity matrix.
			if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
				matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
						new RectF(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(),
								getHeight() - getPaddingTop() - getPaddingBottom()),
						Matrix.ScaleToFit.CENTER);
			}
			// The focus is shifted by the padding because the image matrix applies inside the
			// padded content area.
			matrix.postScale(newZoom, newZoom, focusX - getPaddingLeft(), focusY - getPaddingTop());
			setScaleType(ScaleType.MATRIX);
			setImageMatrix(matrix);
		}
		zoom = newZoom;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		super.onTouchEvent(event);
		// Always returns true so the view keeps receiving the rest of the gesture, including the
		// second finger.
		return true;
	}
}
