/*
 * Shows a game's rules from a bundled HTML asset in a WebView, choosing the asset and styling from
 * the gameOrder intent extra.
 */
package com.alvotra.classlife.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.utils.GeneralUtils;

public class GameRulesPage extends BaseActivity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		ClassmateApplication app = (ClassmateApplication) getApplication();
		app.buildActionBar(this, true, false);

		WebView wb = (WebView) findViewById(R.id.helpWebView);
		// Local assets are decoded as UTF-8 so non-ASCII rule text displays correctly.
		wb.getSettings().setDefaultTextEncodingName("utf-8");
		// A missing extra defaults to 1, which takes the else branch.
		gameOrder = getIntent().getIntExtra("gameOrder", 1);
		if (gameOrder == 2) {
			// Update title
			getSupportActionBar().setTitle(
					getString(R.string.main_game_rules_lower));
			View contentView = findViewById(R.id.mainRuleContent);
			contentView.setBackgroundResource(R.drawable.game_rule_background);
			contentView.setPadding(GeneralUtils.convertDpToPixel(this, 25.0F),
					GeneralUtils.convertDpToPixel(this, 15.0F),
					GeneralUtils.convertDpToPixel(this, 5.0F),
					GeneralUtils.convertDpToPixel(this, 12.0F));
			// A transparent WebView lets the background drawable set on the content view show
			// through behind the HTML.
			wb.setBackgroundColor(Color.TRANSPARENT);
			// Rendering this WebView in software is what keeps its transparent background working
			// over the drawable.
			wb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			wb.loadUrl("file:///android_asset/faqrules/rules_tictactoe.html");
		} else {
			wb.loadUrl("file:///android_asset/faqrules/rules_hangmang.html");
		}
	}

	@Override
	public void onBackPressed() {
		// The super call already finishes the activity; the reverse slide animation is applied
		// after it.
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
