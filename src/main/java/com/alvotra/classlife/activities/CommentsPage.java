/*
 * Shows one image item as a header row followed by a paged list of its comments, and lets the user
 * post, reply to, edit, delete and copy comments. onCreate builds the header from the "imgItem"
 * extra, then onResume calls checkIsLiked and doRefreshList, and each pull from the bottom calls
 * onRefresh, which loads the next page through displayNextComments. The fields current_page,
 * last_page and refreshingList are shared between these loads. waitedComToAnswer and
 * editingComment decide whether the send button posts a new comment, a reply or an edit. Network
 * callbacks never touch the adapter directly; they post their changes to the list view's queue.
 */
package com.alvotra.classlife.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.MessageListView;
import com.alvotra.classlife.customviews.pulluplib.SwipeRefreshLayoutBottom;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Comment;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.helpers.CommentsAdapter;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the send button and its own refresh listener for the
 * bottom swipe layout.
 */
public class CommentsPage extends BaseActivity implements View.OnClickListener, SwipeRefreshLayoutBottom.OnRefreshListener {

	private static final String TAG = CommentsPage.class.getSimpleName();
    /**
     * A list height change larger than 200 pixels in either direction is treated as the keyboard
     * opening or closing, and smoothScrollToEnd then jumps with setSelection instead of animating.
     */
    private static final int SMOOTH_SCROLL_THRESHOLD = 200;
    /**
     * When more than 20 rows lie between the last visible row and the end, smoothScrollToEnd jumps
     * instead of animating through them.
     */
    private static final int MAX_ITEMS_TO_INVOKE_SCROLL_SHORTCUT = 20;

	/**
	 * onCreate dereferences this at once, so the starting intent or saved state must carry an
	 * "imgItem" parcelable.
	 */
	private ImageItem imgItem = null;
	private ComingFrom comingFrom;

	public MessageListView commentsList;
	private CommentsAdapter commentsAdapter;
	private View sendCommentButton;
	private ImageView sendCommentIV;
	private EditText commentEditText;


	private SwipeRefreshLayoutBottom mSwipeRefreshLayout;
	private FrameLayout mRootLayout;
	/**
	 * per_page is the page size sent to the server; last_page comes from the server's reply;
	 * current_page counts pages already shown. Both counters at 0 means nothing has been loaded
	 * yet.
	 */
	private int per_page = 20;
	private int last_page = 0;
	private int current_page = 0;
	/**
	 * Set while a page request is in flight so overlapping refreshes are dropped; only
	 * stopSwipeRefresh clears it.
	 */
	private boolean refreshingList = false;
	/**
	 * Holds the last dialog built by openMyCommentDialog or openStrangerDialog.
	 */
	private AlertDialog ad = null;
	/**
	 * Set by the "answer" option; the next new comment is sent with this comment's id as
	 * parent_id, and the field is then cleared.
	 */
	private Comment waitedComToAnswer = null;
    /**
     * When non-null, the send button updates this comment with a PUT instead of posting a new one.
     */
    private Comment editingComment = null;
	/**
	 * The end index targeted by the last smooth scroll, so that a repeated call with no size
	 * change does not scroll again.
	 */
	private int mLastSmoothScrollPosition;

