/*
 * Robolectric tests of hangman and tic-tac-toe played alone, against the class elder and in
 * battles between classes. The base class's classmates() makes Марина's class with Тимур (me) in
 * it, and every test calls it, directly or through fromMenu, before signing me in. From there
 * gameMenu goes from ClassPage through the drawer to the games fragment and on to a MainGamePage,
 * and next follows each started intent by building the screen it names. Opponents are Peer sockets
 * signed in as the elder or as a new user outside the class; the test reads the HM: and TTT:
 * messages the app sends through the peer and answers with its own. Game countdowns and result
 * delays are run by moving the main looper's clock forward, not by waiting in real time.
 */
package com.alvotra.classlife.activities;

import static com.alvotra.classlife.activities.AccountJobsTest.app;
import static com.alvotra.classlife.activities.AccountJobsTest.signIn;
import static com.alvotra.classlife.activities.AccountJobsTest.waitForStart;
import static com.alvotra.classlife.activities.ClassHomeTest.id;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.alvotra.classlife.R;
import com.alvotra.classlife.services.SocketManager;
import com.alvotra.classlife.testing.HostRunner;
import com.alvotra.classlife.testing.Peer;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Hangman and tic-tac-toe: alone, against a classmate and in class battles. */
@RunWith(HostRunner.class)
public class GamesTest extends ElderAndMeTest {

    /** The games' menu of one game (1 hangman, 2 tic-tac-toe), from the class page's games page. */
    MainGamePage gameMenu(int gameOrder) throws Exception {
        signIn(me);
        ClassPage page = Robolectric.buildActivity(ClassPage.class).setup().get();
        // The games need the socket, so the menu is not opened before the user is online.
        Wait.until("online", () -> SocketManager.getInstance().userIsOnline());
        ((android.widget.ListView) page.findViewById(R.id.drawerList)).performItemClick(null, 4, 4);
        Wait.until("the games", () -> page.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof com.alvotra.classlife.fragments.GameFragment);
        View games = page.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // Any gameOrder other than 1 opens tic-tac-toe.
        games.findViewById(gameOrder == 1 ? R.id.gallowsButton : R.id.tictactoeButton).performClick();
        return next(page, MainGamePage.class);
    }

