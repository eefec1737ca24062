/*
 * Shows one week of a class diary in a list and lets the user step a week back or forward,
 * starting from the current week's Monday. Each week change moves mondayDate, then updateDairies
 * fetches that week from the server under a year-week key, caches it in ClassPage.app, and redraws
 * the list only if the reply still matches the week on screen. onViewCreated first fills the list
 * from the cache so it is not blank while the request runs. Users passing checkAccessToFlag(false)
 * get a pen menu that opens editing pages, and scroll callbacks slide the week bar out of the way.
 */
package com.alvotra.classlife.fragments.dairywins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseLessonsPage;
import com.alvotra.classlife.activities.ClassPage;
import com.alvotra.classlife.activities.EditDairiesPage;
import com.alvotra.classlife.activities.HelpPage;
import com.alvotra.classlife.activities.TimeTablesWallPage;
import com.alvotra.classlife.appwidget.WidgetUpdateService;
import com.alvotra.classlife.customviews.ChromeHelpPopup;
import com.alvotra.classlife.customviews.observing.ObservableListView;
import com.alvotra.classlife.customviews.observing.ObservableScrollViewCallbacks;
import com.alvotra.classlife.customviews.observing.ScrollState;
import com.alvotra.classlife.customviews.observing.ScrollUtils;
import com.alvotra.classlife.entities.DairiesItem;
import com.alvotra.classlife.entities.DairyItem;
import com.alvotra.classlife.entities.LifeServiceEntity;
import com.alvotra.classlife.fragments.BaseFragment;
import com.alvotra.classlife.helpers.ToolTipManager;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.json.JSONObject;

/**
 * Acts as the pen popup's item listener and as the scroll listener of the diary list; onClick
 * overrides a BaseFragment method, and passing this to setOnClickListener depends on it.
 */
