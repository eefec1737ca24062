/*
 * Runs one tic-tac-toe match against a paired player on a scrollable, pinch-zoomable board, driven
 * by events that arrive through handleMessage. Moves go out through canIMove. They come back as
 * move events, which movePoint draws while the board's touch-input flag marks whose turn it is.
 * updateNextMoveTitle and updateMoveTimer follow each move to update the turn label and the
 * countdown. Leaving the screen, a cancel or a disconnect ends in a dialog, while a finish event
 * opens GamerWinPage. The backPressed and self_leave flags decide whether leaving first asks for
 * confirmation and whether coming back shows the loss message.
 */
package com.alvotra.classlife.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.BoardViewNew;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.entities.BaseEvent;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.GameReason;
import com.alvotra.classlife.entities.LifeServiceEntity;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.entities.TTTGameInfo;
import com.alvotra.classlife.entities.TTTMove;
import com.alvotra.classlife.helpers.ToolTipManager;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayingTTTGamePage extends BaseActivity {
    private static final String TAG = PlayingTTTGamePage.class.getName();
    /**
     * These three fields are static, so they outlive this activity instance and are shared by
     * every later instance of the page. A stored finish message is consumed once, in onResume.
     */
    public static Message unfortanlyFinishedMsg = null;
    public static boolean lastMovePurchased = false;
    public static boolean isFirstMove = true;
    /**
     * Read from the intent, defaulting to -99. Cancel and finish events are applied only when
     * their game id equals this value.
     */
    private long gameId;
    private TTTGameInfo tttGameInfo;
    /**
     * Set to true in onPause and onSaveInstanceState. The next onResume then shows the self-loss
     * dialog.
     */
    private boolean self_leave;
    private int playersCount;
    /**
     * True means leaving should skip the quit confirmation and not send a cancel from onPause. It
     * is set by the confirm dialog, socketError and startGamerWinPage, and reset in onResume.
     */
    private boolean backPressed = false;
    private boolean isAnonymGamer = false;

    private FrameLayout container;
    private BoardViewNew gameBoardView;
    private HorizontalScrollView hSc;
    private ScrollView vSc;

    private FontableTextView nextMoveTitleTV;
    private FontableTextView nextMoveValTV;
    private FontableTextView gameTimeTitleTV;
    private FontableTextView gameTimeValTV;
    private FontableTextView buyTextTitleTV;
    private FontableTextView movesTV;
    private ProgressDialog pd;
    private ClassmateApplication app;
    private Button showLastMoveBtn;
    /**
     * The pair's latest move, which the show-last-move button scrolls to. It stays null until the
     * pair moves once.
     */
    public TTTMove lastMovedInfo = null;
    private int movedCounts = 0;
    private CountDownTimer mMovedCountsTimer;
    /**
     * 1 when this player moves first, which is taken to be our turn at start, and 0 otherwise.
     * Only updateNextMoveTitle reads it, to pick the turn colours.
     */
    public int xOrO = 0;
    private Master pair;
    private Toast neighborMoveToast = null;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tictactoe_game_layout);
        gameId = getIntent().getLongExtra("gameId", -99);
        tttGameInfo = getIntent().getParcelableExtra("tttGameInfo");
        playersCount = getIntent().getIntExtra("playersCount", 1);
        isAnonymGamer = getIntent().getBooleanExtra("isAnonymGamer", false);
        // gameOrder keeps its current value when the intent carries no such extra. It is passed on
        // to MainGamePage and GamerWinPage.
        gameOrder = getIntent().getIntExtra("gameOrder", gameOrder);
        pair = getIntent().getParcelableExtra("master");
        getSupportActionBar().setTitle(getString(R.string.tictactoe_title));
        app = (ClassmateApplication) getApplication();
        app.buildActionBar(this, true, false);
        this.initActionBar();
        registerGameReceiver();
        registerBaseActivityReceiver();

        container = (FrameLayout) findViewById(R.id.gameBoardContainer);
        gameBoardView = (BoardViewNew) findViewById(R.id.newGameBoardView);
        gameBoardView.setGame(this);
        gameBoardView.setBoardSize(tttGameInfo.fieldSize);
        // Starts from the board's current scale, so updateScaledBoard relayouts only once the
        // scale actually changes.
        lastScaled = gameBoardView.mScaleBoard;
        final ScaleGestureDetector detector = new ScaleGestureDetector(this, new ScaleListener());

        vSc = (ScrollView) findViewById(R.id.verticalScrollView);
        // Both scroll views feed the same detector so that pinches are seen on either axis.
        // Returning false leaves normal scrolling working.
        vSc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return false;
            }
        });
        hSc = (HorizontalScrollView) findViewById(R.id.horizantalScrollView);
        hSc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return false;
            }
        });

        buyTextTitleTV = (FontableTextView) findViewById(R.id.buyTextTitleTV);
        showLastMoveBtn = (Button) findViewById(R.id.showLastMoveBtn);
        showLastMoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastMovedInfo != null) {
                    gameBoardView.selectLastMoveCell(lastMovedInfo, hSc, vSc);
                }
            }
        });
        // Fires an asynchronous request. The button and buy text change only if the reply lists
        // the hint item.
        loadLastMovePurchasedInformation();

        nextMoveTitleTV = (FontableTextView) findViewById(R.id.nextMoveTitleTV);
        nextMoveTitleTV.setComicMSRegular();
        nextMoveValTV = (FontableTextView) findViewById(R.id.nextMoveValTV);
        nextMoveValTV.setComicMSRegular();
        nextMoveValTV.setText(tttGameInfo.pair.name);
        movesTV = (FontableTextView) findViewById(R.id.movesTV);
        movesTV.setComicMSRegular();
        gameTimeTitleTV = (FontableTextView) findViewById(R.id.gameTimeTitleTV);
        gameTimeTitleTV.setComicMSRegular();
        gameTimeValTV = (FontableTextView) findViewById(R.id.gameTimeValTV);
        gameTimeValTV.setComicMSRegular();

        // If the turn does not belong to the pair, this player moves first: input is enabled and
        // xOrO is 1. Otherwise input waits for the pair's move, and isFirstMove is reset so the
        // board scrolls to that move when it arrives.
        if (tttGameInfo.turn != tttGameInfo.pairPlayerId) {
            gameBoardView.setTouchInput(true);
            xOrO = 1;
        } else {
            xOrO = 0;
            isFirstMove = true;
            gameBoardView.setTouchInput(false);
        }

        // The order matters. The counter, the timer and the turn label are all set only after
        // touch input reflects whose turn it is.
        this.showinstructionAlert();
        updateMovedCounts();
        updateMoveTimer(tttGameInfo.moveTime);
        updateNextMoveTitle();
    }

    private void initActionBar() {
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        View customActionBarView = inflater.inflate(R.layout.private_chat_header, null, false);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // -1 is MATCH_PARENT for both sides. The width is then forced to the full screen width in
        // pixels.
        LinearLayout.LayoutParams viewPars = new LinearLayout.LayoutParams(-1, -1);
        viewPars.width = metrics.widthPixels;
        customActionBarView.setLayoutParams(viewPars);

        customActionBarView.findViewById(R.id.backBUtton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        ((TextView) customActionBarView.findViewById(R.id.userNameActionBar)).setText(getString(R.string.tictactoe_title));

        customActionBarView.findViewById(R.id.userActionSubStatusBar).setVisibility(View.GONE);

        ImageView userAvatarActionBar = (ImageView) customActionBarView.findViewById(R.id.userAvatarActionBar);
        // The avatar comes from the master extra, not from tttGameInfo.pair, with "~small"
        // appended to the photo path.
        app.imageLoader.displayImage(pair.photo + "~small", userAvatarActionBar, GeneralUtils.getDefaultUserDispOpt());

        getSupportActionBar().setCustomView(customActionBarView);
    }

    private void loadLastMovePurchasedInformation() {
        if (NetworkUtils.isNetworkAvailable(app.getApplicationContext())) {
            HLog.i(TAG, "loadInventory, req: https://app.gameserver.example/api/inventory");
            // The user token goes in the query string. Failure is only logged and the inventory
            // views stay as they are.
            app.getHttpClient().get(app.getApplicationContext(), String.format("%1$s?token=%2$s", "https://app.gameserver.example/api/inventory", app.getUser_2().getUserToken()), new JsonRespHandler() {
                @Override
                public void onFail(int statusCode, String error) {
                    HLog.d(TAG, "Error GET_INVENTORY:" + error);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    HLog.d(TAG, "GET_INVENTORY ReqResp:" + response);
                    // An errors object in the reply means no parsing. A missing data array throws
                    // inside the try and is only printed.
                    if (response.optJSONObject("errors") == null) {
                        try {
                            JSONArray data = response.optJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                // Matching ignores case, and the loop stops at the first tttHint
                                // item. It sets the static flag and shows the button in place of
                                // the buy text.
                                if (data.optJSONObject(i).optString("itemKey", "").equalsIgnoreCase("tttHint")) {
                                    lastMovePurchased = true;
                                    updateLastMoveInventory();
                                    break;
                                }
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private void updateLastMoveInventory() {
        // Exactly one of the two views is visible at a time: the purchase prompt or the last-move
        // button.
        if (lastMovePurchased) {
            buyTextTitleTV.setVisibility(View.GONE);
            showLastMoveBtn.setVisibility(View.VISIBLE);
        } else {
            buyTextTitleTV.setVisibility(View.VISIBLE);
            showLastMoveBtn.setVisibility(View.GONE);
        }
    }

    void updateMovedCounts() {
        movesTV.setText(String.format("Ходов: %1$d", movedCounts));
    }

    /**
     * Any running countdown is cancelled first so two timers never write the same label. The
     * colour is reset to black for the new move.
     */
    void updateMoveTimer(int endTimeSec) {
        destroyMovedCountersTimer();
        gameTimeValTV.setTextColor(getResources().getColor(android.R.color.black));
        // It counts down endTimeSec seconds in one-second ticks. For a moveTime of 30, the label
        // shows 29, 28 and so on, then "0" in onFinish.
        mMovedCountsTimer = new CountDownTimer(endTimeSec * 1000, 1000) {

            private boolean isDownEqTen = false;

            @Override
            public void onTick(long millisUntilFinished) {
                long sec = millisUntilFinished / 1000;
                // The flag makes the colour change happen once per timer. It happens on the first
                // tick whose whole seconds drop below 11, which is 10 s left.
                if (!isDownEqTen && sec < 11) {
                    isDownEqTen = true;
                    gameTimeValTV.setTextColor(getResources().getColor(R.color.red_win_line));
                }
                gameTimeValTV.setText(Long.toString(sec));
            }

            @Override
            public void onFinish() {
                gameTimeValTV.setText("0");
            }
        };
        mMovedCountsTimer.start();
    }

    void destroyMovedCountersTimer() {
        if (mMovedCountsTimer != null) {
            mMovedCountsTimer.cancel();
        }
    }

    protected void showinstructionAlert() {
        // The instruction is marked as seen before it is shown, so each user id sees it at most
        // once, even if the dialog is never closed.
        if (!ToolTipManager.getInstance().userSeenTTTInstr(getApplicationContext(), app.getUser_2().getId())) {
            ToolTipManager.getInstance().markSeenTTTInstruction(getApplicationContext(), app.getUser_2().getId());
            pd = new ProgressDialog(this);
            pd.setCancelable(false);
            pd.show();
            // A non-cancelable ProgressDialog is used as a modal host. Its content view is swapped
            // in after show(), and only the button dismisses it.
            pd.setContentView(R.layout.tictac_instruction_alert);
            pd.findViewById(R.id.iUnderstandBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pd.dismiss();
                }
            });
        } else {
            HLog.w(TAG, "USER ALREADY SEEN INSTRUCTION OF GAME TTT");
        }
    }

    @Override
    public void onBackPressed() {
        // Without a prior decision, the player must confirm. Answering yes cancels the game on the
        // server and then leaves.
        if (!backPressed) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(getString(R.string.tictactoe_title));
            b.setMessage(getString(R.string.game_quit_warning));
            b.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    backPressed = true;
                    cancelGame(BaseEvent.TTT(), gameId);
                    superback();
                }
            });
            b.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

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
     * Goes back to MainGamePage, passing gameOrder, and finishes this page, so the game screen is
     * not left on the back stack.
     */
    private void superback() {
        super.onBackPressed();
        Intent i = new Intent(this, MainGamePage.class);
        i.putExtra("gameOrder", gameOrder);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen asks for confirmation again on back. If the page was paused or
        // state was saved, the loss dialog is shown at once.
        backPressed = false;
        if (self_leave) {
            socketError(getString(R.string.gamer_lose_self));
        }
        // Posting delays handling of a finish message stored while the page was away until after
        // resume completes. It is then cleared so it is handled once.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                HLog.i(TAG, "unfortanlyFinishedMsg:" + unfortanlyFinishedMsg);
                if (unfortanlyFinishedMsg != null) {
                    handleMessage(unfortanlyFinishedMsg);
                    unfortanlyFinishedMsg = null;
                }
            }
        });

        gameBoardView.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int densityDpi = dm.densityDpi;
                // The starting zoom is chosen by screen density. For example, an xhdpi screen
                // gives 2.0 and so cells of 100 px. Densities not listed keep the board's current
                // scale.
                switch (densityDpi) {
                    case DisplayMetrics.DENSITY_MEDIUM:
                        gameBoardView.mScaleBoard = 1.3f;
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        gameBoardView.mScaleBoard = 1.6f;
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        gameBoardView.mScaleBoard = 2.0f;
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        gameBoardView.mScaleBoard = 2.3f;
                        break;
                    case DisplayMetrics.DENSITY_XXXHIGH:
                        gameBoardView.mScaleBoard = 2.6f;
                        break;
                }
                updateScaledBoard();

                // The second post runs after the relayout requested by updateScaledBoard, so the
                // board's new size is known when centring.
                gameBoardView.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean touchInput = gameBoardView.isTouchInput();
                        // Touch input is switched off while scrolling, then restored to its
                        // earlier value, so the programmatic scroll cannot place a move.
                        gameBoardView.setTouchInput(false);
                        // The board centre is placed at the screen centre. For example, a 1500 px
                        // wide board on a 1080 px display gives x = 750 - 540 = 210.
                        int x = gameBoardView.getWidth() / 2 - GeneralUtils.displaySize.x / 2;
                        int y = gameBoardView.getHeight() / 2 - GeneralUtils.displaySize.y / 2;
                        hSc.smoothScrollTo(x, y);
                        vSc.smoothScrollTo(x, y);
                        gameBoardView.setTouchInput(touchInput);
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving for any reason other than a confirmed exit or the end of the game cancels the
        // game on the server, so backgrounding the app gives up the match.
        if (!backPressed) {
            cancelGame(BaseEvent.TTT(), gameId);
        }
        self_leave = true;
        // The timer is stopped here. It restarts only on the next move event, not on resume.
        destroyMovedCountersTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterGameReceiver();
        unRegisterBaseActivityReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                ret = true;
                break;
            }
            default: {
                ret = super.onOptionsItemSelected(item);
                break;
            }
        }
        return ret;
    }

    /**
     * Pinch zoom is clamped to this range of board scale factors.
     */
    public float MAX_SCALE = 5, MIN_SCALE = 1.f;
    public float lastScaled = 1.0f;

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scale factors multiply together over the gesture. For example, 4.8 × 1.2 = 5.76 is
            // clamped to 5, and 0.9 × 0.8 = 0.72 is raised to 1.
            gameBoardView.mScaleBoard *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            gameBoardView.mScaleBoard = Math.max(MIN_SCALE, Math.min(gameBoardView.mScaleBoard, MAX_SCALE));
            Log.i("ScaleListener", "scale:" + gameBoardView.mScaleBoard);
            updateScaledBoard();
            return super.onScale(detector);
        }
    }

    public void updateScaledBoard() {
        // The float scale is widened to double and compared exactly, so any change at all triggers
        // a relayout, and repeats with an equal scale do nothing.
        if (!Double.valueOf(lastScaled).equals((double) gameBoardView.mScaleBoard)) {
            lastScaled = gameBoardView.mScaleBoard;
            // The logged width is computed only for the log message. The size actually applied
            // comes from the next line.
            Log.i("updateScaledBoard:", "CELL_WIDTH:" + (int) (gameBoardView.getWidth() / gameBoardView.getRowColSize() * gameBoardView.mScaleBoard));
            // Cells are 50 px times the scale, cut down to a whole number. For example, a scale of
            // 2.3 gives 115 px.
            gameBoardView.setCellSize((int) (50.0f * gameBoardView.mScaleBoard));
            container.requestLayout();
            gameBoardView.requestLayout();
        }
    }

    private void startGamerWinPage(TTTGameInfo gInfo) {
        gameBoardView.setTouchInput(false);
        // Any winner other than the pair's player id counts as this player's win. The same test
        // drives the win extra and the reason texts below.
        gameBoardView.iWin = gInfo.winner != tttGameInfo.pairPlayerId;
        Point startPoint = new Point();
        Point endPoint = new Point();
        // With no winning row, both end points stay at (0, 0). Otherwise the line runs from the
        // first to the last cell of the row.
        if (gInfo.winnerRow != null && gInfo.winnerRow.length > 0) {
            startPoint = gInfo.winnerRow[0];
            endPoint = gInfo.winnerRow[gInfo.winnerRow.length - 1];
        }
        gameBoardView.startDrawWinLine(startPoint, endPoint);

        // Set so that the onPause which follows finish() does not send a cancel for a game that is
        // already over.
        backPressed = true;
        final Intent i = new Intent(this, GamerWinPage.class);
        i.putExtra("win", gInfo.winner != tttGameInfo.pairPlayerId);
        i.putExtra("playersCount", playersCount);
        i.putExtra("isAnonymGamer", isAnonymGamer);
        i.putExtra("gameOrder", gameOrder);

        if (gInfo != null && gInfo.winnerRating != null && gInfo.looserRating != null) {
            i.putExtra("winnerRating", gInfo.winnerRating);
            i.putExtra("looserRating", gInfo.looserRating);
        }

        // The reason field is used as an ordinal index into GameReason. A value outside the enum
        // range throws.
        GameReason reasonEnum = GameReason.values()[gInfo.reason];

        // Only games with more than one player get the reason text and the pair's master record.
        if (playersCount > 1) {
            String reason = null;
            switch (reasonEnum) {
                case NONE: {
                    reason = getString(R.string.unexpected_error);
                    break;
                }
                case FAILED: {
                    if (gInfo.winner != tttGameInfo.pairPlayerId) {
                        reason = getString(R.string.you_win_xo);
                    } else {
                        reason = getString(R.string.pair_win_xo);
                    }
                    break;
                }
                case DROPPED: {
                    reason = getString(R.string.gamer_win_canceled);
                    break;
                }
                case CANCELED: {
                    reason = getString(R.string.gamer_win_canceled);
                    break;
                }
                // On a timeout the winner is the player who did not run out of time. So a local
                // win shows that the pair timed out, and a local loss shows that this player did.
                case TIMEDOUT: {
                    if (gInfo.winner != tttGameInfo.pairPlayerId) {
                        reason = getString(R.string.pair_havegot_timeout);
                    } else {
                        reason = getString(R.string.you_havegot_timeout);
                    }
                    break;
                }
                case COMPLETED: {
                    if (gInfo.winner != tttGameInfo.pairPlayerId) {
                        reason = getString(R.string.you_win_xo);
                    } else {
                        reason = getString(R.string.pair_win_xo);
                    }
                    break;
                }
            }
            i.putExtra("reason", reason);
            i.putExtra("master", pair);
            HLog.i(TAG, "tttGameInfo:" + tttGameInfo + " gInfo:" + gInfo + " reasonEnum:" + reasonEnum + " playerCount:" + playersCount);
        }

        // A normal finish waits 3300 ms before leaving, which leaves time for the win line to be
        // drawn. Other endings leave at once.
        if (reasonEnum == GameReason.COMPLETED) {
            Handler handler = new Handler();
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finish();
                }
            }, 3300);
        } else {
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        }
    }

    @Override
    public boolean handleMessage(final Message message) {
        // message.what is used as an ordinal of Events, so sender and receiver must agree on the
        // enum's order.
        Events mEvent = Events.values()[message.what];
        HLog.d(TAG, "Received event:" + mEvent + " bundle:" + message.getData());
        BaseEvent be;
        switch (mEvent) {
            case service: {
                try {
                    String msgString = message.getData().getString("args");
                    LifeServiceEntity lfe = JsonUtils.parseLifeServiceJson(new JSONObject(msgString));
                    // A login elsewhere logs this user out. A kick leaves the class only when the
                    // kicked id equals the current user's id.
                    if (lfe.isAnotherLogin()) {
                        appClassLife.logOutUser(this, true);
                    } else if (lfe.isKickUser() && appClassLife.getUser_2().getId().equals(lfe.getUserIdData())) {
                        leaveClassAction(appClassLife, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case move: {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseEvent be = message.getData().getParcelable("args");
                        if (be.isTTT()) {
                            TTTMove movedInfo = JsonUtils.parseMovedTTTPos(be.data);
                            HLog.i(TAG, "movedInfo:" + movedInfo + " ttGameInfo:" + tttGameInfo);
                            // A move from the pair is recorded for the last-move button. It is
                            // drawn as player 2 and hands the turn back by enabling input. The
                            // very first one also scrolls the view to its cell.
                            if (movedInfo.playerId == tttGameInfo.pairPlayerId) {
                                lastMovedInfo = movedInfo;
                                gameBoardView.setTouchInput(false);
                                if (isFirstMove) {
                                    isFirstMove = false;
                                    gameBoardView.scrollScreenToPoint(gameBoardView.convertPointToPosition(movedInfo), hSc, vSc);
                                }
                                gameBoardView.setTouchInput(true);

                                // After the draw, the turn label and the timer are refreshed with
                                // the move's own time limit, so each turn restarts the countdown.
                                movePoint(movedInfo, 2);
                                updateNextMoveTitle();
                                updateMoveTimer(movedInfo.moveTime);
                            } else {
                                // Otherwise this is the server's reply to our own move. If it
                                // succeeded, it is drawn as player 1 and the turn passes to the
                                // pair.
                                if (movedInfo.success == 1) {
                                    gameBoardView.setTouchInput(false);
                                    movePoint(movedInfo, 1);
                                    updateNextMoveTitle();
                                    updateMoveTimer(movedInfo.moveTime);
                                } else {
                                    // A rejected move gives the turn back so the player can try
                                    // again. Only errors starting with "invalidMove" show the
                                    // toast, which replaces any toast still on screen instead of
                                    // stacking.
                                    gameBoardView.setTouchInput(true);
                                    HLog.w(TAG, "TURN_UN_SUCCESS <<<<<<<<<< Error:" + movedInfo.error);
                                    if (movedInfo.error.startsWith("invalidMove")) {
                                        if (neighborMoveToast != null) {
                                            neighborMoveToast.cancel();
                                            neighborMoveToast = null;
                                        }

                                        neighborMoveToast = Toast.makeText(PlayingTTTGamePage.this, getString(R.string.you_can_move_only_neighbor), Toast.LENGTH_SHORT);
                                        neighborMoveToast.show();
                                    }
                                }
                            }
                        }
                    }
                });
                break;
            }
            case cancel: {
                be = (BaseEvent) message.getData().getParcelable("args");
                if (be.isTTT()) {
                    try {
                        // optLong gives 0 when gameId is missing. A cancel is shown only when its
                        // id matches this game.
                        long cancelledGameId = new JSONObject(be.data).optLong("gameId");
                        HLog.d(TAG, "CANCEL_TTT... ----> cancelledGameId:" + cancelledGameId);
                        if (gameId == cancelledGameId) {
                            socketError(getString(R.string.pair_not_want_game_cont));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case finish: {
                final long myUserId = Long.parseLong(app.getUser_2().getId());
                try {
                    be = (BaseEvent) message.getData().getParcelable("args");
                    if (be.isTTT()) {
                        // The current user's id is passed to the parser along with the event data.
                        // Finish events for other games are ignored.
                        TTTGameInfo gInfo = JsonUtils.parseTTTGameInfo(new JSONObject(be.data), myUserId);
                        HLog.d(TAG, "CurrGameId:" + gameId + " receivedGameInfo:" + gInfo);
                        if (gInfo.id == gameId) {
                            startGamerWinPage(gInfo);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            }
            case decline: {
                break;
            }
            case disconnect: {
                socketError(getString(R.string.gamer_lose_self));
                break;
            }
            default: {
                super.handleMessage(message);
                break;
            }
        }
        // Every event is reported as handled, including decline, which does nothing here.
        return true;
    }

    /**
     * Sends the chosen cell as JSON with gameId, x and y, then blocks touch input until the
     * server's move reply re-enables it or passes the turn.
     */
    public void canIMove(Point p) {
        try {
            JSONObject moveJS = new JSONObject();
            moveJS.put("gameId", gameId);
            moveJS.put("x", p.x);
            moveJS.put("y", p.y);
            BaseEvent be = BaseEvent.TTT();
            be.event = Events.move;
            be.data = moveJS.toString();
            sendToChatService(be);
            // This runs only after the send, so if building the JSON fails, input stays enabled
            // and the player can tap again.
            gameBoardView.setTouchInput(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * gamerOrderId is 1 for this player's moves and 2 for the pair's. Each drawn move adds one to
     * the counter shown in movesTV.
     */
    public void movePoint(Point p, int gamerOrderId) {
        gameBoardView.gotoPoint(p, gamerOrderId);
        gameBoardView.invalidate();
        movedCounts++;
        updateMovedCounts();
    }

    public void updateNextMoveTitle() {
        // Enabled touch input is taken to mean it is this player's turn. Colours follow xOrO: when
        // xOrO is 1, this player is blue and the pair red, and the other way round otherwise.
        if (gameBoardView.isTouchInput()) {
            //если тперь наш ход
            nextMoveValTV.setText(app.getUser_2().getName());
            if (xOrO == 1) {
                //если мы за синих
                nextMoveValTV.setTextColor(getResources().getColor(R.color.blue_win_line));
            } else {
                nextMoveValTV.setTextColor(getResources().getColor(R.color.red_win_line));
            }
        } else {
            //если тперь ход противника
            nextMoveValTV.setText(tttGameInfo.pair.name);
            if (xOrO == 1) {
                //если мы за синих
                nextMoveValTV.setTextColor(getResources().getColor(R.color.red_win_line));
            } else {
                nextMoveValTV.setTextColor(getResources().getColor(R.color.blue_win_line));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        HLog.i(TAG, "onSaveInstanceState ........");
        // Saving state counts as leaving, so a restored page shows the self-loss dialog on resume.
        self_leave = true;
        outState.putBoolean("self_leave", self_leave);
        outState.putBoolean("isAnonymGamer", isAnonymGamer);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only the self_leave and isAnonymGamer flags are restored. Game data comes again from the
        // intent in onCreate.
        HLog.i(TAG, "onRestoreInstanceState ........:" + savedInstanceState.getBoolean("self_leave", false));
        super.onRestoreInstanceState(savedInstanceState);
        self_leave = savedInstanceState.getBoolean("self_leave", self_leave);
        isAnonymGamer = savedInstanceState.getBoolean("isAnonymGamer", isAnonymGamer);
    }

    private void socketError(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.tictactoe_title));
        builder.setMessage(error);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Setting the flag first makes onBackPressed skip the confirmation and go straight
                // back to the main game page.
                backPressed = true;
                onBackPressed();
                dialog.dismiss();
            }
        });
        builder.show();
    }

}