	@SuppressLint("ClickableViewAccessibility") @Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments_page_new);
		registerBaseActivityReceiver();

		// Intent extras win over saved state. comingFrom travels as an enum ordinal and is turned
		// back into the constant through values(). When it is absent, BROWSE_GDZ_PAGE is used.
		if (getIntent() != null){
			imgItem = getIntent().getParcelableExtra("imgItem");
			comingFrom = ComingFrom.values()[getIntent().getIntExtra("comingFrom", ComingFrom.BROWSE_GDZ_PAGE.ordinal())];
		} else 	if (savedInstanceState != null) {
			imgItem = savedInstanceState.getParcelable("imgItem");
			comingFrom = ComingFrom.values()[savedInstanceState.getInt("comingFrom", ComingFrom.BROWSE_GDZ_PAGE.ordinal())];
		}

		appClassLife.buildActionBar(this, true, false);
		commentsList = (MessageListView) findViewById(R.id.commentsPageListView);
		// When the keyboard opens, the list shrinks, so h - oldh is negative. That delta lets
		// smoothScrollToEnd decide whether to keep the bottom row in view.
		commentsList.setOnSizeChangedListener(new MessageListView.OnSizeChangedListener() {
            @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
                HLog.v(TAG, "onSizeChanged: w=" + w + " h=" + h + " oldw=" + oldw + " oldh=" + oldh);
                smoothScrollToEnd(false, h - oldh);
            }
        });
		commentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    HLog.i(TAG, "ListView clicked ....");
                // Any tap on a row drops a pending reply or edit, so the next send is always a
                // plain new comment unless a dialog option sets one again.
                hideTheKeyboard();
                waitedComToAnswer = null;
                editingComment = null;
				// Position 0 is the header row built from the image item, so tapping it opens no
				// dialog.
				if (position != 0) {
					Comment com = commentsAdapter.getItem(position);
					// The logged-in user's id is stored as a string and parsed here; a non-numeric
					// id would throw NumberFormatException.
					if (com.user_id == Integer.parseInt(appClassLife.getUser_2().getId()))
						openMyCommentDialog(com);
					else
						openStrangerDialog(com);
				}
			}
		});
		commentsList.setDivider(null);
		refreshingList = false;
		initSWRefresh();
        HLog.i(TAG, "ITEM : " + imgItem);
		commentsAdapter = new CommentsAdapter(this);
		commentsList.setAdapter(commentsAdapter);

		// The header is a Comment whose fields carry the photo, author and like state. It is added
		// first, so it stays at adapter position 0, where checkIsLiked later reads it back.
		Comment headerComment = new Comment();
		headerComment.object_id = Integer.parseInt(imgItem.id);
		headerComment.photo = imgItem.photo;
		headerComment.user = new Master();
		headerComment.user.id = imgItem.userId;
		headerComment.user.photo = imgItem.user_photo;
		headerComment.user.name = imgItem.user_displayName;
		headerComment.userIsLiked = imgItem.isLiked;
		headerComment.number = imgItem.numLikes;
		headerComment.updatedAt = imgItem.updateAt;
		commentsAdapter.addComment(headerComment);

		sendCommentButton = findViewById(R.id.sendCommentButton);
		sendCommentIV = (ImageView) findViewById(R.id.sendCommentIV);
		commentEditText = (EditText) findViewById(R.id.commentEditText);
		// The send button only gets a listener while the field holds text, so a tap on an empty
		// field does nothing. Filling the field from the edit or reply options also passes through
		// here and enables the button.
		commentEditText.addTextChangedListener(new TextWatcher() {
			boolean changedReceive = false;
			@Override public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			}
			@Override public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			}
			@Override public void afterTextChanged(Editable editable) {
				if (changedReceive == false){
					changedReceive = true;
					if (editable.length() > 0) {
						sendCommentIV.setImageResource(R.drawable.send_msg_btn_active);
						sendCommentButton.setOnClickListener(CommentsPage.this);
					} else {
						sendCommentIV.setImageResource(R.drawable.send_msg_btn_unactive);
						sendCommentButton.setOnClickListener(null);
					}
					changedReceive = false;
				}
			}
		});
	}

	@Override protected void onResume() {
		super.onResume();
		// Runs on every resume. Because current_page is kept, each resume requests the next page;
		// once all pages are shown, only the refresh indicator is stopped.
		checkIsLiked();
		doRefreshList();
	}

	/**
	 * The slide animations mirror the ones used when a profile page is opened from this screen.
	 */
	@Override public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver();
	}

	/**
	 * Paging counters are saved with the screen state.
	 */
	@Override protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("imgItem", imgItem);
		outState.putInt("per_page", per_page);
		outState.putInt("last_page", last_page);
		outState.putInt("current_page", current_page);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs after onCreate and before onResume, so the restored page size and the page counters are
	 * in place before onResume triggers a load.
	 */
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			per_page = savedInstanceState.getInt("per_page", per_page);
			// The adapter is rebuilt empty, so paging starts again from page 1.
			last_page = 0;
			current_page = 0;
		}
	}

	/**
	 * Only the send button is routed here; any other view id falls through the switch untouched.
	 */
	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sendCommentButton:
				Amplitude.getInstance().logEvent("sendComPhotoGdz103");
				final String commentTxt = commentEditText.getText().toString();
				HLog.i(TAG, "Pressed send comment btn, text:" + commentTxt);
				if (commentTxt.length() > 0) {
					if (NetworkUtils.isNetworkAvailable(this)) {
						// The field is cleared before the request is made, so from here on the
						// text exists only in commentTxt.
						commentEditText.setText("");
						// Edit mode takes priority. The break leaves the switch before any POST is
						// built, and a pending reply target stays as it is.
						if (editingComment != null) {
                            putChangesCommit(commentTxt);
                            break;
                        }
						try {
							RequestParams rp = new RequestParams();
							rp.put("object_id", imgItem.getId());
							rp.put("comment", commentTxt);
							// Clearing the target right after use makes only this one post a
							// reply.
							if (waitedComToAnswer != null) {
								rp.put("parent_id", waitedComToAnswer.id);
								waitedComToAnswer = null;
							}
							String url = String.format("%s/api/comment?token=%s", "https://service.example", appClassLife.getUser_2().getUserToken());
							// the token in the query string is kept out of the log
							HLog.i(TAG, "Comment POST URL: " + url.substring(0, url.indexOf('?')) + " params: " + rp);
							appClassLife.getHttpClient().post(this, url, rp, new JsonRespHandler() {
								@Override public void onFail(int statusCode, String error) {
									appClassLife.showMessage(CommentsPage.this, error);
									HLog.d(TAG, "Comment POST fail, statusCode:" + statusCode + " ErrResp:" + error);
								}
								@Override public void onCancel() {
									HLog.d(TAG, "Comment POST is cancelled!");
								}
								@Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
									HLog.d(TAG, "Comment POST resp:" + response.toString());
									JSONObject errorsObj = response.optJSONObject("errors");
									// isActivityStopped comes from BaseActivity. A reply that
									// arrives after the screen stopped, or one that carries an
									// "errors" object, changes nothing on screen.
									if (!isActivityStopped && errorsObj == null) {
										final JSONObject dataJS = response.optJSONObject("data");
										if (dataJS != null) {
											final Comment newComment = JsonUtils.parseComment(dataJS);
                                            // The new comment is appended and then scrolled to
                                            // with newPosition set to true. That forces a scroll
                                            // even when the user was not at the bottom.
                                            commentsList.post(new Runnable() {
												@Override public void run() {
													commentsAdapter.addComment(newComment);
                                                    smoothScrollToEnd(true, 0);
												}
											});
										}
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						appClassLife.showMessage(this, getString(R.string.offline_mode));
					}
				}
				break;
		}
	}

	@Override public void onRefresh() {
		HLog.d(TAG, "OnRefreshing ...");
		// Alpha 50 out of 255 lays a light black tint over the page while loading.
		// stopSwipeRefresh sets it back to 0.
		mRootLayout.getForeground().setAlpha(50); // dim the background on refreshing
		mSwipeRefreshLayout.setRefreshing(true);
		setProgressBarIndeterminateVisibility(true);
		doRefreshList();
	}

	/**
	 * Each way that displayNextComments ends calls this: failure, cancel, success, exception, no
	 * more pages and offline. That keeps refreshingList from staying stuck at true.
	 */
	private void stopSwipeRefresh(){
		HLog.w(TAG, "Stopping Refreshing ...");
		refreshingList = false;
		mSwipeRefreshLayout.setRefreshing(false);
		mRootLayout.getForeground().setAlpha(0);
		mSwipeRefreshLayout.setRefreshing(false);
		setProgressBarIndeterminateVisibility(false);
	}

	private void doRefreshList(){
		// A second pull, or a resume during a load, is ignored while refreshingList is true.
		if (refreshingList == false){
			HLog.d("ReleaseToRefresh", "onRefresh SwipeRefreshLayout, refreshingList:" + refreshingList);
			refreshingList = true;
			displayNextComments();
		}else 
			HLog.d(TAG, "Refreshing cancelled, sate in refreshing...");
	}

	private void initSWRefresh() {
		mSwipeRefreshLayout = (SwipeRefreshLayoutBottom) findViewById(R.id.swipeToUpBlock);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		// The colour set depends on the API level: app colours from Ice Cream Sandwich on,
		// platform colours below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			mSwipeRefreshLayout.setColorSchemeResources(R.color.color_molochniy, R.color.color_red_app, R.color.color_green_bottom_bar, R.color.color_blue_vk);
		else
			mSwipeRefreshLayout.setColorSchemeResources(android.R.color.darker_gray, android.R.color.background_light,  android.R.color.primary_text_light, android.R.color.secondary_text_light);
		mRootLayout = (FrameLayout) findViewById(R.id.commontesPageContent);
		// A black foreground at alpha 0 is invisible; onRefresh raises its alpha to dim the page.
		mRootLayout.setForeground(new ColorDrawable(Color.BLACK)); // black
		mRootLayout.getForeground().setAlpha(0);// no darkening on creation
	}

	private void displayNextComments(){
        HLog.d(TAG, "Preparing load comments from Network, mediaID:" + imgItem.getId());
        if (NetworkUtils.isNetworkAvailable(this)) {
            // A load starts when pages remain or nothing has loaded yet. For example, with
            // last_page=3 and current_page=3 nothing is requested, while 0 and 0 request page 1.
            if (current_page < last_page || (last_page == 0 && current_page == 0)) {
                try {

                    // Pages are 1-based, so after two pages are shown (current_page=2) the request
                    // asks for page 3.
                    final String url = String.format("%s/api/comments/%s?token=%s&per_page=%s&page=%s", "https://service.example", imgItem.getId(), appClassLife.getUser_2().getUserToken(), per_page,
                            current_page + 1);
                    HLog.i(TAG, "Comments URL: " + url.substring(0, url.indexOf('?')));
                    appClassLife.getHttpClient().get(this, url, new JsonRespHandler() {
                        @Override public void onFail(int statusCode, String error) {
                            appClassLife.showMessage(CommentsPage.this, error);
                            HLog.d(TAG, "Comments fail, statusCode:" + statusCode + " ErrResp:" + error);
                            stopSwipeRefresh();
                        }
                        @Override public void onCancel() {
                            HLog.d(TAG, "Comments is cancelled!");
                            stopSwipeRefresh();
                        }
                        @Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            HLog.d(TAG, "Comments resp:" + response.toString());
                            JSONObject errorsObj = response.optJSONObject("errors");
                            if (!isActivityStopped) {
                                JSONObject dataJS = response.optJSONObject("data");
                                if (dataJS != null) {
                                    // last_page is updated even when "errors" is present.
                                    // current_page only advances, inside the posted runnable, when
                                    // there are no errors.
                                    last_page = dataJS.optInt("last_page", last_page);
                                    JSONArray commentsJS = dataJS.optJSONArray("data");
                                    final ArrayList<Comment> comments = JsonUtils.parseComments(commentsJS);
                                    if (errorsObj == null)
                                        commentsList.post(new Runnable() {
                                            @Override public void run() {
                                                current_page++;
                                                commentsAdapter.setNewDate(comments);
                                            }
                                        });
                                }
                            }
                            // The indicator is stopped on every success reply, even when the
                            // screen has stopped or the data was not used.
                            stopSwipeRefresh();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    stopSwipeRefresh();
                }
            } else {
                HLog.i(TAG, "LOADING_COMMENTS CANCELED, REASON : All comments already displayed, current_page:" + current_page + " last_page: " + last_page);
                stopSwipeRefresh();
            }
        } else {
            HLog.e(TAG, "Offline mode stopping load comments from network");
            appClassLife.showMessage(this, getString(R.string.offline_mode));
            stopSwipeRefresh();
        }
	}

    /**
     * Takes the edit field's window token, so it works no matter which view has focus.
     */
    public void hideTheKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
    }

    /**
     * Keeps the newest row in view. It scrolls when newPosition is true. It also scrolls when the
     * size changed or the end index moved since the last smooth scroll, as long as the last
     * visible row's bottom plus the size delta still fits within the list's padded height, which
     * means the user was at the bottom. Example: list 1000 pixels, no padding, last row bottom
     * 990, keyboard delta -400. Then 590 <= 1000, so it scrolls, and since 400 > 200 it jumps.
     */
    private void smoothScrollToEnd(boolean newPosition, int newEventLength) {
        int lastItemVisible = commentsList.getLastVisiblePosition();
        int lastItemInList = commentsAdapter.getCount() - 1;
        // Before layout or with an empty adapter, the positions are negative, so there is nothing
        // to scroll to yet.
        if (lastItemVisible < 0 || lastItemInList < 0) {
            HLog.v(TAG, "smoothScrollToEnd: lastItemVisible=" + lastItemVisible +
                    ", lastItemInList=" + lastItemInList +
                    ", mMsgListView not ready");
            return;
        }else if (commentEditText.getLineCount()>1) lastItemInList++;
        // getChildAt takes an index among the visible children, so the first visible position is
        // subtracted from the adapter position.
        View lastChildVisible =
                commentsList.getChildAt(lastItemVisible - commentsList.getFirstVisiblePosition());

        int lastVisibleItemBottom = 0;
        int lastVisibleItemHeight = 0;
        if (lastChildVisible != null) {
            lastVisibleItemBottom = lastChildVisible.getBottom();
            lastVisibleItemHeight = lastChildVisible.getHeight();
        }

        int listHeight = commentsList.getHeight();
        // A last row taller than the list is aligned by its bottom. Example: list 800 pixels, row
        // 1000 pixels gives a top offset of -200, so the row's bottom sits on the list's bottom.
        boolean lastItemTooTall = lastVisibleItemHeight > listHeight;

        boolean scroll = newPosition ||
                (newEventLength != 0 || lastItemInList != mLastSmoothScrollPosition) &&
                        (lastVisibleItemBottom + newEventLength) <=
                                (listHeight - commentsList.getPaddingBottom());
        // A too-tall last row is re-aligned even when the scroll test fails, but only while that
        // row is the last visible one.
        if (scroll || (lastItemTooTall && (lastItemInList == lastItemVisible))) {
            if (newEventLength > SMOOTH_SCROLL_THRESHOLD || newEventLength < -SMOOTH_SCROLL_THRESHOLD) {
                HLog.v(TAG, "keyboard state changed. setSelection=" + lastItemInList);
                if (lastItemTooTall) {
                    commentsList.setSelectionFromTop(lastItemInList, listHeight - lastVisibleItemHeight);
                } else {
                    commentsList.setSelection(lastItemInList);
                }
            } else {
                // When the target is more than 20 rows beyond the last visible row, the code jumps
                // there instead of animating.
                if ((lastItemInList - lastItemVisible) > MAX_ITEMS_TO_INVOKE_SCROLL_SHORTCUT) {
                    HLog.v(TAG, "too many to scroll, setSelection=" + lastItemInList);
                    commentsList.setSelection(lastItemInList);
                } else {
                    HLog.v(TAG, "smooth scroll to " + lastItemInList + " lastItemTooTall:" + lastItemTooTall);
                    if (lastItemTooTall) {
                        commentsList.setSelectionFromTop(lastItemInList, listHeight - lastVisibleItemHeight);
                    } else {
                        commentsList.smoothScrollToPosition(lastItemInList);
                    }
                    // Only this branch records the target, so jumps do not update
                    // mLastSmoothScrollPosition.
                    mLastSmoothScrollPosition = lastItemInList;
                }
            }
        }
    }

	/**
	 * Dismisses and forgets the dialog only when it is still showing; otherwise ad keeps its
	 * value.
	 */
	void safeCloseAD() {
		if (ad != null && ad.isShowing()) {
			ad.dismiss();
			ad = null;
		}
	}

	/**
	 * Options are picked by index: 0 deletes, 1 copies, and the default branch (index 2) edits.
	 * Every choice dismisses the dialog, but only Cancel sets ad to null.
	 */
	void openMyCommentDialog(final Comment comment) {
		CharSequence[] options = {getString(R.string.delete_txt), getString(R.string.copy_msg_text), getString(R.string.action_edit)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int position) {
				switch (position) {
				case 0: // delete msg
					// deleteComment also empties the input field before it sends the DELETE.
					deleteComment(comment);
					break;

				case 1: // copy msg text to buffer
					copyMsgTextToBuffer(comment.comment);
					break;

                default: // edit msg
                    // Entering edit mode puts the old text in the field with the cursor at the
                    // end. The keyboard is shown 200 ms later through postDelayed on the field.
                    editingComment = comment;
                    commentEditText.requestFocus();
                    commentEditText.setText(comment.comment);
                    commentEditText.setSelection(commentEditText.length());
                    commentEditText.setCursorVisible(true);
                    commentEditText.postDelayed(new Runnable() {
                        @Override public void run() {
                            GeneralUtils.showKeyboard(commentEditText);
                        }
                    }, 200);
                    break;
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.to_cancel, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ad = null;
			}
		});

		ad = builder.create();
		ad.show();
	}

	/**
	 * Options are picked by index: 0 replies, 1 opens the author's profile, and the default branch
	 * copies the text.
	 */
	void openStrangerDialog(final Comment comment) {
		// The middle option shows and opens the profile of the comment's author.
		CharSequence[] options = {getString(R.string.to_answer), comment.user.name, getString(R.string.copy_msg_text)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int position) {
				switch (position) {
				case 0: // to answer msg
					waitedComToAnswer = comment;
					commentEditText.requestFocus();
					// The reply starts with the author's name and a comma. This prefix is sent as
					// part of the comment text, and the reply link travels separately as
					// parent_id.
					commentEditText.setText(waitedComToAnswer.user.name + ", ");
					commentEditText.setSelection(commentEditText.length());
					commentEditText.setCursorVisible(true);
					commentEditText.postDelayed(new Runnable() {
						@Override public void run() {
                            GeneralUtils.showKeyboard(commentEditText);
						}
					}, 200);
					break;
				case 1: // to open profile user
					Intent i = new Intent(CommentsPage.this, ProfileViewPage.class);
					// The author object is passed whole. The origin is passed as an ordinal, in
					// the same form this activity reads its own "comingFrom".
					i.putExtra("master", comment.user);
					i.putExtra("comingFrom", ComingFrom.COMMENTS_PAGE.ordinal());
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    break;
				default: // copy msg text to buffer
					copyMsgTextToBuffer(comment.comment);
					break;
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.to_cancel, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ad = null;
			}
		});
		ad = builder.create();
		ad.show();
	}

	/**
	 * Removes a comment on the server and removes the row only when the reply has "result" true
	 * and no "errors". On failure the row stays and the server message is shown.
	 */
	protected void deleteComment(final Comment comment) {
		if (NetworkUtils.isNetworkAvailable(this)) {
			commentEditText.setText("");
			try {
                // Locale.US keeps %d formatting to ASCII digits whatever the device locale is.
                String url = String.format(Locale.US, "%s/api/comment/%d?token=%s", "https://service.example", comment.id, appClassLife.getUser_2().getUserToken());
                HLog.i(TAG, "DELETE Comment URL: " + url.substring(0, url.indexOf('?')));
				appClassLife.getHttpClient().delete(this, url, new JsonRespHandler() {
					@Override public void onFail(int statusCode, String error) {
						appClassLife.showMessage(CommentsPage.this, error);
						HLog.d(TAG, "DELETE Comment fail, statusCode:" + statusCode + " ErrResp:" + error);
					}
					@Override public void onCancel() {
						HLog.d(TAG, "DELETE Comment is cancelled!");
					}
					@Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						HLog.d(TAG, "DELETE Comment resp:" + response.toString());
						JSONObject errorsObj = response.optJSONObject("errors");
						if (!isActivityStopped && errorsObj == null) {
							boolean result = response.optBoolean("result", false);
							if (result) {
								commentsList.post(new Runnable() {
									@Override public void run() {
										commentsAdapter.removeComment(comment);
									}
								});
							}
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			appClassLife.showMessage(this, getString(R.string.offline_mode));
		}
	}

    /**
     * editingComment is copied and cleared before the request, so the next send is a new post
     * whatever the outcome. On success, the same Comment object gets the new text and the adapter
     * redraws it.
     */
    private void putChangesCommit(final String commentTxt){
        if (NetworkUtils.isNetworkAvailable(this)) {
            try {
                final Comment oldComment = editingComment;
                editingComment = null;
                // The comment id travels both in the body as "comment_id" and in the URL path.
                RequestParams rp = new RequestParams("comment_id", oldComment.id);
                rp.put("comment", commentTxt);
                String url = String.format(Locale.US, "%s/api/comment/%d?token=%s", "https://service.example", oldComment.id, appClassLife.getUser_2().getUserToken());
                HLog.i(TAG, "PUT Comment URL: " + url.substring(0, url.indexOf('?')));
                appClassLife.getHttpClient().put(this, url, rp, new JsonRespHandler() {
                    @Override public void onFail(int statusCode, String error) {
                        appClassLife.showMessage(CommentsPage.this, error);
                        HLog.d(TAG, "PUT Comment fail, statusCode:" + statusCode + " ErrResp:" + error);
                    }
                    @Override public void onCancel() {
                        HLog.d(TAG, "PUT Comment is cancelled!");
                    }
                    @Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        HLog.d(TAG, "PUT Comment resp:" + response.toString());
                        JSONObject errorsObj = response.optJSONObject("errors");
                        if (!isActivityStopped && oldComment != null && errorsObj == null) {
                            boolean result = response.optBoolean("result", false);
                            if (result)
                                commentsList.post(new Runnable() {
                                    @Override public void run() {
                                        oldComment.comment = commentTxt;
                                        commentsAdapter.updateCommentText(oldComment);
                                    }
                                });
                        }
                    }
                });
            } catch (Exception e) { e.printStackTrace(); }
        } else {
            appClassLife.showMessage(this, getString(R.string.offline_mode));
            // Offline, edit mode is dropped. The typed text was already cleared in onClick.
            editingComment = null;
        }
    }

	/**
	 * Runs only when the screen was opened from ANSWERS_PAGE and the network is up. It fetches the
	 * media again and copies its id, photo, like flag and like count into the header row at
	 * position 0. The author fields are left as they were.
	 */
	private void checkIsLiked() {
		if (comingFrom == ComingFrom.ANSWERS_PAGE && NetworkUtils.isNetworkAvailable(this)) {
			final String url = String.format(Locale.US, "%s/%s?token=%s", "https://service.example/api/media", imgItem.id, appClassLife.getUser_2().getUserToken());
			HLog.i(TAG, "updateCurrItemInformation url:" + url.substring(0, url.indexOf('?')));
			appClassLife.getHttpClient().get(this, url, new JsonRespHandler() {
				@Override public void onFail(int statusCode, String error) {
					HLog.d(TAG, "updateCurrItemInformation fail, statusCode:" + statusCode + " ErrResp:" + error);
				}
				@Override public void onCancel() {
					HLog.d(TAG, "updateCurrItemInformation is cancelled!");
				}
				@Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					HLog.d(TAG, "updateCurrItemInformation Resp:" + response.toString());
					JSONObject errorsObj = response.optJSONObject("errors");
					if (errorsObj == null) {
						final JSONObject dataJS = response.optJSONObject("data");
						if (dataJS != null) {
							// imgItem is replaced by the parsed reply, so later requests use the
							// refreshed id.
							imgItem = JsonUtils.parseFileJson(dataJS);
							Comment headerComment = commentsAdapter.getItem(0);
							headerComment.object_id = Integer.parseInt(imgItem.id);
							headerComment.photo = imgItem.photo;
							headerComment.userIsLiked = imgItem.isLiked;
							headerComment.number = imgItem.numLikes;
							// Unlike the other callbacks, this one changes the adapter directly
							// inside the callback and does not check isActivityStopped.
							commentsAdapter.notifyDataSetChanged();
						}
					}else {
						HLog.e(TAG, "Error MEDIA DESCRIBE : " + errorsObj);
					}
				}
			});
		}
	}
}
