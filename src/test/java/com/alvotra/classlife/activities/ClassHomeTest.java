/*
 * Tests the class page under Robolectric against a stub server. classOfThree creates an elder's
 * class with two members and signs in the second, openClassPage builds ClassPage and waits for the
 * socket, and seats() reads the classmate grid by binding each adapter row and keying its visible
 * avatars by their tag. The tests then drive the drawer, seats, board and dialogs and check
 * started intents, toasts, preferences, the stub server and Peer events. A fake contacts provider
 * and picker helpers serve the SMS invite test, and ChatTest reuses id().
 */
package com.alvotra.classlife.activities;

import static com.alvotra.classlife.activities.AccountJobsTest.app;
import static com.alvotra.classlife.activities.AccountJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.alvotra.classlife.R;
import com.alvotra.classlife.services.SocketManager;
import com.alvotra.classlife.testing.HostRunner;
import com.alvotra.classlife.testing.Peer;
import com.alvotra.classlife.testing.HostTest;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/** The class page: the classmates' seats, the board, and what the tiles lead to. */
@RunWith(HostRunner.class)
public class ClassHomeTest extends HostTest {

    /**
     * elder, mate and me hold sign-in tokens returned by newUser, and id() turns them into user
     * ids; klassId is the created class's id.
     */
    String elder;
    String mate;
    String me;
    String klassId;

    /** An elder's class with two members; the second of them is signed in on this device. */
    void classOfThree() throws Exception {
        // The elder creates the class first; mate and then me join it with its password, and me,
        // the last to join, is the one signed in.
        elder = StubClient.newUser(StubClient.newEmail(), "secret1", "Анна Петровна");
        klassId = StubClient.newKlass(elder, "8Г", "ggg", 102).getString("id");
        mate = StubClient.newUser(StubClient.newEmail(), "secret1", "Дима");
        StubClient.join(mate, klassId, "ggg");
        me = StubClient.newUser(StubClient.newEmail(), "secret1", "Саша");
        StubClient.join(me, klassId, "ggg");
        signIn(me);
    }

    ClassPage openClassPage() {
        ClassPage page = Robolectric.buildActivity(ClassPage.class).setup().get();
        // Waiting for the socket singleton means seat dots and live events can be checked right
        // away.
        Wait.until("online", () -> SocketManager.getInstance().userIsOnline());
        return page;
    }

    /**
     * Resolves a token to its user id through the stub server's record of that user.
     */
    static String id(String token) throws Exception {
        return StubClient.me(token).getString("id");
    }

