/*
 * Shows a pull-to-refresh list of answers (replies to the user's comments and likes on their
 * media), loaded page by page from the server and appended to a list that backs an inner
 * BaseAdapter. onViewCreated and swipe refreshes call doRefreshList, which uses the refreshingList
 * flag to block overlapping loads, dims the content and calls displayNextAnswers to request page
 * current_page + 1. The response handler appends the parsed items and advances current_page, and
 * stopSwipeRefresh ends every outcome by clearing the flag and the loading UI. A success with no
 * "errors" also sends a counter-reset event and zeroes the shared newsAnswers count. onStop
 * cancels the pending request and onStart resends it, while onPause makes late responses drop
 * their data.
 */
package com.alvotra.classlife.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.BrowsePhotoActivity;
import com.alvotra.classlife.activities.ClassPage;
import com.alvotra.classlife.activities.CommentsPage;
import com.alvotra.classlife.activities.ProfileViewPage;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.customviews.pulluplib.SwipeRefreshLayoutBottom;
import com.alvotra.classlife.entities.AnswerCom;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.entities.Notifications;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the editor listener only to hide the keyboard on Done, and the bottom swipe layout's
 * refresh listener so that pulling up loads the next page.
 */
public class AnsToCommentsFragment extends BaseFragment implements
		TextView.OnEditorActionListener,
		SwipeRefreshLayoutBottom.OnRefreshListener {

	private static final String TAG = AnsToCommentsFragment.class.getName();

	/**
	 * Host activity cast in onCreate; it supplies the application object, action bar, HTTP client
	 * and chat service, and sendMarkCommentsEvent also casts it to ClassPage.
	 */
	private BaseActivity mAct;

	/**
	 * Gets a black ColorDrawable foreground whose alpha moves between 50 while loading and 0 when
	 * idle, dimming the content during a request.
	 */
	private FrameLayout mRootLayout;
	private SwipeRefreshLayoutBottom mSwipeRefreshLayout;

	private ListView ansLV;
	/**
	 * Shared by the adapter (getCount, getItem) and the response handler; this class only appends
	 * to it and never clears it, so every loaded page stays in the list.
	 */
	private ArrayList<AnswerCom> answers = new ArrayList<AnswerCom>();
	private AnswersAdapder adapter;

	private FontableTextView emptyAnswersTV;

	/**
	 * True from onPause until onResume or onViewCreated; a successful response that arrives
	 * meanwhile keeps its data out of the list and leaves current_page unchanged, so the same page
	 * is requested again next time.
	 */
	private boolean enteringToBackground = false;

	// Pagination, field declaration
	private int per_page = 20;
	/**
	 * Taken from each response's data object, keeping the old value when the field is missing;
	 * here it is only logged.
	 */
	private int last_page = 0;
	/**
	 * Number of pages already appended. Requests ask for current_page + 1, so after two successful
	 * loads at 20 per page the next URL asks for page=3 and the list holds up to 40 items.
	 */
	private int current_page = 0;
	/**
	 * Set by doRefreshList and cleared only in stopSwipeRefresh, so at most one load runs at a
	 * time.
	 */
	private boolean refreshingList = false;

	private ComingFrom comingFrom;
	/**
	 * Handle of the latest request; onStop cancels it, and onStart resends the load when it finds
	 * it cancelled.
	 */
	private RequestHandle req;

	/**
	 * Stores the enum as its ordinal, and onViewCreated maps it back through values()[ordinal], so
	 * the order of ComingFrom constants must match between storing and reading.
	 */
	public static AnsToCommentsFragment newInstance(ComingFrom comingFrom) {
		AnsToCommentsFragment frag = new AnsToCommentsFragment();
		Bundle args = new Bundle();
		args.putInt("comingFrom", comingFrom.ordinal());
		frag.setArguments(args);
		return frag;
	}

	public static String getFragName() {
		return "AnsToCommentsFragment";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application reference on the activity is filled lazily here because later code reads
		// appClassLife without null checks.
		mAct = (BaseActivity) getActivity();
		if (mAct.appClassLife == null) {
			mAct.appClassLife = (ClassmateApplication) mAct.getApplication();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.answers_to_comments_page,
				container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restores the appended answers and the page counter, so the load at the end of this
		// method fetches the page after the restored ones and appends to the restored list.
		if (savedInstanceState != null) {
			answers = savedInstanceState.getParcelableArrayList("answers");
			current_page = savedInstanceState.getInt("current_page", 0);
			comingFrom = ComingFrom.values()[savedInstanceState.getInt("comingFrom",
							ComingFrom.CLASS_PAGE.ordinal())];
		} else {
			answers = new ArrayList<AnswerCom>();
			current_page = 0;
		}

		// Runs after the saved-state branch, so whenever arguments exist their comingFrom replaces
		// the restored one; CLASS_PAGE is the default in both places.
		if (getArguments() != null) {
			comingFrom = ComingFrom.values()[getArguments()
					.getInt("comingFrom", ComingFrom.CLASS_PAGE.ordinal())];
		}

		// Action bar failures are printed and ignored so that list setup below still runs.
		try {
			mAct.appClassLife.buildActionBar(mAct, true, comingFrom == ComingFrom.CLASS_PAGE);

			mAct.getSupportActionBar().setSubtitle(null);
			mAct.getSupportActionBar().setTitle(
					getString(R.string.title_bookmarks_page));
		} catch (Exception e) {
			e.printStackTrace();
		}

		emptyAnswersTV = (FontableTextView) getView().findViewById(
				R.id.emptyAnswersTV);

		adapter = new AnswersAdapder();

		ansLV = (ListView) getView().findViewById(R.id.answersLV);
		ansLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The position is used directly as an index into answers because getItemId and
				// getItem are both position based.
				AnswerCom ans = adapter.getItem(pos);
				HLog.i(TAG, "Pressed list item: ... : " + ans);

				Intent intent;
				// Like items open the photo browser with the liked media wrapped in a one-element
				// list; every other type logs an analytics event and opens the comments page for
				// that media with ANSWERS_PAGE as origin.
				if (ans.type == Notifications.like) {
					intent = new Intent(mAct, BrowsePhotoActivity.class);
					intent.putExtra("calledFrom", 9);
					intent.putExtra("selectedImageNum", 1);
					ArrayList<ImageItem> imgItems = new ArrayList<ImageItem>();
					imgItems.add(ans.media);
					intent.putParcelableArrayListExtra("items", imgItems);
				} else {
					Amplitude.getInstance().logEvent("postAnswers119");
					intent = new Intent(mAct, CommentsPage.class);
					intent.putExtra("imgItem", ans.media);
					intent.putExtra("comingFrom",
							ComingFrom.ANSWERS_PAGE.ordinal());
				}

				startActivity(intent);
				mAct.overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		});

		// Must come before doRefreshList, which reads mRootLayout and mSwipeRefreshLayout; both
		// are created in initSWRefresh, and a true flag left over would block the first load.
		refreshingList = false;
		initSWRefresh();

		ansLV.setAdapter(adapter);

		enteringToBackground = false;

		doRefreshList();
	}

	@Override
	public void onResume() {
		super.onResume();
		enteringToBackground = false;
		// Replaces the title set in onViewCreated each time the fragment resumes.
		mAct.getSupportActionBar().setTitle(R.string.answers_text);
	}

	@Override
	public void onPause() {
		super.onPause();
		enteringToBackground = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The answers list is written as a parcelable list, so AnswerCom must be Parcelable for
		// state saving to work.
		outState.putParcelableArrayList("answers", answers);
		outState.putInt("current_page", current_page);
		outState.putInt("comingFrom", comingFrom.ordinal());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A page request cancelled in onStop is sent again when the fragment starts.
		if (req != null && req.isCancelled()) {
			req = null;
			doRefreshList();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling leaves req set, which lets onStart see isCancelled() and request the page
		// again.
		stopReq(req);
	}

	/**
	 * Shows the list only when answers is non-empty and the list is not yet shown; every other
	 * case shows the empty text and hides the list. After a first page of 5 items the list becomes
	 * visible; after an empty first page the empty text appears.
	 */
	private void switchEmptyUI() {
		if (answers.size() > 0 && !ansLV.isShown()) {
			emptyAnswersTV.setVisibility(View.INVISIBLE);
			ansLV.setVisibility(View.VISIBLE);
		} else {
			emptyAnswersTV.setVisibility(View.VISIBLE);
			ansLV.setVisibility(View.INVISIBLE);
		}
	}

	private void stopReq(RequestHandle request) {
		// cancel(true) allows the running request to be interrupted; a null handle (no request
		// yet) is ignored.
		if (request != null)
			request.cancel(true);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only the Done action is consumed; others return false so the default editor handling
		// continues.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			GeneralUtils.hideSoftKeyboard(v, mAct);
			handled = true;
		}
		return handled;
	}

	@Override
	public void onRefresh() {
		HLog.d(TAG, "OnRefreshing ...");
		doRefreshList();
	}

	private void doRefreshList() {
		// The empty text is hidden even when the call is rejected because a load is already
		// running.
		emptyAnswersTV.setVisibility(View.INVISIBLE);

		if (!refreshingList) {
			HLog.d("ReleaseToRefresh", "onRefresh SwipeRefreshLayout, "
					+ "refreshingList:" + refreshingList);

			refreshingList = true;
			mRootLayout.getForeground().setAlpha(50);
			mSwipeRefreshLayout.setRefreshing(true);
			mAct.setSupportProgressBarIndeterminateVisibility(true);
			displayNextAnswers();
		} else {
			HLog.d(TAG, "Refreshing cancelled, sate in refreshing...");
		}
	}

	/**
	 * Reached on every outcome of displayNextAnswers: failure, cancel, success with or without
	 * errors, exception and no network, so refreshingList cannot stay stuck at true.
	 */
	private void stopSwipeRefresh() {
		refreshingList = false;

		HLog.w(TAG, "Stopping Refreshing ...");

		mRootLayout.getForeground().setAlpha(0);
		mSwipeRefreshLayout.setRefreshing(false);
		mAct.setSupportProgressBarIndeterminateVisibility(false);
	}

	private void initSWRefresh() {
		mSwipeRefreshLayout = (SwipeRefreshLayoutBottom) getView()
				.findViewById(R.id.ansSwipeToUpBlock);
		mSwipeRefreshLayout.setOnRefreshListener(this);

		// API 14 and above use the app's palette for the spinner; older versions use platform
		// colors.
		if (Build.VERSION.SDK_INT >= 14) {
			mSwipeRefreshLayout.setColorSchemeResources(
					R.color.color_molochniy, R.color.color_red_app,
					R.color.color_green_bottom_bar, R.color.color_blue_vk);
		} else {
			mSwipeRefreshLayout.setColorSchemeResources(
					android.R.color.darker_gray,
					android.R.color.background_light,
					android.R.color.primary_text_light,
					android.R.color.secondary_text_light);
		}

		mRootLayout = (FrameLayout) getView().findViewById(
				R.id.mainAnswersContent);
		mRootLayout.setForeground(new ColorDrawable(Color.BLACK));
		mRootLayout.getForeground().setAlpha(0);
	}

	protected void displayNextAnswers() {
		// Without network no request is made: the loading UI is reset and the pagination state is
		// logged.
		if (NetworkUtils.isNetworkAvailable(mAct)) {
			try {
				// The page number is always one past the pages already loaded, and the logged copy
				// masks the token value with a regex before it reaches the log.
				String url = String.format("%s/api/notifications?token=%s&per_page=%s&page=%s",
						"https://app.sample.example", mAct.appClassLife
								.getUser_2().getUserToken(), per_page,
						current_page + 1);
				HLog.i(TAG, "Answers URL: " + url.replaceAll("token=[^&]*", "token=***"));

				req = mAct.appClassLife.getHttpClient().get(mAct, url,
						new JsonRespHandler() {
							@Override
							public void onFail(int statusCode, String err) {
								stopSwipeRefresh();

								mAct.appClassLife.showMessage(mAct, err);

								HLog.d(TAG, "Answers fail, statusCode:" + statusCode
										+ " ErrResp:" + err);
							}

							@Override
							public void onCancel() {
								stopSwipeRefresh();

								HLog.d(TAG, "Answers is cancelled!");
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								HLog.d(TAG, "Answers resp:" + response.toString());

								// A response with an "errors" object appends nothing and sends no
								// counter reset, but the spinner is still stopped below.
								JSONObject errorsObj = response.optJSONObject("errors");
								if (errorsObj == null) {

									// Sent before the background check, so the counter is reset
									// even when this page's data is discarded.
									sendMarkCommentsEvent();

									if (!enteringToBackground) {
										JSONObject dataJS = response.optJSONObject("data");
										if (dataJS != null) {

											// Captured before appending, so it is true only while
											// nothing has been loaded and the list is not shown,
											// which limits the visibility switch to the first
											// load.
											boolean isEmpty = adapter.getCount() <= 0
													&& !ansLV.isShown();
											last_page = dataJS.optInt("last_page",
													last_page);

											JSONArray answersJS = dataJS.optJSONArray("data");
											answers.addAll(JsonUtils.parseAnsToComments(answersJS));

											// The only place the page counter advances, and only
											// after the items were appended.
											current_page++;
											adapter.notifyDataSetChanged();

											if (isEmpty)
												switchEmptyUI();
										}
									}
								}
								stopSwipeRefresh();
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
				stopSwipeRefresh();
			}
		} else {
			stopSwipeRefresh();
			HLog.i(TAG, "refreshingList : " + refreshingList + " per_page:"
					+ per_page + " last_page:" + last_page + " curr_page:"
					+ current_page);
		}
	}

	/**
	 * Sends a resetCounter event for answers to the chat service and resets
	 * the newsAnswers count.
	 */
	protected void sendMarkCommentsEvent() {
		// The reset event carries {"value_id":"answers"} and the ordinal of Events.resetCounter,
		// so the order of that enum must match what the chat service expects.
		try {
			JSONObject dataJS = new JSONObject();
			dataJS.put("value_id", "answers");
			mAct.sendToChatService(Events.resetCounter.ordinal(),
					dataJS.toString());
			// Zeroes the shared static counter, then redraws the navigation menu; the cast
			// requires the host activity to be a ClassPage.
			ClassmateApplication.newsAnswers.set(0);
			((ClassPage)mAct).updateNavMenu();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the fragment's answers list directly, so notifyDataSetChanged after an append is
	 * enough to show new rows; item ids are plain positions.
	 */
	private class AnswersAdapder extends BaseAdapter {

		private DisplayImageOptions dispOpt;

		public AnswersAdapder() {
			super();
			// Uses the same placeholder avatar while loading, for empty URIs and on failure, and
			// caches images in memory and on disk.
			dispOpt = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ava_square)
					.showImageForEmptyUri(R.drawable.ava_square)
					.showImageOnFail(R.drawable.ava_square).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true).build();
		}

		@Override
		public int getCount() {
			return answers.size();
		}

		public AnswerCom getItem(int position) {
			return answers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			final AnswerCom answerCom = getItem(pos);
			StringBuilder sb;
			int startInd, endInd;
			
			// Rows are inflated once, and their child views are cached in a ViewHolder tag;
			// recycled rows skip straight to the tag lookup.
			if (convertView == null) {
				convertView = LayoutInflater.from(mAct).inflate(
						R.layout.answers_list_item, null, false);

				ViewHolder vh = new ViewHolder();
				vh.gdzUserAvaIV = (ImageView) convertView
						.findViewById(R.id.gdzUserAvaIV);
				vh.gdzImageIV = (ImageView) convertView
						.findViewById(R.id.gdzImageIV);
				vh.gdzUserNameTV = (FontableTextView) convertView
						.findViewById(R.id.gdzUserNameTV);
				vh.gdzCommentTV = (FontableTextView) convertView
						.findViewById(R.id.gdzCommentTV);
				vh.gdzUserTimeTV = (FontableTextView) convertView
						.findViewById(R.id.gdzUserTimeTV);
				vh.answerPathTV = (FontableTextView) convertView
						.findViewById(R.id.answerPathTV);

				convertView.setTag(vh);
			}
			ViewHolder vh = (ViewHolder) convertView.getTag();

			try {
				// A new listener is set on every bind so that a recycled row opens the profile of
				// the comment author it now shows.
				vh.gdzUserAvaIV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mAct, ProfileViewPage.class);
						intent.putExtra("master", answerCom.comment.user);
						intent.putExtra("comingFrom", ComingFrom.ANSWERS_PAGE.ordinal());

						startActivity(intent);
						mAct.overridePendingTransition(R.anim.slide_in_right,
								R.anim.slide_out_left);
					}
				});

				// Show user ava thumb
				mAct.appClassLife.imageLoader.displayImage(
						answerCom.comment.user.photo + "~small",
						vh.gdzUserAvaIV, dispOpt);

				// Show media ava thumb
				mAct.appClassLife.imageLoader.displayImage(answerCom.media.photo
						+ "~small", vh.gdzImageIV, dispOpt);

				// Show comment text
				vh.gdzCommentTV.setText(answerCom.comment.comment);
				// Show media path
				vh.answerPathTV.setText(answerCom.media.getPath());

				// Like rows show the user name, a space and the thanks text, with only the thanks
				// part bold and colored; for a 3-letter name startInd is 4 and endInd is 4 plus
				// the thanks text length.
				if (answerCom.type == Notifications.like) {
					sb = new StringBuilder(answerCom.comment.user.name);
					sb.append(" ");
					startInd = sb.length();
					sb.append(getString(R.string.sayed_thanks_text));
					endInd = sb.length();
					HLog.i(TAG, "Text : " + sb.toString() + " startInd: "
							+ startInd + " endInd: " + endInd);
					Spannable text = new SpannableString(sb.toString());
					text.setSpan(new StyleSpan(Typeface.BOLD), startInd, endInd,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.city_name_color)), 
							startInd, endInd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					vh.gdzUserNameTV.setText(text);
					vh.gdzUserTimeTV.setText(String.format(
							getString(R.string.reply_to_comment_format3),
							GeneralUtils.getMsgDate(mAct, answerCom.created_at, true),
							GeneralUtils.getMsgTime(mAct, answerCom.created_at, true)));
				} else {
					vh.gdzUserNameTV.setText(answerCom.comment.user.name);
					
					// Reply rows show the formatted date and time, then the parent comment, with
					// the span starting at the end of the date prefix so that only the parent text
					// turns blue.
					if (answerCom.comment.parent != null) {
						sb = new StringBuilder(String.format(
								getString(R.string.reply_to_comment_format2),
								GeneralUtils.getMsgDate(mAct, answerCom.created_at, true),
								GeneralUtils.getMsgTime(mAct, answerCom.created_at, true)));
						startInd = sb.length();
						sb.append(answerCom.comment.parent.comment);
						endInd = sb.length();
						HLog.i(TAG, "Text : " + sb.toString() + " startInd: "
								+ startInd + " endInd: " + endInd);
						Spannable text = new SpannableString(sb.toString());
						text.setSpan(
								new ForegroundColorSpan(
										getResources().getColor(R.color.main_blue_color)),
								startInd, endInd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						vh.gdzUserTimeTV.setText(text);
					} else { // Если comment.parent == null 
						vh.gdzUserTimeTV.setText(String.format(
								getString(R.string.reply_to_comment_format3),
								GeneralUtils.getMsgDate(mAct, answerCom.created_at, true),
								GeneralUtils.getMsgTime(mAct, answerCom.created_at, true)));
					}
				}
			} catch (Exception e) {
				// Any exception while binding (for example a missing user or media object) is
				// printed and the row is returned with whatever fields were already set.
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Caches the six child views of one list row so that getView looks them up only when it
	 * inflates a new row.
	 */
	private class ViewHolder {
		public ImageView gdzUserAvaIV;
		public FontableTextView gdzUserNameTV;
		public FontableTextView gdzUserTimeTV;
		public FontableTextView gdzCommentTV;
		public ImageView gdzImageIV;
		public FontableTextView answerPathTV;
	}

}
