/*
 * Lets the player choose a difficulty and a category for a game, then starts it. The categories
 * come from a server request, or from getStoredCategories when the device is offline, the request
 * fails or the server answers with errors, and each becomes one button. Pressing done checks both
 * choices. With one player it sends an invite to the chat service and waits ten seconds for a
 * start event; with two it passes the choice and partner to GameWaitingPage. Chat service events
 * reach handleMessage, which accepts a matching invite, opens PlayingGamePage on start and hands
 * most other cases to the superclass.
 */
package com.alvotra.classlife.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.BaseEvent;
import com.alvotra.classlife.entities.Category;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.Hangman;
import com.alvotra.classlife.entities.LifeServiceEntity;
import com.alvotra.classlife.entities.Master;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;
import com.alvotra.classlife.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class GameLevelMenuPage extends BaseActivity implements OnClickListener {

	private static final String TAG = GameLevelMenuPage.class.getName();

	/**
	 * Categories shown on the page, sorted in addCategories; list index i belongs to the button at
	 * themesBlock child i+1, whose tag is i+2.
	 */
	private ArrayList<Category> themesNames;

	/**
	 * True between onPause and onResume; the countdown reads it to decide whether the timeout
	 * dialog can be shown now or must wait for the next resume.
	 */
	private boolean isFinishing = false;
	/**
	 * Set when the countdown ends while the page is paused; it is kept in the saved instance state
	 * and makes onResume show the timeout dialog.
	 */
	private boolean forceFinishAlert = false;
	/**
	 * Limits taking the static choices from the intent, or resetting them, to the first onResume
	 * of this instance instead of every return to the page.
	 */
	private boolean paramsInitialized = false;

	/**
	 * Static, so the last choice outlives this activity instance and can be restored when the page
	 * is reopened with fromOnceAgain. 1 is the left button, 2 the right one, -1 means nothing
	 * chosen; gameCategory holds the chosen category id or -1.
	 */
	private static int difficulty = -1;
	private static int gameCategory = -1;
	/**
	 * Partner read from the intent only when playersCount is 2; otherwise it stays null and is
	 * passed on as null.
	 */
	private Master pair;
	private int playersCount;
	private String hangmanSentence;
	/**
	 * Game id taken from an incoming invite; it is sent back in the accept message and passed to
	 * PlayingGamePage.
	 */
	private long gameId;

	/**
	 * req is the category request, cancelled in onDestroy; req2 is cancelled in onStop.
	 */
	private RequestHandle req;
	private RequestHandle req2;

	/**
	 * Ten second wait for the start event after a self-invite; destroyTimer cancels and clears it.
	 */
	private CountDownTimer cDownTimer;

	private ClassmateApplication app;
	private LinearLayout themesBlock;
	private boolean isAnonymGamer = false;

	/**
	 * Category object of the highlighted button, passed on to the next page; gameCategory keeps
	 * only its id.
	 */
	private Category selectedCategory = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_level_menu);

		// Registered here and unregistered in onDestroy, so events keep arriving while the page is
		// in the background.
		registerGameReceiver();
		registerBaseActivityReceiver();

		// Brings back a pending timeout dialog after the activity is recreated.
		if (savedInstanceState != null) {
			forceFinishAlert = savedInstanceState.getBoolean("forceFinishAlert", false);
		}

		app = (ClassmateApplication) getApplication();

		// gameOrder belongs to the superclass; without the extra its current value is kept.
		gameOrder = getIntent().getIntExtra("gameOrder", gameOrder);

		final View customActionBarView = LayoutInflater.from(this).inflate(R.layout.class_chat_header, null, false);

		// ------------This is for custom information at action bar ------
		customActionBarView.findViewById(R.id.backBUttonBlock).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		final ImageView doneTV = (ImageView) customActionBarView.findViewById(R.id.chatImagesButton);
		doneTV.setImageResource(R.drawable.done_button_selector);

		// Done button: needs a network connection and both choices, then branches on the player
		// count.
		customActionBarView.findViewById(R.id.doneBlockButton).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (playersCount == 1) {
					Amplitude.getInstance().logEvent("startOdinIgrokViselica70");
				}

				if (NetworkUtils.isNetworkAvailable(GameLevelMenuPage.this)) {

					String errorMsg = getRequiredFieldsError();

					HLog.i(TAG, "difficulty:" + difficulty + " gameCategory:" + gameCategory);
					if (errorMsg == null) {
						doneTV.setImageResource(R.drawable.ok_pressed);

						// With one player no waiting page is used: the invite goes to the chat
						// service and this page stays open until the start event or the timeout.
						if (playersCount == 1) {
							sendInviteToSelf();
						} else {

							Intent i = new Intent(GameLevelMenuPage.this, GameWaitingPage.class);
							i.putExtra("master", pair);
							i.putExtra("difficulty", difficulty);

							i.putExtra("gameCategory", selectedCategory);
							i.putExtra("isAnonymGamer", isAnonymGamer);
							i.putExtra("gameOrder", gameOrder);
							startActivity(i);
							overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							finish();
						}
					} else {
						app.showMessage(GameLevelMenuPage.this, errorMsg);
					}

				} else {
					// Without a network only an informational dialog appears; the choices made so
					// far are kept.
					AlertDialog.Builder builder = new AlertDialog.Builder(GameLevelMenuPage.this);
					builder.setMessage(getString(R.string.turn_on_internet));
					builder.setTitle(getString(R.string.main_game_action_bar));
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					builder.show();
				}
			}
		});

		final TextView levelPageTitleTV = (TextView) customActionBarView.findViewById(R.id.userNameActionBar);
		levelPageTitleTV.setText(getString(R.string.main_game_action_bar));

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		LinearLayout.LayoutParams viewPars = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Forces the custom bar to the full screen width in pixels.
		viewPars.width = metrics.widthPixels;

		customActionBarView.setLayoutParams(viewPars);

		setupCustomAcBar(this, customActionBarView);

		gameId = -888;

		// Defaults to one player when the extra is missing.
		playersCount = getIntent().getIntExtra("playersCount", 1);
		if (playersCount == 2) {
			pair = getIntent().getParcelableExtra("master");
		}
		isAnonymGamer = getIntent().getBooleanExtra("isAnonymGamer", false);

		HLog.d(TAG, "PlayersCount:" + playersCount + " Master:" + pair);

		final View mProgressBarBlock = findViewById(R.id.progress_bar_block);

		themesBlock = (LinearLayout) findViewById(R.id.levelThemesBlock);

		if (NetworkUtils.isNetworkAvailable(this)) {

			final String URL = String.format("https://app.example/api/HM/categories?token=%s", app.getUser_2().getUserToken());
			HLog.d(TAG, "Get CATEGORIES request");

			// The progress bar is hidden again in each of the three callbacks, whatever the
			// outcome.
			app.showProgressBar(this, mProgressBarBlock, true);

			req = app.getHttpClient().get(GameLevelMenuPage.this, URL, new JsonRespHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					app.showProgressBar(GameLevelMenuPage.this, mProgressBarBlock, false);
					HLog.d(TAG, "GET CATEGORIES ReqResp:" + response);

					final JSONObject errorsObj = response.optJSONObject("errors");
					// An errors object makes the page fall back to the stored list and show a
					// general error.
					if (errorsObj == null) {

						final JSONObject dataObj = response.optJSONObject("data");
						if (dataObj != null) {
							// will parse the categories json
							try {
								// Parsing and button creation run on the UI thread because
								// addCategories changes views; the fresh list is also handed to
								// storeCategoryTitle.
								GameLevelMenuPage.this.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										themesNames = JsonUtils.parseCategoriesJSON(dataObj);
										addCategories();
										storeCategoryTitle(themesNames);
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						themesNames = getStoredCategories();
						addCategories();
						showGeneralErrorTxt();
					}
				}

				@Override
				public void onFail(int statusCode, String error) {
					app.showProgressBar(GameLevelMenuPage.this, mProgressBarBlock, false);
					showGeneralErrorTxt();
					// A failed request still leaves the page with buttons from
					// getStoredCategories.
					themesNames = getStoredCategories();
					addCategories();
					HLog.d(TAG, "Error on getting CATEGORIES:" + error);
				}

				@Override
				public void onCancel() {
					app.showProgressBar(GameLevelMenuPage.this, mProgressBarBlock, false);
				}
			});

		} else {
			// Offline, only the stored categories are shown.
			app.showMessage(this, getString(R.string.offline_mode));
			themesNames = getStoredCategories();
			addCategories();
		}

		// ==========================================
		// ===== WILL GO DIRECTLY TO THE GAME PAGE =====
		// ==========================================
		if (gameId > 0) {
			startingGame();
		}
	}

	/**
	 * Sorting must come first, since each button takes its text and tag from its position in the
	 * list.
	 */
	private void addCategories() {
		HLog.i(TAG, "CALLING_TO_addCategories ....");

		Collections.sort(themesNames);

		// generateLevelThemeButton reads the current child count to pick the category, so buttons
		// must be added one by one in list order.
		for (int i = 0; i < themesNames.size(); i++) {
			themesBlock.addView(generateLevelThemeButton());
		}

		boolean fromOnceAgain = getIntent().getBooleanExtra("fromOnceAgain", false);

		// Only single-player replays restore the previous choice; with two players the selection
		// starts empty.
		if (playersCount == 1 && fromOnceAgain) {
			initGameLastSelectedUI();
		}

	}

	/**
	 * Re-selects the saved difficulty by simulating a click, which also restyles both buttons,
	 * then highlights the button of the category whose id equals gameCategory. If no category has
	 * that id, no category button is highlighted.
	 */
	private void initGameLastSelectedUI() {
		if (difficulty == 1) {
			findViewById(R.id.levelDiffLeftButton).performClick();
		} else if (difficulty == 2) {
			findViewById(R.id.levelDiffRightButton).performClick();
		}

		for (int i = 0; i < themesNames.size(); i++) {
			if (themesNames.get(i).getId() == gameCategory) {
				selectedCategory = themesNames.get(i);
				// Category i sits at child i+1; for example the first category, i = 0, is child 1.
				setActiveCategoryBtn((Button) themesBlock.getChildAt(i + 1), themesBlock.getChildCount());
				break;
			}
		}
	}

	/**
	 * Leaves for the gamers list in a two-player game with a named partner and for MainGamePage
	 * otherwise, cancelling the countdown so no timeout dialog appears after leaving.
	 */
	@Override
	public void onBackPressed() {
		HLog.d(TAG, "Onback pressing...");
		super.onBackPressed();
		destroyTimer();
		Intent i;
		if (playersCount > 1) {
			if (isAnonymGamer) {
				i = new Intent(GameLevelMenuPage.this, MainGamePage.class);
			} else {
				i = new Intent(GameLevelMenuPage.this, GamersListPage.class);
			}
		} else {
			i = new Intent(GameLevelMenuPage.this, MainGamePage.class);
		}
		i.putExtra("gameOrder", gameOrder);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		closeGameActivities();
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		isFinishing = false;

		isLevelPage = true;

		PlayingGamePage.getSavedHmHintPrice(this);

		// On return from buying, the choice comes back through the intent. Otherwise the static
		// values are cleared unless the page was opened with "fromOnceAgain". This happens only
		// on the first resume of this instance.
		if (!paramsInitialized) {
			paramsInitialized = true;
			if (getIntent().getBooleanExtra("fromBuyMoneta", false)) {
				difficulty = getIntent().getIntExtra("difficulty", difficulty);
				gameCategory = getIntent().getIntExtra("gameCategory", gameCategory);
			} else {
				resetParams();
			}
		}

		// Opened again each time the page returns, so the next start event can open the game.
		setAccessToGame(false);

		// Shows the timeout dialog that was held back while the page was paused.
		if (forceFinishAlert) {
			timerAlert();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// From here until onResume the countdown defers its dialog through forceFinishAlert.
		isFinishing = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// difficulty and gameCategory are static fields, so only these two flags go into the
		// bundle.
		outState.putBoolean("forceFinishAlert", forceFinishAlert);
		outState.putBoolean("isAnonymGamer", isAnonymGamer);

		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so the saved value replaces the intent extra read there.
		isAnonymGamer = savedInstanceState.getBoolean("isAnonymGamer", isAnonymGamer);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping cancels the countdown, so the timeout cannot fire for a page that is no longer
		// shown.
		destroyTimer();

		// Other pending requests are cancelled when the page leaves the screen, so their
		// callbacks do not touch a stopped activity.
		if (req2 != null) {
			req2.cancel(true);
			req2 = null;
		}

	}

	/**
	 * Can be called repeatedly: a null timer is skipped. It is called from back navigation, onStop
	 * and when a start event arrives.
	 */
	private void destroyTimer() {
		if (cDownTimer != null) {
			cDownTimer.cancel();
			cDownTimer = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (req != null) {
			req.cancel(true);
			req = null;
		}
		unRegisterBaseActivityReceiver();
		unRegisterGameReceiver();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home item acts like the back button.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {

		// The two difficulty buttons set 1 or 2; any other view sent here is treated as a category
		// button whose tag is its list position plus two.
		switch (v.getId()) {
		case R.id.levelDiffLeftButton:
			difficulty = 1;
			setDifficultyBtnActive((Button) v, (Button) findViewById(R.id.levelDiffRightButton));
			break;
		case R.id.levelDiffRightButton:
			difficulty = 2;
			setDifficultyBtnActive((Button) v, (Button) findViewById(R.id.levelDiffLeftButton));
			break;
		default:
			// The tag is the child count plus one at creation, so the button at child index 3 has
			// tag 4 and maps to themesNames index 2.
			int pos = (Integer) v.getTag();

			int childsCount = themesBlock.getChildCount();
			HLog.d(TAG, "ChildsCount:" + childsCount + " pos:" + pos);
			selectedCategory = themesNames.get(pos - 2);
			gameCategory = themesNames.get(pos - 2).getId();
			setActiveCategoryBtn((Button) v, childsCount);
			break;
		}

	}

	/**
	 * Clears both static choices unless the page was opened for a replay with fromOnceAgain.
	 */
	private void resetParams() {
		boolean fromOnceAgain = getIntent().getBooleanExtra("fromOnceAgain", false);

		if (!fromOnceAgain) {
			difficulty = -1;
			gameCategory = -1;
		}
	}

	/**
	 * Difficulty is checked first, so with nothing chosen only the difficulty message is returned;
	 * null means both are set.
	 */
	private String getRequiredFieldsError() {

		return difficulty == -1 ? getString(R.string.gamers_list_choose_level) : gameCategory == -1 ? getString(R.string.game_levels_menu_level_theme_text) : null;
	}

	/**
	 * Hands the player count, partner, sentence from the start event, game id and chosen category
	 * to PlayingGamePage, then closes this page.
	 */
	private void startingGame() {
		try {
			Intent i = new Intent(GameLevelMenuPage.this, PlayingGamePage.class);
			i.putExtra("playersCount", playersCount);
			i.putExtra("master", pair);
			i.putExtra("hangmanSentence", hangmanSentence);
			i.putExtra("gameId", gameId);
			i.putExtra("gameOrder", gameOrder);
			i.putExtra("fullCategory", selectedCategory);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends an invite built from "0", the player count, difficulty and category id, then starts
	 * the wait.
	 */
	private void sendInviteToSelf() {
		BaseEvent be = BaseEvent.HM();
		be.event = Events.invite;
		be.data = JsonUtils.generateGameInviteJSON("0", playersCount, difficulty, gameCategory).toString();
		sendToChatService(be);

		HLog.i(TAG, "sendInviteToSelf:" + be);

		// 10 * 1000 ms in steps of 1000 ms; ticks are ignored and only the end matters.
		cDownTimer = new CountDownTimer(10 * 1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// While the page is paused the dialog is deferred to onResume through the flag.
				if (!isFinishing) {
					timerAlert();
				} else {
					forceFinishAlert = true;
				}
			}
		};

		cDownTimer.start();
	}

	/**
	 * Tells the user the wait for the game ran out; its OK button leaves the page as the back
	 * button does.
	 */
	private void timerAlert() {
		// ================== Will popup the alert for timer expiry

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.waiting_time_exceeded));
		builder.setTitle(getString(R.string.main_game_action_bar));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onBackPressed();
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Restyles children 1 to childsCount minus 1 as inactive, then highlights the given button;
	 * child 0 is left as it is.
	 */
	private void setActiveCategoryBtn(Button button, int childsCount) {
		for (int i = 1; i < childsCount; i++) {

			setDisableSimpleBtn((Button) themesBlock.getChildAt(i));

		}

		setActiveSimpleBtn(button, false);

	}

	/**
	 * startBtn picks the highlight drawable; the text turns white in both cases.
	 */
	private void setActiveSimpleBtn(Button button, boolean startBtn) {
		button.setTextColor(getResources().getColor(R.color.white));
		if (startBtn) {
			button.setBackgroundResource(R.drawable.start_game_btn_highlight);
		} else {
			button.setBackgroundResource(R.drawable.theme_button_highlighted);
		}
	}

	private void setDisableSimpleBtn(Button button) {
		button.setTextColor(getResources().getColor(R.color.game_blue_color));
		button.setBackgroundResource(R.drawable.theme_border);
	}

	private void setDifficultyBtnActive(Button activeButton, Button inactiveButton) {
		activeButton.setTextColor(getResources().getColor(R.color.white));
		activeButton.setBackgroundResource(R.drawable.border_level_highlighted);

		inactiveButton.setTextColor(getResources().getColor(R.color.game_blue_color));
		inactiveButton.setBackgroundResource(R.drawable.border_lvl);
	}

	/**
	 * Builds the next category button from the current child count n: tag n+1 and the name of
	 * themesNames entry n-1. It expects themesBlock to hold one view before the first category
	 * button, so that button gets tag 2 and category 0.
	 */
	private Button generateLevelThemeButton() {
		int childsCount = themesBlock.getChildCount();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		Button newBtn = new Button(GameLevelMenuPage.this);

		newBtn.setId(ViewUtils.generateViewId());
		newBtn.setTag(childsCount + 1);
		newBtn.setOnClickListener(GameLevelMenuPage.this);
		newBtn.setText(themesNames.get(childsCount - 1).getName());
		lp.bottomMargin = GeneralUtils.convertDpToPixel(this, 15.0F);
		newBtn.setBackgroundResource(R.drawable.theme_border);
		newBtn.setTextColor(getResources().getColor(R.color.game_blue_color));
		newBtn.setLayoutParams(lp);

		return newBtn;
	}

	private void showError(JSONObject errorsObj) {
		try {
			String err = errorsObj.optJSONArray(errorsObj.names().optString(0)).join(",");
			HLog.d(TAG, "Error:" + err);
			app.showMessage(this, err);

		} catch (JSONException e) {
			e.printStackTrace();
			app.showMessage(this, getString(R.string.error_auth_user));
		}
	}

	/**
	 * Dispatches chat service events, using message.what as the Events ordinal; returns true for
	 * every event, including those handed to the superclass.
	 */
	@Override
	public boolean handleMessage(Message message) {

		Events mEvent = Events.values()[message.what];

		HLog.d(TAG, "Received event:" + mEvent + " msg:" + message.getData());

		switch (mEvent) {

		case auth:

			PlayingGamePage.getSavedHmHintPrice(this);

			break;

		case service:
			try {

				final String msgString = message.getData().getString("args");

				LifeServiceEntity lfe = JsonUtils.parseLifeServiceJson(new JSONObject(msgString));

				// Another login logs the user out; a kick is acted on only when it names the
				// current user.
				if (lfe.isAnotherLogin()) {

					appClassLife.logOutUser(this, true);

				} else if (lfe.isKickUser() && appClassLife.getUser_2().getId().equals(lfe.getUserIdData())) {
					leaveClassAction(appClassLife, true);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;

		case start:

			BaseEvent be = message.getData().getParcelable("args");

			// The access flag admits only the first start event after a resume; later ones are
			// logged and ignored.
			if (be.isHM() && !isAccessToGame()) {
				setAccessToGame(true);
				hangmanSentence = JsonUtils.parseStartHangmanJSON(be.data);
				// The start event ends the wait, so the countdown is cancelled before the game
				// page opens.
				destroyTimer();
				startingGame();
			} else {
				HLog.w(TAG, "Game already started ...");
			}
			break;

		case finish:
			be = message.getData().getParcelable("args");

			handleFinishedGameReq(be.data);

			break;

		case invite:

			be = message.getData().getParcelable("args");
			if (be.isHM()) {
				Hangman hangman = JsonUtils.parseHangmanJS(be.data);

				// Stored before the checks below, so it is available for the accept message and
				// for startingGame.
				gameId = hangman.getGameId();

				HLog.i(TAG,
						"Hangman:" + hangman.toString() + " opponentId:" + hangman.opponentId + " appUserId:" + app.getUser_2().getId() + " playersCount:"
								+ playersCount);

				// An invite is accepted only on a single-player page and only when its opponent is
				// this user or 0; for example user id "42" matches an opponentId of 42. The same
				// event object is reused as the accept.
				if (playersCount == 1 && (Long.parseLong(app.getUser_2().getId()) == hangman.opponentId || hangman.opponentId == 0)) {
					be.event = Events.accept;
					be.data = JsonUtils.generateGameAcceptDecInviteJSON(gameId).toString();
					sendToChatService(be);
				} else {
					// Invites that do not match go to the superclass.
					super.handleMessage(message);
				}

			} else {
				super.handleMessage(message);
			}

			break;
		case status:
			be = message.getData().getParcelable("args");

			// Status events go to handleGameStatus with the partner, which is null in a one-player
			// game.
			if (be.isHM()) {
				handleGameStatus(be, pair);
			}

			break;
		case disconnect:
			// A lost connection only shows a short toast; the page stays open.
			socketError(getString(R.string.unexpected_error));

			break;
		default:
			super.handleMessage(message);
			break;
		}

		return true;
	}

	private void socketError(String error) {
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}

}
