/*
 * Builds the sticker page of the emoji popup as a four-column HeaderGridView. Its data array holds
 * the recent stickers, padded to whole rows, followed by 20 stickers of group 1 and 20 of group 2.
 * stickersEnds records the adapter positions where the two groups begin, so scrolling highlights
 * tab 8, 9 or 10 and scrollToPos jumps back to those positions. An optional header row, shown
 * while the "needShow" preference is true, shifts every position by headerColsCount. A click
 * subtracts that offset, pushes the sticker to the shared recents list and hands it to the popup's
 * listener.
 */
package com.alvotra.classlife.customviews.emojistickers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.utils.GeneralUtils;

import java.util.Locale;

@SuppressLint("NewApi")
public class StickersGridView extends EmojiconGridView {

	public static interface OnStickerClickedListener {
		/**
		 * The <code>onStickerClicked</code> method will be invoked when a sticker is clicked.
		 * 
		 * @param sticker - the clicked sticker
		 */
		public void onStickerClicked(StickerSpan sticker);
	}

	private class ViewHolder {
		ImageView icon;
	}

	private class StickersAdapter extends BaseAdapter {

		private Context mContext;

		public StickersAdapter(Context context) {
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;

			if (v == null) {
				v = View.inflate(mContext, R.layout.sticker_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) v.findViewById(R.id.sticker_icon);
				v.setTag(holder);
			}

			// Placeholder spans with a null id keep their cell but hide the icon, so rows of
			// recents stay aligned with the four columns.
			StickerSpan emoji = mData[position];
			holder = (ViewHolder) v.getTag();
			if (emoji.id == null) {
				holder.icon.setVisibility(View.INVISIBLE);
			} else {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageDrawable(emoji.getDrawable());
			}
			return v;
		}

