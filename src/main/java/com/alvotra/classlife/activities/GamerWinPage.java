/*
 * Shows the end-of-game result screen and lets the player retry, share or leave. onCreate reads
 * the intent extras and picks a layout from the player count, the game order and the anonymous
 * flag. For two players it fills both score panels through buildGamersResultUI. It also asks for
 * the battle price, which handleMessage later stores in MainGamePage.chargeCoins and preferences,
 * and registers for shop items so the coin item is known before a retry fails for lack of coins.
 * onClick sends taps to sharing, profile pages or leaders pages, and onDestroy unregisters
 * everything onCreate registered.
 */
package com.alvotra.classlife.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.entities.BaseEvent;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.GameResultReyting;
import com.alvotra.classlife.entities.MagazinItem;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.helpers.CommonHttpService;
import com.alvotra.classlife.services.image.FileUtils;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.ViewUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GamerWinPage extends BaseActivity implements View.OnClickListener {

    private static final String TAG = GamerWinPage.class.getName();

    /**
     * Number of players from the "playersCount" extra, defaulting to 1; exactly 2 selects the
     * two-player layouts and enables the score panels.
     */
    private int playersCount;
    /**
     * Whether the two-player game was against an anonymous opponent; this selects the battle
     * layouts, the coin charge on retry and the exit behaviour of the share button.
     */
    private boolean isAnonymGamer = false;

    private ClassmateApplication app;
    /**
     * Opponent record, assigned only in buildGamersResultUI, so it stays null when playersCount is
     * not 2; later code reads it only behind a playersCount == 2 check or from views that exist
     * only in two-player layouts.
     */
    private Master pair;
    /**
     * Both ratings are replaced with empty objects when missing, so later code can read their
     * fields without null checks.
     */
    private GameResultReyting winnerRating;
    private GameResultReyting looserRating;

    private Button shareBtn;
    private BroadcastReceiver updateCommonDataReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup below reads the launching intent; values saved in onSaveInstanceState are put
        // back only after onCreate has run, so they update the fields but not the views built
        // here.
        playersCount = getIntent().getIntExtra("playersCount", 1);
        isAnonymGamer = getIntent().getBooleanExtra("isAnonymGamer", isAnonymGamer);
        app = (ClassmateApplication) getApplication();
        gameOrder = getIntent().getIntExtra("gameOrder", 1);
        HLog.i("GAMER_WIN", "isAnonym:" + isAnonymGamer + " gameOrder:" + gameOrder);
        BaseEvent be = null;
        // Four two-player layouts: gameOrder 2 takes the tictac ones, any other value takes the
        // others, and within each the anonymous flag selects the battle variant. Only the battle
        // variants create an event, so only they request a charge.
        if (playersCount == 2) {
            if (gameOrder == 2) {
                if (isAnonymGamer) {
                    setContentView(R.layout.two_gamers_win_tictac_battle_layout);
                    be = BaseEvent.TTT();
                } else {
                    setContentView(R.layout.two_gamers_win_tictac_layout);
                }
            } else {
                if (isAnonymGamer) {
                    setContentView(R.layout.gamer_win_battle_new_layout);
                    be = BaseEvent.HM();
                } else {
                    setContentView(R.layout.two_gamers_win_layout);
                }
            }
            // The stored price is loaded before the request is sent, so the retry button has the
            // last known price even if no battleCharge reply has arrived yet; handleMessage
            // overwrites it when the reply comes.
            if (be != null) {
                MainGamePage.chargeCoins.set(getSharedPreferences("com.alvotra.classlife.chargecoins", Context.MODE_PRIVATE)
                        .getInt("chargeCoins", 0));
                be.event = Events.battleCharge;
                sendToChatService(be);
            }
            winnerRating = getIntent().getParcelableExtra("winnerRating");
            if (winnerRating == null) {
                winnerRating = new GameResultReyting();
            }
            looserRating = getIntent().getParcelableExtra("looserRating");
            if (looserRating == null) {
                looserRating = new GameResultReyting();
            }

            shareBtn = (Button) findViewById(R.id.shareResultGameButton);
            shareBtn.setOnClickListener(this);

            // Must run before the class check further down, because that check reads pair.classId,
            // which is only set here.
            buildGamersResultUI();

        } else {
            // Single-player result layout; no ratings or opponent are read on this path.
            setContentView(R.layout.gamer_win_layout);
            shareBtn = (Button) findViewById(R.id.shareResultGameButton);
            shareBtn.setOnClickListener(this);
        }

        app.buildActionBar(this, false, false);

        registerGameReceiver();
        registerBaseActivityReceiver();

        // Keeps the first shop item with id 1 from an "updateShopItems" broadcast; the return
        // stops the search once it is found. showNotEnoughAlert passes this item to the store
        // page.
        updateCommonDataReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent
                        .getBooleanExtra("updateShopItems",
                                false)) {
                    ArrayList<MagazinItem> list;
                    list = intent
                            .getParcelableArrayListExtra("shop_items");
                    final int size = list.size();
                    for (int i = 0; i < size; i++) {
                        if (list.get(i).getId() == 1) {
                            magItem = list.get(i);
                            return;
                        }
                    }
                }
            }
        };

        // Registration comes before the update request so a broadcast sent as soon as the request
        // finishes is not missed.
        CommonHttpService.getInstance().regMeToUpdateShopItems(this,
                updateCommonDataReceiver);
        CommonHttpService.getInstance().updateShopItems(app, true, false);

        TextView winReasonTitle = (TextView) findViewById(R.id.winReasonTitle);
        String reason = getIntent().getStringExtra("reason");
        // The reason line stays as the layout defines it unless a "reason" extra is given.
        if (reason != null) {
            winReasonTitle.setText(reason);
            winReasonTitle.setVisibility(View.VISIBLE);
        }

        boolean win = getIntent().getBooleanExtra("win", false);
        TextView winStatTV = (TextView) findViewById(R.id.gamerWinStatusText);
        ImageView winStatImg = (ImageView) findViewById(R.id.gamerWinStatusImage);

        // gameOrder 1 shows the hidden sentence; on a loss it is rebuilt one column per character.
        if (gameOrder == 1) {
            TextView winSentenceTV = (TextView) findViewById(R.id.solvingWordValue);
            String hangmanSentence = getIntent().getStringExtra("hangmanSentence");

            LinearLayout solvingWordBlock = (LinearLayout) findViewById(R.id.solvingWordBlock);
            if (!win) {
                solvingWordBlock
                        .setBackgroundResource(R.drawable.black_bg_lose_word);
                solvingWordBlock.removeAllViews();
                // Each index in the "positions" extra marks a character whose second child view is
                // shown. For "CAT" with positions [0, 2], columns 0 and 2 show it and column 1
                // hides it with INVISIBLE, which keeps the column width.
                ArrayList<Integer> poses =
                        getIntent().getIntegerArrayListExtra("positions");
                HashMap<Integer, Boolean> existsSymbols =
                        new HashMap<Integer, Boolean>();
                for (Integer integer : poses) {
                    existsSymbols.put(integer, true);
                }
                for (int i = 0; i < hangmanSentence.length(); i++) {
                    LinearLayout coll = ViewUtils.generateSymbolColl(this,
                            hangmanSentence.charAt(i));
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) coll
                            .getLayoutParams();
                    lp.topMargin = GeneralUtils.convertDpToPixel(this, 6);
                    coll.setLayoutParams(lp);
                    TextView tv = (TextView) coll.getChildAt(0);
                    tv.setText(hangmanSentence.substring(i, i + 1));
                    tv.setVisibility(View.VISIBLE);
                    if (existsSymbols.get(i) != null) {
                        coll.getChildAt(1).setVisibility(View.VISIBLE);
                    } else {
                        coll.getChildAt(1).setVisibility(View.INVISIBLE);
                    }
                    solvingWordBlock.addView(coll);
                }
                TextView winSentenceTitleTV = (TextView) findViewById(R.id.solvingWordTitle);
                winStatTV.setText(getString(R.string.gamer_lost_text));
                winStatTV.setTextColor(getResources().getColor(
                        R.color.game_red_color));
                // Only single-player games swap in the loser image here; two-player layouts keep
                // their own picture.
                if (playersCount < 2) {
                    winStatImg.setImageResource(R.drawable.loser);
                }
                winSentenceTitleTV
                        .setText(getString(R.string.gamer_unsolved_word));
            } else {
                winSentenceTV.setText(hangmanSentence);
            }
        }

        Button retryGameBtn = (Button) findViewById(R.id.onceAgainGameButton);
        retryGameBtn.setTypeface(Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-Medium.ttf"));
        // Retry routing: an anonymous two-player game charges coins and goes to a waiting page, a
        // named two-player game goes back to the players list, and single player goes to the level
        // menu. Every path that starts an activity adds gameOrder and finishes this screen.
        retryGameBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (gameOrder == 2) {
                    v.setBackgroundResource(R.drawable.tictactoe_menubtn_pressed_xhdpi);
                }
                Intent i = null;
                if (playersCount > 1) {
                    if (isAnonymGamer) {
                        // Coins are compared with the current battle price. With 30 coins and a
                        // price of 50 the alert asks for 50 - 30 = 20; with 50 or more the price
                        // is subtracted and the user is saved before the waiting page opens.
                        if (app.getUser_2().getCoins() >= MainGamePage.chargeCoins.get()) {
                            if (gameOrder == 1) {
                                i = new Intent(GamerWinPage.this,
                                        GameWaitingPage.class);
                            } else {
                                i = new Intent(GamerWinPage.this,
                                        GameWaitingXOPage.class);
                            }
                            i.putExtra("playersCount", 2)
                                    .putExtra("isAnonymGamer", true);
                            app.getUser_2().setCoins(app.getUser_2().getCoins() -
                                    MainGamePage.chargeCoins.get());
                            app.savingCurrentUser();
                        } else {
                            // The alert is shown only when the coin item from the shop broadcast
                            // is known, because its refill button passes that item to the store
                            // page; without it the tap is only logged.
                            if (magItem != null) {
                                showNotEnoughAlert(MainGamePage.chargeCoins.get() -
                                        app.getUser_2().getCoins());
                            } else {
                                HLog.e(TAG, "Moneta MagazineItem not found");
                            }
                            return;
                        }
                    } else {
                        i = new Intent(GamerWinPage.this, GamersListPage.class);
                    }
                } else {
                    i = new Intent(GamerWinPage.this, GameLevelMenuPage.class);
                    i.putExtra("fromOnceAgain", true);
                }
                i.putExtra("gameOrder", gameOrder);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_right);
                finish();
            }
        });

        // Styling for gameOrder 2 uses the tictac fonts and, on a loss, replaces the status image
        // and text with the tictac lose variants.
        if (gameOrder == 2) {
            getSupportActionBar().setTitle(getString(R.string.tictactoe_title));
            ((FontableTextView) winStatTV).setRobotoRegular();
            ((FontableTextView) winReasonTitle).setRobotoRegular();
            if (!win) {
                winStatImg.setImageResource(R.drawable.owl_small_80);
                winStatTV.setText(getString(R.string.gamer_lost_text2));
                winStatTV.setTextColor(getResources().getColor(
                        R.color.game_win_red_color));
                winReasonTitle.setTextColor(getResources().getColor(
                        R.color.game_win_red_color));
            }
            retryGameBtn.setTypeface(Typeface.createFromAsset(getAssets(),
                    "fonts/m_Brody.ttf"));
            shareBtn.setTypeface(Typeface.createFromAsset(getAssets(),
                    "fonts/m_Brody.ttf"));
        } else {
            // The empty state set matches every state, so it must come last; otherwise pressed and
            // focused would never get white. The default text colour is the game blue.
            int states[][] = {{android.R.attr.state_pressed},
                    {android.R.attr.state_focused},
                    {}};

            int colors[] = { getResources().getColor(R.color.white),
                    getResources().getColor(R.color.white),
                    getResources().getColor(R.color.game_blue_color), };

            ColorStateList list = new ColorStateList(states, colors);

            retryGameBtn.setTypeface(Typeface.createFromAsset(getAssets(),
                    "fonts/Neucha.ttf"));
            retryGameBtn.setTextColor(list);
            retryGameBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);

            shareBtn.setTypeface(Typeface.createFromAsset(getAssets(),
                    "fonts/Neucha.ttf"));
            shareBtn.setTextColor(list);
            shareBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        }

        // For a named opponent from another class, the two-player info block is hidden (along with
        // the stamp in the tictac layout). For an anonymous opponent the share button is
        // relabelled as an exit, and onClick treats it that way.
        if (playersCount == 2
                && (!pair.classId.equals(app.getCurrClass().getId()) && !isAnonymGamer)) {
            if (gameOrder == 1) {
                findViewById(R.id.twoGamersInfBlock).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.twoGamersInfBlockBattle).setVisibility(View.INVISIBLE);
                findViewById(R.id.stampImgView).setVisibility(View.INVISIBLE);
            }
        } else if (playersCount == 2 && isAnonymGamer) {
            shareBtn.setText(R.string.main_game_exit_normal);
        }
    }

    /**
     * Coin shop item from the shop broadcast; null until a matching item arrives.
     */
    private MagazinItem magItem;

    /**
     * Fills both score panels for a two-player game, with the current user first and the opponent
     * from the "master" extra second. By default the user is treated as the loser; if the user's
     * id parses to winnerRating.userId, the ratings and colours swap. The user id must be a
     * numeric string, or parseInt throws.
     */
    private void buildGamersResultUI() {
        pair = getIntent().getParcelableExtra("master");
        int userColor = getResources().getColor(R.color.game_win_red_color);
        int pairColor = getResources().getColor(R.color.green_game_win_color);

        GameResultReyting userReyting = looserRating;
        GameResultReyting pairReyting = winnerRating;

        if (Integer.parseInt(app.getUser_2().getId()) == winnerRating.userId) {
            userColor = getResources().getColor(R.color.green_game_win_color);
            pairColor = getResources().getColor(R.color.game_win_red_color);
            // Anonymous battles use the battle shades of green and red in place of the normal win
            // and lose colours.
            if (isAnonymGamer) {
                userColor = getResources()
                        .getColor(R.color.green_game_win_color_battle);
                pairColor = getResources()
                        .getColor(R.color.game_red_color_battle);
            }
            userReyting = winnerRating;
            pairReyting = looserRating;
        } else if (isAnonymGamer) {
            userColor = getResources()
                    .getColor(R.color.game_red_color_battle);
            pairColor = getResources()
                    .getColor(R.color.green_game_win_color_battle);
        }
        // The opponent's class comes from their rating when the record has none, because onCreate
        // and the second-player class tap read pair.classId.
        if (pair.classId == null) {
            pair.setClassId(pairReyting.klassId);
        }
        if (isAnonymGamer) {

            ((FontableTextView) findViewById(R.id.firstGamerBallTV)).setRobotoRegular();
            ((FontableTextView) findViewById(R.id.firstGamerClassBallTV)).setRobotoRegular();
            ((FontableTextView) findViewById(R.id.secondGamerBallTV)).setRobotoRegular();
            ((FontableTextView) findViewById(R.id.secondGamerClassBallTV)).setRobotoRegular();

            FontableTextView fGamerName =
                    (FontableTextView) findViewById(R.id.firstGamerNameTV);
            fGamerName.setRobotoRegular();
            fGamerName.setText(app.getUser_2().getName());
            fGamerName.setOnClickListener(this);

            FontableTextView fGamerGrowth =
                    (FontableTextView) findViewById(R.id.firstGamerGrowthTV);
            fGamerGrowth.setRobotoRegular();
            fGamerGrowth.setTextColor(userColor);
            setGrowth(userReyting.growth, fGamerGrowth);
            fGamerGrowth.setOnClickListener(this);

            FontableTextView fGamerPos =
                    (FontableTextView) findViewById(R.id.firstGamerPosTV);
            fGamerPos.setOnClickListener(this);
            fGamerPos.setRobotoRegular();
            // In the battle layout the first line shows the old rating and position and the class
            // line shows the new ones, both through the same reyting_format string.
            fGamerPos.setText(String.format(getString(R.string.reyting_format),
                    userReyting.oldRating,
                    userReyting.oldPosition));

            FontableTextView fGamerClassPos =
                    (FontableTextView) findViewById(R.id.firstGamerClassPosTV);
            fGamerClassPos.setOnClickListener(this);
            fGamerClassPos.setRobotoRegular();
            fGamerClassPos.setText(String.format(getString(R.string.reyting_format),
                    userReyting.newRating,
                    userReyting.newPosition));

            FontableTextView sGamerName =
                    (FontableTextView) findViewById(R.id.secondGamerNameTV);
            sGamerName.setRobotoRegular();
            sGamerName.setText(pair.name);
            sGamerName.setOnClickListener(this);

            FontableTextView sGamerGrowth =
                    (FontableTextView) findViewById(R.id.secondGamerGrowthTV);
            sGamerGrowth.setRobotoRegular();
            sGamerGrowth.setTextColor(pairColor);
            setGrowth(pairReyting.growth, sGamerGrowth);
            sGamerGrowth.setOnClickListener(this);

            FontableTextView sGamerPos =
                    (FontableTextView) findViewById(R.id.secondGamerPosTV);
            sGamerPos.setOnClickListener(this);
            sGamerPos.setRobotoRegular();
            sGamerPos.setText(String.format(getString(R.string.reyting_format),
                    pairReyting.oldRating,
                    pairReyting.oldPosition));

            FontableTextView sGamerClassPos =
                    (FontableTextView) findViewById(R.id.secondGamerClassPosTV);
            sGamerClassPos.setOnClickListener(this);
            sGamerClassPos.setRobotoRegular();
            sGamerClassPos.setText(String.format(getString(R.string.reyting_format),
                    pairReyting.newRating,
                    pairReyting.newPosition));

        } else {

            TextView firstGamerClassNameTV = (TextView) findViewById(R.id.firstGamerClassNameTV);
            firstGamerClassNameTV.setText(app.getUser_2().getName());

            TextView secondGamerClassNameTV = (TextView) findViewById(R.id.secondGamerClassNameTV);
            secondGamerClassNameTV.setText(pair.name);

            TextView firstGamerBallTV = (TextView) findViewById(R.id.firstGamerBallTV);
            TextView firstGamerPlaceTV = (TextView) findViewById(R.id.firstGamerPlaceTV);
            TextView firstGamerPlaceStatusTV = (TextView) findViewById(R.id.firstGamerPlaceStatusTV);

            firstGamerBallTV.setTextColor(userColor);
            // Rating change as new minus old. From 100 to 120 this shows "120 (+20)". From 100 to
            // 90 it shows "90 (-10)", because %d prints its own minus sign. No change shows "100
            // (0)".
            int reytingDiff = userReyting.newRating - userReyting.oldRating;
            char reytingDirect = 0;
            if (reytingDiff > 0) {
                reytingDirect = '+';
            }

            firstGamerBallTV.setText(String.format("%1$d (%2$s%3$d)",
                    userReyting.newRating,
                    reytingDirect == '+' ? "+" : "",
                    reytingDiff));

            firstGamerPlaceTV.setText(String.format(
                    getString(R.string.class_place_sample),
                    userReyting.newPosition));

            // Place change as old minus new, so moving from place 5 to place 3 shows "(+2)". It is
            // hidden when nothing changed or when the old position is 0.
            reytingDiff = userReyting.oldPosition - userReyting.newPosition;
            if (reytingDiff == 0 || userReyting.oldPosition == 0) {
                firstGamerPlaceStatusTV.setVisibility(View.GONE);
            } else {
                reytingDirect = 0;
                if (reytingDiff > 0) {
                    reytingDirect = '+';
                }

                firstGamerPlaceStatusTV.setText(String.format("(%1$s%2$d)",
                        reytingDirect == '+' ? "+" : "",
                        reytingDiff));
                firstGamerPlaceStatusTV.setTextColor(userColor);
                firstGamerPlaceStatusTV.setVisibility(View.VISIBLE);
            }

            TextView secondGamerBallTV = (TextView) findViewById(R.id.secondGamerBallTV);
            TextView secondGamerPlaceTV = (TextView) findViewById(R.id.secondGamerPlaceTV);
            TextView secondGamerPlaceStatusTV = (TextView) findViewById(R.id.secondGamerPlaceStatusTV);

            secondGamerBallTV.setTextColor(pairColor);
            reytingDiff = pairReyting.newRating - pairReyting.oldRating;
            reytingDirect = 0;
            if (reytingDiff > 0) {
                reytingDirect = '+';
            }

            secondGamerBallTV.setText(String.format("%1$d (%2$s%3$d)",
                    pairReyting.newRating,
                    reytingDirect == '+' ? "+" : "",
                    reytingDiff));

            secondGamerPlaceTV.setText(String.format(
                    getString(R.string.class_place_sample),
                    pairReyting.newPosition));

            // Same place calculation as the user's, using the opponent's rating and colour.
            reytingDiff = pairReyting.oldPosition - pairReyting.newPosition;
            if (reytingDiff == 0 || pairReyting.oldPosition == 0) {
                secondGamerPlaceStatusTV.setVisibility(View.GONE);
            } else {
                reytingDirect = 0;
                if (reytingDiff > 0) {
                    reytingDirect = '+';
                }

                secondGamerPlaceStatusTV.setText(String.format("(%1$s%2$d)",
                        reytingDirect == '+' ? "+" : "",
                        reytingDiff));
                secondGamerPlaceStatusTV.setTextColor(pairColor);
                secondGamerPlaceStatusTV.setVisibility(View.VISIBLE);
            }

        }

        ImageView firstGamerAvatar = (ImageView) findViewById(R.id.firstGamerAvatar);
        firstGamerAvatar.setOnClickListener(this);
        // The "~small" suffix is appended to both avatar URLs before loading; the default options
        // from GeneralUtils are used.
        app.imageLoader.displayImage(
                app.getUser_2().getAvatarUrl() + "~small",
                firstGamerAvatar,
                GeneralUtils.getDefaultUserDispOpt());
        ImageView secondGamerAvatar = (ImageView) findViewById(R.id.secondGamerAvatar);
        secondGamerAvatar.setOnClickListener(this);
        app.imageLoader.displayImage(
                pair.photo + "~small",
                secondGamerAvatar,
                GeneralUtils.getDefaultUserDispOpt());

    }

    /**
     * Shows a rating gain with an explicit sign and the absolute value: -3 becomes "-" and 3, and
     * 5 becomes "+" and 5. Zero hides the view, which leaves its layout text in place.
     */
    private void setGrowth(int growth, FontableTextView tv) {
        if (growth == 0) {
            tv.setVisibility(View.INVISIBLE);
        } else if (growth > 0) {
            tv.setText(String.format(getString(R.string.class_ball_format),
                    "+",
                    growth));
        } else if (growth < 0) {
            tv.setText(String.format(getString(R.string.class_ball_format),
                    "-",
                    growth * -1));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    };

    /**
     * Saves the fields that the click handlers and handleMessage path read, so a recreated screen
     * routes taps the same way. gameOrder is not saved here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isAnonymGamer", isAnonymGamer);
        outState.putParcelable("winnerRating", winnerRating);
        outState.putParcelable("looserRating", looserRating);
        outState.putParcelable("pair", pair);
        outState.putInt("playersCount", playersCount);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Missing ratings fall back to empty objects, as in onCreate, so their fields can still be
        // read.
        if (savedInstanceState != null) {
            isAnonymGamer = savedInstanceState.getBoolean("isAnonymGamer",
                    isAnonymGamer);
            winnerRating = savedInstanceState.getParcelable("winnerRating");
            if (winnerRating == null) {
                winnerRating = new GameResultReyting();
            }
            looserRating = savedInstanceState.getParcelable("looserRating");
            if (looserRating == null) {
                looserRating = new GameResultReyting();
            }
            pair = savedInstanceState.getParcelable("pair");
            playersCount = savedInstanceState.getInt("playersCount", playersCount);
        }
    }

    /**
     * Undoes the three registrations made in onCreate; the shop receiver must be the same instance
     * that was registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterGameReceiver();
        unRegisterBaseActivityReceiver();

        CommonHttpService.getInstance().unRegMeToUpdateShopItems(this,
                updateCommonDataReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shareResultGameButton:
                // In an anonymous two-player game this button acts as an exit to the main game
                // page: it closes the game activities and skips the screenshot.
                if (playersCount == 2 && isAnonymGamer) {
                    Intent i = new Intent(GamerWinPage.this, MainGamePage.class);
                    i.putExtra("gameOrder", gameOrder);
                    startActivity(i);
                    if (isAnonymGamer) {
                        closeGameActivities();
                    }
                    overridePendingTransition(R.anim.slide_in_left,
                            R.anim.slide_out_right);
                    finish();
                    return;
                }
                if (gameOrder == 2) {
                    v.setBackgroundResource(R.drawable.tictactoe_menubtn_pressed_xhdpi);
                } else {
                    v.setBackgroundResource(R.drawable.once_game_selector);
                }
                // Screenshot of the whole window, cropped to start at the content frame so
                // everything above it is left out. For a 1080x1920 cache with the content top at
                // 75, the crop starts at y 75 and is 1080x1845.
                View decorView = getWindow().getDecorView();
                decorView.setDrawingCacheEnabled(true);

                Bitmap cacheBitmap = decorView.getDrawingCache();
                int contentViewTop =
                        getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
                Bitmap bmp = Bitmap.createBitmap(cacheBitmap,
                        0,
                        contentViewTop,
                        cacheBitmap.getWidth(),
                        cacheBitmap.getHeight() - contentViewTop,
                        null,
                        true);
                // The cache is released only after createBitmap has made the cropped bitmap from
                // it.
                decorView.setDrawingCacheEnabled(false);
                decorView.destroyDrawingCache();

                // The crop is written as JPEG at quality 75 to the screenshot path and offered
                // through a chooser as an image/jpeg stream. Any IO or null failure is printed and
                // no share sheet appears.
                try {
                    File file =
                            new File(FileUtils.getScreenShotImagPath());
                    FileOutputStream fos = new FileOutputStream(
                            file);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                    fos.flush();
                    fos.close();
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    shareIntent.setType("image/jpeg");
                    startActivity(Intent.createChooser(shareIntent,
                            getResources().getText(R.string.share_text)));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.firstGamerNameTV:
            case R.id.firstGamerGrowthTV:
            case R.id.firstGamerAvatar:
                // In an anonymous two-player game, tapping the user's name, growth or avatar opens
                // the user's profile. Otherwise the case falls through to the class-position
                // branch and opens the leaders page.
                if (isAnonymGamer && playersCount == 2) {
                    HLog.i(TAG,
                            "openUserClassId:" + app.getUser_2().getClassId() +
                                    " classID:" + app.getCurrClass().getId());
                    Intent i = new Intent(GamerWinPage.this, ProfileViewPage.class);
                    i.putExtra("master", app.getUser_2());
                    i.putExtra("comingFrom", ComingFrom.GAMER_WIN_PAGE.ordinal());
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right,
                            R.anim.slide_out_left);
                    break;
                }
                // otherwise open the class leaders page
            case R.id.firstGamerClassPosTV:
                HLog.i(TAG,
                        "openUserClassId:" + app.getUser_2().getClassId() + " classID:" +
                                app.getCurrClass().getId());
                // The current class id is used first and the user's own class id as a fallback;
                // either must be numeric for parseInt.
                String myClassId = app.getCurrClass().getId();
                if (myClassId == null) {
                    myClassId = app.getUser_2().getClassId();
                }
                openLeadersPage(Integer.parseInt(myClassId));
                break;
            case R.id.secondGamerNameTV:
            case R.id.secondGamerGrowthTV:
            case R.id.secondGamerAvatar:
                // The opponent's profile opens only in anonymous two-player games; otherwise these
                // taps do nothing.
                if (isAnonymGamer && playersCount == 2) {
                    HLog.i(TAG, "openUserClassId:" + pair.getClassId() +
                            " classID:" + pair.classId);
                    Intent i = new Intent(GamerWinPage.this, ProfileViewPage.class);
                    i.putExtra("master", pair);
                    i.putExtra("comingFrom", ComingFrom.GAMER_WIN_PAGE.ordinal());
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right,
                            R.anim.slide_out_left);
                }
                break;
            case R.id.secondGamerClassPosTV:
                HLog.i(TAG, "openPairClassId:" + pair.getClassId() + " pair:" +
                        pair);
                // Uses the class id that buildGamersResultUI filled in from the rating when the
                // record had none.
                openLeadersPage(Integer.parseInt(pair.classId));
                break;
            default:
                break;
        }
    }

    /**
     * Opens the leaders page for a numeric class id and passes gameOrder along.
     */
    void openLeadersPage(int classId) {
        Intent i = new Intent(GamerWinPage.this, LeadersOfClassPage.class);
        i.putExtra("classId", classId);
        i.putExtra("gameOrder", gameOrder);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * msg.what is used as an index into Events.values(), so it must be a valid event ordinal or
     * the lookup throws.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean result;
        Events mEvent = Events.values()[msg.what];
        HLog.d("MainGamePage", "Received event:" + mEvent + " msg:" +
                msg.getData());
        switch (mEvent) {
            // Reads the price from the reply's JSON, keeps the current value when "chargeCoins" is
            // missing, and saves it with commit, which writes before returning. The next onCreate
            // reads it back from the same preferences. Parse or null failures are printed, and the
            // message still counts as handled.
            case battleCharge:
                try {
                    BaseEvent be =
                            msg.getData().getParcelable("args");
                    JSONObject bChargeJS = new JSONObject(be.data);
                    MainGamePage.chargeCoins.set(bChargeJS.optInt("chargeCoins", MainGamePage.chargeCoins.get()));
                    SharedPreferences.Editor editor = getSharedPreferences("com.alvotra.classlife.chargecoins",
                            MODE_PRIVATE).edit();
                    editor.putInt("chargeCoins", MainGamePage.chargeCoins.get());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                }
                result = true;
                break;
            default:
                // Every event other than battleCharge goes to the parent handler, which returns
                // its result.
                result = super.handleMessage(msg);
                break;
        }
        return result;
    }


    /**
     * Dialog used by showNotEnoughAlert; both of its buttons dismiss it through this field.
     */
    private ProgressDialog pd;

    /**
     * Shows a dialog that cannot be cancelled and asks for nMoneta more coins, using the same
     * number in both texts. The custom layout is set after show(), and the views are looked up
     * only after that layout is set.
     */
    protected void showNotEnoughAlert(int nMoneta) {
        pd = new ProgressDialog(GamerWinPage.this);
        pd.setCancelable(false);
        pd.show();
        pd.setContentView(R.layout.not_enough_alert);
        ((TextView) pd.findViewById(R.id.refill_balance_toTV)).setText(String
                .format(getString(R.string.refill_balance_to), nMoneta));
        ((TextView) pd.findViewById(R.id.toEndPurchaseTV)).setText(String
                .format(getString(R.string.to_enter_battle_classes), nMoneta));

        pd.findViewById(R.id.refillBalanceBtn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // open the store page
                        Intent intent = new Intent(GamerWinPage.this,
                                BuyMonetaPage.class);
                        // Passes the coin item found by the shop broadcast; the retry path calls
                        // this method only when that item is known.
                        intent.putExtra("magazinItem", magItem);
                        startActivity(intent);
                        overridePendingTransition(
                                R.anim.slide_in_right, R.anim.slide_out_left);
                        pd.dismiss();
                    }
                });
        pd.findViewById(R.id.laterBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pd.dismiss();
            }
        });
    }
}
