/*
 * Runs the waiting screen for a two-player TTT game. On creation it either accepts a received
 * invite or sends an invite or anonymous find request through the chat service, then reacts to
 * socket events delivered to handleMessage. A start event parses the game info, shows the
 * opponent's rating fetched over HTTP and runs a countdown whose end opens PlayingTTTGamePage.
 * Finish, cancel, decline and disconnect events instead show a status and leave, with finish going
 * on to GamerWinPage. The flags backPressed, actionStopped, forceStoppedGame and
 * beginningStartingAct are shared by lifecycle callbacks and event handlers, and decide whether
 * leaving cancels the game on the server and whether the countdown may still open the game screen.
 */
package com.alvotra.classlife.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.entities.BaseEvent;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.GameReason;
import com.alvotra.classlife.entities.LifeServiceEntity;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.entities.RatingTypes;
import com.alvotra.classlife.entities.Reyting;
import com.alvotra.classlife.entities.TTTGameInfo;
import com.alvotra.classlife.fragments.reytings.ReytingFragment;
import com.alvotra.classlife.helpers.NetCallback;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events reach handleMessage as Messages whose what field is an Events ordinal. The receivers that
 * deliver them are registered in onCreate and unregistered in onDestroy.
 */
public class GameWaitingXOPage  extends BaseActivity{
	private static final String TAG = GameWaitingXOPage.class.getName();
	
	/**
	 * Starts at -888. The accept handler adopts the server's id while the field still holds that
	 * value. Cancel, decline and finish events are acted on only when their id equals this field.
	 */
	private long gameId = -888;
	private AlertDialog actDialog;
	/**
	 * Parsed from the start event and passed to the game screen. The finish handler compares its
	 * pairPlayerId with the winner, and falls back to the finish event's own info when no start
	 * arrived.
	 */
	private TTTGameInfo tttGInfo = null;
	//--------------------------------------FIELDS - - -- -- - -- -- -  - - - - - -- - - -- - - - - - - - - -- -- -- - - -- -- - -- - -- -  --
	private boolean needAcceptInvite = false;
	/**
	 * While true, onPause sends no cancel and onBackPressed skips the quit dialog. It is set by a
	 * confirmed quit, by the countdown end and by cancel or decline events, and is cleared in
	 * onResume.
	 */
	private boolean backPressed = false;
	/**
	 * Set in onPause and on errorData. Once true, onBackPressed skips cancelGame, auth events no
	 * longer resend the invite, and onResume shows the lost-game alert.
	 */
	private boolean actionStopped = false;
	private boolean isAnonymGamer = false;
	/**
	 * Once true, openGameScreen does nothing. It is cleared again in onResume.
	 */
	private boolean forceStoppedGame = false;
	/**
	 * Set by the start event and cleared in onResume. Only while it is true does the back key ask
	 * for confirmation.
	 */
	private boolean gameStarted = false;
	/**
	 * Set once {@link #openGameScreen()} starts opening the game screen.
	 */
	private boolean beginningStartingAct = false;
	/**
	 * Holds the delayed finish posted by safeBack, so destroyGameStopHandler and openGameScreen
	 * can remove it before it fires.
	 */
	private Handler gameStopHandler;
	private Master pair;
	//-----------------------------------------REFA - - - - - - -- - - - - - - - -- - - - - - - - -- -
	private ClassmateApplication app;
	//------------------------------------UI - - -- - - -- - -- - - -- - - - - -- -- - - - - - -- - - -- -- - - -- - - -- -- - -
	private FontableTextView gameStatusTitle;
	private ImageView owlImageView;
	private ImageView waitingProgressBar;
	private FontableTextView startUpStatusTitle;
	private FontableTextView startUpStatusValue;
	//----------------->>>>>>
	private View waitingBarblock;
	//----------------->>>>>>
	private LinearLayout startGameBlock;
	//--------------------------->>>>>
	private View pairInformationBlock;
	private ImageView pairAvatarImgView;
	private ImageView pairOnlineLeft;
	