		@Override
		public int getCount() {
			return mData.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	private final StickersAdapter mAdapter;
	EmojiconsPopup mEmojiconPopup;
	StickerSpan[] mData;
	StickersRecentsManager recents;
	public View headerView;
	/**
	 * stickersEnds[0] is the first position of group 1 and stickersEnds[1] that of group 2, both
	 * counted with the header cells included.
	 */
	int[] stickersEnds = new int[2];
	/**
	 * Number of grid positions the header takes, 4 when shown and 0 otherwise; it is subtracted
	 * from a clicked position to index mData.
	 */
	int headerColsCount = 0;

	public StickersGridView(Context context, EmojiconsPopup emojiconPopup) {
		super(context, null, null, emojiconPopup);
		mEmojiconPopup = emojiconPopup;
		loadStickers(context);
		final HeaderGridView stickersGridView = new HeaderGridView(context);
		rootView = stickersGridView;
		
		// Each column gets a quarter of the screen width that is left after 8dp of padding on both
		// sides.
		int colWith = (GeneralUtils.displaySize.x - GeneralUtils.dp(8f)*2)/4;
		stickersGridView.setColumnWidth(colWith);
		stickersGridView.setNumColumns(4);
		stickersGridView.setStretchMode(HeaderGridView.STRETCH_COLUMN_WIDTH);
		stickersGridView.setPadding(GeneralUtils.dp(8f), GeneralUtils.dp(8f), GeneralUtils.dp(8f), GeneralUtils.dp(8f));
		stickersGridView.setClipToPadding(false);
		
		final SharedPreferences preferences = ClassmateApplication.mContext.getSharedPreferences(
				"com.alvotra.classlifestickermonet", Context.MODE_PRIVATE);
		boolean needHeader = preferences.getBoolean("needShow", true);
		if(needHeader){
			headerColsCount = 4;
			headerView = LayoutInflater.from(context).inflate(R.layout.stickers_header, null, false);
			stickersGridView.addHeaderView(headerView);
		} else {
			headerColsCount = 0;
		}

		mAdapter = new StickersAdapter(context);
		stickersGridView.setAdapter(mAdapter);
		stickersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					StickerSpan emojicon = mData[(int)(position-headerColsCount)];
					if(emojicon.id != null) {
						recents.push(emojicon.id);
						if (mEmojiconPopup.onStickerClickedListener != null) {
							mEmojiconPopup.onStickerClickedListener.onStickerClicked(emojicon);
							// After 100 ms the preference is read again. If it is now false and
							// the header is still attached, the header is removed, and both group
							// starts and the click offset drop by the header's 4 cells.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									SharedPreferences preferences = ClassmateApplication.mContext.getSharedPreferences(
											"com.alvotra.classlifestickermonet",
											Context.MODE_PRIVATE);
									boolean needHeader = preferences.getBoolean("needShow", true);
									if(!needHeader){
										if(headerView != null){
											try {
												stickersEnds[0] -= headerColsCount;
												stickersEnds[1] -= headerColsCount;
												headerColsCount = 0;
												stickersGridView.removeHeaderView(headerView);
												headerView = null;
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
							}, 100);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});


		stickersGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Acts only while a sticker tab (index above 7) is selected. The tab is chosen by
				// which group range holds the first visible item, and the old tab's background is
				// cleared before the new one is highlighted.
				if (mEmojiconPopup.mEmojiTabLastSelectedIndex > 7) {
					int newPos = mEmojiconPopup.mEmojiTabLastSelectedIndex;
					if (firstVisibleItem < stickersEnds[0])
						newPos = 8;
					else if (firstVisibleItem < stickersEnds[1])
						newPos = 9;
					else if (firstVisibleItem >= stickersEnds[1])
						newPos = 10;
					
					if (newPos != mEmojiconPopup.mEmojiTabLastSelectedIndex) {
						int apiVersion = android.os.Build.VERSION.SDK_INT;
						mEmojiconPopup.mEmojiTabs[mEmojiconPopup.mEmojiTabLastSelectedIndex]
								.setSelected(false);
						if (apiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							mEmojiconPopup.mEmojiTabs[mEmojiconPopup.mEmojiTabLastSelectedIndex]
									.setBackgroundDrawable(null);
						} else {
							mEmojiconPopup.mEmojiTabs[mEmojiconPopup.mEmojiTabLastSelectedIndex]
									.setBackground(null);
						}
						mEmojiconPopup.mEmojiTabLastSelectedIndex = newPos;
						mEmojiconPopup.mEmojiTabs[mEmojiconPopup.mEmojiTabLastSelectedIndex]
								.setBackgroundResource(R.color.emojisticker_tab_selected_color);
					}
				}
			}
		});
		
		
		// The popup can call this to rebuild mData from the current recents and refresh the grid.
		mEmojiconPopup.updateStickers = new OnStickerClickedListener() {
			
			@Override
			public void onStickerClicked(StickerSpan sticker) {
				if(mAdapter != null) {
					loadStickers(ClassmateApplication.mContext);
					mAdapter.notifyDataSetChanged();
				}
			}
		};
	}
	

	private void loadStickers(Context mCon){
		recents = StickersRecentsManager.getInstance();
		// A copy is padded so the shared recents list itself never receives the empty filler
		// entries.
		StickersRecentsManager fake = (StickersRecentsManager) recents.clone();
		
		
		// Pads recents to a multiple of 4 with empty ids; for example, 5 recents get 3 fillers and
		// fill 8 slots.
		int k = fake.size() % 4;
		if(k > 0){
			int remRecenCounts = 4-k;
			for(int i=1; i<=remRecenCounts; i++){
				fake.add("");
			}
		}
		
		// Ten extra rows of 4 leave room for exactly the 40 built-in stickers.
		mData = new StickerSpan[fake.size() + 10*4];
		
		int t = 0;
		for (; t < fake.size(); t++) {
			String id = fake.get(t);
			if(id.isEmpty()){
				mData[t] = new StickerSpan();
			} else {
				mData[t] = new StickerSpan(mCon, EmojiconHandler.mStickers.get(id), 30, id);
			}
		}
		
		// k1 is the group and k2 the sticker number, which runs from 1 to 20 in each group before
		// moving to the next group.
		int k1 = 1;
		int k2 = 1;
		for (int i = t; i < mData.length; i++) {
			
			if(k2 > 20){
				k1++;
				k2 = 1;
				if(k1 > 2) 
					break;
			}
			
			String id = String.format(Locale.US, "sticker_%d_%d", k1, k2);
			mData[i] = new StickerSpan(mCon, EmojiconHandler.mStickers.get(id), 30, id);
			
			k2++;
		}
		
		final SharedPreferences preferences = ClassmateApplication.mContext.getSharedPreferences(
				"com.alvotra.classlifestickermonet", Context.MODE_PRIVATE);
		boolean needHeader = preferences.getBoolean("needShow", true);
		
		int startSticker = 0;
		if(needHeader){
			startSticker = 4;
		}
		
		int stickersCount = 4;
		// Because the padded recents count is a multiple of 4, this equals startSticker plus that
		// count: with the header shown and 8 padded recents, group 1 starts at 12 and group 2 at
		// 32.
		stickersEnds[0] = startSticker + (((fake.size()/4)+1)-1)*stickersCount;
				stickersEnds[1] = stickersEnds[0] + 20;
	}
	
	/**
	 * Maps tab 8 to the top, 9 to group 1's start and 10 to group 2's start; other values do
	 * nothing.
	 */
	public void scrollToPos(int mStickerTabPos) {
		if (mAdapter != null) {
			if (mStickerTabPos == 8) {
				((HeaderGridView)rootView).setSelection(0);
			} else if (mStickerTabPos == 9) {
				((HeaderGridView)rootView).setSelection(stickersEnds[0]);
			} else if (mStickerTabPos == 10) {
				((HeaderGridView)rootView).setSelection(stickersEnds[1]);
			}
		}
	}
}