@SuppressLint("ClickableViewAccessibility")
public class NewDiariesFragment extends BaseFragment implements PopupMenu.OnMenuItemClickListener, ObservableScrollViewCallbacks {
	private static final String TAG = NewDiariesFragment.class.getName();
	/**
	 * Shared, static day.month.two-digit-year format for the week label; the same instance serves
	 * every fragment.
	 */
	public static SimpleDateFormat WEEK_DATE_FORMAT = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());

	/**
	 * Shows the week's entries; onScrollChanged and onUpOrCancelMotionEvent read its scroll
	 * position.
	 */
	private ObservableListView dairiesList;
	private View mProgressBarBlock;
	private DairySimpleAdapter adapter;
	/**
	 * Handle of the latest week request, cancelled in onStop; a new request replaces it without
	 * cancelling the old one.
	 */
	private RequestHandle updateReqHandler;
	private Menu mMenu;
	private View mHeaderView;
	/**
	 * 40 dp in pixels, set in onCreate because the scroll callbacks need it; it is both the top
	 * spacer height and how far the week bar slides.
	 */
	private int headerHeight;
	/**
	 * Scroll offset at which a drag began to move the week bar; reset to 0 when the finger lifts.
	 */
	private int mBaseTranslationY;
	/**
	 * Local midnight of the displayed week's Monday; returnLastWeekDate moves it by whole weeks.
	 */
	public Date mondayDate;
	/**
	 * Year-week key of the week on screen; replies for any other key are cached but not drawn.
	 */
	public int lastSelectedYearWeek;
	/**
	 * Weak handles so listing them keeps no request alive; destroyAllReqs cancels the live ones
	 * and empties the list.
	 */
	private ArrayList<WeakReference<RequestHandle>> sendReqHandlers = new ArrayList<WeakReference<RequestHandle>>();

	private TextView weekDateTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mondayDate = getTodayWeekMonday();
		HLog.e(TAG, "SETTING MONDAY DATE -----> " + mondayDate);
		headerHeight = GeneralUtils.convertDpToPixel(getActivity(), 40);
	}

	/**
	 * Joda's withDayOfWeek stays inside the ISO Monday-to-Sunday week, so on a Sunday it goes back
	 * six days, never forward; the result is that Monday at local start of day.
	 */
	Date getTodayWeekMonday() {
		LocalDate now = new LocalDate();
		LocalDate monday = now.withDayOfWeek(DateTimeConstants.MONDAY);
		return monday.toDateTimeAtStartOfDay().toDate();
	}

	/**
	 * The cast needs the host activity to be ClassPage and runs outside the try, so another host
	 * throws here; ClassPage.app is filled in on first use.
	 */
	void setubActionBar() {
		mainAct = (ClassPage) getActivity();
		if (ClassPage.app == null)
			ClassPage.app = (ClassmateApplication) mainAct.getApplication();
		try {
			ClassPage.app.buildActionBar(mainAct, true, true);
			mainAct.getSupportActionBar().setSubtitle(null);
			mainAct.getSupportActionBar().setTitle(getString(R.string.dairies_page_name));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Makes the system call onCreateOptionsMenu, which holds on to the menu reference.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_diaries, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		HLog.d(TAG, "onViewCreated :" + getView());

		// All setup runs in one try, so an exception part way only prints a trace and the later
		// steps (listeners, label) stay undone.
		try {
			// The reply handler in updateDairies redraws the list only when this tag equals 2.
			getView().setTag(2);
			setubActionBar();

			// Owners see a different text in the empty-week block.
			if (ClassPage.app.getUser_2().isOwner()) {
				((TextView) getView().findViewById(R.id.zeroDairiesTV)).setText(getString(R.string.zero_screen_for_elder));
			}

			weekDateTv = (TextView) getView().findViewById(R.id.weekDateTv);

			mProgressBarBlock = getView().findViewById(R.id.progress_bar_block);

			// Same key as updateDairies computes, so the cache read below and a later reply agree
			// on the week.
			Calendar c = Calendar.getInstance();
			c.setTime(mondayDate);
			lastSelectedYearWeek = GeneralUtils.yearWeek(c);

			HLog.i(TAG, "Set TIME monday date : " + mondayDate + " calendar :" + c.getTime() + " lastSelectedYearWeek : " + lastSelectedYearWeek);

			// The cached week is shown at once; null becomes an empty list so the adapter always
			// gets a list.
			ArrayList<DairiesItem> dairiesItems = ClassPage.app.getDairies(lastSelectedYearWeek);
			if (dairiesItems == null) {
				dairiesItems = new ArrayList<DairiesItem>();
			}

			adapter = new DairySimpleAdapter(this, new ArrayList<DairyItem>());
			JSONObject infJS = ClassPage.app.getNatDairiesExtData(lastSelectedYearWeek);
			HLog.i(TAG, "DIARY_INFO_JS : " + infJS);

			// Parity comes from the extra data cached with the week and falls back to "odd" when
			// the key is missing.
			if (infJS != null) {
				adapter.changeParity(infJS.optString("parity", "odd"));
			}

			dairiesList = (ObservableListView) view.findViewById(R.id.dairiesListView);

			// Non-selectable 40 dp top spacer, equal to headerHeight, so the first row starts
			// where the week bar ends when it is shown.
			View viewPaddingHeader = new View(getActivity());
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, GeneralUtils.convertDpToPixel(getActivity(), 40));
			viewPaddingHeader.setLayoutParams(lp);
			viewPaddingHeader.setMinimumHeight(GeneralUtils.convertDpToPixel(getActivity(), 40));
			dairiesList.addHeaderView(viewPaddingHeader, dairiesList, false);

			// Non-selectable 20 dp spacer after the last row.
			View viewPaddingHeader1 = new View(getActivity());
			AbsListView.LayoutParams lp1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, GeneralUtils.convertDpToPixel(getActivity(), 20));
			viewPaddingHeader1.setLayoutParams(lp1);
			viewPaddingHeader1.setMinimumHeight(GeneralUtils.convertDpToPixel(getActivity(), 20));
			dairiesList.addFooterView(viewPaddingHeader1, dairiesList, false);
			dairiesList.setItemsCanFocus(true);

			// Header and footer are added before setAdapter, which older Android versions require.
			dairiesList.setAdapter(adapter);
			adapter.updateAdapterData(dairiesItems);

			dairiesList.setScrollViewCallbacks(this);
			mHeaderView = getView().findViewById(R.id.weekBar);
			getView().findViewById(R.id.prevWeekBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HLog.d(TAG, "JUMP_TO_PREV_WEEK");
					Amplitude.getInstance().logEvent("changeWeekDnevnik140");
					// Steps are in days: -7 is the previous Monday, 7 the next.
					jumpToAnotherWeek(-7);
				}
			});

			getView().findViewById(R.id.nextWeekBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HLog.d(TAG, "JUMP_TO_NEXT_WEEK");
					Amplitude.getInstance().logEvent("changeWeekDnevnik140");
					jumpToAnotherWeek(7);
				}
			});
			Button populateBtn = (Button) getView().findViewById(R.id.populateDiaryBtn);
			populateBtn.setTypeface(GeneralUtils.RBold());
			populateBtn.setOnClickListener(this);

			// The calendar still holds Monday, so adding 5 days gives Saturday; Monday the 1st
			// gives a label ending on Saturday the 6th.
			c.add(Calendar.DAY_OF_WEEK, 5);
			weekDateTv.setText(WEEK_DATE_FORMAT.format(mondayDate).trim() + " - " + WEEK_DATE_FORMAT.format(c.getTime()).trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the previous-week button when GeneralUtils.isSimpleDateGreaterOrEqual is true for the
	 * class's creation time against this week's range, and shows it otherwise; INVISIBLE keeps its
	 * space so the bar does not shift.
	 */
	private void checkPrevWeekBtn(Date maxDate, Date mondayDate) {
		if (GeneralUtils.isSimpleDateGreaterOrEqual(ClassPage.app.getCurrClass().getCreatedAt(), maxDate.getTime(), mondayDate.getTime())) {
			getView().findViewById(R.id.prevWeekBtn).setVisibility(View.INVISIBLE);
		} else {
			getView().findViewById(R.id.prevWeekBtn).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * returnLastWeekDate must run first: it moves mondayDate, which checkPrevWeekBtn and
	 * updateDairies then read. The progress bar shown here is hidden by the reply callbacks or by
	 * the offline branch.
	 */
	private void jumpToAnotherWeek(int jumpWeekTo) {
		ClassPage.app.showProgressBar(mainAct, mProgressBarBlock, true);
		Date lastDateOfWeek = returnLastWeekDate(jumpWeekTo);
		checkPrevWeekBtn(lastDateOfWeek, mondayDate);
		updateDairies(mondayDate, lastDateOfWeek, false);
	}

	/**
	 * Not cancelable, so the dialog closes only through the yes or no listener.
	 */
	void showChangesAlert(DialogInterface.OnClickListener okList, DialogInterface.OnClickListener noList) {
		AlertDialog.Builder b = new AlertDialog.Builder(mainAct);
		b.setMessage(R.string.need_save_changes);
		b.setPositiveButton(R.string.yes, okList);
		b.setNegativeButton(R.string.no, noList);
		b.setCancelable(false);
		b.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads the week on screen from the server, also after returning from the
		// edit page.
		loadDefault(false);
	}

	/**
	 * The flag is passed on as byEvent; true makes a successful reply also restore the title and
	 * pen item. The range is Monday to Saturday.
	 */
	private void loadDefault(boolean withParity) {
		try {
			HLog.i(TAG, "loadDefault Monday date:" + mondayDate);
			Calendar c = Calendar.getInstance();
			c.setTime(mondayDate);
			c.add(Calendar.DAY_OF_WEEK, 5);
			checkPrevWeekBtn(c.getTime(), mondayDate);
			updateDairies(mondayDate, c.getTime(), withParity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Side effect: mondayDate is moved by jumpWeekTo days, and Calendar carries month and year.
	 * From Monday the 8th with -7, mondayDate becomes Monday the 1st and the result is Saturday
	 * the 6th.
	 */
	private Date returnLastWeekDate(int jumpWeekTo) {
		Calendar c = Calendar.getInstance();
		c.setTime(mondayDate);
		c.add(Calendar.DAY_OF_WEEK, jumpWeekTo);
		mondayDate = c.getTime();

		c.add(Calendar.DAY_OF_WEEK, 5);
		return c.getTime();
	}

	/**
	 * Shows the edit tooltip once per user id, stored under "dairytooledit_" plus that id; it is
	 * anchored to the pen view in the window's decor view.
	 */
	private void checkToolTipForMenu() {
		if (ClassPage.app.getUser_2() != null && ClassPage.app.getUser_2().getId() != null && !ClassPage.app.getToolTip("dairytooledit_" + ClassPage.app.getUser_2().getId())) {
			try {
				mainAct.newPopup = new ChromeHelpPopup(mainAct, getString(R.string.tooltip_edit_text), true);
				mainAct.newPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						// Both closing the popup and tapping its text clear mainAct.newPopup, so
						// no stale popup stays referenced.
						mainAct.newPopup.dismiss();
						mainAct.newPopup = null;
					}
				});

				mainAct.newPopup.setTextClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mainAct.newPopup.dismiss();
						mainAct.newPopup = null;
					}
				});

				mainAct.newPopup.show(mainAct.getWindow().getDecorView().findViewById(R.id.ac_pen));
				// Saved only after show returns, so if showing throws the tooltip is tried again
				// next time.
				ClassPage.app.saveToolTip("dairytooledit_" + ClassPage.app.getUser_2().getId(), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the populate button of the empty block is handled; other ids do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.populateDiaryBtn:
				Amplitude.getInstance().logEvent("ZapolnitDnevnik322");
				openEditingDiaryPage();
				break;

			default:
				break;
		}
	}

	/**
	 * isShown is true only if the empty block and all its ancestors are visible, so the animation
	 * runs only when the block is really on screen.
	 */
	void showListView() {
		try {
			if (getView().findViewById(R.id.dairies_is_empty_block).isShown()) {
				getView().findViewById(R.id.dairies_is_empty_block).setVisibility(View.GONE);
				Animation anim = AnimationUtils.loadAnimation(mainAct, R.anim.slide_in_right);
				getView().findViewById(R.id.dairiesListView).startAnimation(anim);
				getView().findViewById(R.id.dairiesListView).setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The populate button in the empty block is shown only to users passing
	 * checkAccessToFlag(false).
	 */
	void hideListView() {
		try {
			View emptyBlock = getView().findViewById(R.id.dairies_is_empty_block);

			if (ClassPage.app.getUser_2() != null && ClassPage.app.getUser_2().checkAccessToFlag(false)) {
				emptyBlock.findViewById(R.id.populateDiaryBtn).setVisibility(View.VISIBLE);
			} else {
				emptyBlock.findViewById(R.id.populateDiaryBtn).setVisibility(View.GONE);
			}

			emptyBlock.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(mainAct, R.anim.slide_out_right);
			getView().findViewById(R.id.dairiesListView).startAnimation(anim);
			getView().findViewById(R.id.dairiesListView).setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The menu is stored here; returnToSimpleModeUI and incomingServiceEvent use it and need this
	 * to have run first.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		mMenu = menu;
		if (ClassPage.app.getUser_2() != null && ClassPage.app.getUser_2().checkAccessToFlag(false)) {
			menu.findItem(R.id.ac_pen).setVisible(true);

			// The tooltip runs 200 ms after this call instead of at once, after the menu built
			// here has been applied.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					checkToolTipForMenu();
				}
			}, 200);
		}

		HLog.d(TAG, "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		// Any item selection first closes an open left drawer.
		if (mainAct.mDrawerLayout.isDrawerOpen(Gravity.LEFT))
			mainAct.mDrawerLayout.closeDrawer(Gravity.LEFT);

		switch (item.getItemId()) {
			case R.id.ac_pen:
				Amplitude.getInstance().logEvent("redDnevnik154");
				res = true;
				HLog.d(TAG, "Selected edit menu, anchorview:" + item.getActionView() + " dirctFind:" + mainAct.findViewById(R.id.ac_pen));
				try {
					// The popup anchors to the pen item's view and reports through
					// onMenuItemClick.
					PopupMenu popup = new PopupMenu(mainAct, mainAct.findViewById(R.id.ac_pen));
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.edit_dairy_popup, popup.getMenu());
					popup.setOnMenuItemClickListener(this);
					popup.show();
				} catch (NoClassDefFoundError e) {
					e.printStackTrace();
					// Fallback when PopupMenu is missing at runtime: the same three choices, where
					// position 0 edits the schedule, 1 opens the lesson base and any other
					// position opens class times.
					CharSequence[] options = new CharSequence[] { getString(R.string.lesson_schedules), getString(R.string.lesson_database),
							getString(R.string.class_times_list) };

					AlertDialog.Builder builder = new AlertDialog.Builder(mainAct); // The first argument is an
																					// Activity
					builder.setItems(options, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int menuPos) {
							HLog.d(TAG, "Clicked menuPos:" + menuPos);
							Intent i = null;
							switch (menuPos) {
								case 0:
									openEditingDiaryPage();
									Amplitude.getInstance().logEvent("redDnevnikRaspisani155");
									break;
								case 1:
									Amplitude.getInstance().logEvent("redDnevnikBazaPred156");
									i = new Intent(mainAct, BaseLessonsPage.class);
									break;

								default:
									Amplitude.getInstance().logEvent("redDnevnikaTime157");
									i = new Intent(mainAct, TimeTablesWallPage.class);
									break;
							}

							if (i != null) {
								startActivity(i);
								mainAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							}

							dialog.dismiss();
						}
					});

					builder.show();
				}
				break;
			default:
				HLog.d(TAG, "Unhandled menu item selected:" + item + " ID:" + item.getItemId());
				res = super.onOptionsItemSelected(item);
				break;
		}

		return res;
	}

	/**
	 * Starts the editor for today's week with that Monday's midnight as epoch milliseconds;
	 * onActivityResult handles the result.
	 */
	void openEditingDiaryPage() {
		Intent intent = new Intent(mainAct, EditDairiesPage.class);
		LocalDate now2 = new LocalDate();
		LocalDate monday = now2.withDayOfWeek(DateTimeConstants.MONDAY);

		// The week key is weekyear * 100 + week, as GeneralUtils.yearWeek builds it. It always uses
		// today's week, not the week on screen.
		intent.putExtra("lastSelectedYearWeek", monday.weekyear().get() * 100 + monday.weekOfWeekyear().get());
		intent.putExtra("monday", monday.toDateTimeAtStartOfDay().toDate().getTime());
		// The request code is matched in onActivityResult.
		startActivityForResult(intent, EditDairiesPage.REQ_EDIT_DAIRIES_CODE);
		mainAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Restores title and pen item, then shows the given entries.
	 */
	void returnSimpleModeUI(ArrayList<DairiesItem> newDairies) {
		returnToSimpleModeUI();
		adapter.updateAdapterData(newDairies);

	}

	/**
	 * Edit-lessons opens the editor only once the options menu exists, yet reports the click as
	 * handled either way. The other two items start an activity, and unknown ids return false.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		HLog.d(TAG, "Clicked menuL:" + item);
		Intent i = null;
		boolean res = true;
		switch (item.getItemId()) {
			case R.id.edit_lessons:
				Amplitude.getInstance().logEvent("redDnevnikRaspisani155");
				if (mMenu != null) {
					openEditingDiaryPage();
				}
				return res;
			case R.id.edit_lesson_database:
				Amplitude.getInstance().logEvent("redDnevnikBazaPred156");
				i = new Intent(mainAct, BaseLessonsPage.class);
				break;
			case R.id.edit_class_times:
				Amplitude.getInstance().logEvent("redDnevnikaTime157");
				i = new Intent(mainAct, TimeTablesWallPage.class);
				break;

			default:
				break;
		}

		if (i != null) {
			startActivity(i);
			mainAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} else {
			res = false;
		}

		return res;
	}

	/**
	 * Only ever shows the pen item, never hides it; a null mMenu throws inside the try and leaves
	 * the title unchanged.
	 */
	private void returnToSimpleModeUI() {
		try {
			if (ClassPage.app.getUser_2().checkAccessToFlag(false))
				mMenu.findItem(R.id.ac_pen).setVisible(true);
			mainAct.getSupportActionBar().setTitle(getString(R.string.dairies_page_name));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Offline, no request is made: the progress bar is hidden and a message shown. Online, the
	 * label is updated at once, then the week is fetched with its year-week key as the "week"
	 * parameter.
	 */
	private void updateDairies(final Date monday, final Date lastDateOfWeek, final boolean byEvent) {
		if (NetworkUtils.isNetworkAvailable(mainAct)) {
			weekDateTv.setText(WEEK_DATE_FORMAT.format(monday).trim() + " - " + WEEK_DATE_FORMAT.format(lastDateOfWeek).trim());

			Calendar cal = Calendar.getInstance();
			cal.setTime(monday);

			RequestParams rp = new RequestParams();
			lastSelectedYearWeek = GeneralUtils.yearWeek(cal);

			HLog.i(TAG, "Set TIME startDate : " + monday + " calendar :" + cal.getTime() + " lastSelectedYearWeek : " + lastSelectedYearWeek);
			rp.put("week", lastSelectedYearWeek);
			// The key is captured because lastSelectedYearWeek may change before the reply
			// arrives. If the user jumps twice quickly, the first reply's key no longer matches,
			// so it is cached but not drawn.
			final int reqYearWeek = lastSelectedYearWeek;

			final String url = String.format("%s?token=%s", "https://api.diary.example/api/diaries", ClassPage.app.getUser_2().getUserToken());

			// the url carries the user token, so only the params are logged
			HLog.d(TAG, "Get daires params:" + rp.toString());

			updateReqHandler = ClassPage.app.getHttpClient().get(mainAct, url, rp, new JsonRespHandler() {
				@Override
				public void onFail(int statusCode, String errResp) {
					HLog.d(TAG, "GET dairies fail, statusCode:" + statusCode + " ErrResp:" + errResp);
					ClassPage.app.showProgressBar(mainAct, mProgressBarBlock, false);
				}

				@Override
				public void onCancel() {
					HLog.d(TAG, "GET dairies is cancelled!");
					ClassPage.app.showProgressBar(mainAct, mProgressBarBlock, false);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					ClassPage.app.showProgressBar(mainAct, mProgressBarBlock, false);

					// A reply without a "data" object hides the progress bar and changes nothing
					// else.
					final JSONObject data = response.optJSONObject("data");

					if (data != null) {
						final ArrayList<DairiesItem> dairiesItems = JsonUtils.parseDairiesItems(ClassPage.app, data, monday);

						// If the activity's current fragment is not a NewDiariesFragment, the
						// parsed entries are dropped without caching.
						if (mainAct.currFrag == null || !(mainAct.currFrag instanceof NewDiariesFragment)) {
							return;
						}

						// Cache writes and view changes run on the UI thread.
						mainAct.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									ClassPage.app.setChangesToNewDairies(dairiesItems, reqYearWeek);
									ClassPage.app.setDairies(dairiesItems, reqYearWeek);

									// Extra week data defaults to parityEnabled 0 and parity
									// "odd"; onViewCreated reads the parity back from this cache.
									int parityEnabled = data.optInt("parityEnabled", 0);
									String parity = data.optString("parity", "odd");
									ClassPage.app.setNatDairiesExtData(reqYearWeek, parityEnabled, parity);

									// Drawn only if the view exists, carries tag 2 and still shows
									// the requested week.
									if (getView() != null) {
										Integer tag = (Integer) getView().getTag();
										if (tag != null && tag == 2 && reqYearWeek == lastSelectedYearWeek) {
											if (byEvent)
												returnToSimpleModeUI();
											// A non-empty week shows the list and may offer help
											// to users without edit rights; an empty one shows the
											// empty block without the animation or button check of
											// hideListView.
											if (dairiesItems.size() > 0) {
												adapter.changeParity(parity);
												adapter.updateAdapterData(dairiesItems);
												getView().findViewById(R.id.dairies_is_empty_block).setVisibility(View.GONE);
												getView().findViewById(R.id.dairiesListView).setVisibility(View.VISIBLE);
												checkHelpForSimpleUsers();
											} else {
												getView().findViewById(R.id.dairies_is_empty_block).setVisibility(View.VISIBLE);
												getView().findViewById(R.id.dairiesListView).setVisibility(View.GONE);
											}
										}
									}

									// Key of today's week, rebuilt from its Monday exactly as the
									// request key was.
									LocalDate mondayToday = new LocalDate();
									mondayToday = mondayToday.withDayOfWeek(DateTimeConstants.MONDAY);

									Calendar cal = Calendar.getInstance();
									cal.setTime(mondayToday.toDateTimeAtStartOfDay().toDate());
									int currYearOfWeek = GeneralUtils.yearWeek(cal);

									// Next week's key comes from the calendar instead of adding 1,
									// because with keys built as weekyear * 100 + week, week 52 of
									// year Y is Y*100+52 and the next is (Y+1)*100+1.
									cal.add(Calendar.DAY_OF_WEEK, 7);
									int nextYearOfWeek = GeneralUtils.yearWeek(cal);

									// The widget is told to refresh only when the fetched week is
									// this week or next week.
									if (reqYearWeek != currYearOfWeek && reqYearWeek != nextYearOfWeek) {
										HLog.e(TAG, "IGNORED REFRESH WIDGET, REASON currYearOfWeek : " + currYearOfWeek + " nextYearOfWeek : " + nextYearOfWeek
												+ " lastSelectedYearWeek : " + lastSelectedYearWeek);
									} else {
										HLog.i(TAG, "SENDING DO REFRESH TO WIDGET SERVICE ----------->");
										getActivity().sendBroadcast(new Intent(WidgetUpdateService.REFRESH_ACTION));
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			});
		} else {
			ClassPage.app.showProgressBar(mainAct, mProgressBarBlock, false);
			ClassPage.app.showMessage(mainAct, getString(R.string.offline_mode));
		}
	}

	/**
	 * Cancels the running fetch and any weakly held requests; onResume starts a new fetch.
	 */
	@Override
	public void onStop() {
		super.onStop();
		HLog.d(TAG, "Dairies destroyed");

		if (updateReqHandler != null) {
			updateReqHandler.cancel(true);
			updateReqHandler = null;
		}

		destroyAllReqs();
	}

	/**
	 * Entries whose request was already collected are skipped; the list is emptied either way.
	 */
	private void destroyAllReqs() {
		if (sendReqHandlers != null) {
			for (WeakReference<RequestHandle> req : sendReqHandlers) {
				if (req != null && req.get() != null) {
					req.get().cancel(true);
				}
			}

			sendReqHandlers.clear();
		}
	}

	/**
	 * Diary, task or solution updates reload the displayed week and restore the simple UI. Role
	 * and access changes matter only when they concern the current user.
	 */
	@Override
	public void incomingServiceEvent(LifeServiceEntity lfe) {
		if (lfe.isDiaryUpdated() || lfe.isDiaryTaskUpdated() || lfe.isDiarySolutionUpdated()) {
			loadDefault(true);
		} else if (lfe.isChangeMaster() || lfe.isAccessMaskUpdated()) {
			// Needs mMenu and the view to exist, since neither is null-checked here.
			if (ClassPage.app.getUser_2().getId().equals(lfe.getUserIdData())) {
				// my status is update
				if (ClassPage.app.getUser_2().checkAccessToFlag(false)) {
					mMenu.findItem(R.id.ac_pen).setVisible(true);
					View emptyBlock = getView().findViewById(R.id.dairies_is_empty_block);
					// The populate button is changed only while the empty block is on screen;
					// hideListView sets it again the next time the list is hidden.
					if (emptyBlock.isShown()) {
						emptyBlock.findViewById(R.id.populateDiaryBtn).setVisibility(View.VISIBLE);
					}

				} else {
					mMenu.findItem(R.id.ac_pen).setVisible(false);
					View emptyBlock = getView().findViewById(R.id.dairies_is_empty_block);
					if (emptyBlock.isShown()) {
						emptyBlock.findViewById(R.id.populateDiaryBtn).setVisibility(View.GONE);
					}
					loadDefault(true);
				}
			}
		}
	}

	/**
	 * Handles only an OK result from the edit page started by openEditingDiaryPage.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == EditDairiesPage.REQ_EDIT_DAIRIES_CODE) {
			if (data != null) {
				// A missing extra counts as the displayed week.
				int newLastSelectedYearWeek = data.getIntExtra("lastSelectedYearWeek", lastSelectedYearWeek);
				// The editor gets today's week, so while another week is shown the keys differ and
				// the list is left for the reload in onResume.
				if (newLastSelectedYearWeek == lastSelectedYearWeek) {
					ArrayList<DairiesItem> dairiesItems = ClassPage.app.getNativeDairies(newLastSelectedYearWeek);
					ClassPage.app.setDairies(dairiesItems, newLastSelectedYearWeek);
					adapter.updateAdapterData(ClassPage.app.getDairies(newLastSelectedYearWeek));
				}
			}
		}
	}

	/**
	 * The bar follows the finger only while dragging or while scrollY is under headerHeight, so
	 * near the top it stays tied to the content.
	 */
	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
		HLog.d("onScrollChanged", "scrollY:" + scrollY + " firstScroll:" + firstScroll + " dragging:" + dragging);

		if (dragging || scrollY < headerHeight) {
			if (firstScroll) {
				float currentHeaderTranslationY = ViewHelper.getTranslationY(mHeaderView);
				// At a gesture's first event, if the bar is not fully hidden and the list is past
				// headerHeight, the current offset becomes the base so the bar moves from where it
				// is.
				if (-headerHeight < currentHeaderTranslationY && headerHeight < scrollY) {
					mBaseTranslationY = scrollY;
				}
			}
			// Offset is base minus scroll, bounded by -headerHeight and 0 passed to
			// ScrollUtils.getFloat; with base 300 and scrollY 350 the raw value is -50.
			float headerTranslationY = ScrollUtils.getFloat(-(scrollY - mBaseTranslationY), -headerHeight, 0);
			// A running show or hide animation is stopped so it does not fight the manual
			// position.
			ViewPropertyAnimator.animate(mHeaderView).cancel();
			ViewHelper.setTranslationY(mHeaderView, headerTranslationY);
			HLog.d("onScrollChanged", "Moving header to scrolled y length ...");
		}
	}

	@Override
	public void onDownMotionEvent() {
		HLog.d("onDownMotionEvent", "DownScroll ...");
	}

	/**
	 * On release the base is reset and, past headerHeight, the bar finishes its move in 200 ms:
	 * hidden when scrolling UP, shown when scrolling DOWN, skipped if it is already there.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		mBaseTranslationY = 0;
		float headerTranslationY = ViewHelper.getTranslationY(mHeaderView);

		if (scrollState == ScrollState.UP) {
			if (headerHeight < dairiesList.getCurrentScrollY() && headerTranslationY != -headerHeight) {
				HLog.d("onUpOrCancelMotionEvent", "Hiding header ...");
				ViewPropertyAnimator.animate(mHeaderView).cancel();
				ViewPropertyAnimator.animate(mHeaderView).translationY(-headerHeight).setDuration(200).start();
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (headerHeight < dairiesList.getCurrentScrollY() && headerTranslationY != 0) {
				HLog.d("onUpOrCancelMotionEvent", "Showing header ...");
				ViewPropertyAnimator.animate(mHeaderView).cancel();
				ViewPropertyAnimator.animate(mHeaderView).translationY(0).setDuration(200).start();
			}
		}
	}

	/**
	 * Only for users without edit rights who have not had this help yet, as ToolTipManager
	 * reports; the positive button opens the help page.
	 */
	private void checkHelpForSimpleUsers() {
		try {
			if (!ClassPage.app.getUser_2().checkAccessToFlag(false)) {
				if (!ToolTipManager.getInstance().checkHelpToSimpleUsers(mainAct, ClassPage.app.getUser_2().getId())) {
					openGeneralAlertDialog(mainAct, null, getString(R.string.wizard_first_fully_dairy), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(mainAct, HelpPage.class);
							startActivity(i);
							mainAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						}
					}, null, Html.fromHtml("<b>" + getString(R.string.wizard_first_fully_dairy_ok) + "<b>"), getString(R.string.skip_text), null, false);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
