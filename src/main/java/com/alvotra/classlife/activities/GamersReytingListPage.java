/*
 * Hosts the rating list for one game and handles chat-service events for the current user.
 * onCreate takes the game order from saved state or the intent. It publishes that order through
 * the static ReytingFragment.lastGameOrder and only then places a new ReytingFragment, so the
 * fragment sees the right game. handleMessage turns a message code into an Events value and reacts
 * to logout and kick notices. Going back logs an analytics event for the game and returns to
 * MainGamePage, and onSaveInstanceState keeps the order across recreation.
 */
package com.alvotra.classlife.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.LifeServiceEntity;
import com.alvotra.classlife.fragments.reytings.ReytingFragment;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GamersReytingListPage extends BaseActivity {

	private ClassmateApplication app;
	
	private static final String TAG = GamersReytingListPage.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamers_reyting_list_page);
		
		registerGameReceiver();
		registerBaseActivityReceiver();
		
		app = (ClassmateApplication)getApplication();
        app.buildActionBar(this, true, false);
        
        // The order defaults to 1 when the extra is missing. A saved value replaces the intent's,
        // so after rotation the same game stays shown.
        gameOrder = getIntent().getIntExtra("gameOrder", 1);
        if(savedInstanceState != null)
        	gameOrder = savedInstanceState.getInt("gameOrder", gameOrder);
        
        ReytingFragment.lastGameOrder = gameOrder;

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The fragment is tagged with ReytingFragment.getFragName(), so it can be found again by
		// that tag.
		ft.replace(R.id.gameReytingContent, ReytingFragment.newInstance(false), ReytingFragment.getFragName());
		ft.commit();
	}
	
	@Override
	public boolean handleMessage(Message message) {

		// message.what is used as an Events ordinal, so any code outside 0 to values().length - 1
		// throws ArrayIndexOutOfBoundsException before the switch runs.
		Events mEvent = Events.values()[message.what];
		HLog.d(TAG, "Received event:" + mEvent + " msg:" + message.getData());
		switch (mEvent) {
		case service:
			String msgString = message.getData().getString("args");
			try {
				LifeServiceEntity lfe = JsonUtils.parseLifeServiceJson(new JSONObject(msgString));
				// A login from elsewhere logs this user out. A kick is acted on only when its user
				// id equals the current user's id, so a kick aimed at another classmate is
				// ignored. A malformed "args" string is only printed, and the message still counts
				// as handled.
				if(lfe.isAnotherLogin()) {
					appClassLife.logOutUser(this, true);
				} else if (lfe.isKickUser()){
					// only react when the kicked user is the current one
					if(appClassLife.getUser_2().getId().equals(lfe.getUserIdData())) {
						leaveClassAction(appClassLife, true);
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			break;
		default:
			super.handleMessage(message);
		}

		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Only order 1 logs the first event name; any other order, such as 0 or 2, logs the
		// second.
		if(gameOrder == 1)
			Amplitude.getInstance().logEvent("nazadRatingViselica80");
		else
			Amplitude.getInstance().logEvent("nazadRatingKrestiki89");
		
		// After the default back handling, MainGamePage is opened explicitly with a slide-back
		// animation and this page finishes.
		Intent i = new Intent(this, MainGamePage.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes both receiver registrations made in onCreate.
		unRegisterBaseActivityReceiver();
		unRegisterGameReceiver();
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);		
        MenuItem item = menu.add(ViewUtils.generateViewId(), R.id.ac_hangmang, 500, getString(R.string.main_game_action_bar));
        item.setIcon(R.drawable.ic_action_hangmang_ac_icon);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The item is added hidden, so it takes no action-bar slot unless something later makes it
        // visible.
        item.setVisible(false);
        return res;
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
		// The order is written before super so that onCreate can read it back from
		// savedInstanceState.
		outState.putInt("gameOrder", gameOrder);
		
		super.onSaveInstanceState(outState);
	}

}
