/*
 * Shows the class leaders screen by wrapping a configured ReytingFragment inside a
 * LeadersClassFragment. onCreate reads the analytics flag, origin flag and game order from the
 * intent and packs them with a class id into the inner fragment's arguments. It passes the
 * analytics flag to the outer fragment before committing it. The back and home actions both close
 * the page with a slide animation.
 */
package com.alvotra.classlife.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.fragments.reytings.LeadersClassFragment;
import com.alvotra.classlife.fragments.reytings.ReytingFragment;
import com.alvotra.classlife.util.HLog;

public class LeadersOfClassPage extends BaseActivity {
	
	private static final String TAG = LeadersOfClassPage.class.getSimpleName();
	public LeadersClassFragment currFrag;
	private boolean fromClassPage = false;
    private boolean accessAmplEvent = false;
    private int gameOrder = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leadersofclass_page);

		registerBaseActivityReceiver();
		
		appClassLife = (ClassmateApplication) getApplication();
		appClassLife.buildActionBar(this, true, false);
		
		if(getIntent() != null) {
			accessAmplEvent = getIntent().getBooleanExtra("accessAmplEvent", false);
			fromClassPage = getIntent().getBooleanExtra("fromClassPage", false);
			// The field starts at 1, but when an intent is present and the extra is missing the
			// order becomes 0.
			gameOrder = getIntent().getIntExtra("gameOrder", 0);
		}
		
		HLog.d(TAG, "fromClassPage:" + fromClassPage + " gameOrder:" + gameOrder);
		
		Bundle args = new Bundle();
		args.putInt("gameOrder", gameOrder);
		args.putBoolean("fromClassPage", fromClassPage);
		// The fallback parses the current class id eagerly, even when the intent does carry
		// classId, so a non-numeric current id throws NumberFormatException here.
		args.putInt("classId", getIntent().getIntExtra("classId", Integer.parseInt(appClassLife.getCurrClass().getId())));
		// This is always true for this page, unlike the other keys, which come from the intent.
		args.putBoolean("hideGotoProfile", true);
		
		ReytingFragment r = new ReytingFragment();
		r.setArguments(args);
		
		currFrag = LeadersClassFragment.newInstance(r);
		// The flag is set on the new instance after newInstance and before the commit that
		// attaches it.
		currFrag.accessAmplEvent = accessAmplEvent;
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.leadersOfClassPageContent, currFrag);
		ft.commit();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case android.R.id.home:

			onBackPressed();
			res = true;
			break;

		default:
			res = super.onOptionsItemSelected(item);
			break;
		}

		return res;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("accessAmplEvent", accessAmplEvent);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Android calls this after onCreate, so the restored flag updates only this field. The
		// fragment has already received the intent's value.
		if(savedInstanceState != null)  
			accessAmplEvent = savedInstanceState.getBoolean("accessAmplEvent", false);

	}
}
