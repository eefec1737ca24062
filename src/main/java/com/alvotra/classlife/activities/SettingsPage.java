/*
 * Hosts SettingsFragment in the settingsPageContent container and tells it whether the user came
 * from the welcome page. The back key and the up arrow both leave with a slide-back animation.
 */
package com.alvotra.classlife.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.fragments.SettingsFragment;

/**
 * The settings outside the class page, for a user who has no class yet.
 */
public class SettingsPage extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_page);
		registerBaseActivityReceiver();
		// On recreation the fragment manager restores the fragment it already holds, so adding one
		// only on a fresh start avoids a second copy.
		if (savedInstanceState == null) {
			// A missing comingFrom extra defaults to -1, which matches no ordinal, so fromWelcome
			// is then false.
			boolean fromWelcome = getIntent().getIntExtra("comingFrom", -1) == ComingFrom.WELCOME_PAGE.ordinal();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.settingsPageContent, SettingsFragment.newInstance(fromWelcome, true))
					.commit();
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
