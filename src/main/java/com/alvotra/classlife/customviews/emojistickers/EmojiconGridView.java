/*
 * Builds one page of emojis as an auto-fitting GridView, drawing each emoji as centred text and
 * passing a tapped emoji to the popup's emoji listener. When the array is null, no grid is built
 * and rootView stays null.
 */
package com.alvotra.classlife.customviews.emojistickers;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

/**
 * A page of the emoji popup: a grid of emojis whose taps go to the popup's listener. rootView is
 * the view the popup shows for this page.
 */
public class EmojiconGridView {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	public View rootView;
	EmojiconsPopup mEmojiconPopup;

	public EmojiconGridView(Context context, final Emojicon[] emojicons, Object recents, EmojiconsPopup emojiconPopup) {
		mEmojiconPopup = emojiconPopup;
		if (emojicons == null) {
			return;
		}
		GridView grid = new GridView(context);
		grid.setNumColumns(GridView.AUTO_FIT);
		// Columns are 44 density-independent pixels wide; on a screen of density 2 that is 88 px.
		grid.setColumnWidth((int) (44 * context.getResources().getDisplayMetrics().density));
		grid.setAdapter(new ArrayAdapter<Emojicon>(context, 0, emojicons) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the cell when the grid offers a TextView; otherwise it makes a new one.
				TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(24);
				tv.setText(getItem(position).getEmoji());
				return tv;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the listener at tap time, so a listener set on the popup after this page
				// was built still gets the taps.
				if (mEmojiconPopup != null && mEmojiconPopup.onEmojiconClickedListener != null) {
					mEmojiconPopup.onEmojiconClickedListener.onEmojiconClicked(emojicons[position]);
				}
			}
		});
		rootView = grid;
	}
}
