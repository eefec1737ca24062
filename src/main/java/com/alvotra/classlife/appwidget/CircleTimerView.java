package com.alvotra.classlife.appwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.alvotra.classlife.R;

/**
 * The widget's clock face: a ring that fills as the current period passes, with a dot at its
 * end. The widget draws it off screen and shows its drawing cache.
 */
public class CircleTimerView extends View {
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float markerSize;
	private final float dotSize;
	private float progress = 0f;

	public CircleTimerView(Context context) {
		super(context);
		markerSize = context.getResources().getDimension(R.dimen.circletimer_marker_size);
		dotSize = context.getResources().getDimension(R.dimen.circletimer_dot_size);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(markerSize);
		trackPaint.setColor(Color.argb(90, 255, 255, 255));
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(markerSize);
		progressPaint.setColor(Color.WHITE);
		dotPaint.setColor(Color.WHITE);
	}

	/**
	 * Shows how far a period of durationMs has gone, elapsedMs after its start at startMs.
	 */
	public void startIntervalAnimation(long durationMs, long startMs, long elapsedMs) {
		progress = durationMs <= 0 ? 0f : Math.max(0f, Math.min(1f, elapsedMs / (float) durationMs));
		redraw();
	}

	/** An empty ring. */
	public void reset() {
		progress = 0f;
		redraw();
	}

	private void redraw() {
		destroyDrawingCache();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float inset = dotSize + markerSize;
		RectF oval = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(oval, 0, 360, false, trackPaint);
		float sweep = 360f * progress;
		canvas.drawArc(oval, -90, sweep, false, progressPaint);
		double angle = Math.toRadians(sweep - 90);
		float cx = oval.centerX() + (float) (Math.cos(angle) * oval.width() / 2);
		float cy = oval.centerY() + (float) (Math.sin(angle) * oval.height() / 2);
		canvas.drawCircle(cx, cy, dotSize, dotPaint);
	}
}