    /** Signs me in (after the class is made) and taps a button of a game's menu, returning the screen it opens. */
    <T extends Activity> T fromMenu(int gameOrder, int button, Class<T> type) throws Exception {
        // Makes the class itself, so tests that go through fromMenu must not call classmates()
        // again.
        classmates();
        MainGamePage menu = gameMenu(gameOrder);
        menu.findViewById(button).performClick();
        return next(menu, type);
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Waits for the next screen started from the given one, asserts it is the expected type
        // and builds it from that same intent, so it gets its extras.
        Intent i = waitForStart(from, type.getSimpleName());
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /** Taps the keyboard letters in turn, each after the server's echo of the one before. */
    static void tap(PlayingGamePage game, String letters) throws Exception {
        // The page's pending-letter field is read by reflection; waiting for it to hold -88 means
        // each letter is sent only after the server has echoed the one before.
        java.lang.reflect.Field pending = PlayingGamePage.class.getDeclaredField("lastSendedLetter");
        pending.setAccessible(true);
        LinearLayout keyboard = (LinearLayout) game.findViewById(R.id.lettersContent);
        for (char c : letters.toCharArray()) {
            Wait.until("the keyboard free", () -> pending.getInt(game) == -88);
            for (int r = 0; r < keyboard.getChildCount(); r++) {
                LinearLayout row = (LinearLayout) keyboard.getChildAt(r);
                for (int j = 0; j < row.getChildCount(); j++) {
                    View cell = row.getChildAt(j);
                    // Each cell is tagged with a Letter, and its code point is compared with the
                    // char. Only clickable cells are tapped, so a letter that is already used is
                    // not tapped again.
                    if (cell.getTag() != null && ((com.alvotra.classlife.entities.Letter) cell.getTag()).codePoint == c && cell.isClickable()) {
                        cell.performClick();
                    }
                }
            }
        }
    }

    static String word(PlayingGamePage game) {
        // The word the game page was started with, taken from the "hangmanSentence" extra.
        return game.getIntent().getStringExtra("hangmanSentence");
    }

    /** Hangman alone: level and category (their absence refused), the word, right and wrong letters, the result. */
    @Test
    public void hangmanAlone() throws Exception {
        GameLevelMenuPage level = fromMenu(1, R.id.singlePlayerButton, GameLevelMenuPage.class);
        DiaryTest.actionBar(level, R.id.doneBlockButton).performClick();
        // Pressing done with no level chosen must only show the choose-level toast and start
        // nothing.
        assertEquals(level.getString(R.string.gamers_list_choose_level), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        level.findViewById(R.id.levelDiffLeftButton).performClick();
        LinearLayout themes = (LinearLayout) level.findViewById(R.id.levelThemesBlock);
        Wait.until("the categories", () -> themes.getChildCount() > 1);
        // Child 0 of the block is skipped; the first category shown is child 1.
        themes.getChildAt(1).performClick();
        DiaryTest.actionBar(level, R.id.doneBlockButton).performClick();
        PlayingGamePage game = next(level, PlayingGamePage.class);
        String word = word(game);
        StringBuilder rest = new StringBuilder();
        // Collects each distinct letter other than the first and last letters of the word, which
        // the test treats as already open. For "школа" that gives "кол".
        for (char c : word.toCharArray()) if (rest.indexOf(String.valueOf(c)) < 0 && c != word.charAt(0) && c != word.charAt(word.length() - 1)) rest.append(c);
        // "ъ" goes first as a letter expected to miss, so the round has a wrong guess before the
        // win.
        tap(game, "ъ" + rest);
        Intent result = waitForStart(game, "the result");
        assertEquals(GamerWinPage.class.getName(), result.getComponent().getClassName());
        assertEquals(true, result.getBooleanExtra("win", false));
    }

    /** Picks the classmate of that name in the players list. */
    static void pickPlayer(GamersListPage players, String name) {
        android.widget.ListView list = (android.widget.ListView) players.findViewById(R.id.classmatesList);
        Wait.until(name, () -> {
            // Rows from 1 on are read as Master; the row is clicked inside the poll and the poll
            // then stops, so a player who shows up late is still picked.
            for (int i = 1; i < list.getAdapter().getCount(); i++) {
                com.alvotra.classlife.entities.Master m = (com.alvotra.classlife.entities.Master) list.getAdapter().getItem(i);
                if (m != null && name.equals(m.name)) {
                    list.performItemClick(null, i, i);
                    return true;
                }
            }
            return false;
        });
    }

    /** The game data of the next game message the peer gets. */
    static JSONObject gameMessage(Peer peer) throws Exception {
        JSONObject m = ChatTest.heard(peer, b -> b.startsWith("<:{") && b.contains("\"game\""));
        // The chat message body starts with the two characters "<:", and they are cut off before
        // the rest is parsed as JSON.
        return new JSONObject(m.getString("message").substring(2)).getJSONObject("game_data");
    }

    /** Half a second of the app running, for a step the server answers with nothing to wait on. */
    static void settle(String what) {
        // A deadline 500,000,000 ns (half a second) ahead; Wait.until keeps the app running until
        // nanoTime passes it.
        long until = System.nanoTime() + 500_000_000L;
        Wait.until(what, () -> System.nanoTime() > until);
    }

    /** The countdown before a game: the looper's clock moves past it. */
    static void countdown() {
        // Moving the main looper 7 seconds forward runs the delayed posts of the countdown. Called
        // inside a poll, each round moves the clock forward again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(7));
    }

    /**
     * I challenge the elder to hangman; they accept; in the round my letters and
     * theirs go both ways, my hint opens a letter for coins, and guessing the word wins.
     */
    @Test
    public void hangmanAgainstAClassmate() throws Exception {
        classmates();
        try (Peer rival = new Peer(elder)) {
            MainGamePage menu = gameMenu(1);
            menu.findViewById(R.id.twoPlayerButton).performClick();
            GamersListPage players = next(menu, GamersListPage.class);
            pickPlayer(players, "Марина");
            GameLevelMenuPage level = next(players, GameLevelMenuPage.class);
            level.findViewById(R.id.levelDiffLeftButton).performClick();
            LinearLayout themes = (LinearLayout) level.findViewById(R.id.levelThemesBlock);
            Wait.until("the categories", () -> themes.getChildCount() > 1);
            themes.getChildAt(1).performClick();
            DiaryTest.actionBar(level, R.id.doneBlockButton).performClick();
            GameWaitingPage waiting = next(level, GameWaitingPage.class);
            JSONObject invite = gameMessage(rival);
            // The peer accepts with the id of the game from the invite it received as a chat
            // message.
            rival.send("HM:accept", new JSONObject().put("gameId", invite.getLong("id")));
            // HM:start comes back to the peer with the word, which the test then needs to play
            // both sides.
            String word = ((JSONObject) rival.next("HM:start")).getJSONObject("game").getString("word");
            Wait.until("the start", () -> {
                countdown();
                return shadowOf(waiting).peekNextStartedActivity() != null;
            });
            PlayingGamePage game = next(waiting, PlayingGamePage.class);

            rival.send("HM:move", new JSONObject().put("gameId", invite.getLong("id")).put("letter", String.valueOf(word.charAt(0))));
            // Waiting for the echo keeps the peer's move in order before my hint and letters.
            rival.next("HM:move");
            int coins = app().getUser_2().getCoins();
            game.findViewById(R.id.hmHintBtn).performClick();
            // Coins are read before the tap, so the hint must cost exactly 2.
            Wait.until("the hint", () -> app().getUser_2().getCoins() == coins - 2);
            StringBuilder rest = new StringBuilder();
            for (char c : word.toCharArray()) if (rest.indexOf(String.valueOf(c)) < 0) rest.append(c);
            java.lang.reflect.Field opened = PlayingGamePage.class.getDeclaredField("openedSymbols");
            opened.setAccessible(true);
            StringBuilder toTap = new StringBuilder();
            // The opened letters map is keyed by integer code points, so each char is cast to int
            // before lookup; letters opened by the rival's move or the hint are left out.
            for (char c : rest.toString().toCharArray()) if (!((java.util.Map<?, ?>) opened.get(game)).containsKey((int) c)) toTap.append(c);
            tap(game, toTap.toString());
            Intent result = waitForStart(game, "the result");
            assertEquals(true, result.getBooleanExtra("win", false));
            // Winning against a classmate must raise the rating by 5.
            assertEquals(5, ((com.alvotra.classlife.entities.GameResultReyting) result.getParcelableExtra("winnerRating")).growth);
            assertEquals(id(me), String.valueOf(((JSONObject) rival.next("HM:finish")).getLong("winner_id")));
        }
    }

    /** The private chat with the elder, from the elder's profile. */
    ClassChatActivity chatWithElder() throws Exception {
        signIn(me);
        // The class page is only built so that the socket connects; its view is not used.
        Robolectric.buildActivity(ClassPage.class).setup();
        Wait.until("online", () -> SocketManager.getInstance().userIsOnline());
        Intent profile = new Intent(app(), ProfileViewPage.class).putExtra("master",
                com.alvotra.classlife.utils.JsonUtils.parseMasterInfoJS(StubClient.get("/api/user/" + id(elder) + "?token=" + me).getJSONObject("data")));
        ProfileViewPage person = Robolectric.buildActivity(ProfileViewPage.class, profile).setup().get();
        person.findViewById(R.id.profileWriteBtn).performClick();
        ClassChatActivity chat = Robolectric.buildActivity(ClassChatActivity.class, shadowOf(person).getNextStartedActivity()).setup().get();
        Wait.until("the chat online", () -> SocketManager.getInstance().userIsOnline());
        return chat;
    }

    /** Taps a button of the game invite row in the chat, once it shows. */
    static void inviteButton(ClassChatActivity chat, int button) {
        android.widget.ListView list = (android.widget.ListView) chat.findViewById(R.id.messagesListView);
        Wait.until("the invite row", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Rows are built from the adapter on each poll, and a row counts only when its
                // button has a click listener bound, meaning the invite is shown with its actions.
                View b = list.getAdapter().getView(i, null, list).findViewById(button);
                if (b != null && b.hasOnClickListeners()) {
                    b.performClick();
                    return true;
                }
            }
            return false;
        });
    }

