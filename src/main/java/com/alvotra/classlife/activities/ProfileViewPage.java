/*
 * Shows one person's profile and keeps it current. onCreate takes the person from the saved state
 * or else from the starting intent and draws them at once, and every onResume asks the server for
 * a fresh copy and redraws with it. Following or unfollowing goes through the server, and only on
 * success is the flag flipped and the follower count moved by one on the device. The follower and
 * following counters open a list screen, and the write button opens a private chat with this
 * person. The last request started is kept in req and cancelled in onStop.
 */
package com.alvotra.classlife.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.Chat;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;
import com.loopj.android.http.RequestHandle;

import org.apache.http.Header;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A person's profile (extra master): name, class, birthday, contacts and counters, with follow
 * and unfollow, the followers and following lists and a private chat.
 */
public class ProfileViewPage extends BaseActivity {
	private ClassmateApplication app;
	private Master master;
	private View progressBlock;
	private RequestHandle req;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_view);
		registerBaseActivityReceiver();
		app = (ClassmateApplication) getApplication();
		app.buildActionBar(this, true, false);
		// Saved state comes first, so a recreated screen keeps the person as last loaded or
		// toggled rather than the intent's older copy.
		master = savedInstanceState != null ? (Master) savedInstanceState.getParcelable("master") : (Master) getIntent().getParcelableExtra("master");
		// isSelf and both request URLs read the person and the signed-in user, so without either
		// the screen closes before anything is drawn.
		if (master == null || app.getUser_2() == null) {
			finish();
			return;
		}
		progressBlock = findViewById(R.id.progress_bar_block);
		findViewById(R.id.profileFollowersBlock).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFollowList(false);
			}
		});
		findViewById(R.id.profileFollowingBlock).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFollowList(true);
			}
		});
		findViewById(R.id.profileFollowBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFollow();
			}
		});
		findViewById(R.id.profileWriteBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ProfileViewPage.this, ClassChatActivity.class);
				i.putExtra("chat", Chat.PrivateChat(app.getUser_2().getId(), master.getId()));
				i.putExtra("comingFrom", ComingFrom.PROF_VIEW.ordinal());
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		// Draws the copy passed in; the server's copy replaces it when onResume's request
		// succeeds.
		showMaster();
	}

	/**
	 * Compares ids, which needs a signed-in user with an id; onCreate has already closed the
	 * screen when there is no user.
	 */
	private boolean isSelf() {
		return app.getUser_2().getId().equals(master.getId());
	}

	private void showMaster() {
		getSupportActionBar().setTitle(master.name != null ? master.name : "");
		((TextView) findViewById(R.id.profileNameTV)).setText(master.name);
		// A person without a class shows an empty line. The birthday below is multiplied by 1000
		// into milliseconds and left blank when zero or less, e.g. 86400 gives 86,400,000 ms, one
		// day after the epoch.
		String className = master.klass != null ? master.klass.getName() : null;
		((TextView) findViewById(R.id.profileClassTV)).setText(className != null ? className : "");
		((TextView) findViewById(R.id.profileBirthdayTV)).setText(master.birthday > 0
				? new SimpleDateFormat("dd MMMM yyyy", new Locale("ru")).format(new Date(master.birthday * 1000)) : "");
		((TextView) findViewById(R.id.profileFollowersTV)).setText(Integer.toString(master.followers));
		((TextView) findViewById(R.id.profileFollowingTV)).setText(Integer.toString(master.following));
		((TextView) findViewById(R.id.profileGdzPhotoTV)).setText(Integer.toString(master.gdzPhoto));
		((TextView) findViewById(R.id.profileEmailTV)).setText(master.email != null ? master.email : "");
		((TextView) findViewById(R.id.profilePhoneTV)).setText(master.phone1 != null ? master.phone1 : "");
		((TextView) findViewById(R.id.profileSkypeTV)).setText(master.skype != null ? master.skype : "");
		findViewById(R.id.profileOnlineIV).setVisibility(master.isOnline ? View.VISIBLE : View.GONE);
		Button follow = (Button) findViewById(R.id.profileFollowBtn);
		follow.setText(master.isFollowing ? "Отписаться" : "Подписаться");
		// On one's own profile the follow and write buttons are hidden.
		follow.setVisibility(isSelf() ? View.GONE : View.VISIBLE);
		findViewById(R.id.profileWriteBtn).setVisibility(isSelf() ? View.GONE : View.VISIBLE);
		if (master.photo != null && !master.photo.isEmpty()) {
			// The avatar is requested with ~small appended to the stored photo address; with no
			// photo the view keeps whatever it already shows.
			app.imageLoader.displayImage(master.photo + "~small", (ImageView) findViewById(R.id.profileAvatarIV), GeneralUtils.getDefaultUserDispOpt());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, for example back from a follow list or the chat, so
		// counters changed there are shown.
		loadProfile();
	}

	/** The profile as the server has it now. */
	private void loadProfile() {
		// Offline, only a message is shown and the screen keeps the copy it already has.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			app.showMessage(this, getString(R.string.offline_mode));
			return;
		}
		String url = String.format("%s%s?token=%s", "http://app.example/api/user/", master.getId(), app.getUser_2().getUserToken());
		app.showProgressBar(this, progressBlock, true);
		req = app.getHttpClient().get(this, url, new JsonRespHandler() {
			@Override
			public void onFail(int statusCode, String error) {
				app.showProgressBar(ProfileViewPage.this, progressBlock, false);
			}

			@Override
			public void onCancel() {
				app.showProgressBar(ProfileViewPage.this, progressBlock, false);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				app.showProgressBar(ProfileViewPage.this, progressBlock, false);
				Master fresh = JsonUtils.parseMasterInfoJS(response.optJSONObject("data"));
				if (fresh != null) {
					// The online flag is carried over from the copy on screen, so the fresh copy
					// leaves the online dot as it was.
					fresh.isOnline = master.isOnline;
					master = fresh;
					showMaster();
				}
			}
		});
	}

	private void toggleFollow() {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			app.showMessage(this, getString(R.string.offline_mode));
			return;
		}
		// The request follows the current flag: a person already followed gets unfollow, anyone
		// else gets follow.
		final String action = master.isFollowing ? "unfollow" : "follow";
		String url = String.format("%s%s/%s?token=%s", "http://app.example/api/user/", master.getId(), action, app.getUser_2().getUserToken());
		app.showProgressBar(this, progressBlock, true);
		req = app.getHttpClient().get(this, url, new JsonRespHandler() {
			@Override
			public void onFail(int statusCode, String error) {
				app.showProgressBar(ProfileViewPage.this, progressBlock, false);
				app.showMessage(ProfileViewPage.this, error);
			}

			@Override
			public void onCancel() {
				app.showProgressBar(ProfileViewPage.this, progressBlock, false);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				app.showProgressBar(ProfileViewPage.this, progressBlock, false);
				// Only a true result counts as done. For example, 12 followers while not following
				// becomes 13 while following, and a second toggle brings it back to 12.
				if (response.optBoolean("result", false)) {
					master.isFollowing = !master.isFollowing;
					master.followers += master.isFollowing ? 1 : -1;
					showMaster();
				} else {
					app.showMessage(ProfileViewPage.this, getString(R.string.general_error_text));
				}
			}
		});
	}

	private void openFollowList(boolean following) {
		Intent i = new Intent(this, BookmarkPage.class);
		// The list screen gets the whole person and whether to list whom they follow (true) or who
		// follows them (false).
		i.putExtra("user", master);
		i.putExtra("isFollowing", following);
		i.putExtra("comingFrom", ComingFrom.PROF_VIEW.ordinal());
		i.putExtra("title", following ? getString(R.string.title_bookmarks_page) : "Подписчики");
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the copy on screen, so a recreated screen keeps the latest loaded or toggled
		// state.
		outState.putParcelable("master", master);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		if (req != null) {
			// Cancelling here keeps a late response from redrawing or toasting over a screen that
			// is no longer visible.
			req.cancel(true);
			req = null;
		}
		super.onStop();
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