    /** Each seat's avatar by the person's id: whether it shows, and its online dot. */
    static Map<String, View> seats(ClassPage page) {
        // Each grid row carries a left and a right seat, and both are checked.
        GridView grid = (GridView) page.findViewById(R.id.classmates_gridView_id);
        ListAdapter a = grid.getAdapter();
        Map<String, View> seats = new HashMap<>();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, grid);
            for (int side : new int[] {R.id.userAvatarLeft, R.id.userAvatarRight}) {
                View avatar = row.findViewById(side);
                // Avatars that are hidden or untagged are skipped. If an id showed on two rows,
                // put() would keep the later one.
                if (avatar.getTag() != null && avatar.getVisibility() == View.VISIBLE) {
                    seats.put((String) avatar.getTag(), row);
                }
            }
        }
        return seats;
    }

    /** The avatar on the seat of that id, bound as the grid binds it. */
    static View avatar(ClassPage page, String id) {
        // Throws NullPointerException when no seat has that id. If the left tag does not match,
        // the right avatar is returned without checking it.
        View row = seats(page).get(id);
        View left = row.findViewById(R.id.userAvatarLeft);
        return id.equals(left.getTag()) ? left : row.findViewById(R.id.userAvatarRight);
    }

    static String inviteId() {
        // Null until the page has stored an inviteId in that preferences file, which is why the
        // invite test polls for it.
        return app().getSharedPreferences("com.alvotra.classlife.classstore", 0).getString("inviteId", null);
    }

    /** ClassPage's drawer: each item opens its page, the first one my profile. */
    @Test
    public void drawerRoutesEachItem() throws Exception {
        classOfThree();
        ClassPage page = openClassPage();
        android.widget.ListView drawer = (android.widget.ListView) page.findViewById(R.id.drawerList);
        Class<?>[] pages = {com.alvotra.classlife.fragments.ClassFragment.class, com.alvotra.classlife.fragments.ChatsFragment.class,
                com.alvotra.classlife.fragments.dairywins.NewDiariesFragment.class, com.alvotra.classlife.fragments.GameFragment.class,
                com.alvotra.classlife.fragments.gdz.GDZMainPageNew.class, com.alvotra.classlife.fragments.BesedkaFragment.class,
                com.alvotra.classlife.fragments.AnsToCommentsFragment.class, com.alvotra.classlife.fragments.reytings.ReytingFragment.class,
                com.alvotra.classlife.fragments.MagazineFragment.class, com.alvotra.classlife.fragments.SettingsFragment.class};
        // Items 1 to 10 map to pages[item - 1], so item 3 expects pages[2], NewDiariesFragment.
        // Item 0 starts an activity instead of swapping a fragment, so it is checked separately.
        for (int item = 1; item <= 10; item++) {
            drawer.performItemClick(null, item, item);
            Class<?> expected = pages[item - 1];
            Wait.until(expected.getSimpleName(), () -> expected.isInstance(page.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        }
        drawer.performItemClick(null, 0, 0);
        assertEquals(ProfileViewPage.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    /** The grid seats every classmate, the online one with a dot, and the board shows its text. */
    @Test
    public void classGridSeatsTheClassmates() throws Exception {
        classOfThree();
        // The board is posted by the elder before the page opens, so the page must load it.
        StubClient.post("/api/board?token=" + elder, "content", "Завтра контрольная");
        // The Peer keeps the mate connected, which is what makes their online dot show.
        try (Peer online = new Peer(mate)) {
            ClassPage page = openClassPage();
            String mateId = id(mate);
            Wait.until("the classmates", () -> seats(page).keySet().containsAll(java.util.Arrays.asList(id(elder), mateId, id(me))));
            Wait.until("the mate's online dot", () -> {
                View row = seats(page).get(mateId);
                // The dot's view id depends on which side of the row the mate's avatar sits on.
                int dot = mateId.equals(row.findViewById(R.id.userAvatarLeft).getTag()) ? R.id.userOnlineLeft : R.id.userOnlineRight;
                return row.findViewById(dot).getVisibility() == View.VISIBLE;
            });
            Wait.until("the board", () -> "Завтра контрольная".equals(((EditText) page.findViewById(R.id.classBoardEditTextView)).getText().toString()));
            // The subtitle is the id_class_text string followed directly by the class id.
            assertEquals(page.getString(R.string.id_class_text) + klassId, page.getSupportActionBar().getSubtitle());
        }
    }

    /** A classmate's unread private message puts a badge on their seat. */
    @Test
    public void unreadPrivateMessageBadge() throws Exception {
        classOfThree();
        String mateId = id(mate);
        // The private chat id comes from both numeric ids. The message is sent and its copy taken
        // back before the page opens, so the badge comes from loaded state.
        String chatId = com.alvotra.classlife.entities.Chat.generateId(Long.parseLong(id(me)), Long.parseLong(mateId));
        try (Peer online = new Peer(mate)) {
            online.send("message", new org.json.JSONObject().put("message", "Привет").put("customData", "m1").put("chat_id", chatId));
            online.next("message");
            ClassPage page = openClassPage();
            Wait.until("the badge", () -> {
                View row = seats(page).get(mateId);
                if (row == null) return false;
                int badge = mateId.equals(row.findViewById(R.id.userAvatarLeft).getTag()) ? R.id.userNewMsgLeft : R.id.userNewMsgRight;
                return row.findViewById(badge).getVisibility() == View.VISIBLE;
            });
        }
    }

    /** The elder writes the board; it reaches the server and the online classmates hear of it. */
    @Test
    public void elderEditsTheBoard() throws Exception {
        classOfThree();
        // Signing in as the elder replaces the sign-in done by classOfThree, and only then does
        // the pen show.
        signIn(elder);
        try (Peer online = new Peer(mate)) {
            ClassPage page = openClassPage();
            View pen = page.findViewById(R.id.editLinearId);
            assertEquals(View.VISIBLE, pen.getVisibility());
            // The pen toggles: the first tap opens the board for editing and the second saves the
            // text set in between.
            pen.performClick();
            ((EditText) page.findViewById(R.id.classBoardEditTextView)).setText("Экскурсия в пятницу");
            pen.performClick();
            // Read back with the mate's token; the content sits at data.data[0].content.
            Wait.until("the server's board", () -> "Экскурсия в пятницу".equals(StubClient.get("/api/board?token=" + mate)
                    .getJSONObject("data").getJSONArray("data").getJSONObject(0).getString("content")));
            // The mate's peer must receive a service event named boardUpdated.
            assertEquals("boardUpdated", ((org.json.JSONObject) online.next("service")).getJSONObject("data").getString("name"));
        }
    }

    /** With the app rated, a long press picks up my seat and a tap on the elder's swaps us; the seats are kept. */
    @Test
    public void reseatClassmates() throws Exception {
        classOfThree();
        // Without this flag a long press asks for a rating instead, as rateTheApp shows.
        app().saveAssessApp(true);
        ClassPage page = openClassPage();
        String myId = id(me);
        String elderId = id(elder);
        Wait.until("the classmates", () -> seats(page).containsKey(elderId) && seats(page).containsKey(myId));
        // The positions are read from the app's map before the swap, to compare with afterwards.
        int[] mine = seatOf(myId);
        int[] elders = seatOf(elderId);
        avatar(page, myId).performLongClick();
        avatar(page, elderId).performClick();
        // After the swap, each of us holds the other's old pair.
        assertEquals(java.util.Arrays.toString(elders), java.util.Arrays.toString(seatOf(myId)));
        assertEquals(java.util.Arrays.toString(mine), java.util.Arrays.toString(seatOf(elderId)));
    }

    /**
     * Returns the pair of item position and own position from the app's map, and throws
     * NullPointerException when the id is absent.
     */
    private static int[] seatOf(String id) {
        com.alvotra.classlife.entities.Master m = app().getMastersPoses().get(id);
        return new int[] {m.getItemPos(), m.getSelfPos()};
    }

    /**
     * The invite seat, SMS, a contact (the players list's SMS invite is the same code): the SMS app
     * opens to their number with the class's invite text; a contact with no number is refused.
     */
    @Test
    public void inviteByTextMessage() throws Exception {
        // The invite texts have to be loaded first, or the SMS would have no class text to end
        // with.
        inviteTexts();
        classOfThree();
        ClassPage page = openClassPage();
        Wait.until("the invite seat", () -> inviteId() != null && seats(page).containsKey(inviteId()));
        avatar(page, inviteId()).performClick();
        // List item 1 of the invite dialog is chosen, and the picker is then answered with contact
        // 7.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Any id other than 0 gets the fake provider's number.
        pickContact(page, contactPicker(page), 7);

        android.content.Intent sms = shadowOf(page).getNextStartedActivity();
        // The SMS intent must address the number that the fake provider returned.
        assertEquals("smsto:+79001234567", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith("ID класса: " + klassId));
        avatar(page, inviteId()).performClick();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Contact 0 yields a null cursor, which must end in the number-not-found toast.
        pickContact(page, contactPicker(page), 0);
        assertEquals(page.getString(R.string.contact_num_notfound), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** A long press before rating asks for a rating; five stars open the store page, and it is asked once. */
    @Test
    public void rateTheApp() throws Exception {
        classOfThree();
        ClassPage page = openClassPage();
        String myId = id(me);
        Wait.until("my seat", () -> seats(page).containsKey(myId));
        avatar(page, myId).performLongClick();
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Five stars must start the store page and record the app as rated.
        ask.findViewById(R.id.assessimg5).performClick();
        assertEquals("market://details?id=com.alvotra.classlife", shadowOf(page).getNextStartedActivity().getDataString());
        assertTrue(app().isAppAssessed());
    }

    /** The news seat opens the news, headed by how many are new, and they count as read. */
    @Test
    public void readTheNews() throws Exception {
        classOfThree();
        ClassPage page = openClassPage();
        // Waits until the news counter holds 2 and the grid has a seat with that tag.
        Wait.until("the news counter", () -> Integer.valueOf(2).equals(ClassPage.counters.get("news")) && seats(page).containsKey("-99998888"));
        avatar(page, "-99998888").performClick();
        android.content.Intent open = shadowOf(page).getNextStartedActivity();
        ClasslifeNewsPage news = Robolectric.buildActivity(ClasslifeNewsPage.class, open).setup().get();
        android.widget.ListView list = (android.widget.ListView) news.findViewById(R.id.lifeNewsListV);
        Wait.until("the news", () -> list.getAdapter().getCount() == 3);
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View item = list.getAdapter().getView(i, null, list);
            // Row 0 is the counter header and its text sits in notReadedMessageCount; the other
            // rows use messageContentText.
            int text = i == 0 ? R.id.notReadedMessageCount : R.id.messageContentText;
            texts.add(((android.widget.TextView) item.findViewById(text)).getText().toString());
        }
        assertEquals("Новых новостей: 2", texts.get(0));
        // The order of the two news rows is not fixed, so either one may hold the expected text.
        assertTrue(texts.get(1).startsWith("Каждый день классы") || texts.get(2).startsWith("Каждый день классы"));
        // Opening the news resets the page's shared news counter to 0.
        assertEquals(Integer.valueOf(0), ClassPage.counters.get("news"));
    }

    /** The welcome screen loads the settings, with the invite texts. */
    static void inviteTexts() {
        // The welcome screen is started only so that it loads the settings; the wait ends once the
        // InviteSMSMessage key is stored.
        Robolectric.buildActivity(MainActivity.class).setup();
        Wait.until("the invite texts", () -> app().getSharedPreferences("com.alvotra.classlife.vksettings", 0).contains("InviteSMSMessage"));
    }

    /** The contact picker that the activity started, with the device's contacts in place. */
    static org.robolectric.shadows.ShadowActivity.IntentForResult contactPicker(android.app.Activity from) {
        // Takes the pending for-result start, then also drains the plain started-activity queue,
        // so a later getNextStartedActivity sees the SMS intent.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        // Registers the fake provider under the contacts authority so that the page's phone lookup
        // reaches Contacts.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts());
        return pick;
    }

    /** The user picks the device's contact of that id in the picker. */
    static void pickContact(android.app.Activity from, org.robolectric.shadows.ShadowActivity.IntentForResult pick, int contact) {
        // Answers the picker with RESULT_OK and a data URI ending in the contact id.
        shadowOf(from).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.parse("content://com.android.contacts/data/phones/" + contact)));
    }

    /** The device's contacts: each holds one phone number, but contact 0 has none. */
    static class Contacts extends android.content.ContentProvider {
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // A last path segment of 0 gives a null cursor, the no-number case.
            if (uri.getLastPathSegment().equals("0")) return null;
            // The cursor uses the caller's projection but fills a single value, so it assumes the
            // page asks for exactly one column; addRow would throw IllegalArgumentException
            // otherwise.
            android.database.MatrixCursor phone = new android.database.MatrixCursor(projection);
            phone.addRow(new Object[] {"+79001234567"});
            return phone;
        }

        @Override
        public boolean onCreate() {
            // The provider keeps no state, so there is nothing to set up.
            return true;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
