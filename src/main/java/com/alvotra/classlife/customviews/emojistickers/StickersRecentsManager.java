/*
 * Keeps the shared, most-recent-first list of up to 12 sticker ids. The list is loaded once from
 * private preferences when the singleton is first created, and written back after every push as
 * one "~"-joined string.
 */
package com.alvotra.classlife.customviews.emojistickers;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvotra.classlife.ClassmateApplication;

import java.util.LinkedList;
import java.util.StringTokenizer;

public class StickersRecentsManager extends LinkedList<String> implements Cloneable {
	private static final long serialVersionUID = -8631590509773702578L;

	private static final String PREF_RECENTS = "recent_stickers_count";

	private static final String PREFERENCE_NAME = "com.alvotra.classlife.stickers";

	private static StickersRecentsManager sInstance;

	private static final Object LOCK = new Object();

	private StickersRecentsManager() {
		loadRecents();
	}

	public static StickersRecentsManager getInstance() {
		if (sInstance == null) {
			synchronized (LOCK) {
				if (sInstance == null) {
					sInstance = new StickersRecentsManager();
				}
			}
		}
		return sInstance;
	}

	@Override
	public void push(String sticker) {
		// Pushing the current head does nothing. Otherwise an earlier copy is dropped, the oldest
		// entry is evicted at 12, and the id goes to the front before saving.
		if (!sticker.equals(peek())) {
			if (super.contains(sticker))
				super.remove(sticker);
			if (size() == 12)
				super.pollLast();
			super.addFirst(sticker);
			saveRecents();
		}
	}
	
	// *******************************
	// Preferences
	// *******************************

	private SharedPreferences getPreferences() {
		return ClassmateApplication.mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	private void loadRecents() {
		String recent = getPreferences().getString(PREF_RECENTS, "");
		// StringTokenizer skips empty tokens, so an empty saved string loads no ids.
		StringTokenizer tokenizer = new StringTokenizer(recent, "~");
		while (tokenizer.hasMoreTokens()) {
			String stId = tokenizer.nextToken();
			add(stId);
		}
	}
	
	public void saveRecents() {
		StringBuilder joined = new StringBuilder();
	    int length = this.size();
	    for (int i = 0; i < length; i++) {
	      joined.append(this.get(i));
	      if (i < length - 1) {
	        joined.append('~');
	      }
	    }
		// commit writes to storage synchronously before returning.
		getPreferences().edit().putString(PREF_RECENTS, joined.toString())
	    	.commit();
	}

}
