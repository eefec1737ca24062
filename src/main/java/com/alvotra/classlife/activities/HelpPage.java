/*
 * Shows one of two bundled HTML pages in a web view under an action bar with the Up arrow. The
 * terms of use are shown when the starting intent carries fromterms as true, and the help page
 * otherwise. Back and Up both leave with the reverse slide animation.
 */
package com.alvotra.classlife.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;

/**
 * The questions and answers, or the terms of use when opened from the welcome screen's terms
 * link (extra fromterms).
 */
public class HelpPage extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		// Registered here and unregistered in onDestroy, so the base receiver lives as long as the
		// screen does.
		registerBaseActivityReceiver();
		ClassmateApplication app = (ClassmateApplication) getApplication();
		app.buildActionBar(this, true, false);
		boolean terms = getIntent().getBooleanExtra("fromterms", false);
		getSupportActionBar().setTitle(terms ? "Правила и условия" : "Помощь");
		WebView wb = (WebView) findViewById(R.id.helpWebView);
		// UTF-8 is the encoding used for a page that does not declare its own.
		wb.getSettings().setDefaultTextEncodingName("utf-8");
		wb.loadUrl(terms ? "file:///android_asset/faqrules/terms.html" : "file:///android_asset/faqrules/help.html");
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
