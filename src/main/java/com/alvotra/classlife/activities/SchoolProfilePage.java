/*
 * Shows one school taken from the "school" Parcelable extra. onCreate fills the title, region,
 * class and pupil counts and photo from it, and the classes button hands the same object on to
 * ClassesOfScchoolPage with a comingFrom ordinal. The activity finishes at once when the extra is
 * missing. The receiver registered in onCreate is unregistered in onDestroy, and both the back key
 * and the action bar's home button leave with the slide-back animation.
 */
package com.alvotra.classlife.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.School;
import com.alvotra.classlife.utils.GeneralUtils;

/**
 * A school's profile: its name, place, photo and numbers of classes and pupils, with the way to
 * its list of classes.
 */
public class SchoolProfilePage extends BaseActivity {
	/**
	 * Set once in onCreate and read again later by the click listener, so it is non-null whenever
	 * that listener can run.
	 */
	private School school;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_profile);
		registerBaseActivityReceiver();
		ClassmateApplication app = (ClassmateApplication) getApplication();
		app.buildActionBar(this, true, false);
		school = getIntent().getParcelableExtra("school");
		// Without a school there is nothing to show; returning right after finish() keeps the
		// lines below from dereferencing null.
		if (school == null) {
			finish();
			return;
		}
		getSupportActionBar().setTitle(school.title);
		((TextView) findViewById(R.id.schoolProfileTitleTV)).setText(school.title);
		// The region line is filled only when both the region and its name exist; otherwise the
		// layout's own text stays.
		if (school.region != null && school.region.name != null) {
			((TextView) findViewById(R.id.schoolProfileRegionTV)).setText(school.region.getNamesByOrder());
		}
		((TextView) findViewById(R.id.schoolProfileKlassesTV)).setText(Integer.toString(school.klassesCount));
		((TextView) findViewById(R.id.schoolProfileUsersTV)).setText(Integer.toString(school.usersCount));
		// A null or empty photo URL skips loading, so the view keeps whatever image the layout
		// gives it.
		if (school.photo != null && !school.photo.isEmpty()) {
			app.imageLoader.displayImage(school.photo, (ImageView) findViewById(R.id.schoolProfileImgIV), GeneralUtils.getDefaultUserDispOpt());
		}
		findViewById(R.id.schoolProfileClassesBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SchoolProfilePage.this, ClassesOfScchoolPage.class);
				i.putExtra("school", school);
				// Passed as an int ordinal, so the receiving page has to compare it with
				// ComingFrom ordinals, not enum values.
				i.putExtra("comingFrom", ComingFrom.SCHOOL_PROF_VIEW.ordinal());
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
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
			// The up arrow goes through onBackPressed so it plays the same slide-back animation as
			// the back key.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
