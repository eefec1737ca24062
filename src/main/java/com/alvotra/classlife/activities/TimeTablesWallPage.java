/*
 * Lists the seven weekdays, each with a checkbox and that day's lesson times built from the
 * application's timetables. Tapping a row flips its entry in the checked array, and the adapter
 * reads that array back on every redraw. The edit button gathers the ticked indices in ascending
 * order and starts TimeTablesPage with them. onResume redraws the list so times changed elsewhere
 * show up, and it reports the static slow-network flag.
 */
package com.alvotra.classlife.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.TimeTable;

import java.util.ArrayList;

/**
 * The lesson times of each weekday. The user ticks the days whose times to change and goes on to
 * TimeTablesPage with them (extra dayNums, 0 = Monday .. 6 = Sunday).
 */
public class TimeTablesWallPage extends BaseActivity {
	/** Set by TimeTablesPage when it could not load the times; this page reports it once. */
	public static boolean showNetSlowly = false;

	/**
	 * Index i here is day number i in the timetables and in the dayNums extra, so the order must
	 * not change.
	 */
	private static final String[] DAY_NAMES = {"Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье"};

	private ClassmateApplication app;
	/**
	 * One flag per row, indexed by list position; it is not saved in the instance state, so a
	 * recreated activity starts with no day ticked.
	 */
	private final boolean[] checked = new boolean[DAY_NAMES.length];
	private DaysAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timetables_wall);
		registerBaseActivityReceiver();
		app = (ClassmateApplication) getApplication();
		app.buildActionBar(this, true, false);
		getSupportActionBar().setTitle(getString(R.string.action_times));
		adapter = new DaysAdapter();
		ListView list = (ListView) findViewById(R.id.timeTablesWallList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The checkbox is redrawn from this array rather than toggled directly, which is
				// why the adapter must be notified.
				checked[position] = !checked[position];
				adapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.timeTablesWallEditBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: with Monday and Wednesday ticked, checked is {true, false, true, false,
				// false, false, false} and dayNums becomes [0, 2].
				ArrayList<Integer> dayNums = new ArrayList<Integer>();
				for (int i = 0; i < checked.length; i++) {
					if (checked[i]) {
						dayNums.add(i);
					}
				}
				// With no day ticked, a message is shown and no page is started.
				if (dayNums.isEmpty()) {
					app.showMessage(TimeTablesWallPage.this, "Отметьте хотя бы один день");
					return;
				}
				Intent i = new Intent(TimeTablesWallPage.this, TimeTablesPage.class);
				i.putIntegerArrayListExtra("dayNums", dayNums);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws every row so lesson times edited on the next page appear after returning.
		adapter.notifyDataSetChanged();
		if (showNetSlowly) {
			// The flag is cleared before the message is shown, so the message appears only once.
			showNetSlowly = false;
			app.showMessage(this, getString(R.string.net_slowly));
		}
	}

	/** The times of one weekday as "1. 08:30-09:15, 2. ...". */
	private String dayTimes(int dayNumber) {
		// Entries follow the order of app.getTimetables(), which this loop does not sort; a comma
		// goes before every entry except the first.
		StringBuilder sb = new StringBuilder();
		for (TimeTable t : app.getTimetables()) {
			if (t.dayNumber == dayNumber) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(t.getLessonNumber()).append(". ").append(t.getFixedStartTime()).append("-").append(t.getFixedEndTime());
			}
		}
		// A day with no matching timetables shows the no_learning_day string instead of an empty
		// line.
		return sb.length() > 0 ? sb.toString() : getString(R.string.no_learning_day);
	}

	private class DaysAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Always seven rows, one for each entry in DAY_NAMES, whatever the timetables hold.
			return DAY_NAMES.length;
		}

		@Override
		public Object getItem(int position) {
			return DAY_NAMES[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every field below is reset on each call and a reused row keeps
			// nothing from its earlier day.
			View v = convertView != null ? convertView
					: LayoutInflater.from(TimeTablesWallPage.this).inflate(R.layout.timetables_wall_item, parent, false);
			((CheckBox) v.findViewById(R.id.timeTablesDayCHB)).setChecked(checked[position]);
			((TextView) v.findViewById(R.id.timeTablesDayNameTV)).setText(DAY_NAMES[position]);
			((TextView) v.findViewById(R.id.timeTablesDayTimesTV)).setText(dayTimes(position));
			return v;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