    /** An invite in the chat is declined; the next one is accepted and the game starts. */
    @Test
    public void answerAnInviteInTheChat() throws Exception {
        classmates();
        try (Peer rival = new Peer(elder)) {
            rival.send("TTT:invite", new JSONObject().put("playersCount", 2).put("opponentId", id(me)));
            // The peer's own invite comes back to it with the new game's id, which the decline
            // must carry.
            long first = ((JSONObject) rival.next("TTT:invite")).getJSONObject("game").getLong("id");
            ClassChatActivity chat = chatWithElder();
            inviteButton(chat, R.id.declineGameBtn);
            assertEquals(first, ((JSONObject) rival.next("TTT:decline")).getLong("gameId"));

            // The hangman invite names its opponent in "with" as a number, unlike the tic-tac-toe
            // invite's "opponentId" string.
            JSONObject hm = new JSONObject().put("with", Long.parseLong(id(me))).put("playersCount", 2).put("difficulty", 1).put("category_id", 1);
            rival.send("HM:invite", hm);
            long second = ((JSONObject) rival.next("HM:invite")).getJSONObject("game").getLong("id");
            inviteButton(chat, R.id.acceptGameBtn);
            GameWaitingPage waiting = next(chat, GameWaitingPage.class);
            // The game that starts must be the second invite, not the one that was declined.
            assertEquals(second, ((JSONObject) rival.next("HM:start")).getJSONObject("game").getLong("id"));
            Wait.until("the game", () -> {
                countdown();
                return shadowOf(waiting).peekNextStartedActivity() != null;
            });
            assertEquals(PlayingGamePage.class.getName(), shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
        }
    }

    static void move(PlayingTTTGamePage game, int x, int y) {
        // Calls the page's move check directly with board coordinates, without going through a
        // touch on the board.
        game.canIMove(new android.graphics.Point(x, y));
    }

    /**
     * Tic-tac-toe against the elder: a move out of turn and a move away from the others are
     * refused, five in a column win and the result follows the win line.
     */
    @Test
    public void ticTacToe() throws Exception {
        classmates();
        try (Peer rival = new Peer(elder)) {
            MainGamePage menu = gameMenu(2);
            menu.findViewById(R.id.twoPlayerButton).performClick();
            GamersListPage players = next(menu, GamersListPage.class);
            pickPlayer(players, "Марина");
            GameWaitingXOPage waiting = next(players, GameWaitingXOPage.class);
            long gameId = gameMessage(rival).getLong("id");
            rival.send("TTT:accept", new JSONObject().put("gameId", gameId));
            Wait.until("the board", () -> {
                countdown();
                return shadowOf(waiting).peekNextStartedActivity() != null;
            });
            PlayingTTTGamePage game = next(waiting, PlayingTTTGamePage.class);

            move(game, 7, 7);
            rival.next("TTT:move");
            // It is the rival's turn after my first move, so this move must be refused; nothing
            // comes back to wait on, hence settle.
            move(game, 7, 8);
            settle("the refusal of the move out of turn");
            rival.send("TTT:move", new JSONObject().put("gameId", gameId).put("x", 8).put("y", 7));
            rival.next("TTT:move");
            // (0,0) is far from the stones at (7,7) and (8,7), so the neighbor-only toast must
            // show.
            move(game, 0, 0);
            Wait.until("refused", () -> game.getString(R.string.you_can_move_only_neighbor).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            // My moves (7,8) to (7,11), after (7,7), make five in column 7. The rival answers at
            // (8,8), (8,9) and (8,10), and makes no move after my last one.
            for (int y = 8, other = 8; y <= 11; y++, other++) {
                move(game, 7, y);
                rival.next("TTT:move");
                if (y < 11) {
                    rival.send("TTT:move", new JSONObject().put("gameId", gameId).put("x", 8).put("y", other));
                    rival.next("TTT:move");
                }
            }
            JSONObject finish = (JSONObject) rival.next("TTT:finish");
            // Winner 1 is the value the test expects for me, who made the first move.
            assertEquals(1, finish.getInt("winner"));
            Wait.until("the result", () -> {
                // The result screen starts after a delay, so each poll moves the looper 4 seconds
                // on.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
                return shadowOf(game).peekNextStartedActivity() != null;
            });
            GamerWinPage result = next(game, GamerWinPage.class);
            assertEquals(true, result.getIntent().getBooleanExtra("win", false));
            assertEquals(result.getString(R.string.tictactoe_title), result.getSupportActionBar().getTitle().toString());
        }
    }

    /**
     * A class battle search given up leaves no one waiting; the next finds the other player
     * looking for one, the charge is taken and the game starts against them.
     */
    @Test
    public void classBattle() throws Exception {
        classmates();
        String stranger = StubClient.newUser(StubClient.newEmail(), "secret1", "Гоша");
        MainGamePage menu = gameMenu(1);
        // The battle charge is loaded in the background; 3 coins is what the later coin check
        // takes off.
        Wait.until("the charge", () -> MainGamePage.chargeCoins.get() == 3);
        menu.findViewById(R.id.anyoneGamerButton).performClick();
        // Leaving the waiting page gives up the first search, so no search of mine is left open
        // when the rival starts looking.
        next(menu, GameWaitingPage.class).onBackPressed();
        settle("the search given up");
        try (Peer rival = new Peer(stranger)) {
            // The rival searches first, so my next search finds them instead of waiting.
            rival.send("HM:find", new JSONObject());
            rival.next("HM:find");
            int coins = app().getUser_2().getCoins();
            menu.findViewById(R.id.anyoneGamerButton).performClick();
            GameWaitingPage waiting = next(menu, GameWaitingPage.class);
            assertEquals(coins - 3, app().getUser_2().getCoins());
            JSONObject start = (JSONObject) rival.next("HM:start");
            assertEquals(id(me), String.valueOf(start.getJSONArray("players").getJSONObject(1).getLong("id")));
            Wait.until("the game", () -> {
                countdown();
                return shadowOf(waiting).peekNextStartedActivity() != null;
            });
            PlayingGamePage game = next(waiting, PlayingGamePage.class);
            assertEquals(start.getJSONObject("game").getString("word"), word(game));
        }
    }

    /** A lost word alone: the result says so and shows the word; share offers the screen; retry returns to the level menu. */
    @Test
    public void resultScreen() throws Exception {
        GameLevelMenuPage level = fromMenu(1, R.id.singlePlayerButton, GameLevelMenuPage.class);
        // The right difficulty button and category child 2 pick a different level and category
        // from hangmanAlone.
        level.findViewById(R.id.levelDiffRightButton).performClick();
        LinearLayout themes = (LinearLayout) level.findViewById(R.id.levelThemesBlock);
        Wait.until("the categories", () -> themes.getChildCount() > 1);
        themes.getChildAt(2).performClick();
        DiaryTest.actionBar(level, R.id.doneBlockButton).performClick();
        PlayingGamePage game = next(level, PlayingGamePage.class);
        StringBuilder wrong = new StringBuilder();
        // Takes up to six letters of this list that are not in the word; the test relies on six
        // misses losing the round.
        for (char c : "бвгжзйфхцчшщъыьэюя".toCharArray()) if (word(game).indexOf(c) < 0 && wrong.length() < 6) wrong.append(c);
        tap(game, wrong.toString());
        GamerWinPage result = next(game, GamerWinPage.class);
        assertEquals(result.getString(R.string.gamer_lost_text), ((android.widget.TextView) result.findViewById(R.id.gamerWinStatusText)).getText().toString());
        assertEquals(result.getString(R.string.gamer_unsolved_word), ((android.widget.TextView) result.findViewById(R.id.solvingWordTitle)).getText().toString());

        result.findViewById(R.id.shareResultGameButton).performClick();
        Intent share = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Sharing goes through a chooser around an intent of type image/jpeg.
        assertEquals("image/jpeg", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        result.findViewById(R.id.onceAgainGameButton).performClick();
        Intent again = shadowOf(result).getNextStartedActivity();
        assertEquals(GameLevelMenuPage.class.getName(), again.getComponent().getClassName());
        assertEquals(true, again.getBooleanExtra("fromOnceAgain", false));
    }

    static int rows(android.support.v4.view.ViewPager pager, int page, int list) {
        android.support.v4.app.Fragment f = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(page);
        // -1 means the page's view is not created yet and 0 that its list has no adapter; this
        // relies on getItem returning the fragment the pager shows.
        if (f.getView() == null) return -1;
        android.widget.ListView l = (android.widget.ListView) f.getView().findViewById(list);
        return l.getAdapter() == null ? 0 : l.getAdapter().getCount();
    }

    /** The ratings pager: top classes with the battle bank, top gamers, the class's leaders, then the statistics pages. */
    @Test
    public void ratings() throws Exception {
        GamersReytingListPage list = fromMenu(1, R.id.reytingPlayerButton, GamersReytingListPage.class);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) list.findViewById(R.id.reytingFragPager);
        // The ratings pager has five pages; the first three must show rows, the last two only need
        // their views.
        assertEquals(5, pager.getAdapter().getCount());
        Wait.until("top classes", () -> rows(pager, 0, R.id.battleList) > 0);
        android.view.View classes = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
        assertEquals(View.VISIBLE, classes.findViewById(R.id.battleBankVal).getVisibility());
        for (int[] page : new int[][] {{1, R.id.twoGamersList}, {2, R.id.leadersGamersList}}) {
            pager.setCurrentItem(page[0]);
            Wait.until("page " + page[0], () -> rows(pager, page[0], page[1]) > 0);
        }
        for (int page = 3; page < 5; page++) {
            pager.setCurrentItem(page);
            int p = page;
            // Page 3 reuses the two-gamers list id, and page 4 has its own gamers list.
            Wait.until("page " + page, () -> rows(pager, p, p == 3 ? R.id.twoGamersList : R.id.gamersList) >= 0);
        }
    }

    /** The hangman menu stays hangman when Android recreates it. */
    @Test
    public void gameMenuKeepsItsGameWhenRecreated() throws Exception {
        classmates();
        signIn(me);
        org.robolectric.android.controller.ActivityController<MainGamePage> menu =
                Robolectric.buildActivity(MainGamePage.class, new Intent(app(), MainGamePage.class).putExtra("gameOrder", 1)).setup();
        menu.recreate();
        // After recreation the title must not be the tic-tac-toe one, so the gameOrder extra of 1
        // is still in use.
        assertEquals(false, menu.get().getString(R.string.tictactoe_title).equals(menu.get().getSupportActionBar().getTitle().toString()));
    }

    /** The rules pages of both games. */
    @Test
    public void rules() throws Exception {
        GameRulesPage rules = fromMenu(1, R.id.gameRulesButton, GameRulesPage.class);
        android.webkit.WebView page = ChatTest.find(rules.getWindow().getDecorView(), android.webkit.WebView.class);
        assertEquals("file:///android_asset/faqrules/rules_hangmang.html", shadowOf(page).getLastLoadedUrl());
        // Started directly with gameOrder 2, the rules page must load the tic-tac-toe asset
        // instead of the hangman one.
        Intent ttt = new Intent(app(), GameRulesPage.class).putExtra("gameOrder", 2);
        GameRulesPage other = Robolectric.buildActivity(GameRulesPage.class, ttt).setup().get();
        assertEquals("file:///android_asset/faqrules/rules_tictactoe.html",
                shadowOf(ChatTest.find(other.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl());
    }

    /**
     * The first sign-in of the day brings the daily bonus popup and its coins; after the
     * day's battle, the winning class's player gets the battle result popup.
     */
    @Test
    public void dailyBonusAndBattleResult() throws Exception {
        classmates();
        MainGamePage menu = gameMenu(1);
        Wait.until("the bonus popup", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.bonusListView) != null);
        // The coins shown after the bonus must match the server's.
        assertEquals(StubClient.me(me).getInt("coins"), app().getUser_2().getCoins());
        // A count of 1 is what the first sign-in of the day gets.
        assertEquals("1", ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.bonusCount)).getText().toString());

        String stranger = StubClient.newUser(StubClient.newEmail(), "secret1", "Гоша");
        try (Peer rival = new Peer(stranger)) {
            rival.send("HM:find", new JSONObject());
            rival.next("HM:find");
            Wait.until("the charge", () -> MainGamePage.chargeCoins.get() == 3);
            menu.findViewById(R.id.anyoneGamerButton).performClick();
            GameWaitingPage waiting = next(menu, GameWaitingPage.class);
            long gameId = ((JSONObject) rival.next("HM:start")).getJSONObject("game").getLong("id");
            // The rival leaves the game at once; the test does not play the round before ending
            // the battle.
            rival.send("HM:cancel", new JSONObject().put("gameId", gameId));
            rival.next("HM:cancel");
            // A stub server route that ends the day's hangman battle, after which the app must
            // show the battle result popup.
            StubClient.get("/stub/battle/end?game=HM");
            Wait.until("the battle result", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.bonusResultListView) != null);
            assertEquals(waiting.getString(R.string.congratulation_gamers_title),
                    ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.bonusTitleTV)).getText().toString());
        }
    }
}
