/*
 * Lets the user edit one week of lessons and save it to the server, with an optional odd/even
 * alternation between two consecutive weeks. onCreate loads the cached items for the year-week and
 * Monday it receives and builds a header showing both weeks with their parity labels. It also
 * wires the parity switch, the parity flip, the week-jump button and the done button. Saving goes
 * through pressedDone, which posts the adapter's items and parity settings and, when parity was
 * flipped, also updates the paired week. Jumping goes through jumpToAnotherWeek and updateDairies,
 * which fetch the other week and roll the jump back through undoWeekJump if the fetch fails or is
 * cancelled. The fields monday, weekNum, currentYearOfWeek, parity and parityEnabled are shared by
 * all these paths and move together.
 */
package com.alvotra.classlife.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.ChromeHelpPopup;
import com.alvotra.classlife.entities.DairiesItem;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.fragments.dairywins.DairyEditAdapter;
import com.alvotra.classlife.fragments.dairywins.NewDiariesFragment;
import com.alvotra.classlife.helpers.NetCallback;
import com.alvotra.classlife.helpers.ToolTipManager;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.services.LifeService;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class EditDairiesPage extends BaseActivity {
	private static final String TAG = EditDairiesPage.class.getName();
	private ListView dairiesList;
	private DairyEditAdapter adapter;

	private View mProgressBarBlock;
	private RequestHandle reqHandle;
	private RequestHandle updateReqHandler;
	private RequestHandle nextWeekUpdate;
	private View headerBlock;
	private TextView week1DateTV;
	private TextView week2DateTV;
	/**
	 * Either 1 or 2, naming which of the two header weeks is being edited. monday always holds
	 * that week's Monday, so week 1 starts 7 days before monday when this is 2.
	 */
	private int weekNum = 1;
	/**
	 * Whether odd/even alternation is on. It decides whether the week controls are visible and is
	 * sent with every save.
	 */
	private boolean parityEnabled = false;
	/**
	 * Set when done is pressed and cleared when the save request ends, so onBackPressed logs its
	 * back event only when the exit was not started by the done button.
	 */
	private boolean event167Worked = false;
	private Dialog dontSaveOrCancelDialog;
	private TextView jumpToNextPrevWeekBtn;
	private TextView week1TypeDateTV;
	private TextView week2TypeDateTV;
	/**
	 * Year-week key for the application's cached lessons and parity data, and the week sent in
	 * requests. updateDairies replaces it before fetching and undoWeekJump restores it.
	 */
	private int currentYearOfWeek;
	/**
	 * Set by the parity flip and consumed by pressedDone, which then also updates the paired week.
	 * It survives recreation through the saved-state bundle.
	 */
	private boolean parityChanged = false;
	public Date nextEndDay;
	public Date nextMonday;
	public Date monday;
	/**
	 * Either "odd" or "even" for the week being shown. The other header week always shows the
	 * opposite value.
	 */
	private String parity = "odd";
	public static final int REQ_EDIT_DAIRIES_CODE = 2001;

	public ClassmateApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_diaries_page);
		app = (ClassmateApplication) getApplication();
		// On recreation the saved bundle takes priority over the intent. weekNum only comes from
		// the bundle, so a fresh start always opens on week 1.
		if (savedInstanceState != null) {
			event167Worked = savedInstanceState
					.getBoolean("event167Worked", false);
			currentYearOfWeek = savedInstanceState.getInt(
					"lastSelectedYearWeek", 0);
			monday = new Date(savedInstanceState.getLong("monday", 0));
			weekNum = savedInstanceState.getInt("weekNum", 1);
		} else {
			currentYearOfWeek = getIntent().getIntExtra("lastSelectedYearWeek",
					0);
			monday = new Date(getIntent().getLongExtra("monday", 0));
		}
		HLog.i(TAG, "lastSelectedYearWeek : " + currentYearOfWeek);
		HLog.i(TAG, "Monday : " + monday);
		mProgressBarBlock = (View) findViewById(R.id.progress_bar_block);
		// The adapter starts from the application's cached items for this year-week, and no
		// request is made at startup.
		ArrayList<DairiesItem> natItems = app
				.getNativeDairies(currentYearOfWeek);
		adapter = new DairyEditAdapter(this, natItems);
		dairiesList = (ListView) findViewById(R.id.editDiariesListView);
		dairiesList.setVisibility(View.VISIBLE);
		dairiesList.setItemsCanFocus(true);

		headerBlock = LayoutInflater.from(this).inflate(
				R.layout.edit_diaries_header_item, dairiesList, false);
		week1DateTV = (TextView) headerBlock.findViewById(R.id.firstWeekTV);
        // Week 1 starts at monday, or at monday-7 when week 2 is shown, and ends on its Saturday.
        Calendar w1 = Calendar.getInstance();
        w1.setTime(monday);
        // Adding to DAY_OF_WEEK shifts by whole days, so -7 lands on the previous Monday. For
        // example, monday on the 10th with weekNum 2 gives a week 1 running from the 3rd to the
        // 8th.
        w1.add(Calendar.DAY_OF_WEEK, weekNum == 1 ? 0 : -7);
        Date week1Monday = w1.getTime();
        w1.add(Calendar.DAY_OF_WEEK, 5);
        week1DateTV.setText(new StringBuilder(NewDiariesFragment.WEEK_DATE_FORMAT.format(week1Monday).trim()).append(" - ").append(NewDiariesFragment.WEEK_DATE_FORMAT.format(w1.getTime()).trim()).toString());
        week1TypeDateTV = (TextView) headerBlock.findViewById(R.id.firstWeekTypeTV);
		week2DateTV = (TextView) headerBlock.findViewById(R.id.secondWeekTV);
		// Week 2 runs from week 1's Monday+7 to Monday+12. With monday on the 3rd, that is the 10th to the
		// 15th. These header dates are set only here.
		Calendar c = Calendar.getInstance();
		c.setTime(week1Monday);
		c.add(Calendar.DAY_OF_WEEK, 7);
		nextMonday = c.getTime();
		c.add(Calendar.DAY_OF_WEEK, 5);
		nextEndDay = c.getTime();
        week2DateTV.setText(new StringBuilder(NewDiariesFragment.WEEK_DATE_FORMAT.format(nextMonday)
                .trim()).append(" - ").append(NewDiariesFragment.WEEK_DATE_FORMAT.format(nextEndDay).trim()).toString());
		week2TypeDateTV = (TextView) headerBlock
				.findViewById(R.id.secondWeekTypeTV);
		headerBlock.findViewById(R.id.rightSwitchWeekBlock)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Flipping parity relabels both header weeks. The new value is written to
						// the cache at once but reaches the server only when the user saves.
						if (parity.equalsIgnoreCase("odd")) {
							parity = "even";
						} else {
							parity = "odd";
						}
						parityChanged = true;
						ClassPage.app.setNatDairiesExtData(currentYearOfWeek,
								(parityEnabled ? 1 : 0), parity);
						updateWeekDaysTypes();
						// Marking the adapter dirty makes a later back press or jump ask before
						// the flip is lost.
						adapter.setHaveAnyChanges(true);
					}
				});

		jumpToNextPrevWeekBtn = (TextView) headerBlock
				.findViewById(R.id.jumpToNextPrevWeekBtn);
		jumpToNextPrevWeekBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Amplitude.getInstance().logEvent("chetnayaNedelyaChangeWeek228");
				// With unsaved edits the jump is deferred. "Yes" saves first and re-clicks from
				// the save callback, while "no" drops the edits and re-clicks. Either way the
				// second click finds no changes and performs the jump.
				if (adapter.haveAAnyChanges()) {
					DialogInterface.OnClickListener yesList = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							pressedDone(false, new NetCallback() {
								@Override
								public void fire(String res) {
									jumpToNextPrevWeekBtn.performClick();
								}
							});
							dialog.dismiss();
						}
					};
					DialogInterface.OnClickListener noList = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							adapter.clearChanges();
							dialog.dismiss();
							jumpToNextPrevWeekBtn.performClick();
						}
					};
					saveChangesAlert(yesList, noList);
				} else {
					// From week 1 the jump goes forward 7 days and from week 2 it goes back 7, so
					// the editor only moves between the two weeks of one pair. weekNum is flipped
					// before the fetch, and undoWeekJump flips it back if the fetch fails.
					if (weekNum == 1) {
						weekNum = 2;
						jumpToAnotherWeek(7);
					} else {
						weekNum = 1;
						jumpToAnotherWeek(-7);
					}
					updateJumpUI();
				}
			}
		});

		JSONObject infJS = ClassPage.app
				.getNatDairiesExtData(currentYearOfWeek);
		HLog.i(TAG, "DIARY_INFO_JS : " + infJS);
		// Stored parity data for the week takes priority. Without it, parityEnabled comes from the
		// first cached item and parity keeps its default "odd".
		if (infJS == null) {// check from lesson items
			if (natItems != null && natItems.size() > 0) {
				parityEnabled = (natItems.size() > 0 ? (natItems.get(0).parityEnabled == 1)
						: false);
			}
		} else {
			parityEnabled = (infJS.optInt("parityEnabled", 0) == 1);
			parity = infJS.optString("parity", parity);
		}
		updateWeekDaysTypes();

		View.OnClickListener oddEvenListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean res = false;
				// Below API 14 the view with id oddEvenSwitchBtn is a ToggleButton, otherwise it
				// is a Switch. Both expose isChecked, so the listener casts by version.
				if (Build.VERSION.SDK_INT < 14) {
					ToggleButton tb = (ToggleButton) v;
					res = tb.isChecked();
				} else {
					Switch swb = (Switch) v;
					res = swb.isChecked();
				}
				parityEnabled = res;
				if(parityEnabled){
					Amplitude.getInstance().logEvent("chetnayaNedelyaOn158");
				}
				else{
					Amplitude.getInstance().logEvent("chetnayaNedelyaOff159");
				}

				ClassPage.app.setNatDairiesExtData(currentYearOfWeek,
						(parityEnabled ? 1 : 0), parity);
				// Turning alternation on shows the week switch block and the jump button, and
				// turning it off hides them.
				checkToEvenOdd(res);
				adapter.setHaveAnyChanges(true);
			}
		};
		if (Build.VERSION.SDK_INT < 14) {
			ToggleButton tb = (ToggleButton) headerBlock
					.findViewById(R.id.oddEvenSwitchBtn);
			tb.setChecked(parityEnabled);
			tb.setOnClickListener(oddEvenListener);
		} else {
			Switch swb = (Switch) headerBlock
					.findViewById(R.id.oddEvenSwitchBtn);
			swb.setChecked(parityEnabled);
			swb.setOnClickListener(oddEvenListener);
		}
		// Applied once here so the week controls match the loaded parityEnabled before the header
		// is attached to the list.
		checkToEvenOdd(parityEnabled);
		dairiesList.addHeaderView(headerBlock);
		dairiesList.setAdapter(adapter);
		// The tooltip is shown only when the list has rows and the tooltip manager's check for
		// this user returns false.
		if (adapter.getCount() > 0
				&& !ToolTipManager.getInstance()
						.checkDairyRowPlusBtn(this, app.getUser_2().getId())) {
			// The 200 ms delay lets the list lay out its rows before an anchor is searched for.
			dairiesList.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						newPopup = new ChromeHelpPopup(EditDairiesPage.this,
								true);
						// Dismissing this tooltip chains straight into the delete-button tooltip.
						newPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
								newPopup = null;
								showXBtnPopup();
							}
						});
						newPopup.setText(getString(R.string.tooltip_edit_dairy_text));
						newPopup.setTextClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								newPopup.dismiss();
							}
						});
						// Child 0 is the header when the list is at the top, so child 1 is the
						// first row. If that row has no add button, the visible range is scanned.
						// Any exception, such as a missing child, is printed and the tooltip is
						// skipped.
						View anchorV = dairiesList.getChildAt(1).findViewById(
								R.id.addBtn);
						if (anchorV == null) {
							for (int i = dairiesList.getFirstVisiblePosition(); i <= dairiesList
									.getLastVisiblePosition(); i++) {
								View anchorV1 = dairiesList.getChildAt(i)
										.findViewById(R.id.addBtn);
								if (anchorV1 != null) {
									newPopup.show(anchorV1);
									return;
								}
							}
						} else {
							newPopup.show(anchorV);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 200);
		}

		View customActionBarView = LayoutInflater.from(this).inflate(
				R.layout.class_chat_header, null, false);
		customActionBarView.findViewById(R.id.backBUttonBlock)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		ImageView okBtn = (ImageView) customActionBarView
				.findViewById(R.id.chatImagesButton);
		okBtn.setImageResource(R.drawable.ok);
		customActionBarView.findViewById(R.id.doneBlockButton)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						HLog.i(TAG, "Clicked done icon ..........");
						Amplitude.getInstance().logEvent("okRedRaspUrok167");
						// Recording that done started the exit keeps onBackPressed from logging
						// its back event when setValidJob later calls it.
						event167Worked = true;
						GeneralUtils.hideSoftKeyboard(null, EditDairiesPage.this);
						// While offline nothing is sent, pressedDone is not called and the edits
						// stay marked as changed.
						if (NetworkUtils.isNetworkAvailable(EditDairiesPage.this)) {
							pressedDone(true, null);
						} else {
							app.showMessage(
									EditDairiesPage.this,
									getString(R.string.offline_mode));
						}
					}
				});
		TextView homeworkTitleTV = (TextView) customActionBarView
				.findViewById(R.id.userNameActionBar);
		homeworkTitleTV.setText(getString(R.string.editing_ac_title));
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		LinearLayout.LayoutParams viewPars = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// The custom action bar is forced to the full screen width.
		viewPars.width = metrics.widthPixels;
		customActionBarView.setLayoutParams(viewPars);
		setupCustomAcBar(this, customActionBarView);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// parityChanged is saved here but read back in onRestoreInstanceState, which runs after
		// onCreate.
		outState.putBoolean("parityChanged", parityChanged);
		outState.putBoolean("event167Worked", event167Worked);
		outState.putInt("lastSelectedYearWeek", currentYearOfWeek);
		outState.putLong("monday", monday.getTime());
		outState.putInt("weekNum", weekNum);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			parityChanged = savedInstanceState.getBoolean("parityChanged",
					parityChanged);
		}
	}

	private void updateWeekDaysTypes() {
		HLog.e(TAG, "parity  :  " + parity);
		// The labels follow the shown week. With weekNum 2 and parity "odd", week 2 reads odd and
		// week 1 even. The jump button is refreshed last because its text copies one of these
		// labels.
		if (weekNum == 1) {
			if (parity.equalsIgnoreCase("odd")) {
				week1TypeDateTV.setText(R.string.odd_txt);
				week2TypeDateTV.setText(R.string.even_txt);
			} else {
				week1TypeDateTV.setText(R.string.even_txt);
				week2TypeDateTV.setText(R.string.odd_txt);
			}
		} else {
			if (parity.equalsIgnoreCase("odd")) {
				week2TypeDateTV.setText(R.string.odd_txt);
				week1TypeDateTV.setText(R.string.even_txt);
			} else {
				week2TypeDateTV.setText(R.string.even_txt);
				week1TypeDateTV.setText(R.string.odd_txt);
			}
		}
		updateJumpUI();

	}

	void updateJumpUI() {
		// The button carries the shown week's label with an arrow toward the other week: "label >"
		// on week 1 and "< label" on week 2.
		if (weekNum == 1) {
			jumpToNextPrevWeekBtn.setText(String.format("%s >",
					week1TypeDateTV.getText().toString()));
		} else {
			jumpToNextPrevWeekBtn.setText(String.format("< %s",
					week2TypeDateTV.getText().toString()));
		}
	}

	void checkToEvenOdd(boolean res) {
		if (res) {
			headerBlock.findViewById(R.id.topSwitchWeekBlock).setVisibility(
					View.VISIBLE);
			jumpToNextPrevWeekBtn.setVisibility(View.VISIBLE);
		} else {
			headerBlock.findViewById(R.id.topSwitchWeekBlock).setVisibility(
					View.GONE);
			jumpToNextPrevWeekBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a second tooltip, anchored on the first row's delete-all button or on the first
	 * visible row that has one. Any failure is printed and ignored.
	 */
	void showXBtnPopup() {
		try {
			newPopup = new ChromeHelpPopup(this, true);
			newPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					newPopup = null;
				}
			});
			newPopup.setText(getString(R.string.wizard_to_x));
			View anchorV = dairiesList.getChildAt(1).findViewById(
					R.id.deleteAllLess);
			if (anchorV == null) {
				for (int i = dairiesList.getFirstVisiblePosition(); i <= dairiesList
						.getLastVisiblePosition(); i++) {
					View anchorV1 = dairiesList.getChildAt(i).findViewById(
							R.id.deleteAllLess);
					if (anchorV1 != null) {
						newPopup.show(anchorV1);
						return;
					}
				}
			} else {
				newPopup.show(anchorV);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the edited year-week to the caller. When needToBack is set, the following
	 * onBackPressed finishes at once because pressedDone already cleared the change flag.
	 */
	void setValidJob(boolean needToBack) {
		Intent data = new Intent();
		data.putExtra("lastSelectedYearWeek", currentYearOfWeek);
		setResult(RESULT_OK, data);
		if (needToBack) {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		if (!event167Worked) {
			Amplitude.getInstance().logEvent("nazadRedRaspUrok168");
			HLog.e(TAG, "DIALOG IS NULL --------------->");
		}
		destroyExistingPopup();
		GeneralUtils.hideSoftKeyboard(null, EditDairiesPage.this);
		// Without pending changes the activity finishes with a slide-out and closes any open
		// discard dialog. With changes, a full-screen dialog asks first.
		if (!adapter.haveAAnyChanges()) {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			finish();
			if (dontSaveOrCancelDialog != null) {
				dontSaveOrCancelDialog.dismiss();
				dontSaveOrCancelDialog = null;
			}
		} else {
			View.OnClickListener okList = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Discarding sets RESULT_CANCELED, clears the changes and re-enters
					// onBackPressed, which now takes the finish branch.
					setResult(RESULT_CANCELED);
					adapter.clearChanges();
					onBackPressed();
				}
			};

			View.OnClickListener noList = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Cancelling only closes the dialog, so the user stays on the page with the
					// edits kept.
					dontSaveOrCancelDialog.dismiss();
					dontSaveOrCancelDialog = null;
				}
			};
			showChangesAlert(okList, noList);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
		// Stopping the activity cancels all three requests and drops their handles.
		if (reqHandle != null) {
			reqHandle.cancel(true);
			reqHandle = null;
		}
		if (updateReqHandler != null) {
			updateReqHandler.cancel(true);
			updateReqHandler = null;
		}
		if (nextWeekUpdate != null) {
			nextWeekUpdate.cancel(true);
			nextWeekUpdate = null;
		}
	}

	/**
	 * returnLastWeekDate moves monday by the given number of days before the fetch. For example,
	 * monday on the 3rd with a direction of 7 becomes the 10th, and the end date becomes the 15th.
	 */
	private void jumpToAnotherWeek(int direction) {
		app.showProgressBar(this, mProgressBarBlock, true);
		Date lastDateOfWeek = returnLastWeekDate(direction);
		updateDairies(monday, lastDateOfWeek, false);

	}

	/**
	 * The dialog is built fresh on each call and kept in dontSaveOrCancelDialog, through which the
	 * cancel listener and onBackPressed dismiss it. It is sized to the full screen.
	 */
	void showChangesAlert(View.OnClickListener okList, View.OnClickListener noList) {

		View dontSaveOrCancelView = LayoutInflater.from(this).inflate(
				R.layout.save_or_not_dialog, null, false);
		dontSaveOrCancelView.findViewById(R.id.dontSaveChanges)
				.setOnClickListener(okList);
		dontSaveOrCancelView.findViewById(R.id.cancelPopup)
				.setOnClickListener(noList);
		dontSaveOrCancelDialog = new Dialog(this,
				R.style.custom_fullscreen_dialog);
		dontSaveOrCancelDialog.setContentView(dontSaveOrCancelView);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dontSaveOrCancelDialog.getWindow().getAttributes());
		Point size = GeneralUtils.getScreenSize(this);
		lp.width = (int) size.x;
		lp.height = (int) size.y;
		dontSaveOrCancelDialog.getWindow().setAttributes(lp);
		dontSaveOrCancelDialog.show();
	}

	void saveChangesAlert(DialogInterface.OnClickListener okList, DialogInterface.OnClickListener noList) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(R.string.need_save_changes);
		b.setPositiveButton(R.string.yes, okList);
		b.setNegativeButton(R.string.no, noList);
		// The dialog cannot be cancelled, so the jump waits until the user picks one of the two
		// buttons.
		b.setCancelable(false);
		b.show();
	}

	private void pressedDone(final boolean needToBack,
			final NetCallback netCallback) {
		// The change flag is cleared up front. It is set again if the request cannot be made, or if
		// it fails or is cancelled with no callback to run. The
		// jump button's retry relies on this: its re-click then takes the jump branch instead of
		// asking again.
		adapter.clearChanges();
		final ArrayList<DairiesItem> newDairies = adapter.getDairies();
		JSONArray lessonsArr = new JSONArray();
		try {
			// An exception from any item's toSubjectsJson ends the loop, and the items already
			// added are still sent.
			for (int i = 0, size = newDairies.size(); i < size; i++) {
				DairiesItem item = newDairies.get(i);
				JSONObject jo = item.toSubjectsJson();
				lessonsArr.put(jo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (NetworkUtils.isNetworkAvailable(EditDairiesPage.this)) {
			app.showProgressBar(this, mProgressBarBlock, true);
			RequestParams rp = new RequestParams();
			rp.put("parityEnabled", parityEnabled ? 1 : 0);
			rp.put("parity", parity);
			rp.put("yearweek", currentYearOfWeek);
			rp.put("lessons", lessonsArr.toString());
			HLog.d(TAG, "LESSONS ====> : " + lessonsArr.toString());
			// The tasks field is built by the application from the same item list as the lessons.
			rp.put("tasks", app.prepareAndGetWeekDairyJSONString(newDairies));
			String url = String.format("%s?token=%s", "https://app.diaryhost.example/api/diaries",
					app.getUser_2().getUserToken());
			HLog.d(TAG, "UPDATE_LESSONS_REQ params:" + rp.toString());
			updateReqHandler = app.getHttpClient().post(this, url, rp,
					new JsonRespHandler() {
						public void onFail(int statusCode, String error) {
							HLog.d(TAG, "UPDATE_LESSONS FAIL:" + error);
							app.showProgressBar(EditDairiesPage.this,
									mProgressBarBlock, false);
							showGeneralErrorTxt();
							if (netCallback != null) {
								netCallback.fire(null);
							} else {
								adapter.setHaveAnyChanges(true);
							}
							// The flag is reset on every outcome, so a later back press logs its
							// back event again.
							event167Worked = false;
						};

						public void onCancel() {
							app.showProgressBar(EditDairiesPage.this,
									mProgressBarBlock, false);
							if (netCallback != null)
								netCallback.fire(null);
							else
								adapter.setHaveAnyChanges(true);
							event167Worked = false;
							HLog.d(TAG, "UPDATE_LESSONS Cencelled");
						};

						public void onSuccess(int statusCode,
								org.apache.http.Header[] headers,
								JSONObject response) {
							app.showProgressBar(EditDairiesPage.this,
									mProgressBarBlock, false);
							// On success the sent items become the cached state for this year-week
							// before the result is set, so the calling screen reads the updated
							// data.
							app.setChangesToNewDairies(newDairies, currentYearOfWeek);
							app.setNativeDairies(newDairies, currentYearOfWeek);
							// The chat service is notified with a "diaryUpdated" service event.
							sendToChatService(Events.service.ordinal(),
									LifeService.generateServiceEvent("diaryUpdated"));
							setValidJob(needToBack);

							if (netCallback != null) {
								netCallback.fire(null);
							}

							event167Worked = false;
						}
					});

			// the paired week always gets the opposite parity
			if (parityChanged) {
				// The flag is cleared before sending, so a failed pair request is not retried by
				// the next save. The pair request carries only the parity fields and year-week,
				// with no lessons or tasks.
				parityChanged = false;
				RequestParams pairParams = new RequestParams();
				pairParams.put("parityEnabled", parityEnabled ? 1 : 0);
				String pairParity = parity.equals("odd") ? "even" : "odd";
				pairParams.put("parity", pairParity);
				// The paired week is the other week of the two: 7 days after monday from week 1,
				// or 7 days before it from week 2.
				final int pairYearValue = weekNum == 1 ? getPairYearOfWeek(7)
						: getPairYearOfWeek(-7);
				final String pairParityValue = pairParity;
				pairParams.put("yearweek", pairYearValue);
				nextWeekUpdate = app.getHttpClient().post(this, url,
						pairParams, new JsonRespHandler() {
							public void onFail(int statusCode, String error) {
								HLog.d(TAG, "UPDATE_NEXT_PREV_LESSONS FAIL:"
										+ error);
							};

							public void onSuccess(int statusCode,
									org.apache.http.Header[] headers,
									JSONObject response) {
								HLog.d(TAG,
										"UPDATE_NEXT_PREV_LESSONS SUCCESSFULLY!");
								// The paired week's cached parity is updated only on success, and
								// a failure is just logged.
								app.setNatDairiesExtData(pairYearValue,
										(parityEnabled ? 1 : 0), pairParityValue);
							}
						});
			}
		} else {
			// While offline the change flag is restored, so back and jump still warn about the
			// unsaved edits.
			adapter.setHaveAnyChanges(true);
			app.showMessage(this, getString(R.string.offline_mode));
		}
	}

	private void updateDairies(final Date startDate, final Date endDate,
			boolean byEvent) {
		if (NetworkUtils.isNetworkAvailable(EditDairiesPage.this)) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(startDate);
			RequestParams rp = new RequestParams();
			// currentYearOfWeek is replaced before the request so a success writes its data under
			// the new week. The old value is kept so a failure or cancel can restore it.
			final int prevYearOfWeek = currentYearOfWeek;
			currentYearOfWeek = GeneralUtils.yearWeek(cal);
			rp.put("week", currentYearOfWeek);
			String url = String.format("%s?token=%s", "https://app.diaryhost.example/api/diaries",
					app.getUser_2().getUserToken());
			HLog.d(TAG, "Get daires params:" + rp.toString());
			reqHandle = app.getHttpClient().get(this, url, rp,
					new JsonRespHandler() {
						@Override
						public void onFail(int statusCode, String errResp) {
							HLog.d(TAG, "GET dairies fail, statusCode:"
									+ statusCode + " ErrResp:" + errResp);
							app.showProgressBar(EditDairiesPage.this,
									mProgressBarBlock, false);
							undoWeekJump(prevYearOfWeek);
						}

						@Override
						public void onCancel() {
							HLog.d(TAG, "GET dairies is cancelled!");
							app.showProgressBar(EditDairiesPage.this,
									mProgressBarBlock, false);
							undoWeekJump(prevYearOfWeek);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							HLog.d(TAG, "GET dairies:" + response.toString());
							app.showProgressBar(EditDairiesPage.this,
									mProgressBarBlock, false);

							JSONObject data = response.optJSONObject("data");
							if (data != null) {
								ArrayList<DairiesItem> dairiesItems = JsonUtils
										.parseDairiesItems(app, data, startDate);
								// Missing fields fall back to alternation off and parity "odd",
								// and the fetched values overwrite the page's state and the cache
								// for the new week.
								parityEnabled = data.optInt("parityEnabled", 0)==1;
								parity = data.optString("parity", "odd");
								ClassPage.app.setNatDairiesExtData(
										currentYearOfWeek, parityEnabled ? 1 : 0,
										parity);
								app.setChangesToNewDairies(dairiesItems,
										currentYearOfWeek);
								app.setNativeDairies(dairiesItems,
										currentYearOfWeek);
								// The list and the switch are touched on the UI thread because
								// they are views.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										adapter.setNewData(app
												.getNativeDairies(currentYearOfWeek));
										if (Build.VERSION.SDK_INT < 14) {
											ToggleButton tb = (ToggleButton) headerBlock
													.findViewById(R.id.oddEvenSwitchBtn);
											tb.setChecked(parityEnabled);
										} else {
											Switch swb = (Switch) headerBlock
													.findViewById(R.id.oddEvenSwitchBtn);
											swb.setChecked(parityEnabled);
										}
										checkToEvenOdd(parityEnabled);
									}
								});
							}
						}
					});

		} else {
			app.showProgressBar(EditDairiesPage.this, mProgressBarBlock, false);
			app.showMessage(this, getString(R.string.offline_mode));
		}

	}

	/**
	 * Moves monday by jumpWeekTo days as a side effect and returns that new week's Monday plus 5
	 * days.
	 */
	private Date returnLastWeekDate(int jumpWeekTo) {
		Calendar c = Calendar.getInstance();
		c.setTime(monday);
		c.add(Calendar.DAY_OF_WEEK, jumpWeekTo);
		monday = c.getTime();
		c.add(Calendar.DAY_OF_WEEK, 5);
		Date lastDateOfWeek = c.getTime();
		return lastDateOfWeek;
	}

	/**
	 * Does the same arithmetic as returnLastWeekDate but on its own Calendar, so monday is left
	 * unchanged, and returns the resulting year-week.
	 */
	private int getPairYearOfWeek(int jumpWeekTo) {
		Calendar c = Calendar.getInstance();
		c.setTime(monday);
		c.add(Calendar.DAY_OF_WEEK, jumpWeekTo);
		return GeneralUtils.yearWeek(c);
	}

	private void undoWeekJump(final int prevYearOfWeek) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentYearOfWeek = prevYearOfWeek;
				// weekNum is flipped back first, then monday moves opposite to the failed jump.
				// For example, a jump from week 1 (+7) that fails sets weekNum back to 1 and moves
				// monday back 7 days. This runs on the UI thread because updateJumpUI sets view
				// text.
				weekNum = (weekNum == 1) ? 2 : 1;
				returnLastWeekDate(weekNum == 1 ? -7 : 7);
				updateJumpUI();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the lesson editor returns OK, the adapter refreshes its subjects.
		if (resultCode == RESULT_OK && requestCode == BaseLessonsPage.EDIT_LESSON_REQ_CODE) {
			adapter.updateSubjects();
		}
	}

}
