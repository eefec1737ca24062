/*
 * Runs one game of guessing a Russian phrase letter by letter, for one player or against an
 * opponent. onCreate normalises the phrase, builds one cell per character plus a 33-key Cyrillic
 * keyboard, and opens the first and last letters. Each guess or hint is sent to the chat service
 * as a move. Only one letter may be in flight: lastSendedLetter holds it until the server echoes
 * it back in a move event, and -88 means the keyboard is free. handleMessage applies the server
 * events (echoes, opponent progress, hint results, game end), and leaving the page by any route
 * other than a confirmed exit cancels the game.
 */
package com.alvotra.classlife.activities;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.SparseArrayCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.BaseEvent;
import com.alvotra.classlife.entities.Category;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.Hangman;
import com.alvotra.classlife.entities.Letter;
import com.alvotra.classlife.entities.LifeServiceEntity;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayingGamePage extends BaseActivity implements OnClickListener {

	private static final String TAG = PlayingGamePage.class.getName();

	private ClassmateApplication app;
	/**
	 * Keyboard Letter objects keyed by code point, so a hint can find the Letter for a code chosen
	 * from the phrase.
	 */
	private SparseArrayCompat<Letter> lettersByCodes;

	private LinearLayout alphabetContent, guessSentenceBlock, greenCellsBlock,
			hmHintBtn;

	private TextView tipsGameTV;
	private ImageView pairWinStatusImage, userWinStatusImage, coinsIcon;

	/**
	 * Maps each guessable letter code to every index in hangmanSentence where it occurs; letters
	 * that are not in the phrase have no entry, which is how a guess is judged.
	 */
	private HashMap<Integer, ArrayList<Integer>> symbolsPos;

	/**
	 * Letters as one-character strings: the player's own correct and wrong guesses, and the
	 * opponent's lists as last reported by the server.
	 */
	private JSONArray myCorrLetters, myInCorrLetters, pairCorrLetters,
			pairInCorrLetters;
	/**
	 * Codes already revealed; used to grey keyboard keys at build time, to exclude letters from
	 * hints and to list revealed positions for the result page.
	 */
	private HashMap<Integer, Boolean> openedSymbols;

	/**
	 * -88 is the "nothing awaiting echo" marker; any other value is the code of the letter sent
	 * last and not yet confirmed.
	 */
	private int mistakesCount, playersCount, pairMistakesCount,
			lastSendedLetter = -88;

	private long gameId;
	private Master pair;
	/**
	 * hangmanSentenceOnlyWords drops spaces and hyphens and is only used to test whether a
	 * received letter is in the phrase; secondWaitedLetter holds the last letter, which is sent
	 * after the first one is echoed.
	 */
	private String hangmanSentence, hangmanSentenceOnlyWords,
			secondWaitedLetter = null;

	/**
	 * Keyboard cell views keyed by letter code, so a hinted letter's key can be greyed without a
	 * click.
	 */
	private SparseArrayCompat<LinearLayout> lettersViews;

	/**
	 * backPressed marks an exit that must not cancel the game in onPause; self_leave is set when
	 * the page pauses or saves state, and the next onResume treats it as a lost game.
	 */
	private boolean self_leave, backPressed = false, isAnonymGamer = false,
			waitingTips = false, didHelpUse = false;

	/**
	 * Static so a game-ending message that arrives while the page is not active can be stored
	 * elsewhere and replayed by onResume.
	 */
	public static Message unfortanlyFinishedMsg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty name falls back to the title looked up by category id, then to a generic title
		// below; a failed lookup is only logged.
		String catName = "";
		Category cat = getIntent().getParcelableExtra("fullCategory");
		try {
			if (cat != null) {
				if (cat.getName() != null && !cat.getName().isEmpty()) {
					catName = cat.getName();
				} else {
					catName = getCategoryTitle(cat.getId());
				}
			}
		} catch (Exception err) {
			err.printStackTrace();
		}

		HLog.d(TAG, "CAT_ID:" + (cat != null ? cat.getId() : "") + " CAT_NAME:" + catName);

		if (catName.isEmpty()) {
			catName = getString(R.string.gamer_action_bar);
		}

		// Any count other than 1 takes the two-player layout, but green opponent cells are added
		// only when the count is exactly 2.
		playersCount = getIntent().getIntExtra("playersCount", 1);
		isAnonymGamer = getIntent().getBooleanExtra("isAnonymGamer", false);

		app = (ClassmateApplication) getApplication();
		app.buildActionBar(PlayingGamePage.this, true, false);

		// gameOrder is inherited; the extra overrides it and is passed on to the result page.
		gameOrder = getIntent().getIntExtra("gameOrder", gameOrder);

		if (playersCount == 1) {
			getSupportActionBar().setTitle(catName);
			setContentView(R.layout.playing_game_page_to_one);
		} else {
			setContentView(R.layout.playing_game_page_to_two);
			// The two-player header replaces the title bar with a custom view stretched to the
			// full screen width, showing the category name and the opponent's avatar.
			pair = getIntent().getParcelableExtra("master");

			getSupportActionBar().setDisplayUseLogoEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			View customActionBarView = LayoutInflater.from(this).inflate(
					R.layout.private_chat_header, null, false);
			DisplayMetrics dMemtrics = getResources().getDisplayMetrics();
			LinearLayout.LayoutParams viewPars = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			viewPars.width = dMemtrics.widthPixels;
			customActionBarView.setLayoutParams(viewPars);

			customActionBarView.findViewById(R.id.backBUtton).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							onBackPressed();
						}
					});

			((TextView) customActionBarView.findViewById(R.id.userNameActionBar))
					.setText(catName);
			customActionBarView.findViewById(R.id.userActionSubStatusBar)
					.setVisibility(View.GONE);

			// In two-player mode this header image is later overwritten by the userWinStatusImage
			// lookup below when the layout also has that id.
			userWinStatusImage = (ImageView) customActionBarView
					.findViewById(R.id.userStatusImageActionBar);
			ImageView userAvatarActionBar = (ImageView) customActionBarView
					.findViewById(R.id.userAvatarActionBar);

			app.imageLoader.displayImage(pair.photo + "~small",
					userAvatarActionBar, GeneralUtils.getDefaultUserDispOpt());

			getSupportActionBar().setCustomView(customActionBarView);

			greenCellsBlock = (LinearLayout) findViewById(R.id.green_cells_block);
			pairWinStatusImage = (ImageView) findViewById(R.id.pairWinStatusImage);
			pairCorrLetters = new JSONArray();
			pairInCorrLetters = new JSONArray();
		}

		registerGameReceiver();
		registerBaseActivityReceiver();

		// Reset before the first letter is sent, because the handlers below rely on -88 meaning
		// the keyboard is free.
		lastSendedLetter = -88;
		myCorrLetters = new JSONArray();
		myInCorrLetters = new JSONArray();

		gameId = getIntent().getLongExtra("gameId", -99);
		hangmanSentence = getIntent().getStringExtra("hangmanSentence");

		Locale ruLocale = new Locale("ru", "RU");

		// Lowercasing with the Russian locale lets the code-point tests below match; for example
		// "Кот" becomes "кот".
		hangmanSentence = GeneralUtils.removeExtraSpaces(hangmanSentence)
				.toLowerCase(ruLocale);

		hangmanSentenceOnlyWords = hangmanSentence.replace(" ", "");
		hangmanSentenceOnlyWords = hangmanSentenceOnlyWords.replace("-", "");

		HLog.d(TAG, "playersCount:" + playersCount + " gameId:" + gameId
				+ " pair:" + pair + " sentence:" + hangmanSentence
				+ " hangmanLength:" + hangmanSentenceOnlyWords.length());

		userWinStatusImage = (ImageView) findViewById(R.id.userWinStatusImage);
		guessSentenceBlock = (LinearLayout) findViewById(R.id.guessSentenceBlock);

		symbolsPos = new HashMap<Integer, ArrayList<Integer>>();
		openedSymbols = new HashMap<Integer, Boolean>();

		// Only Cyrillic lowercase letters (including yo) get guessable cells
		for (int i = 0; i < hangmanSentence.length(); i++) {
			char symbol = hangmanSentence.charAt(i);
			int codeP = (int) symbol;
			HLog.d(TAG, "codeP:" + codeP + " symbol:" + symbol + " origCode:"
					+ hangmanSentence.codePointAt(i));
			// Letters and spaces add a view. Any other character adds an empty space of no width
			// to the sentence block only, so a sentence index is also its child index there.
			if ((codeP >= 1072 && codeP <= 1103) || (codeP == 1105)) {
				// Positions accumulate per letter, so "мама" gives 1084 -> [0, 2] and 1072 -> [1,
				// 3].
				if (symbolsPos.get(codeP) == null) {
					symbolsPos.put(codeP, new ArrayList<Integer>());
				}
				symbolsPos.get(codeP).add(i);
				guessSentenceBlock.addView(ViewUtils.generateSymbolColl(this,
						symbol));
				// The opponent row gets one grey cell per letter, tagged with its code so
				// openGreenCell can turn it green later.
				addViewToGreenCells(generateGreenCell(false, codeP));
			} else if (codeP == 32) {
				guessSentenceBlock.addView(ViewUtils.generateSpace(this, 20));
				addViewToGreenCells(ViewUtils.generateSpace(this, 4));
			} else {
				// A zero-width view keeps every sentence index equal to its child index in
				// guessSentenceBlock, which openSymbol and the result page depend on.
				guessSentenceBlock.addView(ViewUtils.generateSpace(this, 0));
			}
		}

		HLog.d(TAG, "Symbols:" + symbolsPos);

		// The first and last letters of the sentence are opened from the start
		lastSendedLetter = (int) hangmanSentence.codePointAt(0);
		// Setting lastSendedLetter here locks the keyboard until the server echoes this first
		// letter; only then is the last letter sent through secondWaitedLetter.
		Letter l1 = new Letter(lastSendedLetter, 0, 0);
		sendLetterToGame(app, hangmanSentence.charAt(0), gameId);
		openSymbol(l1);
		myCorrLetters
				.put(new StringBuilder(String.valueOf((char) lastSendedLetter))
						.toString());

		// The last letter is opened on screen now but sent only after the first one is confirmed,
		// so that at most one letter is ever in flight.
		Letter l2 = new Letter(
				hangmanSentence.codePointAt(hangmanSentence.length() - 1), 0, 0);
		openSymbol(l2);
		myCorrLetters.put(new StringBuilder(String.valueOf((char) l2.codePoint))
				.toString());

		secondWaitedLetter = new StringBuilder(String.valueOf(hangmanSentence
				.charAt(hangmanSentence.length() - 1))).toString();

		lettersByCodes = new SparseArrayCompat<Letter>();
		lettersViews = new SparseArrayCompat<LinearLayout>();
		alphabetContent = (LinearLayout) findViewById(R.id.lettersContent);
		// 8 + 8 + 9 + 8 = 33 keys, one per letter of the Russian alphabet including yo.
		int[] rows = new int[] { 8, 8, 9, 8 };

		// index counts non-yo letters and yields codes 1072..1103; imgIndex is the 1-based key
		// position used in drawable names, for example a = 1, e = 6, yo = 7, zh = 8, ya = 33.
		int index = 0, imgIndex = 0;
		boolean yo = false;

		// Alphabet keyboard: yo is inserted after the sixth letter
		for (int i = 0; i < rows.length; i++) {
			LinearLayout row = (LinearLayout) alphabetContent.getChildAt(i);
			for (int j = 0; j < rows[i]; j++) {
				imgIndex++;
				LinearLayout cell = (LinearLayout) row.getChildAt(j);
				cell.setFocusable(true);
				cell.setClickable(true);
				cell.setAddStatesFromChildren(true);

				Letter l;
				// Yo (1105) is outside the 1072..1103 run, so it is inserted after the sixth
				// letter instead of being derived from index.
				if (yo == false && index == 6) {
					yo = true;
					l = new Letter(1105, i, j);
				} else {
					index++;
					l = new Letter(1071 + index, i, j);
				}

				// The Letter tag is what onClick reads to know which key was pressed.
				cell.setTag(l);
				cell.setOnClickListener(this);
				ImageView img = (ImageView) cell.getChildAt(0);
				// Each key shows black_N normally and blue_N while pressed.
				img.setImageDrawable(generateImageDrawable(imgIndex));
				img.setFocusable(false);
				img.setClickable(false);

				// The first and last letters are already open here, so their keys start greyed and
				// disabled.
				if (openedSymbols.get(l.codePoint) != null) {
					invisibleLetter(cell, l);
				}

				lettersByCodes.put(l.codePoint, l);
				lettersViews.put(l.codePoint, cell);
			}
		}

		hmHintBtn = (LinearLayout) findViewById(R.id.hmHintBtn);
		tipsGameTV = (TextView) findViewById(R.id.openTipsBtn);

		hmHintBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// waitingTips blocks repeat requests until the useHint reply arrives.
					if (waitingTips == false) {
						// A saved price of 0 means the price is not known yet; that call then also
						// asks the service for it, and the request goes ahead because 0 never
						// exceeds the coins.
						if (getSavedHmHintPrice(PlayingGamePage.this) > app
								.getUser_2().getCoins()) {
							Builder ad = new Builder(PlayingGamePage.this);
							ad.setMessage(R.string.enough_money_to_hint)
									.setCancelable(true)
									.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														final DialogInterface dialog,
														int id) {
													dialog.dismiss();
												}
											});
							ad.show();
						} else {

							JSONObject jobj = new JSONObject();
							// The hint itself is not applied here; the letter is opened only when
							// the useHint reply reports success.
							jobj.put("itemKey", "hangmanHint");

							BaseEvent be = BaseEvent.HM();
							be.event = Events.useHint;
							be.data = jobj.toString();

							sendToChatService(be);
							tipsGameTV.setEnabled(false);
							waitingTips = true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		tipsGameTV.setTypeface(GeneralUtils.RRegular());
		coinsIcon = (ImageView) findViewById(R.id.coinsIcon);
	}

	/**
	 * Shows either the "hint used" state without the coins icon, or the hint price formatted into
	 * the button text.
	 */
	private void checkUserHint() {
		if (didHelpUse) {
			coinsIcon.setVisibility(View.GONE);
			hmHintBtn.setBackgroundResource(R.color.transparent);
			tipsGameTV.setTextColor(getResources().getColor(R.color.black));
			tipsGameTV.setText(getString(R.string.tips_used_in_game));
		} else {
			coinsIcon.setVisibility(View.VISIBLE);
			tipsGameTV
					.setText(String.format(
							getString(R.string.using_tips_for_game),
							getSavedHmHintPrice(PlayingGamePage.this)));
		}
	}

	/**
	 * Keeps single-player pages from touching greenCellsBlock, which is only looked up in the
	 * two-player branch of onCreate.
	 */
	private void addViewToGreenCells(View generatedGreenCell) {
		if (playersCount == 2) {
			greenCellsBlock.addView(generatedGreenCell);
		}
	}

	@Override
	public void onBackPressed() {
		// The first press asks for confirmation; once backPressed is true (after confirming,
		// finishing or a socket error) it exits directly.
		if (!backPressed) {
			Builder b = new Builder(PlayingGamePage.this);
			b.setTitle(getString(R.string.game_alert_title));
			b.setMessage(getString(R.string.game_quit_warning));

			b.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Set before leaving so onPause does not send a second cancel.
							backPressed = true;
							cancelGame(BaseEvent.HM(), gameId);
							superback();
						}

					});
			b.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			b.show();
		} else {
			superback();
		}
	}

	/**
	 * Leaves through super.onBackPressed and then explicitly opens MainGamePage with a slide-back
	 * animation.
	 */
	private void superback() {
		super.onBackPressed();
		Intent i = new Intent(PlayingGamePage.this, MainGamePage.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Counters restart on every resume, so wrong guesses made before a pause are not carried
		// into the next count.
		backPressed = false;
		mistakesCount = 0;
		pairMistakesCount = 0;

		checkUserHint();

		// The page was paused or had its state saved; onPause already cancelled the game, so the
		// player is told they lost.
		if (self_leave) {
			socketError(getString(R.string.gamer_lose_self));
		}

		// Replay a message that arrived while the page was not active
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				HLog.i(TAG, "unfortanlyFinishedMsg:"
						+ unfortanlyFinishedMsg);

				// Cleared after handling so the same message is not replayed on a later resume.
				if (unfortanlyFinishedMsg != null) {
					handleMessage(unfortanlyFinishedMsg);
					unfortanlyFinishedMsg = null;
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing without a confirmed exit (another app, screen off, switching activity) cancels
		// the game on the server.
		if (backPressed == false) {
			cancelGame(BaseEvent.HM(), gameId);
		}
		self_leave = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterGameReceiver();
		unRegisterBaseActivityReceiver();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored while a sent letter still awaits its echo from the server.
		if (lastSendedLetter == -88) {
			Letter letter = (Letter) v.getTag();
			HLog.d(TAG, "Letter:" + letter.toString());

			// A letter with recorded positions is a hit; anything else counts as a mistake and
			// advances the figure.
			if (symbolsPos.get(letter.codePoint) != null) {
				openSymbol(letter);
				myCorrLetters.put(new StringBuilder(String.valueOf((char) letter.codePoint)).toString());
			} else {
				myInCorrLetters.put(new StringBuilder(String.valueOf((char) letter.codePoint)).toString());
				handleMistake();
			}
			sendLetter(letter);
			// The key is greyed and disabled right away, so the same letter cannot be sent twice.
			invisibleLetter(v, letter);
		} else {
			HLog.e(TAG, "lastSendedLetter:" + lastSendedLetter);
		}
	}

	/**
	 * Swaps a key to its gray_N image and disables it; N is recovered from the code point to match
	 * the keyboard order.
	 */
	private void invisibleLetter(View v, Letter letter) {
		LinearLayout p = (LinearLayout) v;
		ImageView img = (ImageView) p.getChildAt(0);
		// Codes from zh (1078) upward shift by one to leave room for yo; yo itself gives 1106 and
		// is mapped to 1078, so 1078 - 1071 = 7, its key position, while zh 1078 becomes 1079 -
		// 1071 = 8.
		int i = letter.codePoint > 1077 ? letter.codePoint + 1 : letter.codePoint;
		i = i == 1106 ? 1078 : i;
		img.setImageResource(getResIdByName(i - 1071, 3));
		disableClickView(p);
	}

	/**
	 * Marks the code as opened and shows the text child of every sentence cell at its positions
	 * while hiding the second child; any exception is only logged.
	 */
	private void openSymbol(Letter letter) {
		try {
			openedSymbols.put(letter.codePoint, true);
			ArrayList<Integer> layPoses = symbolsPos.get(letter.codePoint);

			for (Integer pos : layPoses) {
				LinearLayout coll = (LinearLayout) guessSentenceBlock
						.getChildAt(pos);
				((TextView) coll.getChildAt(0)).setVisibility(View.VISIBLE);
				coll.getChildAt(1).setVisibility(View.INVISIBLE);
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	private void handleMistake() {
		mistakesCount++;

		// Only images vec_blue_1..vec_blue_6 are used; mistakes past six still count but do not
		// change the picture.
		if (mistakesCount < 7) {
			userWinStatusImage.setImageResource(getResIdByName(mistakesCount,
					true));
		}
	}

	/**
	 * Opens the result page with the phrase, the outcome and the sentence indices of all revealed
	 * letters, and closes this page.
	 */
	private void startGamerWinPage(boolean win, String reason, Hangman finHangman) {
		// Stops onPause from cancelling a game that has already finished.
		this.backPressed = true;

		Intent i = new Intent(PlayingGamePage.this, GamerWinPage.class);
		i.putExtra("gameOrder", gameOrder);
		i.putExtra("hangmanSentence", hangmanSentence);
		i.putExtra("win", win);
		i.putExtra("playersCount", playersCount);
		i.putExtra("isAnonymGamer", isAnonymGamer);

		// Ratings are passed only when both are present.
		if (finHangman != null && finHangman.winnerRating != null && finHangman.looserRating != null){
			i.putExtra("winnerRating", finHangman.winnerRating);
			i.putExtra("looserRating", finHangman.looserRating);
		}

		if (playersCount > 1) {
			i.putExtra("reason", reason);
			i.putExtra("master", pair);
		}

		// Codes in openedSymbols without positions (a non-letter first or last character) are
		// skipped.
		ArrayList<Integer> poses = new ArrayList<Integer>();
		Iterator<Integer> keys = openedSymbols.keySet().iterator();
		while (keys.hasNext()) {
			Integer key = keys.next();
			ArrayList<Integer> symPoses = symbolsPos.get(key);
			if (symPoses == null) {
				continue;
			}
			for (Integer pos : symPoses) {
				poses.add(pos);
			}
		}
		i.putIntegerArrayListExtra("positions", poses);

		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		finish();
	}

	/**
	 * Sends one letter as a move event with the game id and records it as awaiting echo, which
	 * locks the keyboard.
	 */
	private void sendLetter(Letter letter) {
		try {

			JSONObject answerObj = new JSONObject();
			answerObj.put("gameId", gameId);
			lastSendedLetter = letter.codePoint;
			answerObj.put("letter", new StringBuilder(String.valueOf((char) lastSendedLetter)).toString());

			BaseEvent be = BaseEvent.HM();
			be.event = Events.move;
			be.data = answerObj.toString();

			sendToChatService(be);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		// message.what is taken as an ordinal of Events, so senders must use the same enum order.
		Events mEvent = Events.values()[message.what];

		HLog.d(TAG, "Received event:" + mEvent + " data:" + message.getData());

		switch (mEvent) {
		case auth:
			PlayingGamePage.getSavedHmHintPrice(this);
			break;
		case useHint:
			// The reply is applied on the UI thread because it updates views.
			final BaseEvent useHintBe = message.getData().getParcelable("args");

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						waitingTips = false;
						JSONObject json = new JSONObject(useHintBe.data);

						int success = json.optInt("success", 0);
						int coins = json.optInt("coins", -1);

						// Coins are updated whenever the reply carries them (-1 means absent),
						// even if the hint itself failed.
						if (coins > -1) {
							app.getUser_2().setCoins(coins);
							app.savingCurrentUser();
						}

						// A second successful reply is ignored once a hint was used in this game;
						// otherwise the "no hints" dialog is shown.
						if (success == 1 && !didHelpUse) {
							// Codes of letters not yet opened; a random one is revealed
							ArrayList<Integer> privateSymsPos = new ArrayList<Integer>();

							// A code is added once per occurrence, so letters that appear more
							// often are more likely to be picked; for "мама" with only the first
							// letter open, the list is [1072, 1072].
							for (int i = 0; i < hangmanSentence.length(); i++) {
								int codePoint = hangmanSentence.codePointAt(i);
								if (symbolsPos.get(codePoint) != null
										&& openedSymbols.get(codePoint) == null) {
									privateSymsPos.add(codePoint);
								}
							}

							int rand1 = new Random().nextInt(privateSymsPos.size());
							didHelpUse = true;
							// The hinted letter is handled like a correct guess: opened, recorded,
							// sent and its key greyed.
							Letter l = lettersByCodes.get(privateSymsPos.get((rand1)));
							openSymbol(l);

							myCorrLetters.put(new StringBuilder(String.valueOf((char) l.codePoint)).toString());

							sendLetter(l);
							invisibleLetter(lettersViews.get(l.codePoint), l);
							checkUserHint();
						} else {
							Builder adb = new Builder(PlayingGamePage.this);
							adb.setMessage(getString(R.string.ended_tips_game))
									.setPositiveButton("OK", null).show();
						}
					} catch (Exception err) {
						err.printStackTrace();
					}
				}
			});
			break;
		case service:

			try {
				String msgString = message.getData().getString("args");
				LifeServiceEntity lfe = JsonUtils.parseLifeServiceJson(new JSONObject(msgString));
				// Another login logs this user out; a kick applies only when the kicked user id
				// equals this user's id.
				if (lfe.isAnotherLogin()) {

					appClassLife.logOutUser(this, true);

				} else if (lfe.isKickUser()) {
					if (appClassLife.getUser_2().getId()
							.equals(lfe.getUserIdData())) {
						leaveClassAction(appClassLife, true);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;
		case start:
		case decline:
		case invite:
		case accept:
			super.handleMessage(message);
			break;

		case move:
			BaseEvent be = message.getData().getParcelable("args");

			HLog.d(TAG, "Received HangmanLetterBe :" + be);

			if (be.isHM()) {
				try {
					JSONObject letterObj = new JSONObject(be.data);
					JSONObject opponentLetters = letterObj
							.optJSONObject("opponentLetters");

					// The server reports the opponent's full letter lists, so the local copies are
					// replaced rather than appended.
					if (opponentLetters != null) {
						pairCorrLetters = opponentLetters
								.getJSONArray("correct");
						pairInCorrLetters = opponentLetters
								.getJSONArray("incorrect");
						openGreenCell();
					}
					String pairPressedLetter = letterObj.optString("letter", "");

					HLog.d(TAG, "lastSendedLetter:" + lastSendedLetter
							+ " pairPressedLetter:" + pairPressedLetter);

					// The echo of this player's pending letter frees the keyboard; echoes of other
					// letters leave the lock in place.
					if (lastSendedLetter == pairPressedLetter.codePointAt(0)) {
						lastSendedLetter = -88;
					}

					// The opponent figure is redrawn from the length of the opponent's incorrect
					// list whenever the received letter is not in the phrase.
					if (!hangmanSentenceOnlyWords.contains(pairPressedLetter)
							&& pairInCorrLetters != null) {
						pairMistakesCount = pairInCorrLetters
								.length();
						pairWinStatusImage
								.setImageResource(getResIdByName(
										pairMistakesCount, false));
					}

					// Runs on the first move event only: after the first letter's echo arrives,
					// the last letter is sent and the field is cleared.
					if (secondWaitedLetter != null) {
						sendLetterToGame(app,
								(char) secondWaitedLetter.charAt(0), gameId);
						secondWaitedLetter = null;
					}
				} catch (Exception err) {
					err.printStackTrace();
				}
			}
			break;
		case finish:
			BaseEvent bee = message.getData().getParcelable("args");
			Hangman hf = JsonUtils.parseHangmanFinishJSON(bee.data);

			HLog.d(TAG, "CurrGameId:" + gameId + " receivedGameId:"
					+ hf.toString());
			// Finish events for other games are ignored.
			if (hf.finishedThisGame(gameId)) {
				long myUserId = Long.parseLong(app.getUser_2().getId());
				// The local mistake count is stored on the result so the result page gets it with
				// the outcome.
				hf.myIncorrects = mistakesCount;
				startGamerWinPage(hf.iWin(myUserId),
						hf.getReason(PlayingGamePage.this, myUserId), hf);
			}
			break;
		case disconnect:
			socketError(getString(R.string.gamer_lose_self));
			break;
		// The inherited handler processes the price first; refreshing afterwards lets the button
		// text show the new price.
		case hintPrice:
			super.handleMessage(message);
			checkUserHint();
			break;

		default:
			super.handleMessage(message);
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		HLog.i(TAG, "onSaveInstanceState ........");
		// Saving state counts as leaving the game, so a later resume shows the loss dialog.
		self_leave = true;
		outState.putBoolean("self_leave", self_leave);
		outState.putBoolean("isAnonymGamer", isAnonymGamer);
		outState.putBoolean("didHelpUse", didHelpUse);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		HLog.i(TAG, "onRestoreInstanceState ........:"
				+ savedInstanceState.getBoolean("self_leave", false));
		super.onRestoreInstanceState(savedInstanceState);
		self_leave = savedInstanceState.getBoolean("self_leave", self_leave);
		isAnonymGamer = savedInstanceState.getBoolean("isAnonymGamer",
				isAnonymGamer);
		didHelpUse = savedInstanceState.getBoolean("didHelpUse", didHelpUse);
	}

	/**
	 * Shows an error dialog whose OK sets backPressed, so onBackPressed goes straight to superback
	 * without asking again.
	 */
	private void socketError(String error) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				this);

		builder.setTitle(getString(R.string.main_game_action_bar));
		builder.setMessage(error);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				backPressed = true;
				onBackPressed();
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Builds one opponent progress cell, grey or green, tagged with its letter code so
	 * openGreenCell can match it.
	 */
	private ImageView generateGreenCell(boolean isGreen, int codeP) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = GeneralUtils.convertDpToPixel(this, 3.5f);

		ImageView img = new ImageView(this);
		img.setLayoutParams(lp);
		img.setContentDescription(getString(R.string.app_name));
		if (isGreen) {
			img.setImageResource(R.drawable.green_rectangle);
		} else {
			img.setImageResource(R.drawable.grey_rectangle);
		}
		img.setTag(codeP);
		return img;

	}

	/**
	 * Turns green every opponent cell whose tagged code starts one of the opponent's correct
	 * letters; cells never turn back to grey.
	 */
	private void openGreenCell() {
		HashMap<Integer, Boolean> exists = new HashMap<Integer, Boolean>();
		for (int i = 0; i < pairCorrLetters.length(); i++) {
			// Only the first code point of each entry is used; a missing entry falls back to
			// "FFF", whose code is not a Cyrillic one and matches no cell.
			exists.put(pairCorrLetters.optString(i, "FFF").codePointAt(0), true);
		}

		for (int i = 0; i < greenCellsBlock.getChildCount(); i++) {
			View v = greenCellsBlock.getChildAt(i);
			// Each child's tag is cast to Integer, so every view added to this block needs an
			// Integer tag; -666 is excluded.
			int tag = (Integer) v.getTag();
			if (tag != -666 && exists.get(tag) != null) {
				((ImageView) v).setImageResource(R.drawable.green_rectangle);
			}
		}
	}

	/**
	 * Builds a key image that shows blue_N while pressed and black_N otherwise; the pressed state
	 * must be added first, because a state list uses the first matching entry and the empty set
	 * matches every state.
	 */
	private Drawable generateImageDrawable(int indexLetter) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(getResIdByName(indexLetter, 2)));
		states.addState(new int[] {}, getResources().getDrawable(getResIdByName(indexLetter, 1)));
		return states;
	}

	// toState:1-black base, 2-blue, 3-gray
	private int getResIdByName(int indexLetter, int toState) {
		// Any state other than 2 or 3 falls back to black; for example key 7 in state 3 gives
		// "gray_7".
		StringBuilder resName = new StringBuilder();
		switch (toState) {
			case 3:
				resName.append("gray_");
				break;
			case 2:
				resName.append("blue_");
				break;
			default:
				resName.append("black_");
		}
		resName.append(Integer.toString(indexLetter));
		// getIdentifier returns 0 when no drawable has that name.
		int resId = getResources().getIdentifier(resName.toString(), "drawable", getPackageName());
		return resId;
	}

	/**
	 * Builds the figure image name: vec_blue_N for the player, vec_red_N for the opponent, where N
	 * is the mistake count.
	 */
	private int getResIdByName(int index, boolean toUser) {
		StringBuilder resName = new StringBuilder();
		if (toUser) {
			resName.append("vec_blue_");
		} else {
			resName.append("vec_red_");
		}
		resName.append(Integer.toString(index));
		int resId = getResources().getIdentifier(resName.toString(), "drawable", getPackageName());
		return resId;
	}

	/**
	 * Turns a keyboard key inert: no clicks, focus or pressed states from its image, and a
	 * transparent background.
	 */
	private void disableClickView(LinearLayout v) {
		v.setEnabled(false);
		v.setFocusable(false);
		v.setClickable(false);
		v.setOnClickListener(null);
		v.setAddStatesFromChildren(false);
		v.setBackgroundColor(getResources().getColor(R.color.transparent));
	}

	/**
	 * The price is stored in app-wide preferences, so it outlives this page and is shared by every
	 * caller of getSavedHmHintPrice.
	 */
	public static void saveHmHintPrice(int price) {
		Context c = ClassmateApplication.mContext;
		SharedPreferences.Editor edit = c.getSharedPreferences(
				"com.alvotra.classlifeapp.hintprice", Context.MODE_PRIVATE).edit();
		edit.putInt("price", price);
		edit.commit();
	}

	/**
	 * Reads the stored hint price; 0 means unknown.
	 */
	public static int getSavedHmHintPrice(BaseActivity bAct) {
		Context c = ClassmateApplication.mContext;
		SharedPreferences preferences = c.getSharedPreferences(
				"com.alvotra.classlifeapp.hintprice", Context.MODE_PRIVATE);
		int price = preferences.getInt("price", 0);
		// When unknown, the price is requested through the given activity and 0 is still returned,
		// so callers see the real price only after the hintPrice reply has been handled.
		if (price == 0) {
			BaseEvent be = BaseEvent.HM();
			be.event = Events.hintPrice;
			be.data = new JSONObject().toString();
			bAct.sendToChatService(be);
		}
		return price;
	}
}
