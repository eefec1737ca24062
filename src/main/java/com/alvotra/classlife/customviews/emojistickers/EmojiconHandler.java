/*
 * Fills a static table, once when the class is first used, from sticker ids to drawable resource
 * ids looked up by name in the application's package. ClassmateApplication.mContext must be set
 * before then.
 */
package com.alvotra.classlife.customviews.emojistickers;

import com.alvotra.classlife.ClassmateApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps each sticker id, "sticker_<group>_<number>" for groups 1 and 2 and numbers 1 to 20, to its
 * drawable.
 */
public final class EmojiconHandler {
	public static final Map<String, Integer> mStickers = new HashMap<String, Integer>();

	static {
		for (int group = 1; group <= 2; group++) {
			for (int number = 1; number <= 20; number++) {
				String id = String.format(Locale.US, "sticker_%d_%d", group, number);
				// getIdentifier returns 0 when no drawable has this name, so a missing sticker
				// maps to 0.
				mStickers.put(id, ClassmateApplication.mContext.getResources().getIdentifier(id, "drawable",
						ClassmateApplication.mContext.getPackageName()));
			}
		}
	}

	private EmojiconHandler() {
	}
}
