/*
 * Loads typefaces from assets/fonts by file name and keeps each one in a static cache. This class
 * and the Roboto and Neucha views all share that cache, so each font file is read once per
 * process. Each setter only picks a file name and applies the cached typeface to this view.
 */
package com.alvotra.classlife.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

/**
 * A TextView whose font is one of the app's fonts in assets/fonts.
 */
public class FontableTextView extends TextView {
	/**
	 * Keyed by asset file name; every access goes through the synchronized block in font().
	 */
	private static final HashMap<String, Typeface> CACHE = new HashMap<String, Typeface>();

	public FontableTextView(Context context) {
		super(context);
	}

	public FontableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FontableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Package-private so the sibling text views can share the cache.
	 */
	static Typeface font(Context context, String name) {
		// The lookup and the put run under one lock, so two callers cannot both create the same
		// typeface.
		synchronized (CACHE) {
			Typeface tf = CACHE.get(name);
			if (tf == null) {
				tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
				CACHE.put(name, tf);
			}
			return tf;
		}
	}

	private void setFont(String name) {
		setTypeface(font(getContext(), name));
	}

	public void setRobotoRegular() {
		setFont("RobotoRegular.ttf");
	}

	public void setRobotoBold() {
		setFont("Roboto-Bold.ttf");
	}

	public void setLatoRegular() {
		setFont("LatoRegular.ttf");
	}

	public void setLatoBold() {
		setFont("LatoBold.ttf");
	}

	public void setLatoItalic() {
		setFont("LatoItalic.ttf");
	}

	public void setLatoMedium() {
		setFont("LatoMedium.ttf");
	}

	public void setLatoSemiBold() {
		setFont("LatoSemiBold.ttf");
	}

	public void setMBrody() {
		setFont("m_Brody.ttf");
	}

	public void setNeucha() {
		setFont("Neucha.ttf");
	}

	public void setComicMSRegular() {
		setFont("ComicMSRegular.ttf");
	}
}
