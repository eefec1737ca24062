/*
 * Runs the waiting screen between picking an opponent and playing a two-player game. onCreate
 * reads the intent extras, then either accepts an incoming invite or sends an invite (or, for
 * anonymous play, a find request) through sendToChatService; for gameOrder 1 with a known opponent
 * it also fetches and shows that opponent's rating. Socket events arrive in handleMessage: accept,
 * decline and cancel update the status text; start runs a six-second countdown that opens the game
 * screen; finish jumps to GamerWinPage. The flags backPressed, actionStopped, forceStoppedGame and
 * beginningStartingAct are shared by the lifecycle callbacks, dialogs, timer and events, and
 * decide whether a cancel is sent and whether the game screen may still open.
 */
package com.alvotra.classlife.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.BaseEvent;
import com.alvotra.classlife.entities.Category;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.Hangman;
import com.alvotra.classlife.entities.HangmanAnonym;
import com.alvotra.classlife.entities.LifeServiceEntity;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.entities.RatingTypes;
import com.alvotra.classlife.entities.Reyting;
import com.alvotra.classlife.entities.TTTGameInfo;
import com.alvotra.classlife.fragments.reytings.ReytingFragment;
import com.alvotra.classlife.helpers.CommonHttpService;
import com.alvotra.classlife.helpers.NetCallback;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameWaitingPage extends BaseActivity
{

	private static final String TAG = GameWaitingPage.class.getName();
	
	// set when the game screen is being opened
	private boolean beginningStartingAct = false;
	
	private ClassmateApplication app;
	/**
	 * Set to 2 in onCreate and not reassigned here, so the playersCount == 2 and playersCount > 1
	 * branches hold for each instance.
	 */
	private int playersCount;
	private Master pair;
	
	/**
	 * Stays -1 until the intent or an anonymous start event supplies it; updateGameLevel shows
	 * level 1 for any value up to 1, including -1.
	 */
	private int difficulty = -1;
	private Category gameCategory = null;
	/**
	 * -888 means the game id is not known yet; while it holds, accept and finish events are taken
	 * for any id.
	 */
	private long gameId = -888;
	private TTTGameInfo tttGInfo = null;
	
	private ProgressBar waitingProgressBar;
	private TextView gameStatusTitle;
	private ImageView owlImageView;
	private ImageView pairAvatarImgView;
	private TextView pairNameTV;
	private TextView pairClassNameTitleTV;
	private TextView pairClassNameValTV;
	private TextView gamersBallTitleTV;
	private TextView gamersBallValTV;
	private View pairInformationBlock;
	
	/**
	 * Kept so onStop can cancel a rating request that is still in flight.
	 */
	private RequestHandle req;
	
	/**
	 * Created by safeBack for its delayed finish; openGameScreen and destroyGameStopHandler remove
	 * its callbacks so that finish cannot fire later.
	 */
	private Handler gameStopHandler;
	/**
	 * True once the screen is being left on purpose (back path or countdown end); onStop sends a
	 * cancel only while it is false.
	 */
	private boolean backPressed = false;
	
	/**
	 * Marks that this side has ended the game (onStop, errorData, quit dialog); it stops auth from
	 * resending the invite, keeps onBackPressed from sending a second cancel, and makes onResume
	 * show the lost-game alert.
	 */
	private boolean actionStopped = false;
	private boolean isAnonymGamer = false;
	
	private TextView gameLevelValue;
	private TextView categoryLevelValue;
	
	private TextView startUpStatusTitle;
	private LinearLayout startUpStatBottom;
	private TextView startUpStatusSubTitle1; 
	private TextView startUpStatusSubTitle2;
	private CountDownTimer cDownTimer;
	/**
	 * When true, openGameScreen does nothing, so a countdown that still finishes cannot open the
	 * game.
	 */
	private boolean forceStoppedGame = false;
	/**
	 * Set by a start event; from then on the back key asks for confirmation instead of leaving at
	 * once.
	 */
	private boolean gameStarted = false;
	
	private BroadcastReceiver updateCatsReceiver;
	/**
	 * Category list delivered by the broadcast, used to turn a category id into a name.
	 */
	private ArrayList<Category> themesNames;
	private String hangmanSentence;
	
	/**
	 * True when this screen was opened to answer someone else's invite rather than send one.
	 */
	private boolean needAcceptInvite = false;
	private ImageView pairOnlineLeft;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_waiting_new_page);
		
		if(getIntent() != null){
			// The extra holds an ordinal of ComingFrom; a missing extra gives 0, the first
			// constant, and a number past the last constant would throw.
			ComingFrom comF = ComingFrom.values()[getIntent().getIntExtra("comingFrom", 0)];
			if(comF == ComingFrom.GAMER_WIN_PAGE)
				closeGameActivities();
		}
		
		// Paired with the unregister calls in onDestroy.
		registerGameReceiver();
		registerBaseActivityReceiver();
		
		app = (ClassmateApplication)getApplication();
		playersCount = 2;
		pair = (Master)getIntent().getParcelableExtra("master");
		isAnonymGamer = getIntent().getBooleanExtra("isAnonymGamer", false);
		gameId = getIntent().getLongExtra("gameId", -888);
		// gameOrder defaults to 1; 2 switches the action bar title to tic-tac-toe.
		gameOrder = getIntent().getIntExtra("gameOrder", 1);
		if(gameOrder == 2)
			getSupportActionBar().setTitle(getString(R.string.tictactoe_title));
		
		difficulty = getIntent().getIntExtra("difficulty", -1);
		gameLevelValue = (TextView)findViewById(R.id.gameLevelValue);
		
		gameCategory = (Category)getIntent().getParcelableExtra("gameCategory");
		categoryLevelValue = (TextView)findViewById(R.id.categoryLevelValue);
		
		HLog.i(TAG, "GAME_ORDER:" + gameOrder + " difficulty:" + difficulty + " gameCategory:" + gameCategory);
		HLog.i(TAG, "PLAYER_SCOUNT:" + playersCount + " isAnonymGamer:" + isAnonymGamer);
		// An anonymous game learns its difficulty and category only from the start event, so those
		// labels are filled in there.
		if(!isAnonymGamer){
			updateGameLevel();
			updateCategory();
		}
		
		// Each broadcast replaces the category list and reruns updateCategory, so a category known
		// only by id gets its name once the list arrives.
		updateCatsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive (Context context, Intent intent) {
				if(intent != null){
					themesNames = intent.getParcelableArrayListExtra("categories");
					updateCategory();
				}
			}
		};
		
		CommonHttpService.getInstance().regMeToUpdateGameCategories(this, updateCatsReceiver);
		CommonHttpService.getInstance().updateCategoryItems(app, true, true);
		// A fresh instance has null here; the empty string keeps openGameScreen's null check from
		// sending a hangman game to the tic-tac-toe screen.
		if(hangmanSentence == null)
			hangmanSentence = "";
		
		gameStatusTitle = (TextView)findViewById(R.id.gameStatusTitle);
		owlImageView = (ImageView)findViewById(R.id.owlImageView);
		waitingProgressBar = (ProgressBar)findViewById(R.id.owlProgressBar);
		
		pairInformationBlock = (View)findViewById(R.id.pairInformationBlock);
		pairAvatarImgView = (ImageView)findViewById(R.id.pairAvatarImgView);
		pairOnlineLeft = (ImageView)findViewById(R.id.userOnlineLeft);
		pairClassNameTitleTV = (TextView)findViewById(R.id.pairClassNameTitleTV);
		pairClassNameValTV = (TextView)findViewById(R.id.pairClassNameValTV);
		gamersBallTitleTV = (TextView)findViewById(R.id.gamersBallTitleTV);
		gamersBallValTV = (TextView)findViewById(R.id.gamersBallValTV);
		gameStatusTitle = (TextView)findViewById(R.id.gameStatusTitle);
		pairNameTV = (TextView)findViewById(R.id.pairNameTV);
		
		startUpStatusTitle = (TextView)findViewById(R.id.startUpStatusTitle);
		startUpStatBottom = (LinearLayout)findViewById(R.id.startUpStatBottom);
		// The two subtitle views are taken by position: child 0 shows the countdown seconds and
		// child 1 the message, so the layout must keep this order.
		startUpStatusSubTitle1 = (TextView)startUpStatBottom.getChildAt(0);
		startUpStatusSubTitle2 = (TextView)startUpStatBottom.getChildAt(1);

		needAcceptInvite = getIntent().getBooleanExtra("accept", needAcceptInvite);
		if(needAcceptInvite)
		{
			gameStatusTitle.setVisibility(View.INVISIBLE);
			// Sends the gameId taken from the intent, so an accepting screen must be opened with
			// that extra.
			acceptInvite();
			if(playersCount == 2 && !isAnonymGamer)
				Amplitude.getInstance().logEvent("acceptDvaIgrokaViselica180");
		} 
		else 
		{
			HLog.d(TAG, "Sending Game Invite ....");
			if(isAnonymGamer)
			{
				gameStatusTitle.setText(getString(R.string.find_match));
			} 
			
			if(playersCount == 2 && !isAnonymGamer)
				Amplitude.getInstance().logEvent("inviteDvaIgrokaViselica179");
			
			sendInviteToPair();
		}
		
		app.buildActionBar(this, true, false);
		
		// Only gameOrder 1 with a known opponent asks for statistics here; anonymous games ask for
		// a rating after the start event names the opponent.
		if(gameOrder == 1)
		{
			if(!isAnonymGamer && playersCount == 2)
			{
				String url = String.format("%s/%s?token=%s&singleplayer=false", "https://app.example/api/HM/statistics", 
						pair.getId(), app.getUser_2().getUserToken());
				HLog.i(TAG, "GET user rating req for user: " + pair.getId());
				req = app.getHttpClient().get(this, url, new JsonRespHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						HLog.i(TAG, "GET user rating resp: " + response);
						JSONObject errorsObj = response.optJSONObject("errors");
						JSONArray dataObjArr = response.optJSONArray("data");
						// The block is shown only with no errors object and a non-empty data
						// array, and only the first entry is used; otherwise the failure is just
						// logged.
						if(errorsObj == null && dataObjArr != null 
								 && dataObjArr.length() > 0){
							showPairInformationBlock(JsonUtils.parseTwoGamerReytingJson(dataObjArr.optJSONObject(0)));
						} else {
							HLog.w(TAG, "GET user rating errorsObj:" + errorsObj);
						}	
					}
					
					@Override
					public void onFail(int statusCode, String error)
					{
						HLog.e(TAG, "GET user rating req FAIL:" + error);
					}
				});
			}
		} 
		else 
		{
			// For any other game order the level and category labels are hidden.
			findViewById(R.id.categoryLevelTitle).setVisibility(View.INVISIBLE);
			findViewById(R.id.categoryLevelValue).setVisibility(View.INVISIBLE);
			
			findViewById(R.id.gameLevelTitle).setVisibility(View.INVISIBLE);
			findViewById(R.id.gameLevelValue).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Shows the category name, taking it from gameCategory when it has one, else looking up
	 * gameCategory's id in themesNames. Example: gameCategory has id 5 and no name, and the list
	 * holds id 5 with a name; that name is shown and copied into gameCategory, so later calls take
	 * the first branch. storeCategoryTitle gets the list whenever the lookup path runs.
	 */
	private void updateCategory()
	{
		if(gameCategory != null && gameCategory.getName() != null && !gameCategory.getName().isEmpty()){
			categoryLevelValue.setText(gameCategory.getName());
		} else {
			if(themesNames != null)
			{
				if(categoryLevelValue != null && gameCategory != null){
					for (Category cat : themesNames) {
						HLog.d(TAG, "GameCatId:" + cat.getId() + " selectedId:" + gameCategory.getId());
						if(cat.getId() == gameCategory.getId()){
							String catName = cat.getName();
							categoryLevelValue.setText(catName);
							gameCategory.setName(catName);
							break;
						}	
					}
				}
				
				storeCategoryTitle(themesNames);
			}
		}
	}
	
	/**
	 * Any difficulty of 2 or more shows level 2; 1, 0 and -1 all show level 1.
	 */
	private void updateGameLevel()
	{
		String s;
		if(difficulty > 1){
			s = getString(R.string.game_levels_menu_level2);
		} else {
			s = getString(R.string.game_levels_menu_level1);
		}
		
		gameLevelValue.setText(s);	
	}

	/**
	 * Fills the opponent block from a parsed rating; the class name is shown only for anonymous
	 * opponents. A position of 0 shows just the rating, otherwise both, e.g. rating 120 at
	 * position 3 reads "120 (3 место)". The avatar URL gets a "~small" suffix.
	 */
	protected void showPairInformationBlock(Reyting gameRating) {
		if(isAnonymGamer){
			pairClassNameValTV.setText(gameRating.klassName);
			pairClassNameTitleTV.setVisibility(View.VISIBLE);
			pairClassNameValTV.setVisibility(View.VISIBLE);
		}
		
		pairNameTV.setText(pair.name);
		app.imageLoader.displayImage(pair.getPhoto() + "~small", pairAvatarImgView, GeneralUtils.getDefaultUserDispOpt());
		if(gameRating.position == 0)
			gamersBallValTV.setText(String.format("%d", gameRating.rating));
		else
			gamersBallValTV.setText(String.format("%d (%d место)", gameRating.rating, gameRating.position));
		
		gamersBallTitleTV.setVisibility(View.VISIBLE);
		gamersBallValTV.setVisibility(View.VISIBLE);
		
		pairInformationBlock.setVisibility(View.VISIBLE);
	}
 
	private AlertDialog actDialog;
	/**
	 * Takes one of two paths. Before a start event, or once backPressed is set, it logs, drops any
	 * pending delayed finish, sends a cancel unless actionStopped, and leaves. After a start event
	 * it asks first; "yes" stops the countdown, sends the cancel, sets both flags and calls back
	 * in, now taking the first path without a second cancel.
	 */
	@Override
	public void onBackPressed() 
	{	
		if (backPressed || !gameStarted)
		{
			if(gameOrder == 1){
				if(isAnonymGamer){
					Amplitude.getInstance().logEvent("nazadBitvaClassovViselica74");
				} else if(playersCount == 2){
					if(!needAcceptInvite)
						Amplitude.getInstance().logEvent("NazadIzStatusaDvaIgrokaViselica218");
				}
			}		
			
			destroyGameStopHandler();
			// Set before leaving so the onStop that follows does not send a second cancel.
			backPressed = true;
			
			HLog.d(TAG, "GameId:" + gameId + " actionStopped:" + actionStopped);
			// A cancel is sent only if onStop, errorData or the quit dialog has not already ended this game.
			if(!actionStopped){
				cancelGame(BaseEvent.HM(), gameId);
			}
			
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			finish();
		} 
		else 
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			
			b.setTitle(getString(R.string.main_game_action_bar));
			b.setMessage(getString(R.string.game_quit_warning));
			b.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{	
					forceStopGame();				
					backPressed = true;
					cancelGame(BaseEvent.HM(), gameId);
					actionStopped = true;
					onBackPressed();
				}});
			b.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}});
			
			// Kept so openGameScreen can dismiss it before switching screens.
			actDialog = b.create();
			actDialog.show();
		}
	}
   
    private void dismissExistingDialog(){
    	if(actDialog != null){
    		if(actDialog.isShowing())
        		actDialog.dismiss();
    	}
    }
	
	/**
	 * Every return to the front resets the flags, so a new start event is handled again through
	 * setAccessToGame(false). If onStop had ended the game while the screen was hidden, the player
	 * is told it was lost, and OK leaves the screen.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		backPressed = false;
		gameStarted = false;
		forceStoppedGame = false;
		
		beginningStartingAct = false;
		PlayingGamePage.getSavedHmHintPrice(this);
		
		setAccessToGame(false);
		
		if(actionStopped){
			showBlockAlert(getString(R.string.gamer_lose_self));
		}
		
	}
	
	/**
	 * Both callers run with actionStopped true, so the onBackPressed behind OK leaves without
	 * sending another cancel.
	 */
	private void showBlockAlert(String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setTitle(getString(R.string.main_game_action_bar));

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				onBackPressed();	
				dialog.dismiss();
			}
		});
		
		builder.show();
	}

	/**
	 * Leaving the screen without the back path, for example to the background, cancels the game on
	 * the server; it then marks the game ended, stops the countdown and cancels the rating
	 * request. The countdown sets backPressed before opening the game screen, so that switch sends
	 * no cancel.
	 */
	@Override
	protected void onStop()
	{	
		if(!backPressed)
			cancelGame(BaseEvent.HM(),gameId);
		
		actionStopped = true;
		forceStopGame();
		
		if(req!= null){
			req.cancel(true);
			req = null;
		}
		
		super.onStop();
	}	
	
	@Override
	protected void onDestroy() 
	{		
		// Undoes the registrations from onCreate and drops any pending delayed finish.
		super.onDestroy();
		unRegisterBaseActivityReceiver();
		unRegisterGameReceiver();
		CommonHttpService.getInstance().unRegMeFromUpdateGameCategories(this, updateCatsReceiver);
		destroyGameStopHandler();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case android.R.id.home:
				onBackPressed();
			return true;
		}
				
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// Only these two flags are saved; the other values are read again from the intent in
		// onCreate.
		outState.putBoolean("isAnonymGamer", isAnonymGamer);
		outState.putBoolean("needAcceptInvite", needAcceptInvite);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		isAnonymGamer = savedInstanceState.getBoolean("isAnonymGamer", false);
		needAcceptInvite = savedInstanceState.getBoolean("needAcceptInvite", false);
	}
	
	/**
	 * message.what is an ordinal of Events; the "args" entry holds a BaseEvent parcel or a JSON
	 * string, depending on the event. Events not listed go to the base class, and true is returned
	 * in every case.
	 */
	@Override
	public boolean handleMessage(Message message)
	{	
		Events mEvent = Events.values()[message.what];
		HLog.d(TAG, "Received event:" + mEvent + " msg:" + message.getData());
		
		switch (mEvent) 
		{
			// After a new authentication the invite or find request is sent again, unless this
			// side has already ended the game.
			case auth:
			{
				if(!actionStopped){
					HLog.d(TAG, "AFTER_AUTHED_Sending Game Invite ....");
					sendInviteToPair();
					PlayingGamePage.getSavedHmHintPrice(this);
				}
			}
			break;
			
			case service:
			{
				try {
					String msgString = message.getData().getString("args");
					LifeServiceEntity lfe = JsonUtils.parseLifeServiceJson(new JSONObject(msgString));
					// Another login logs this user out; a kick aimed at this user's id makes them
					// leave the class.
					if(lfe.isAnotherLogin()){
						appClassLife.logOutUser(this, true);
					} else if(lfe.isKickUser() && appClassLife.getUser_2().getId().equals(lfe.getUserIdData())){
						leaveClassAction(appClassLife, true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} 
			break;
			
			case find:
			{
				try {
					BaseEvent be = message.getData().getParcelable("args");
					if(be.isHM()){
						JSONObject findJS = new JSONObject(be.data);
						// A missing "success" counts as 1, i.e. success; the result is only
						// logged.
						boolean findResult = findJS.optInt("success", 1) == 1;
						HLog.i(TAG, "FIND_SUCCESS:" + findResult);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
			
			case start:
			{
				BaseEvent be = message.getData().getParcelable("args");
				
				if(be.isHM()){
					// gameStarted is set on every start event, but isAccessToGame lets the setup
					// below run only once per resume.
					gameStarted = true;
					if(!isAccessToGame()){
						setAccessToGame(true);
						if(isAnonymGamer){
							inviteMsgHandle(GameInviteStatus.ACCEPTED);
							// The anonymous start payload supplies everything not known before:
							// category, difficulty, game id, word and opponent, which are all
							// taken over here.
							HangmanAnonym hangmanAnonym = JsonUtils.parseStartAnonymHangmanJSON(be.data, Integer.parseInt(app.getUser_2().getId()));
							gameCategory = new Category(hangmanAnonym.gameCategoryId,hangmanAnonym.gameCategoryName);
							difficulty = hangmanAnonym.difficulty;
							updateCategory();
							updateGameLevel();	
							gameId = hangmanAnonym.gameId;
							hangmanSentence = hangmanAnonym.word;
							pair = hangmanAnonym.pair;
							
							HLog.d(TAG, "BATTLE_SELECTED_GAME CATEGORY : " + gameCategory);
							
							// Asks for the opponent's rating by user id, now that the start event
							// has named the opponent.
							String url = String.format("https://app.example/api/%1$s/battle_rating?token=%2$s&ratingType=%3$s&userId=%4$s", "HM", app.getUser_2().getUserToken(), RatingTypes.userInWorld.name(), pair.id);
							HLog.i(TAG, "GET BATTLE_GAMERS req for user: " + pair.id);
							
							req = app.getHttpClient().get(this, url, new JsonRespHandler() 
							{
								@Override
								public void onSuccess(int statusCode, Header[] headers, JSONObject response)
								{ 
									HLog.i(TAG, "GET BATTLE_GAMERS resp: " + response);
									
									if(pairInformationBlock != null){
										JSONObject errorsObj = response.optJSONObject("errors");
										if(errorsObj == null){
											// Reads data.ratings and shows its first entry; an
											// empty array is only logged.
											JSONArray ratingObjs = response.optJSONObject("data").optJSONArray("ratings");
											if(ratingObjs.length() > 0){
												JSONObject userRatingJS = ratingObjs.optJSONObject(0);
												showPairInformationBlock(JsonUtils.parseTwoGamerReytingJson(userRatingJS));
											} else {
												HLog.w(TAG, "GET BATTLE_GAMERS resp is empty ......");
											}
										} else {
											HLog.w(TAG, "GET BATTLE_GAMERS errorsObj:" + errorsObj);
										}
									}
								}
								
								@Override
								public void onFail(int statusCode, String error) 
								{
									HLog.e(TAG, "GET BATTLE_GAMERS req FAIL:" + error);
								}
							});
						}		
						else 
						{
							inviteMsgHandle(GameInviteStatus.ACCEPTED);
							hangmanSentence = JsonUtils.parseStartHangmanJSON(be.data);
						}
						
						ReytingFragment.lastGameOrder = 1;
						
						// When fired, the callback closes this screen with the back animation.
						destroySelfCallback = new NetCallback() {
							@Override
							public void fire(String res) {
								HLog.d(TAG, "" + res);
								finish();
								overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
							}
						};
						
						// Six seconds of countdown before openGameScreen runs.
						startingGame(6);
					} else {
						HLog.w(TAG, "Game already started ...");
					}
				}
			}
			break;
			
			case finish:
			{
				BaseEvent be = message.getData().getParcelable("args");
				
				if(be.isHM()){
					Hangman hf = JsonUtils.parseHangmanFinishJSON(be.data);
					// a game id of -888 means the id is not known yet
					if(hf.finishedThisGame(gameId) || gameId == -888){
						// The finish message is kept on PlayingGamePage as well, so it can
						// still be acted on after this screen closes.
						PlayingGamePage.unfortanlyFinishedMsg = new Message();
						PlayingGamePage.unfortanlyFinishedMsg.what = Events.finish.ordinal();
						PlayingGamePage.unfortanlyFinishedMsg.setData(message.getData());
						HLog.d(TAG, "CurrGameId:" + gameId + " receivedGameId:" + hf.toString());
						
						// Once the game screen is opening, the countdown is left alone.
						if(!beginningStartingAct){
							forceStopGame();
						}
						
						long myUserId = Long.parseLong(app.getUser_2().getId());
						Intent i = new Intent(this, GamerWinPage.class);
						i.putExtra("gameOrder", gameOrder);
						i.putExtra("hangmanSentence", hangmanSentence);
						// The win flag, reason and winner comes from comparing the finish data
						// with this user's id, parsed from its string form.
						i.putExtra("win", hf.iWin(myUserId));
						i.putExtra("playersCount", playersCount);
						i.putExtra("isAnonymGamer", isAnonymGamer);
						
						
						//here we set scored balls
						if(hf != null && hf.winnerRating != null && hf.looserRating != null){
							i.putExtra("winnerRating", hf.winnerRating);
							i.putExtra("looserRating", hf.looserRating);
						}
						
						if(playersCount > 1){
							i.putExtra("reason", hf.getReason(this, myUserId));
							i.putExtra("master", pair);
						}
						
						// An empty positions list is always passed.
						i.putIntegerArrayListExtra("positions", new ArrayList<Integer>());
						
						startActivity(i);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						finish();
					}
				}
			}
			break;
			
			case cancel:
			{
				BaseEvent be = message.getData().getParcelable("args");
				try {
					JSONObject accObj = new JSONObject(be.data);
					long recevGameId = accObj.getLong("gameId");
					// Only a cancel for this game counts: it blocks the game screen, shows the
					// canceled text and closes after a delay; a missing gameId throws and is
					// logged.
					if(be.isHM() && gameId == recevGameId){
						forceStoppedGame = true;
						inviteMsgHandle(GameInviteStatus.CANCELED);
						safeBack();
					} else {
						HLog.e(TAG, "UN_EXPECTED_CANCELED_GAME_ID:" + accObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
			
			case decline:
			{
				if(playersCount == 2){
					if(!needAcceptInvite)
						Amplitude.getInstance().logEvent("declinedIzStatusaDvaIgrokaViselica217");
				}
				
				BaseEvent be = message.getData().getParcelable("args");
				try {
					JSONObject accObj = new JSONObject(be.data);
					long recevGameId = accObj.getLong("gameId");
					// Same handling as cancel, with the declined text.
					if(be.isHM() && gameId == recevGameId){
						forceStoppedGame = true;
						inviteMsgHandle(GameInviteStatus.NOT_WANTED);
						safeBack();
					} else {
						HLog.e(TAG, "UN_EXPECTED_DECLINED_GAME_ID:" + accObj + " currGameId:" + gameId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
			
			case invite:
			{
				BaseEvent be = message.getData().getParcelable("args");
				if(be.isHM()){
					JSONObject invJs;
					try {
						invJs = new JSONObject(be.data);
						// An echo of this user's own invite carries the id the server gave the
						// game; a missing id gives -1. Sender ids are compared ignoring case.
						if(invJs.optString("sender_id", "").equalsIgnoreCase(appClassLife.getUser_2().getId())){
							gameId = invJs.getJSONObject("game").optLong("id", -1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NullPointerException e){
						e.printStackTrace();
					}
				}
			}
			break;
			case accept:
			{	
				if(playersCount == 2){
					if(!needAcceptInvite)
						Amplitude.getInstance().logEvent("startIzStatusaDvaIgrokaViselica72");
				}
				
				BaseEvent be = message.getData().getParcelable("args");
				try {
					JSONObject accObj = new JSONObject(be.data).optJSONObject("game");
					long recevGameId = accObj.getLong("id");
					// An accept is taken when the id is still unknown or matches, and the received
					// id is kept. A missing "game" object throws inside the try and is only
					// logged.
					if(be.isHM() && (gameId == -888 || gameId == recevGameId)){
						gameId = recevGameId;
						inviteMsgHandle(GameInviteStatus.ACCEPTED);
					} else {
						HLog.e(TAG, "UN_EXPECTED_ACCEPTED_GAME_ID:" + accObj + " gameId : " + gameId +" recevGameId : "+recevGameId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
			
			case status:
			{
				BaseEvent be = message.getData().getParcelable("args");
				if(be.isHM()){
					handleGameStatus(be, pair);
				}	
			}
			break;
			
			case disconnect:
			{
				socketError(getString(R.string.unexpected_error));
			}
			break;
			
			case currentUsers:
	        {   
				String args = message.getData().getString("args");
				HLog.e(TAG, "GamersListPageAct_CurrentUsers args: " + args);
				
				if(pair != null){
					runOnUiThread(new Runnable() {	
						@Override
						public void run() {
							try {
								JSONArray dataJSArr = new JSONArray(args);
								if(dataJSArr != null){
									for (int i = 0; i < dataJSArr.length(); i++) {
										if(pair.getId().equalsIgnoreCase(dataJSArr.getString(i))){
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
								 
	        }
	        break;
			
			case errorData:
			{
				// Marked ended first, so the back step after the alert sends no cancel.
				actionStopped = true;
				showBlockAlert(getString(R.string.pair_cant_play));
			}
			break;
		
			default:
				super.handleMessage(message);
			break;
		}
		
		return true;
	}
	
	/**
	 * Shows the error in the status line, then closes after the safeBack delay.
	 */
	private void socketError(String error)
	{
		gameStatusTitle.setVisibility(View.VISIBLE);
		gameStatusTitle.setText(error);
		safeBack();
	}
	
	
	private static enum GameInviteStatus {ACCEPTED, CANCELED, NOT_WANTED}
	/**
	 * Hides the spinner and shows the status text with the owl: the happy image for an accept, the
	 * plain one for cancel or decline.
	 */
	private void inviteMsgHandle(GameInviteStatus status)
	{
		gameStatusTitle.setVisibility(View.VISIBLE);
		waitingProgressBar.setVisibility(View.INVISIBLE);
		
		switch (status) {
			case ACCEPTED:
			{
				gameStatusTitle.setText(getString(R.string.game_pair_accepted_invitations));
				
				owlImageView.setImageResource(R.drawable.owl_happy_small_80);
				owlImageView.setVisibility(View.VISIBLE);				
			}
			break;
			
			case CANCELED:
			{
				gameStatusTitle.setText(getString(R.string.game_pair_canceled_invitations));
				
				owlImageView.setImageResource(R.drawable.owl_small_80);
				owlImageView.setVisibility(View.VISIBLE);
			}				
			break;
			
			case NOT_WANTED:
			{
				gameStatusTitle.setText(getString(R.string.game_unexpected_canceled));
				
				owlImageView.setImageResource(R.drawable.owl_small_80);
				owlImageView.setVisibility(View.VISIBLE);
			}
			break;
		}
				
	}
	
    /**
     * Delay in milliseconds before safeBack closes the screen, keeping the status text on screen
     * for one second.
     */
    private static int OFFSET_TIME = 1000;
    
    /**
     * Does nothing once the game screen is opening. Otherwise it blocks the game screen, stops the
     * countdown and posts a delayed finish, keeping the handler so the back path, openGameScreen
     * or onDestroy can remove it.
     */
    private void safeBack()
    {
        if(!beginningStartingAct)
        {
        	forceStopGame();
        	
            gameStopHandler = new Handler();
            gameStopHandler.postDelayed(new Runnable() 
            {    
                @Override
                public void run() 
                {
            	   finish();
            	   overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }, OFFSET_TIME);
        }
    }
	
	
	/**
	 * Counts timeSec seconds in one-second ticks. Each tick truncates the remaining time: 4999 ms
	 * shows 4. From 4 down to 2 subtitle2 shows one message and at 1 another; the first tick (5
	 * for six seconds) leaves subtitle2 as it was. onFinish sets backPressed before opening the
	 * game so the onStop that follows sends no cancel.
	 */
	private void startingGame(int timeSec)
	{	
		startUpStatusTitle.setVisibility(View.VISIBLE);
		startUpStatBottom.setVisibility(View.VISIBLE);
		
		cDownTimer = new CountDownTimer(timeSec * 1000, 1000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
               int seconds = (int) (millisUntilFinished / 1000);
               
               if (seconds <= 4 && seconds >= 2){
            	   startUpStatusSubTitle2.setText(getString(R.string.game_levels_menu_start_subtitle24));
               } else if(seconds == 1){
            	   startUpStatusSubTitle2.setText(getString(R.string.game_levels_menu_start_subtitle1));
               }
               
               startUpStatusSubTitle1.setText(Integer.toString(seconds));
			}
			
			@Override
			public void onFinish() 
			{	
				backPressed = true;
				openGameScreen();
			}
			
		};
		
		cDownTimer.start();
	}
	
	/**
	 * The flag stays set until onResume, so a countdown stopped here can never open the game
	 * screen.
	 */
	private void forceStopGame()
	{
		forceStoppedGame = true;
		
		if(cDownTimer != null){
			cDownTimer.cancel();
			cDownTimer = null;
		}
	}	
	
	/**
	 * Opens the hangman screen when gameOrder is 1 and both category and sentence exist; any other
	 * case opens the tic-tac-toe screen and sets gameOrder to 2. beginningStartingAct is set first
	 * so cancel, decline or finish events arriving during the switch do not stop it, and any
	 * pending delayed finish is removed before this screen closes. Exceptions are only logged.
	 */
	private void openGameScreen()
	{
		try{
			if(!forceStoppedGame)
			{
				dismissExistingDialog();
				beginningStartingAct = true;

				Intent i;
				if(gameOrder == 1 && gameCategory != null && hangmanSentence != null)
				{
					i = new Intent(this, PlayingGamePage.class);
					i.putExtra("hangmanSentence", hangmanSentence);
					i.putExtra("fullCategory", gameCategory);
				} 
				else
				{
					gameOrder = 2;
					i = new Intent(this, PlayingTTTGamePage.class);
					i.putExtra("tttGameInfo", tttGInfo);
				}
				
				i.putExtra("gameOrder", gameOrder);
				i.putExtra("playersCount", playersCount);
				i.putExtra("master", pair);
				i.putExtra("gameId", gameId);
				i.putExtra("isAnonymGamer", isAnonymGamer);
	
				startActivity(i);
					
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				
				
				if(gameStopHandler != null){
					gameStopHandler.removeCallbacksAndMessages(null);
					gameStopHandler = null;
				}
				
				finish();
			}
		} catch (NullPointerException nullE){
			nullE.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private void destroyGameStopHandler()
	{
		if(gameStopHandler != null){
			gameStopHandler.removeCallbacksAndMessages(null);
			gameStopHandler = null;
		}
	}
	
	
	/**
	 * Answers the invite for the gameId taken from the intent.
	 */
	private void acceptInvite(){
		BaseEvent be = BaseEvent.HM();
	    be.event = Events.accept;
	    be.data = JsonUtils.generateGameAcceptDecInviteJSON(gameId).toString();
	    
	    sendToChatService(be);
	}
	
	/**
	 * Anonymous players send a find request with the current gameId, -888 unless the intent gave
	 * one; others send an invite built from the opponent's id, player count, difficulty and
	 * category id, so pair and gameCategory must be set first.
	 */
	private void sendInviteToPair()
	{
		BaseEvent be = BaseEvent.HM();
		if(isAnonymGamer){
		    be.event = Events.find;
		    be.data = JsonUtils.generateGameAcceptDecInviteJSON(gameId).toString();
		} else {
			be.event = Events.invite;
		    be.data = JsonUtils.generateGameInviteJSON(pair.getId(), playersCount, difficulty, gameCategory.getId()).toString();
		}
		
		HLog.i(TAG, "sendInviteToPair, isAnonymGamer:" + getIntent().getBooleanExtra("isAnonymGamer", false) + " be:" + be);
	    sendToChatService(be);
	}
	
	
}
