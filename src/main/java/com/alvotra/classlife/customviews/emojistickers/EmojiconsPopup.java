/*
 * The constructor builds a row of eleven tab labels plus a backspace button over a page frame, and
 * each tab tap swaps the frame's page. The first eight tabs share one lazily built emoji grid, and
 * the last three share one sticker grid that is scrolled to the tab's index. Soft-keyboard
 * tracking starts only after setSizeForSoftKeyboard is called. Its layout listener keeps the
 * popup's height equal to the keyboard's and sends open and close events when the state changes. A
 * show asked for while the keyboard is down waits in pendingOpen until the listener sees the
 * keyboard open.
 */
package com.alvotra.classlife.customviews.emojistickers;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvotra.classlife.R;

/**
 * The emoji and sticker keyboard shown in place of the soft keyboard under the chat's text
 * field. Tabs 0 to 7 show the emojis; tabs 8, 9 and 10 show the stickers (recent ones, group 1,
 * group 2).
 */
public class EmojiconsPopup extends PopupWindow {

	public interface OnSoftKeyboardOpenCloseListener {
		void onKeyboardOpen(int keyBoardHeight);

		void onKeyboardClose();
	}

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	/**
	 * Also the tab selected at construction, so the popup first opens on the first sticker tab.
	 */
	private static final int EMOJI_TABS = 8;
	private static final int TABS = 11;

	/**
	 * Stays -1 until the first selectTab; after that it is the index into mEmojiTabs of the
	 * highlighted tab.
	 */
	public int mEmojiTabLastSelectedIndex = -1;
	public View[] mEmojiTabs = new View[TABS];
	public StickersGridView.OnStickerClickedListener onStickerClickedListener;
	public StickersGridView.OnStickerClickedListener updateStickers;
	EmojiconGridView.OnEmojiconClickedListener onEmojiconClickedListener;
	private OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;
	private OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;

	private final View rootView;
	private final Context mContext;
	private final FrameLayout pages;
	private View emojiPage;
	private StickersGridView stickersPage;
	private int keyBoardHeight = 0;
	private boolean isOpened = false;
	/**
	 * Set when a show is asked for before the keyboard is open, and cleared once the layout
	 * listener has shown the popup.
	 */
	private boolean pendingOpen = false;

	public EmojiconsPopup(View rootView, Context context) {
		super(context);
		this.rootView = rootView;
		this.mContext = context;
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(0xFFFFFFFF);
		HorizontalScrollView tabsScroll = new HorizontalScrollView(context);
		LinearLayout tabs = new LinearLayout(context);
		tabsScroll.addView(tabs);
		// Must hold TABS labels, one for each tab, in tab order.
		String[] labels = {"\u263A", "\u2600", "\u2615", "\u2708", "\u2764", "\u2660", "\u266B", "#", "\u2605", "1", "2"};
		for (int i = 0; i < TABS; i++) {
			final int index = i;
			TextView tab = new TextView(context);
			tab.setText(labels[i]);
			tab.setTextSize(20);
			tab.setPadding(24, 12, 24, 12);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(index);
				}
			});
			mEmojiTabs[i] = tab;
			tabs.addView(tab);
		}
		TextView backspace = new TextView(context);
		backspace.setText("\u232B");
		backspace.setTextSize(20);
		backspace.setPadding(24, 12, 24, 12);
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onEmojiconBackspaceClickedListener != null) {
					onEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked(v);
				}
			}
		});
		tabs.addView(backspace);
		content.addView(tabsScroll);
		pages = new FrameLayout(context);
		// A zero height with weight 1 lets the page frame take all the height left under the tab
		// row.
		content.addView(pages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(content);
		setBackgroundDrawable(new ColorDrawable(0));
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// A starting height of 250 dp, replaced by the measured keyboard height once the listener
		// sees the keyboard.
		setHeight((int) (250 * context.getResources().getDisplayMetrics().density));
		// Runs after pages is set, since selectTab adds the page to it.
		selectTab(EMOJI_TABS);
	}

	private void selectTab(int index) {
		// Clears the old tab's highlight before marking the new one; the -1 start value skips this
		// on the first call.
		if (mEmojiTabLastSelectedIndex >= 0) {
			mEmojiTabs[mEmojiTabLastSelectedIndex].setSelected(false);
			mEmojiTabs[mEmojiTabLastSelectedIndex].setBackground(null);
		}
		mEmojiTabLastSelectedIndex = index;
		mEmojiTabs[index].setSelected(true);
		mEmojiTabs[index].setBackgroundResource(R.color.emojisticker_tab_selected_color);
		// The frame holds one page at a time, and the cached page views are reused, so the current
		// page is taken out before a page is added again.
		pages.removeAllViews();
		if (index < EMOJI_TABS) {
			if (emojiPage == null) {
				emojiPage = new EmojiconGridView(mContext, Symbols.DATA, null, this).rootView;
			}
			pages.addView(emojiPage);
		} else {
			if (stickersPage == null) {
				stickersPage = new StickersGridView(mContext, this);
			}
			pages.addView(stickersPage.rootView);
			// Passes the raw tab index, 8 to 10, to the sticker grid.
			stickersPage.scrollToPos(index);
		}
	}

	/** Watches the root view's visible height to learn when the soft keyboard opens and closes. */
	public void setSizeForSoftKeyboard() {
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				// The root view's full height minus the bottom of the visible frame is the space
				// the keyboard covers; for example, 1920 minus 1100 gives 820 px.
				int heightDifference = rootView.getRootView().getHeight() - r.bottom;
				// A difference of 100 px or less reads as the keyboard being closed.
				if (heightDifference > 100) {
					keyBoardHeight = heightDifference;
					setHeight(keyBoardHeight);
					// The open event fires only on the change from closed to open, though the
					// height is refreshed on every layout pass.
					if (!isOpened && onSoftKeyboardOpenCloseListener != null) {
						onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyBoardHeight);
					}
					isOpened = true;
					if (pendingOpen) {
						// Shows the deferred popup now that it has the keyboard's height.
						showAtBottom();
						pendingOpen = false;
					}
				} else {
					if (isOpened && onSoftKeyboardOpenCloseListener != null) {
						onSoftKeyboardOpenCloseListener.onKeyboardClose();
					}
					isOpened = false;
				}
			}
		});
	}

	public boolean isKeyBoardOpen() {
		return isOpened;
	}

	public void showAtBottom() {
		showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
	}

	/** Shows the popup once the soft keyboard is up, or at once if it already is. */
	public void showAtBottomPending() {
		if (isKeyBoardOpen()) {
			showAtBottom();
		} else {
			pendingOpen = true;
		}
	}

	public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
		onSoftKeyboardOpenCloseListener = listener;
	}

	public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
		onEmojiconClickedListener = listener;
	}

	public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
		onEmojiconBackspaceClickedListener = listener;
	}

	public void setOnStickerClickedListener(StickersGridView.OnStickerClickedListener listener) {
		onStickerClickedListener = listener;
	}
}