	private FontableTextView pairNameTV;
	private TextView pairClassNameTitleTV;
	private TextView pairClassNameValTV;
	private TextView gamersBallTitleTV;
	private TextView gamersBallValTV;
	
	
	/**
	 * Created by startingGame, then cancelled and cleared by forceStopGame.
	 */
	private CountDownTimer cDownTimer;
	/**
	 * Set to 2 in onCreate and not reassigned in this class. It is sent in the find payload and
	 * forwarded to the next screens.
	 */
	private int playersCount;
	/**
	 * Pending rating request of the pair, cancelled in {@link #onStop()}.
	 */
	private RequestHandle req;
	//----------------------------------OVERRIDE ---- ---- - - - - - - - - - ---- -- -- - -- -- -
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_waiting_xo_page);
		// The receivers are registered before any invite or accept is sent, so the replies can
		// reach handleMessage.
		registerGameReceiver();
		registerBaseActivityReceiver();
		app = (ClassmateApplication) getApplication();

		app.buildActionBar(this, true, false);

		playersCount = 2;

		// The gameId default matches the field's initial value, so an inviter that has no id yet
		// still passes the accept handler's check.
		pair = getIntent().getParcelableExtra("master");
		isAnonymGamer = getIntent().getBooleanExtra("isAnonymGamer", false);
		gameId = getIntent().getLongExtra("gameId", -888L);
		gameOrder = getIntent().getIntExtra("gameOrder", 1);

		if (isAnonymGamer) {
			getSupportActionBar().setTitle(getString(R.string.battle_title));
		} else {
			getSupportActionBar().setTitle(getString(R.string.two_gamers2_text));
		}

		HLog.d(TAG, "PlayersCount:" + playersCount + " gameOrder:" + gameOrder
				+ " gameId:" + gameId + " isAnonymGamer : " + isAnonymGamer);

		//========================================================================
		gameStatusTitle = (FontableTextView) findViewById(R.id.gameStatusTitle);
		gameStatusTitle.setMBrody();

		owlImageView = (ImageView) findViewById(R.id.owlImageView);
		waitingProgressBar = (ImageView) findViewById(R.id.watingProgressIcon);

		waitingBarblock = (View) findViewById(R.id.waitingBarblock);

		pairInformationBlock = (View) findViewById(R.id.informationBlock);

		pairAvatarImgView = (ImageView) findViewById(R.id.pairAvatarImgView);
		pairOnlineLeft = (ImageView) findViewById(R.id.userOnlineLeft);
		pairNameTV = (FontableTextView) findViewById(R.id.pairNameTV);
		pairNameTV.setMBrody();
		pairClassNameTitleTV = (TextView) findViewById(R.id.pairClassNameTitleTV);
		pairClassNameValTV = (TextView) findViewById(R.id.pairClassNameValTV);
		gamersBallTitleTV = (TextView) findViewById(R.id.gamersBallTitleTV);
		gamersBallValTV = (TextView) findViewById(R.id.gamersBallValTV);
		
		startGameBlock = (LinearLayout) findViewById(R.id.startGameBlock);
		//------------------Start Up Status
		startUpStatusTitle = (FontableTextView) findViewById(R.id.startUpStatusTitle);
		startUpStatusTitle.setMBrody();
		startUpStatusValue = (FontableTextView) findViewById(R.id.startUpStatusValue);
		startUpStatusValue.setMBrody();
		//========================================================================

		showWaitingUI();
		// The "accept" extra means this user accepts a received game invite.
		needAcceptInvite = getIntent().getBooleanExtra("accept",
				needAcceptInvite);
		// If we accepter of the Game Invite.
		if (needAcceptInvite) {
			// The status title stays hidden until inviteMsgHandle shows a result. acceptInvite
			// answers with the gameId taken from the intent.
			gameStatusTitle.setVisibility(View.INVISIBLE);
			acceptInvite();
			if (!isAnonymGamer) {
				if (playersCount == 2) {
					Amplitude.getInstance().logEvent(
							"acceptDvaIgrokaKrestiki183");
				}
			}
		} else {
			// Inviting side: an anonymous player sends a find request and shows the searching
			// text, while a known pair gets a direct invite.
			HLog.d(TAG, "Sending Game Invite ....");
			if (isAnonymGamer) {
				gameStatusTitle.setText(getString(R.string.find_match_));
			} else {
				if (playersCount == 2) {
					Amplitude.getInstance().logEvent(
							"inviteDvaIgrokaKrestiki182");
				}
			}
			sendInviteToPair();
		}
		
		// A known pair's rating can load at once. An anonymous opponent is known only after the
		// start event, which loads it there instead.
		if (!isAnonymGamer && playersCount == 2) {
			loadUserReyInClass();
		}
	}

	/**
	 * Requests the pair's statistics with the pair id and the user's token. On success with no
	 * "errors" object, the first element of the "data" array is parsed into a Reyting and shown,
	 * unless the activity has stopped meanwhile. The handle goes into req so onStop can cancel it,
	 * and failures are only logged.
	 */
	void loadUserReyInClass() {
		String url = String.format("%s/api/%s/statistics/%s?token=%s",
				"http://games.server.example", "TTT", pair.getId(), app.getUser_2().getUserToken());

		HLog.i(TAG, "GET user rating req for user: " + pair.getId());
		req = app.getHttpClient().get(this, url, new JsonRespHandler() {

			@Override
			public void onFail(int statusCode, String error){
				HLog.e(TAG, "GET user rating req FAIL:" + error);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsObj) {
				HLog.i(TAG, "GET user rating resp: " + jsObj);
				JSONObject errorsObj = jsObj.optJSONObject("errors");
				if (errorsObj == null) {
					JSONArray ratings = jsObj.optJSONArray("data");
					if (ratings != null && ratings.length() > 0 && !isActivityStopped) {
						showPairInformationBlock(JsonUtils.parseTwoGamerReytingJson(ratings.optJSONObject(0)));
					}
				} else {
					HLog.w(TAG, "GET user rating errorsObj:"+errorsObj);
				}
			}
		});
	}

	/**
	 * Fills the name, the avatar (photo URL plus the "~small" suffix) and two rows. For an
	 * anonymous opponent, rating 120 with position 3 shows "120 (3 место)", while position 0 shows
	 * just "120". For a known pair, the place row appears only for a positive position, and the
	 * points row shows the plain rating. The block becomes visible in both cases.
	 */
	protected void showPairInformationBlock(Reyting gameRating) {
		HLog.i(TAG, "showPairInformationBlock : " + gameRating);

		pairNameTV.setText(pair.name);

		app.imageLoader.displayImage(pair.getPhoto() + "~small", pairAvatarImgView,
				GeneralUtils.getDefaultUserDispOpt());

		if (isAnonymGamer) {
			pairClassNameValTV.setText(gameRating.klassName);
			if (gameRating.position == 0) {
				gamersBallValTV.setText(String.format("%d", gameRating.rating));
			} else {
				gamersBallValTV.setText(String.format("%d (%d место)", gameRating.rating, gameRating.position));
			}
			pairClassNameTitleTV.setVisibility(View.VISIBLE);
			pairClassNameValTV.setVisibility(View.VISIBLE);
		} else {
			if (playersCount == 2) {
				if (gameRating.position > 0) {
					pairClassNameTitleTV.setText(R.string.two_gamers2_text_dots);
					pairClassNameValTV.setText(String.format("%d место", gameRating.position));

					pairClassNameTitleTV.setVisibility(View.VISIBLE);
					pairClassNameValTV.setVisibility(View.VISIBLE);
				} else {
					pairClassNameTitleTV.setVisibility(View.GONE);
					pairClassNameValTV.setVisibility(View.GONE);
				}

				gamersBallTitleTV.setText(R.string.reyting_balls_text);
				gamersBallValTV.setText(Integer.toString(gameRating.rating));
			}
		}
		gamersBallValTV.setVisibility(View.VISIBLE);
		pairInformationBlock.setVisibility(View.VISIBLE);
	}

	/**
	 * Leaving after a start needs confirmation. Yes stops the countdown, sets backPressed and
	 * re-enters this method, which then takes the leaving branch.
	 */
	@Override
	public void onBackPressed() {
		HLog.d(TAG, "GameId:" + gameId + " actionStopped:" + actionStopped);
		if (!backPressed && gameStarted) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(getString(R.string.tictactoe_title));
			b.setMessage(getString(R.string.game_quit_warning));
			b.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The countdown is stopped first so it cannot open the game screen
							// while the screen is closing.
							forceStopGame();
							backPressed = true;
							onBackPressed();
						}
					});
			b.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			actDialog = b.create();
			actDialog.show();
		} else {

			// The analytics events are logged only when gameOrder is 2.
			if (gameOrder == 2) {
				if (isAnonymGamer) {
					Amplitude.getInstance().logEvent("nazadBitvaClassovKrestiki177");
				} else {
					if (playersCount == 2 && !needAcceptInvite) {
						Amplitude.getInstance().logEvent("NazadIzStatusaDvaIgrokaXO221");
					}
				}
			}

			// A pending delayed finish is removed so it cannot call finish a second time.
			destroyGameStopHandler();
			// onPause already sent a cancel when actionStopped is true, so the game is cancelled
			// here only otherwise.
			if (!actionStopped) {
				cancelGame(BaseEvent.TTT(), gameId);
			}
			super.onBackPressed();

			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			finish();
		}
	}

	/**
	 * Called from openGameScreen, so a quit confirmation still showing is closed before the game
	 * screen opens.
	 */
	private void dismissExistingDialog() {
		if (actDialog != null && actDialog.isShowing()) {
			actDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Per-visit flags are reset, so a return to this screen starts without a pending
		// confirmation or forced stop.
		backPressed = false;
		gameStarted = false;
		forceStoppedGame = false;
		beginningStartingAct = false;
		setAccessToGame(false);
		// The game was left while the activity was paused.
		if (actionStopped) {
			showBlockAlert(getString(R.string.gamer_lose_self));
		}

	}

	/**
	 * OK runs the same leaving path as the back key, including its server cancel check.
	 */
	private void showBlockAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setTitle(getString(R.string.tictactoe_title));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				GameWaitingXOPage.this.onBackPressed();
				dialog.dismiss();
			}
		});

		builder.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen by any route other than a confirmed exit cancels the game on the
		// server. The countdown end sets backPressed first, so opening the game screen does not
		// cancel.
		if (!backPressed) {
			cancelGame(BaseEvent.TTT(), gameId);
		}

		// This stops a later back press from cancelling again and makes onResume show the
		// lost-game alert.
		actionStopped = true;
	}

	@Override
	protected void onStop() {
		// The countdown is stopped so it cannot open the game screen in the background, and the
		// pending rating request is dropped.
		forceStopGame();
		if (req != null) {
			req.cancel(true);
			req = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver();
		unRegisterGameReceiver();

		destroyGameStopHandler();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The home arrow goes through onBackPressed, so it gets the same confirmation and cancel
		// handling.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// onRestoreInstanceState runs after onCreate, so the two values restored there replace the
		// ones onCreate read from the intent.
		outState.putBoolean("isAnonymGamer", isAnonymGamer);
		outState.putBoolean("needAcceptInvite", needAcceptInvite);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		isAnonymGamer = savedInstanceState.getBoolean("isAnonymGamer", false);
		needAcceptInvite = savedInstanceState.getBoolean("needAcceptInvite",
				false);
	}

	@Override
	public boolean handleMessage(Message message) {
		// A what value outside the Events range throws here. Each case reads "args" from the data
		// bundle, either as a JSON string or as a parcelled BaseEvent.
		Events mEvent = Events.values()[message.what];
		HLog.d(TAG,
				new StringBuilder("Received event:").append(mEvent)
						.append(" msg:").append(message.getData()).toString());
		//------------------------------------------------------------------------
		switch (mEvent) {
		// args is a JSON array of online user ids. With ["12","40"] and pair id "40", the match
		// (ignoring case) shows the pair's online marker, and an array with no match hides it.
		case currentUsers:
			final String args = message.getData().getString("args");
			HLog.e(TAG,
					new StringBuilder(
							"GamersListPageAct_CurrentUsers args: ")
							.append(args).toString());

			if (pair != null) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							JSONArray dataJSArr = new JSONArray(args);
							if (dataJSArr != null) {
								for (int i = 0; i < dataJSArr.length(); i++) {
									if (pair.getId().equalsIgnoreCase(
											dataJSArr.getString(i))) {
										pairOnlineLeft.setVisibility(View.VISIBLE);
										return;
									}
								}
								pairOnlineLeft.setVisibility(View.INVISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}

			break;
		case errorData:
			// Marking the action stopped means the OK button's back path skips the server cancel.
			actionStopped = true;
			showBlockAlert(getString(R.string.pair_cant_play));
			break;
		// After a re-authentication the invite is sent again, unless the game was already stopped.
		case auth:
			if (!actionStopped) {
				HLog.d(TAG, "AFTER_AUTHED_Sending Game Invite ....");
				sendInviteToPair();
			}
			break;
		// Another login logs the user out. A kick acts only when the kicked id is the current
		// user's own.
		case service:
			try {
				String msgString = message.getData().getString("args");
				LifeServiceEntity lfe = JsonUtils
						.parseLifeServiceJson(new JSONObject(msgString));
				if (lfe.isAnotherLogin()) {
					appClassLife.logOutUser(this, true);
				} else if (lfe.isKickUser()) {
					if (appClassLife.getUser_2().getId()
							.equals(lfe.getUserIdData())) {
						leaveClassAction(appClassLife, true);
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			break;
		// Only logs the result. A missing "success" key counts as success because the default is
		// 1.
		case find:
			BaseEvent be = message.getData().getParcelable("args");

			if (be.isTTT()) {
				try {
					JSONObject findJS = new JSONObject(be.data);
					boolean status = findJS.optInt("success", 1) == 1;
					HLog.i(TAG, "FIND_SUCCESS:" + status);

				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}

			break;
		// Hides the spinner, parses the game info, adopts the server's pair and game id, shows the
		// pair's rating, then starts the countdown to the game screen.
		case start:
			gameStarted = true;
			be = message.getData().getParcelable("args");
			if (be.isTTT()) {
				try {
					hideWaitingUI();
					/*
					 * This TTTGameInfo is passed to PlayingTTTGamePage and is
					 * also used when the finish event arrives.
					 */
					tttGInfo = JsonUtils.parseTTTGameInfo(new JSONObject(
							be.data), Integer.parseInt(app.getUser_2().getId()));
					HLog.i(TAG, "StartGame TTTGameInfo:" + tttGInfo);

					// This is where an anonymous find learns its opponent, because the pair and
					// game id are taken from the start data.
					pair = tttGInfo.pair;
					gameId = tttGInfo.id;

					inviteMsgHandle(GameInviteStatus.ACCEPTED);

					if (playersCount == 2 && !needAcceptInvite) {
						if (!isAnonymGamer) {
							Amplitude.getInstance().logEvent("startIzStatusaDvaIgrokaXO219");
						}
					}
					if (!isAnonymGamer && playersCount == 2) {
						loadUserReyInClass();
					} else {
						// An anonymous opponent's world rating comes from the battle rating
						// endpoint, keyed by the event module, token, rating type and pair id. The
						// first element of data.ratings is shown.
						String url = String
								.format("http://games.server.example/api/%1$s/battle_rating?token=%2$s&ratingType=%3$s&userId=%4$s",
										be.module, app.getUser_2()
												.getUserToken(), RatingTypes.userInWorld.name(),
										pair.getId());
						HLog.d(TAG, "Get Top PAIR reyting userId:" + pair.getId());
						req = app.getHttpClient().get(this, url,
								new JsonRespHandler() {

									@Override
									public void onSuccess(int statusCode, Header[] headers,
														  JSONObject jsObj) {
										HLog.i(TAG, "Get Top PAIR reyting url resp: " + jsObj);
										JSONObject errorsObj = jsObj.optJSONObject("errors");
										if (errorsObj == null && jsObj.optJSONObject("data") != null) {
											JSONArray ratingObjs = jsObj.optJSONObject("data").optJSONArray("ratings");

											if (ratingObjs != null && ratingObjs.length() > 0) {
												showPairInformationBlock(JsonUtils.parseTwoGamerReytingJson(ratingObjs.optJSONObject(0)));
											} else {
												HLog.w(TAG, "Get Top PAIR resp is empty ......");
											}
										} else {
											HLog.w(TAG, "Get Top PAIR errorsObj:" + errorsObj);
										}
									}
								});
					}

					// Set once the game starts. When fired, it finishes this screen with the
					// back-slide animation.
					destroySelfCallback = new NetCallback() {
						@Override
						public void fire(String res) {
							HLog.d(TAG, "" + res);
							finish();
							overridePendingTransition(R.anim.slide_in_left,
									R.anim.slide_out_right);
						}
					};

					// startDelay is in seconds and sets the countdown length.
					startingGame(tttGInfo.startDelay);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// This line is outside the try, so it runs even when parsing the start data
				// failed.
				ReytingFragment.lastGameOrder = 2;
			}
			break;
		case finish:
			be = message.getData().getParcelable("args");
			// Finish events for another game id are ignored, and so are events that fail to parse.
			if (be.isTTT()) {
				long myUserId = Long.parseLong(app.getUser_2().getId());
				try {
					TTTGameInfo gInfo = JsonUtils.parseTTTGameInfo(
							new JSONObject(be.data), myUserId);
					HLog.d(TAG,"CurrGameId:"+gameId+" receivedGameInfo:"+gInfo);
					// Если это ошибка и не соответствует текущей игре не чего
					// не делаем.
					if (gInfo.id == gameId) {
						// When a finish arrives before any start, the finish info also serves as
						// this side's game info.
						if (tttGInfo == null) {
							tttGInfo = gInfo;
						}

						// Stores a finish Message carrying this event's data in
						// PlayingTTTGamePage's static field.
						PlayingTTTGamePage.unfortanlyFinishedMsg = new Message();
						PlayingTTTGamePage.unfortanlyFinishedMsg.what = Events.finish
								.ordinal();
						PlayingTTTGamePage.unfortanlyFinishedMsg
								.setData(message.getData());

						inviteMsgHandle(GameInviteStatus.NOT_WANTED);

						if (!beginningStartingAct) {
							/*
							 * it can be called earlier , then invoked
							 * openGameScreen in [startingGame] method
							 */
							forceStopGame();
						}

						Intent i = new Intent(this, GamerWinPage.class);

						// Any winner value other than the pair's player id counts as a win. For
						// example, winner 7 with pairPlayerId 9 gives true.
						i.putExtra(
								"win",
								gInfo.winner != tttGInfo.pairPlayerId ? true
										: false);
						i.putExtra("playersCount", playersCount);
						i.putExtra("isAnonymGamer", isAnonymGamer);
						i.putExtra("gameOrder", gameOrder);
						
						// Both ratings are forwarded only when both are present.
						if (gInfo != null && gInfo.winnerRating != null && gInfo.looserRating != null) {
							i.putExtra("winnerRating", gInfo.winnerRating);
							i.putExtra("looserRating", gInfo.looserRating);
						}

						GameReason reasonEnum = GameReason.values()[gInfo.reason];

						// CANCELED and DROPPED share one text. COMPLETED and FAILED name the
						// winner. TIMEDOUT says the non-winning side timed out, and NONE gives the
						// generic error.
						if (playersCount > 1) {
							String reason = null;
							switch (reasonEnum) {
							case CANCELED:
								reason = getString(R.string.gamer_win_canceled);
								break;
							case COMPLETED:
								reason = gInfo.winner != tttGInfo.pairPlayerId ? getString(R.string.you_win_xo)
										: getString(R.string.pair_win_xo);
								break;
							case DROPPED:
								reason = getString(R.string.gamer_win_canceled);
								break;
							case TIMEDOUT:
								reason = gInfo.winner != tttGInfo.pairPlayerId ? getString(R.string.pair_havegot_timeout)
										: getString(R.string.you_havegot_timeout);
								break;
							case FAILED:
								reason = gInfo.winner != tttGInfo.pairPlayerId ? getString(R.string.you_win_xo)
										: getString(R.string.pair_win_xo);
								break;
							case NONE:
								reason = getString(R.string.unexpected_error);
							default:
								break;
							}
							i.putExtra("reason", reason);
							i.putExtra("master", pair);

							HLog.i(TAG, "tttGameInfo:" + tttGInfo + " gInfo:"
									+ gInfo + " reasonEnum:" + reasonEnum
									+ " playerCount:" + playersCount);
						}
						startActivity(i);
						overridePendingTransition(R.anim.slide_in_right,
								R.anim.slide_out_left);
						finish();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (NullPointerException e1) {
					e1.printStackTrace();
				}
			}
			break;
		// For this game's id: the forced stop blocks the countdown, backPressed keeps onPause from
		// sending its own cancel, and safeBack leaves after a delay. Other ids are only logged.
		case cancel:
			be = message.getData().getParcelable("args");
			try {
				final JSONObject accObj = new JSONObject(be.data);
				if (be.isTTT() && gameId == accObj.getLong("gameId")) {
					forceStoppedGame = true;
					inviteMsgHandle(GameInviteStatus.CANCELED);
					backPressed = true;
					safeBack();
				} else {
					HLog.e(TAG, "UN_EXPECTED_CANCELED_GAME_ID:" + accObj);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			break;
		// Same handling as cancel. Additionally, the inviting side logs an analytics event.
		case decline:
			if (playersCount == 2 && !needAcceptInvite) {
				//Для определения того что игрок отменил игру до начала игры используется этот код:
				Amplitude.getInstance().logEvent("declinedIzStatusaDvaIgrokaXO220");
			}
			be = message.getData().getParcelable("args");
			try {
				final JSONObject accObj = new JSONObject(be.data);
				if (be.isTTT() && gameId == accObj.getLong("gameId")) {
					forceStoppedGame = true;
					inviteMsgHandle(GameInviteStatus.CANCELED);
					backPressed = true;
					safeBack();
				} else {
					HLog.e(TAG, "UN_EXPECTED_CANCELED_GAME_ID:" + accObj);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			break;
		// An invite whose sender_id is the current user's own id supplies the id of the game this
		// user created. A missing id becomes -1.
		case invite:
			be = message.getData().getParcelable("args");
			if (be.isTTT()) {
				try {
					JSONObject invJs = new JSONObject(be.data);
					if (invJs.optString("sender_id", "").equalsIgnoreCase(
							appClassLife.getUser_2().getId())) {
						gameId = invJs.getJSONObject("game").optLong("id", -1);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (NullPointerException e1) {
					e1.printStackTrace();
				}
			}
			break;
		case accept:
			be = message.getData().getParcelable("args");
			if (be.isTTT()) {
				try {
					JSONObject accObj = new JSONObject(be.data);
					long recevGameId = accObj.getLong("gameId");

					// The id is adopted when none is known yet or when it matches. Accepts for
					// other games are ignored.
					if (gameId == -888 || gameId == recevGameId) {
						gameId = recevGameId;
						inviteMsgHandle(GameInviteStatus.ACCEPTED);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		// A lost connection shows the generic error and leaves through safeBack.
		case disconnect:
			socketError(getString(R.string.unexpected_error));
			break;			
		default:
			super.handleMessage(message);
			 break;
		}

		return true;
	}

	/**
	 * The message stays visible until safeBack's delayed finish.
	 */
	private void socketError(String error) {
		gameStatusTitle.setVisibility(View.VISIBLE);
		gameStatusTitle.setText(error);
		safeBack();
	}

	/**
	 * Replaces the spinner with the status title and an owl image. ACCEPTED uses the happy owl,
	 * while CANCELED and NOT_WANTED use the plain one.
	 */
	private void inviteMsgHandle(GameInviteStatus status) {
		gameStatusTitle.setVisibility(View.VISIBLE);
		waitingProgressBar.setVisibility(View.INVISIBLE);
		switch (status) {
		case ACCEPTED:
			gameStatusTitle.setText(getString(R.string.game_pair_accepted_invitations));
			owlImageView.setImageResource(R.drawable.owl_happy_small_80);
			owlImageView.setVisibility(View.VISIBLE);
			break;
		case CANCELED:
			gameStatusTitle.setText(getString(R.string.game_pair_canceled_invitations));
			owlImageView.setImageResource(R.drawable.owl_small_80);
			owlImageView.setVisibility(View.VISIBLE);
			break;
		case NOT_WANTED:
			gameStatusTitle.setText(getString(R.string.game_unexpected_canceled));
			owlImageView.setImageResource(R.drawable.owl_small_80);
			owlImageView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing once openGameScreen has begun, since that path finishes the screen itself.
	 * Otherwise it stops the countdown and finishes after 1000 ms, leaving the status text on
	 * screen for one second.
	 */
	private void safeBack() {
		if (!beginningStartingAct) {
			forceStopGame();
			gameStopHandler = new Handler();
			gameStopHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					finish();
					GameWaitingXOPage.this.overridePendingTransition(
							R.anim.slide_in_left, R.anim.slide_out_right);
				}
			}, 1000);
		}
	}

	/**
	 * The timer runs (timeSec + 1) * 1000 ms and ticks every second. With timeSec 3 it runs 4000
	 * ms, and integer division shows 3 when 3999 ms remain.
	 */
	private void startingGame(int timeSec) {
		startGameBlock.setVisibility(View.VISIBLE);

		cDownTimer = new CountDownTimer((timeSec + 1) * 1000, 1000) {

			public void onTick(long millisUntilFinished) {
				int seconds = (int) (millisUntilFinished / 1000);
				startUpStatusValue.setText(Integer.toString(seconds));
			}

			public void onFinish() {
				// Set before opening so the onPause that follows does not cancel the game on the
				// server.
				backPressed = true;
				openGameScreen();
			}
		};
		cDownTimer.start();
	}

	/**
	 * Besides cancelling the timer, the flag stops a countdown end that is already queued from
	 * opening the game screen.
	 */
	private void forceStopGame() {
		forceStoppedGame = true;
		if (cDownTimer != null) {
			cDownTimer.cancel();
			cDownTimer = null;
		}
	}

	/**
	 * Skipped after a forced stop. beginningStartingAct makes later finish events and safeBack
	 * leave this screen alone. Any pending delayed finish is removed before finish is called.
	 */
	private void openGameScreen() {
		if (!forceStoppedGame) {
			dismissExistingDialog();
			beginningStartingAct = true;
			try {
				// gameOrder is set to 2 before it is put into the intent, so the game screen
				// receives 2.
				gameOrder = 2;
				Intent i = new Intent(this, PlayingTTTGamePage.class);
				i.putExtra("tttGameInfo", tttGInfo);
				i.putExtra("gameOrder", gameOrder);
				i.putExtra("playersCount", playersCount);
				i.putExtra("master", pair);
				i.putExtra("gameId", gameId);
				i.putExtra("isAnonymGamer", isAnonymGamer);

				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);

				if (gameStopHandler != null) {
					gameStopHandler.removeCallbacksAndMessages(null);
					gameStopHandler = null;
				}
				finish();
			} catch (NullPointerException nullE) {
				nullE.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called from onBackPressed and onDestroy, so the delayed finish cannot run after the screen
	 * has left.
	 */
	private void destroyGameStopHandler() {
		if (gameStopHandler != null) {
			gameStopHandler.removeCallbacksAndMessages(null);
			gameStopHandler = null;
		}
	}

	/**
	 * Sends an accept event built from the gameId the intent supplied.
	 */
	private void acceptInvite() {
		BaseEvent be = BaseEvent.TTT();
		be.event = Events.accept;
		be.data = JsonUtils.generateAcceptDecTTTGameInviteJSON(gameId)
				.toString();
		sendToChatService(be);
	}

	/*
	 * Start point of the Game: sends a find or invite event to the ChatService.
	 */
	private void sendInviteToPair() {
		HLog.i(TAG, "isAnonymGamer:"
				+ getIntent().getBooleanExtra("isAnonymGamer", false)
				+ " playersCount:" + playersCount);
		try {
			BaseEvent be = BaseEvent.TTT();
			// An anonymous player sends a find event with the payload {"playersCount":2}, while a
			// known pair gets an invite addressed to pair.id.
			if (isAnonymGamer) {

				JSONObject plObj = new JSONObject();

				plObj.put("playersCount", playersCount);

				be.event = Events.find;
				be.data = plObj.toString();
			} else {
				be.event = Events.invite;
				be.data = JsonUtils.generateTTTGameInviteJSON(playersCount, pair.id).toString();
			}

			sendToChatService(be);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	void showWaitingUI() {
		waitingBarblock.setVisibility(View.VISIBLE);

		Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		// A repeat count of -1 equals Animation.INFINITE, so the spinner turns until hideWaitingUI
		// clears it.
		rotation.setRepeatCount(-1);
		waitingProgressBar.startAnimation(rotation);
	}

	void hideWaitingUI() {
		waitingBarblock.setVisibility(View.GONE);

		// Both calls are made so no animation stays attached to the spinner view.
		waitingProgressBar.clearAnimation();
		waitingProgressBar.setAnimation(null);
	}

	/**
	 * Selects the status text and owl image in inviteMsgHandle.
	 */
	private enum GameInviteStatus {
		ACCEPTED, CANCELED, NOT_WANTED
	}

}
