/*
 * Activity that edits the lesson start and end times for the days whose numbers arrive in the
 * "dayNums" intent extra, holding one shared row list that all of those days get. onCreate seeds
 * the rows from the application's cached timetables through fixTimes, shows them through
 * TimesAdapder, and then replaces them with a server fetch. Tapping a time opens
 * TimePickerFragment, which writes into the shared rows and sets haveAChanges. The done button
 * posts the rows once per checked day and refetches once all posts succeed. onBackPressed decides
 * whether to leave from the accessToBack and systemBackPressed flags, so callers must set those
 * flags before calling it.
 */
package com.alvotra.classlife.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.SparseArrayCompat;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.ChromeHelpPopup;
import com.alvotra.classlife.entities.TimeTable;
import com.alvotra.classlife.helpers.ToolTipManager;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class TimeTablesPage extends BaseActivity {

	private static final String TAG = TimeTablesPage.class.getName();

	/**
	 * Base address for both the GET and the POST; the user token is always appended as a "token"
	 * query parameter.
	 */
	private static final String TIMETABLES_URL = "https://app.school-planner.example/api/timetables";

	private ClassmateApplication app;

	/**
	 * Rows being edited, shared by the adapter, fixTimes, the save loop and the picker; fixTimes
	 * may replace the whole list object.
	 */
	private ArrayList<TimeTable> times;
	/**
	 * Used as a set of checked day numbers: keys come from the intent and every value is true.
	 */
	private SparseArrayCompat<Boolean> checkeds;

	private TimesAdapder adapter;

	/**
	 * Becomes true only when the picker accepts a new time; it enables saving and makes a user
	 * back press ask before discarding.
	 */
	private boolean haveAChanges = false;
	/**
	 * Whether onBackPressed may finish the activity; it is overwritten whenever systemBackPressed
	 * is true.
	 */
	private boolean accessToBack = false;
	/**
	 * True when the back request comes from the user, so onBackPressed recomputes accessToBack
	 * from haveAChanges; code paths that close the screen set it false so their own accessToBack
	 * is kept.
	 */
	private boolean systemBackPressed = true;

	/**
	 * Holds the most recent GET request so onStop can cancel it; the POST requests are not stored
	 * here.
	 */
	private RequestHandle reqHandle;
	private View mProgressView;

	/**
	 * Last discard dialog built by onBackPressed, kept so the finishing path can dismiss it.
	 */
	private Dialog dontSaveOrCancelDialog;

	/**
	 * Builds the action bar, seeds the rows from the cache, and shows the list before the server
	 * fetch, so the cached rows are visible until the fetch replaces them. Every failure path of
	 * that fetch, and the offline case, closes the screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_class_times2);
		app = (ClassmateApplication) getApplication();
		
		//@formatter:off
		View customActionBarView = LayoutInflater.from(this).inflate(R.layout.class_chat_header, null, false);
		// set up custom action bar view
		customActionBarView.findViewById(R.id.backBUttonBlock).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Amplitude.getInstance().logEvent("clickCancelTimeUrok173");
				systemBackPressed = true;
				onBackPressed();
			}
		});

		((ImageView) customActionBarView.findViewById(R.id.chatImagesButton)).setImageResource(R.drawable.done_button_selector);
		customActionBarView.findViewById(R.id.doneBlockButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Amplitude.getInstance().logEvent("clickSaveTimeUrok172");

				// Each checked day gets its own POST of the same rows; the counter counts only
				// successful replies, so with 3 checked days the third success triggers the refetch,
				// whose answer is saved locally, and one failed day keeps it from ever reaching size.
				final int size = checkeds.size();
				final AtomicInteger counter = new AtomicInteger(0);
				for (int i = 0; i < size; i++) {

					int dayNumber = checkeds.keyAt(i);
					int timesSize = times.size();

					for (int j = 0; j < timesSize; j++) {
						// All rows are relabelled with the current day, and the JSON is built
						// right after, before the next pass overwrites dayNumber again; each POST
						// therefore carries one day.
						times.get(j).dayNumber = dayNumber;
					}

					final JSONArray timesJSONArr = JsonUtils.convertTimeTablesToJSONArr(times);
					// Without an accepted change the done tap sends nothing and the screen stays
					// open.
					if (haveAChanges && timesJSONArr.length() > 0) {

						if (NetworkUtils.isNetworkAvailable(TimeTablesPage.this)) {
							app.showProgressBar(TimeTablesPage.this, mProgressView, true);
							RequestParams rp = new RequestParams();
							rp.put("timetable", timesJSONArr);
							String url = String.format("%s?token=%s", TIMETABLES_URL, app.getUser_2().getUserToken());
							HLog.d(TAG, "UPDATE_TIMETABLES url:" + TIMETABLES_URL + " ReqParams:" + rp.toString());
							app.getHttpClient().post(TimeTablesPage.this, url, rp, new JsonRespHandler() {

								@Override
								public void onFail(int statusCode, String error) {
									showGeneralErrorTxt();
									app.showProgressBar(TimeTablesPage.this, mProgressView, false);
									HLog.d(TAG, "UPDATE_TIMETABLES fail, statusCode:" + statusCode + " ErrResp:" + error);
								}

								@Override
								public void onCancel() {
									app.showProgressBar(TimeTablesPage.this, mProgressView, false);
									HLog.d(TAG, "UPDATE_TIMETABLES is cancelled!");
								}

								@Override
								public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
									app.showProgressBar(TimeTablesPage.this, mProgressView, false);
									HLog.d(TAG, "UPDATE_TIMETABLES:" + response.toString());
									JSONObject errorsObj = response.optJSONObject("errors");
									
									if (errorsObj == null && response.optBoolean("result", false)) {
										counter.incrementAndGet();
									}

									// Checked after every successful reply, so only the reply that
									// brings the count to size starts the refetch.
									if (counter.get() == size) {

										String url = String.format("%s?token=%s", TIMETABLES_URL, app.getUser_2().getUserToken());
										HLog.d(TAG, "GET_TIMETABLES url:" + TIMETABLES_URL);
										reqHandle = app.getHttpClient().get(TimeTablesPage.this, url, new JsonRespHandler() {

											@Override
											public void onFail(int statusCode, String error) {
												showGeneralErrorTxt();
												HLog.d(TAG, "GET_TIMETABLES fail, statusCode:" + statusCode + " ErrResp:" + error);
												// systemBackPressed is cleared so that onBackPressed
												// keeps accessToBack true and closes even though
												// haveAChanges is set.
												accessToBack = true;
												systemBackPressed = false;
												onBackPressed();
											}

											@Override
											public void onCancel() {
												HLog.d(TAG, "GET_TIMETABLES is cancelled!");
											}

											@Override
											public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

												HLog.d(TAG, "GET_TIMETABLES:" + response.toString());
												JSONObject errorsObj = response.optJSONObject("errors");

												if (errorsObj == null) {
													JSONArray data = response.optJSONArray("data");

													try {
														// The refetched rows replace the application's
														// cached timetables before the screen closes.
														app.saveTimetables(JsonUtils.parseTimeTables(data));
														accessToBack = true;
														systemBackPressed = false;
														onBackPressed();
													} catch (Exception e) {
														e.printStackTrace();
														showGeneralErrorTxt();
														accessToBack = true;
														systemBackPressed = false;
														onBackPressed();
													}
												}
											}
										});
									}
								}
							});

						} else {
							app.showMessage(TimeTablesPage.this, getString(R.string.offline_mode));
						}
					}
				}
			}
		});

		TextView title = (TextView) customActionBarView.findViewById(R.id.userNameActionBar);
		title.setText(getString(R.string.action_times));
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		LinearLayout.LayoutParams viewPars = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Stretches the custom bar to the full screen width in pixels.
		viewPars.width = metrics.widthPixels;
		customActionBarView.setLayoutParams(viewPars);
		
		setupCustomAcBar(this, customActionBarView);
//		@formatter:on
		
		ArrayList<Integer> dayNums = getIntent().getIntegerArrayListExtra("dayNums");

		// An intent with no "dayNums" list would fail here, and fixTimes needs at least one entry
		// for its default rows.
		checkeds = new SparseArrayCompat<Boolean>();
		for (Integer dayNum : dayNums) {
			checkeds.put(dayNum, true);
		}
		
		fixTimes(app.getTimetables());

		adapter = new TimesAdapder(this);

		final ListView timeTableList = (ListView) findViewById(R.id.timeTablesList);
		HLog.d(TAG, "TimeTableList:" + timeTableList);

		timeTableList.setAdapter(adapter);

		// The hint is anchored to the second row, so it needs at least two rows and runs only
		// until the "wizard_time_change" flag is recorded.
		if (times.size() > 1 && !ToolTipManager.getInstance().checkTimeWizardtoShowed(TimeTablesPage.this, "wizard_time_change")) {

			timeTableList.postDelayed(new Runnable() {
				@Override
				public void run() {

					newPopup = new ChromeHelpPopup(TimeTablesPage.this, getString(R.string.click_to_change_time), true);
					// Posted 200 ms later so the ListView has laid out its children before
					// getChildAt(1) is read.
					newPopup.show(timeTableList.getChildAt(1).findViewById(R.id.startHET));
				}
			}, 200);

		}
		mProgressView = findViewById(R.id.progress_bar_block);

		if (NetworkUtils.isNetworkAvailable(this)) {

			String url = String.format("%s?token=%s", TIMETABLES_URL, app.getUser_2().getUserToken());
			HLog.d(TAG, "GET_TIMETABLES url:" + TIMETABLES_URL);
			app.showProgressBar(this, mProgressView, true);

			reqHandle = app.getHttpClient().get(this, url, new JsonRespHandler() {

				@Override
				public void onFail(int statusCode, String error) {

					HLog.d(TAG, "GET_TIMETABLES fail, statusCode:" + statusCode + " ErrResp:" + error);
					app.showProgressBar(TimeTablesPage.this, mProgressView, false);
					// systemBackPressed is still true here, so onBackPressed replaces accessToBack
					// with !haveAChanges; the screen closes only if no time was edited before the
					// failure.
					TimeTablesWallPage.showNetSlowly = true;
					accessToBack = true;
					onBackPressed();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					app.showProgressBar(TimeTablesPage.this, mProgressView, false);
					JSONObject errorsObj = response.optJSONObject("errors");

					if (errorsObj == null) {

						JSONArray data = response.optJSONArray("data");

						try {

							synchronized (times) {
								// fixTimes reassigns times, and getCount reads that field each
								// time, so notifyDataSetChanged shows the new list.
								fixTimes(JsonUtils.parseTimeTables(data));
							}
							adapter.notifyDataSetChanged();

						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						TimeTablesWallPage.showNetSlowly = true;
						accessToBack = true;
						onBackPressed();
					}

				}
			});
		} else {
			// Offline at creation, haveAChanges is still false, so the back call finishes straight
			// away.
			TimeTablesWallPage.showNetSlowly = true;
			accessToBack = true;
			onBackPressed();
		}
	}

	/**
	 * Groups the given rows by checked day and keeps the group of the day with the most rows as
	 * times, then sorts it. Example: checked days 1 and 3 with 5 and 6 rows give day 3's six rows.
	 * An empty input list leaves times unchanged, and rows for no checked day end in the default
	 * list.
	 */
	private void fixTimes(ArrayList<TimeTable> timetables) {
		
		SparseArrayCompat<ArrayList<TimeTable>> exists = new SparseArrayCompat<ArrayList<TimeTable>>();
		int size;
		
		for (TimeTable timeTable : timetables) {
			if (checkeds.get(timeTable.dayNumber, null) != null) {

				if (exists.get(timeTable.dayNumber, null) == null) {
					exists.put(timeTable.dayNumber, new ArrayList<TimeTable>());
				}
				exists.get(timeTable.dayNumber).add(timeTable);
			}
			// pick the checked day that has the most time tables
			int maxInd = -1;
			int maxVal = 0;
			size = checkeds.size();
			for (int i = 0; i < size; i++) {
				// The >= lets a later key win a tie; SparseArrayCompat keys are ascending, so 5
				// rows on day 1 and 5 on day 3 pick day 3.
				if (exists.get(checkeds.keyAt(i)) != null && exists.get(checkeds.keyAt(i)).size() >= maxVal) {
					maxVal = exists.get(checkeds.keyAt(i)).size();
					maxInd = checkeds.keyAt(i);
				}
			}
			// When no row matched a checked day, maxInd stays -1 and exists.get returns null.
			times = exists.get(maxInd);
		}

		// Fallback of 13 default rows, each built with the loop index and the first checked day
		// key.
		if (times == null) {
			times = new ArrayList<TimeTable>();
			int dNum = checkeds.keyAt(0);
			for (int i = 0; i < 13; i++) {
				times.add(new TimeTable(i, 7, 0, 8, 0, dNum));
			}
		}
		
		// sort times
		Collections.sort(times, new Comparator<TimeTable>() {

			@Override
			public int compare(TimeTable lhs, TimeTable rhs) {
				
				// Orders by day, then by lesson number; after grouping every row normally shares
				// one day, so this sorts by lesson.
				if (lhs.dayNumber < rhs.dayNumber) {
					return -1;
				}else if (lhs.dayNumber > rhs.dayNumber) {
					return 1;
				}else {
					if(lhs.getLessonNumber() < rhs.getLessonNumber()){
						return -1;
					}else if(lhs.getLessonNumber() > rhs.getLessonNumber()){
						return 1;
					}else{
						return 0;
					}
				}
			}
		});
		
		final int size2 = times.size();
		for (int i = 0; i < size2; i++) {
			TimeTable timeTable = times.get(i);
			HLog.i(TAG, "dayNumber : " + timeTable.dayNumber
					+ " lessonNumber : " + timeTable.getLessonNumber());
		}

		HLog.d(TAG, "Fixed times : " + times);
	}
	
	/**
	 * Leaves only when accessToBack is true; otherwise it shows a full-screen dialog that can
	 * discard the edits or cancel.
	 */
	@Override
	public void onBackPressed() {
		if(systemBackPressed){
			accessToBack = !haveAChanges;
		}
		
		if (accessToBack) {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			this.finish();
			
			// A discard confirmed through the dialog ends here, so the dialog is closed along with
			// the activity.
			if(dontSaveOrCancelDialog != null)
				dontSaveOrCancelDialog.dismiss();
		} else {

			View dontSaveOrCancelView = LayoutInflater.from(this).inflate(R.layout.save_or_not_dialog, null, false);
			dontSaveOrCancelView.findViewById(R.id.dontSaveChanges).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Discarding returns RESULT_CANCELED and re-enters onBackPressed with the
					// flags set so it finishes instead of rebuilding the dialog.
					setResult(RESULT_CANCELED);
					accessToBack = true;
					systemBackPressed = false;
					onBackPressed();
				}
			});
			
			dontSaveOrCancelView.findViewById(R.id.cancelPopup).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dontSaveOrCancelDialog.dismiss();
				}
			});
			
			// A new dialog is built on each blocked back press; the field keeps only the latest.
			dontSaveOrCancelDialog = new Dialog(this, R.style.custom_fullscreen_dialog);
			dontSaveOrCancelDialog.setContentView(dontSaveOrCancelView);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dontSaveOrCancelDialog.getWindow().getAttributes());
			// Sized to the full screen so the custom style covers the whole activity.
			Point size = GeneralUtils.getScreenSize(this);
			lp.width = size.x;
			lp.height = size.y;
			dontSaveOrCancelDialog.getWindow().setAttributes(lp);
			dontSaveOrCancelDialog.show();

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The home arrow acts like the user back button, marking the request as user-initiated.
		case android.R.id.home:
			systemBackPressed = true;
			onBackPressed();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Cancels the outstanding GET so its callbacks do not run after the activity stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (reqHandle != null) {
			reqHandle.cancel(true);
			reqHandle = null;
		}
	}

	/**
	 * Lists times with one row per entry; each row's start and end fields open a picker bound to
	 * that row's position.
	 */
	@SuppressLint("InflateParams")
	private class TimesAdapder extends BaseAdapter {
		private LayoutInflater inflatter;

		public TimesAdapder(Context con) {
			inflatter = LayoutInflater.from(con);
		}

		@Override
		public int getCount() {
			return times.size();
		}

		@Override
		public TimeTable getItem(int position) {
			return times.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final TimeTable item = getItem(position);
			View v = convertView;
			if (v == null) {
				v = inflatter.inflate(R.layout.class_times_item, null, false);
				v.setTag(new ViewHolder((TextView) v.findViewById(R.id.startHET), (TextView) v.findViewById(R.id.endHET), (TextView) v.findViewById(R.id.lessonNumberTV)));
			}

			ViewHolder vh = (ViewHolder) v.getTag();
			// Recycled rows are cleared before refilling so no text from an earlier position shows
			// through.
			vh.reset();

			vh.startHM.setText(item.getFixedStartTime());
			vh.startHM.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogFragment tPicker = new TimePickerFragment(item.getStartH(), item.getStartM(), position, true);
					tPicker.show(getSupportFragmentManager(), "timepicker");
				}
			});

			vh.endHM.setText(item.getFixedEndTime());
			vh.endHM.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TimePickerFragment tPicker = new TimePickerFragment(item.getEndH(), item.getEndM(), position, false);
					// The end picker gets the row's current start time so it can reject an end
					// that is not later.
					tPicker.setStartTimesToRestrictionSecond(item.getStartH(), item.getStartM());
					tPicker.show(getSupportFragmentManager(), "timepicker");
				}
			});

			// The label uses the list position, counting from 0, not the row's own lesson number.
			vh.lessonNumber.setText(String.format(getString(R.string.lesson_template), position));

			return v;
		}
	}

	/**
	 * Caches the three text views of a row so getView skips repeated findViewById calls.
	 */
	private class ViewHolder {

		public TextView startHM, endHM, lessonNumber;

		public ViewHolder(TextView startHET, TextView endHET, TextView lessNum) {
			startHM = startHET;
			endHM = endHET;
			lessonNumber = lessNum;

		}

		public void reset() {
			startHM.setText("");
			endHM.setText("");
			lessonNumber.setText("");
		}
	}

	/**
	 * Time picker for one row's start or end; an accepted choice is written into times at itemPos
	 * and the list is refreshed.
	 */
	private class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		private boolean isStartTime = false;

		private TimePickerDialog pickerDialog;

		private int hour, minute, selectedStartH, selectedStartM, itemPos, initH, initM;

		public TimePickerFragment(int h, int m, int ip, boolean isStart) {
			hour = h;
			minute = m;
			itemPos = ip;
			isStartTime = isStart;

			// initH and initM are the time the dialog opens with and the baseline onTimeSet
			// compares against.
			initH = hour;
			initM = minute;
		}

		/**
		 * Only called for end pickers; start pickers keep 0 and 0, which haveAAccessToSet never
		 * reads for them.
		 */
		public void setStartTimesToRestrictionSecond(int h, int m) {

			selectedStartH = h;
			selectedStartM = m;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The clock follows the device's 12 or 24 hour setting.
			pickerDialog = new TimePickerDialog(TimeTablesPage.this, this, initH, initM, DateFormat.is24HourFormat(TimeTablesPage.this));

			return pickerDialog;
		}

		@Override
		public void onTimeSet(TimePicker view, final int newH, final int newM) {
			// Confirming the picker without changing the time does nothing, so haveAChanges stays
			// untouched.
			if (newH != initH || newM != initM) {
				HLog.d(TAG, "newH:" + newH + " newM:" + newM + " selectedStartH:" + selectedStartH + " selectedStartM:" + selectedStartM + " initH:" + initH + " initM:" + initM);
				// The new time becomes the baseline even when it is rejected below.
				initH = newH;
				initM = newM;
				
				if (haveAAccessToSet(newH, newM)) {
					haveAChanges = true;
					times.get(itemPos).setHourMinute(newH, newM, isStartTime);
					Amplitude.getInstance().logEvent("changeTimeUrok171");
					adapter.notifyDataSetChanged();
					
				} else {
					// end time must be after the start time; alert and reopen the picker
					AlertDialog.Builder b = new AlertDialog.Builder(TimeTablesPage.this);
					b.setMessage(getString(R.string.time_restrict_alert));
					b.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The reopened picker shows the rejected time so the user can adjust
							// from it.
							pickerDialog.updateTime(newH, newM);
							show(getSupportFragmentManager(), "timepicker");
							dialog.dismiss();
						}
					});
					b.setCancelable(true);
					b.show();
				}
			}
		}

		/**
		 * Start times are always accepted; an end must be strictly later than the row's start.
		 * With a start of 8:30, an end of 8:30 is refused while 8:31 or 9:00 is accepted.
		 */
		private boolean haveAAccessToSet(int hourOfDayEnd, int minuteEnd) {
			return isStartTime || hourOfDayEnd > selectedStartH || hourOfDayEnd == selectedStartH && minuteEnd > selectedStartM;
		}
	}
}
