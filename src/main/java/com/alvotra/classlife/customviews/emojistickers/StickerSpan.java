/*
 * Wraps a sticker id of the form "sticker_<group>_<number>" as a span whose drawable is a square
 * bitmap taken from GeneralUtils.stickers, mSize pixels on each side; the same id also yields a
 * formatted label string. The no-argument constructor makes a placeholder with a null id, which
 * callers check before asking for a drawable.
 */
package com.alvotra.classlife.customviews.emojistickers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.style.DynamicDrawableSpan;

import com.alvotra.classlife.utils.GeneralUtils;

import java.util.Locale;

public class StickerSpan extends DynamicDrawableSpan {

	private Drawable mDrawable;

	public final int mResourceId;
	public final int mSize;
	private final Context mContext;
	public String id;

	public StickerSpan(Context context, int resourceId, int size, String stickertId) {
		mContext = context;
		mResourceId = resourceId;
		mSize = size;
		id = stickertId;
	}
	
	public StickerSpan() {
		mContext = null;
		mResourceId = -1;
		mSize = -1;
		id = null;
	}

	@SuppressLint("NewApi")
	@Override
	public Drawable getDrawable() {
		// The drawable is built once and cached in mDrawable, which getColorDrawable also uses, so
		// whichever of the two runs first decides what both return.
		if (mDrawable == null) {
			try {
				if(Build.VERSION.SDK_INT >= 21){
					mDrawable = new BitmapDrawable(mContext.getResources(), getStickerBitmap());
				} else {
					mDrawable = new BitmapDrawable(mContext.getResources(), getStickerBitmap());
				}
				
				mDrawable.setBounds(0, 0, mSize, mSize);
			} catch (Exception e) {
				// swallow
			}
		}
		return mDrawable;
	}
	
	public Drawable getColorDrawable() {
		if (mDrawable == null) {
			try {
				mDrawable = new ColorDrawable(Color.TRANSPARENT);
				mDrawable.setBounds(0, 0, mSize, mSize);
			} catch (Exception e) {
				// swallow
			}
		}
		return mDrawable;
	}

	@Override
	public String toString() {
		return "StickerSpan [mResourceId=" + mResourceId + ", mSize=" + mSize
				+ ", id=" + id + "]";
	}

	public String getStickerAmpl() {
		String[] data = id.split("_");
		int group = Integer.parseInt(data[1]);
		int sticker = Integer.parseInt(data[2]);
		
		// Example: "sticker_2_3" gives group 2 and sticker 3, so the event is 284 + 2 = 286.
		int event = group == 1 ? 263 : 284;
		event += sticker - 1;
		
		return String.format(Locale.US, "Sticker_%dpack_%d_%d", group, sticker, event);
	}

	public Bitmap getStickerBitmap() {
		String[] data = id.split("_");
		int group = Integer.parseInt(data[1]);
		int sticker = Integer.parseInt(data[2]);
		
		// Group 1 maps to slots 0–19 and any other group is shifted by 20, so "sticker_2_5" reads
		// slot 24.
		int index = group == 1 ? sticker - 1 : (sticker - 1) + 20;
		
		return GeneralUtils.stickers[index];
	}
}
