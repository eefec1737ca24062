/*
 * Drives the chat screens under Robolectric against a stub server and a Peer connected as the
 * elder on another device. Each test signs in, opens the class page or a chat, and then works in
 * one of two directions: the peer pushes socket events while the test watches the message list, or
 * the test acts in the UI and reads what the peer hears. Small static helpers read bubbles from
 * the list adapter, type and send, search a view tree by type, and drive a bubble's long-press
 * popup menu. Both openers wait for the socket singleton to report online before returning, so
 * later sends and incoming events meet a connected client.
 */
package com.alvotra.classlife.activities;

import static com.alvotra.classlife.activities.AccountJobsTest.signIn;
import static com.alvotra.classlife.activities.ClassHomeTest.id;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.MessageEvent;
import com.alvotra.classlife.entities.MessageSeeStatus;
import com.alvotra.classlife.entities.MessageStatus;
import com.alvotra.classlife.services.SocketManager;
import com.alvotra.classlife.testing.HostRunner;
import com.alvotra.classlife.testing.Peer;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Conversations: class, private and group chats, between the app and another person on their device. */
@RunWith(HostRunner.class)
public class ChatTest extends ElderAndMeTest {

    /** I am signed in on the class page. */
    ClassPage classPage() throws Exception {
        // Sign in before the page is built, so setup() runs with my account already in place.
        signIn(me);
        ClassPage page = Robolectric.buildActivity(ClassPage.class).setup().get();
        // Waiting here keeps the first socket event or send from racing the connection that the
        // page starts.
        Wait.until("online", () -> SocketManager.getInstance().userIsOnline());
        return page;
    }

    /**
     * Holds the controller of the last chat opened; each call to open() overwrites it.
     */
    org.robolectric.android.controller.ActivityController<ClassChatActivity> chatScreen;

    /**
     * Builds the chat from the intent that another screen started, then blocks on the same online
     * check as classPage.
     */
    ClassChatActivity open(Intent intent) {
        chatScreen = Robolectric.buildActivity(ClassChatActivity.class, intent).setup();
        ClassChatActivity chat = chatScreen.get();
        Wait.until("the chat online", () -> SocketManager.getInstance().userIsOnline());
        return chat;
    }

    /**
     * Walks the list adapter in order and keeps only MessageEvent items with a non-null body, so
     * any other row in the list is skipped and callers can read body without a null check.
     */
    static java.util.List<MessageEvent> bubbles(ClassChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.messagesListView);
        java.util.List<MessageEvent> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MessageEvent && ((MessageEvent) item).body != null) out.add((MessageEvent) item);
        }
        return out;
    }

    /**
     * Linear search for an exact body match. It returns null while the message has not shown up,
     * which the Wait.until conditions treat as not yet.
     */
    static MessageEvent bubble(ClassChatActivity chat, String body) {
        for (MessageEvent m : bubbles(chat)) if (body.equals(m.body)) return m;
        return null;
    }

    /**
     * The text is set before the click, so the send button picks up this text.
     */
    static void say(ClassChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageChatEditText)).setText(text);
        chat.findViewById(R.id.sendMessageButton).performClick();
    }

    /**
     * Builds the payload that the peer sends. customData gets a fresh random UUID on each call, so
     * two lines with the same body still carry different customData.
     */
    static JSONObject line(String chatId, String body) throws Exception {
        return new JSONObject().put("message", body).put("customData", java.util.UUID.randomUUID().toString()).put("chat_id", chatId);
    }

    /**
     * In the class chat: an earlier message comes from the history, a classmate's new one
     * arrives live; mine is delivered to them, turns sent on the echo and read when they mark it.
     */
    @Test
    public void classChat() throws Exception {
        classmates();
        try (Peer teacher = new Peer(elder)) {
            teacher.send("message", line("class", "Всем привет"));
            teacher.next("message");
            ClassPage page = classPage();
            // speachLinearId starts the class chat, and waitForStart hands back the intent it
            // started.
            page.findViewById(R.id.speachLinearId).performClick();
            ClassChatActivity chat = open(AccountJobsTest.waitForStart(page, "the class chat"));
            Wait.until("the earlier message", () -> bubble(chat, "Всем привет") != null);

            // Sent after the chat is open, so this message has to arrive over the live socket.
            teacher.send("message", line("class", "Завтра контрольная"));
            Wait.until("the live message", () -> bubble(chat, "Завтра контрольная") != null);

            say(chat, "Спасибо!");
            // The peer can hear other message events first; the loop below discards them until the
            // body is mine.
            JSONObject heard = (JSONObject) teacher.next("message");
            while (!heard.getString("message").equals("Спасибо!")) heard = (JSONObject) teacher.next("message");
            // The server's copy has to carry my user id as sender_id, with the id looked up from
            // my token.
            assertEquals(id(me), heard.getString("sender_id"));
            Wait.until("sent", () -> bubble(chat, "Спасибо!").delStatus == MessageStatus.SENT);
            // The mark event names my message by the server-assigned id from the copy the peer
            // heard, together with the class chat id.
            teacher.send("mark", new JSONObject().put("ids", heard.getLong("id")).put("chat_id", "class"));
            Wait.until("read", () -> bubble(chat, "Спасибо!").seeStatus == MessageSeeStatus.READ);
        }
    }

    /**
     * Reads the status text from the action bar's custom view; privateChat compares it with
     * online_text.
     */
    static String statusLine(ClassChatActivity chat) {
        return ((android.widget.TextView) chat.getSupportActionBar().getCustomView().findViewById(R.id.userStatusActionBar)).getText().toString();
    }

    /** The private chat with the elder, opened from the elder's profile. */
    ClassChatActivity privateChatWithElder() throws Exception {
        // Builds the profile intent with the elder's user record fetched from the stub server
        // under my token and parsed into the extra named master.
        Intent profile = new Intent(AccountJobsTest.app(), ProfileViewPage.class)
                .putExtra("master", com.alvotra.classlife.utils.JsonUtils.parseMasterInfoJS(StubClient.get("/api/user/" + id(elder) + "?token=" + me).getJSONObject("data")));
        ProfileViewPage person = Robolectric.buildActivity(ProfileViewPage.class, profile).setup().get();
        // The write button starts the chat, and the intent it started is taken from the shadow and
        // opened here.
        person.findViewById(R.id.profileWriteBtn).performClick();
        return open(org.robolectric.Shadows.shadowOf(person).getNextStartedActivity());
    }

    /**
     * In a private chat: the partner shows online; their typing shows and mine reaches
     * them; their message arrives and mine reaches them.
     */
    @Test
    public void privateChat() throws Exception {
        classmates();
        try (Peer teacher = new Peer(elder)) {
            classPage();
            ClassChatActivity chat = privateChatWithElder();
            // The private chat id is derived from both numeric user ids. id() returns strings, so
            // they are parsed, and a non-numeric id would throw NumberFormatException.
            String chatId = com.alvotra.classlife.entities.Chat.generateId(Long.parseLong(id(me)), Long.parseLong(id(elder)));
            Wait.until("online", () -> statusLine(chat).equals(chat.getString(R.string.online_text)));

            // A service event named typing, aimed at me and tagged with this chat's id.
            teacher.send("service", new JSONObject().put("name", "typing").put("data", new JSONObject().put("chat_id", chatId).put("receiver", id(me))));
            // typing() returns an empty string while the indicator is hidden, so this only passes
            // once it is visible with the one-person typing text.
            Wait.until("typing", () -> chat.findViewById(R.id.messagesListView) != null && typing(chat).contains(chat.getString(R.string.typing_text_to_one)));
            ((EditText) chat.findViewById(R.id.messageChatEditText)).setText("Здравствуйте");
            // Only the setText above, with no send, stands behind this: the app's own typing
            // service event is the next one the peer hears.
            JSONObject typed = (JSONObject) teacher.next("service");
            assertEquals("typing", typed.getJSONObject("data").getString("name"));

            teacher.send("message", line(chatId, "Как дела?"));
            Wait.until("their message", () -> bubble(chat, "Как дела?") != null);
            // The text typed earlier for the typing check is still in the field, so this click
            // sends that text.
            chat.findViewById(R.id.sendMessageButton).performClick();
            JSONObject heard = (JSONObject) teacher.next("message");
            while (!heard.getString("message").equals("Здравствуйте")) heard = (JSONObject) teacher.next("message");
            // The chat_id on the heard copy shows the message went to the private chat and not the
            // class chat.
            assertEquals(chatId, heard.getString("chat_id"));
        }
    }

    /**
     * typingView is private, so it is read by reflection. Renaming the field would make
     * getDeclaredField throw NoSuchFieldException.
     */
    static String typing(ClassChatActivity chat) throws Exception {
        java.lang.reflect.Field f = ClassChatActivity.class.getDeclaredField("typingView");
        f.setAccessible(true);
        android.view.View v = (android.view.View) f.get(chat);
        android.widget.TextView t = (android.widget.TextView) v.findViewById(R.id.messageContentText);
        // Text is returned only while the view is visible and has a messageContentText child;
        // otherwise the result is an empty string.
        return v.getVisibility() == android.view.View.VISIBLE && t != null ? t.getText().toString() : "";
    }

    /** The class chat opened from the class page, with the elder on their own device. */
    ClassChatActivity classChatOpen() throws Exception {
        ClassPage page = classPage();
        page.findViewById(R.id.speachLinearId).performClick();
        return open(AccountJobsTest.waitForStart(page, "the class chat"));
    }

    /** The next message the peer hears whose body passes the check. */
    static JSONObject heard(Peer peer, java.util.function.Predicate<String> body) throws Exception {
        // Every event whose body fails the check is consumed and dropped, so a later call cannot
        // see it.
        JSONObject m = (JSONObject) peer.next("message");
        while (!body.test(m.getString("message"))) m = (JSONObject) peer.next("message");
        return m;
    }

    /** A photo from the gallery is uploaded and sent as a photo message. */
    @Test
    public void sendAPhoto() throws Exception {
        classmates();
        try (Peer teacher = new Peer(elder)) {
            ClassChatActivity chat = classChatOpen();
            // The add-photo tap comes first so that the pickPhoto choice exists for the helper to
            // press.
            chat.findViewById(R.id.addPhotoToChatButton).performClick();
            com.alvotra.classlife.testing.Pictures.pickFromGallery(chat, R.id.pickPhoto);
            // Photo messages are recognised by the prefix below. substring(2) drops the two marker
            // characters before the brace, leaving the JSON object.
            JSONObject photo = heard(teacher, b -> b.startsWith("<:{"));
            JSONObject body = new JSONObject(photo.getString("message").substring(2));
            // The url must point into the stub host's media path, which shows the upload finished
            // before the message went out.
            assertEquals(true, body.getString("url").startsWith("http://app.example/media/"));
            Wait.until("the photo sent", () -> {
                // bubbles() has already dropped null bodies, so startsWith here is called on a
                // real string.
                for (MessageEvent m : bubbles(chat)) if (m.body.startsWith("<:{") && m.delStatus == MessageStatus.SENT) return true;
                return false;
            });
        }
    }

    /** A sticker costs one coin and goes out as a sticker message; with no coins left it prompts a refill from the coins shop. */
    @Test
    public void sendASticker() throws Exception {
        classmates();
        try (Peer teacher = new Peer(elder)) {
            ClassChatActivity chat = classChatOpen();
            // The balance is read before buying so that the drop can be checked against it.
            int coins = AccountJobsTest.app().getUser_2().getCoins();
            chat.findViewById(R.id.smilesButton).performClick();
            // emojiStickPopup is private and is reached by reflection after the smiles button has
            // created it.
            java.lang.reflect.Field f = ClassChatActivity.class.getDeclaredField("emojiStickPopup");
            f.setAccessible(true);
            com.alvotra.classlife.customviews.emojistickers.EmojiconsPopup popup = (com.alvotra.classlife.customviews.emojistickers.EmojiconsPopup) f.get(chat);
            popup.mEmojiTabs[9].performClick();
            // find() searches depth-first, so this is the first GridView in the popup's content
            // view.
            android.widget.GridView stickers = find(popup.getContentView(), android.widget.GridView.class);
            stickers.performItemClick(null, 4, 4);
            JSONObject sticker = heard(teacher, b -> b.startsWith("<:{"));
            assertEquals("sticker", new JSONObject(sticker.getString("message").substring(2)).getString("type"));
            // The local balance has to drop by exactly one at once, while the server's copy is
            // polled until it matches.
            assertEquals(coins - 1, AccountJobsTest.app().getUser_2().getCoins());
            Wait.until("the coin spent on the server", () -> StubClient.me(me).getInt("coins") == coins - 1);

            // Only the local balance is zeroed; the stub server still holds coins - 1.
            AccountJobsTest.app().getUser_2().setCoins(0);
            Wait.until("the refill prompt", () -> {
                // The tap is repeated on each poll until the latest dialog is the one holding the
                // refill button.
                stickers.performItemClick(null, 4, 4);
                android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                return d != null && d.findViewById(R.id.refillBalanceBtn) != null;
            });
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.refillBalanceBtn).performClick();
            android.content.Intent shop = AccountJobsTest.waitForStart(chat, "the coins shop");
            // The refill button must open BuyMonetaPage with a MagazinItem extra whose id is 1.
            assertEquals(BuyMonetaPage.class.getName(), shop.getComponent().getClassName());
            assertEquals(1, shop.<com.alvotra.classlife.entities.MagazinItem>getParcelableExtra("magazinItem").getId());
        }
    }

    /**
     * Pre-order depth-first search: it returns v itself when it matches, otherwise it recurses
     * into the children in index order and returns the first hit, or null. For a layout holding a
     * TextView and then a GridView, asking for GridView returns the second child.
     */
    static <T> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Long-presses a bubble and returns the list of its popup menu (the chat uses appcompat's PopupMenu). */
    static ListView pressAndHold(ClassChatActivity chat, String body) {
        // Only the first bubble with the given body is pressed. The row view passed to the
        // listener is freshly bound by the adapter, and the position doubles as the id.
        ListView list = (ListView) chat.findViewById(R.id.messagesListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MessageEvent && body.equals(((MessageEvent) item).body)) {
                list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
                // The popup is looked up on the application's shadow, because the menu is shown as
                // a popup window rather than a dialog.
                Wait.until("the message menu", () -> org.robolectric.Shadows.shadowOf(AccountJobsTest.app()).getLatestPopupWindow() != null);
                return find(org.robolectric.Shadows.shadowOf(AccountJobsTest.app()).getLatestPopupWindow().getContentView(), ListView.class);
            }
        }
        // Reached when no bubble carries that body, so the test fails with the missing text named.
        throw new AssertionError("no bubble " + body);
    }

    /**
     * Returns the adapter position of the menu item with that id, or -1 when it is absent;
     * messageActions relies on -1 to prove resend is not offered.
     */
    static int position(ListView menu, int item) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == item) return i;
        }
        return -1;
    }

    static void pick(ListView menu, int item) {
        // The position is passed both as position and as id, the same way the tests click other
        // lists.
        menu.performItemClick(null, position(menu, item), position(menu, item));
    }

    /** Copy and delete a sent message; one that could not be sent offline offers resend and goes out when back online. */
    @Test
    public void messageActions() throws Exception {
        classmates();
        try (Peer teacher = new Peer(elder)) {
            ClassChatActivity chat = classChatOpen();
            say(chat, "Первое");
            // A message with no bubble yet counts as not sent, so bubble() is checked for null
            // before its status is read.
            Wait.until("sent", () -> bubble(chat, "Первое") != null && bubble(chat, "Первое").delStatus == MessageStatus.SENT);
            ListView menu = pressAndHold(chat, "Первое");
            // A message that was delivered must not offer resend.
            assertEquals(-1, position(menu, R.id.reSendMsg));
            pick(menu, R.id.copyMsgText);
            // The clipboard is read from the chat's system service to see what the copy action
            // stored.
            android.content.ClipboardManager clip = (android.content.ClipboardManager) chat.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            assertEquals("Первое", clip.getPrimaryClip().getItemAt(0).getText().toString());
            pick(pressAndHold(chat, "Первое"), R.id.deleteMsg);
            Wait.until("deleted", () -> bubble(chat, "Первое") == null);

            // The active network is saved so it can be restored later. Nulling it and sending
            // CONNECTIVITY_ACTION makes the app see itself as offline.
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) chat.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo network = cm.getActiveNetworkInfo();
            org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
            chat.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
            // The socket singleton no longer holding a socket confirms the app dropped the
            // connection.
            Wait.until("offline", () -> !SocketManager.getInstance().haveASocket());
            say(chat, "Второе");
            // Advances the main looper's clock by 32 seconds so that tasks delayed within that
            // span run, after which the message must stand as NOT_SENT.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(32));
            assertEquals(MessageStatus.NOT_SENT, bubble(chat, "Второе").delStatus);
            ListView again = pressAndHold(chat, "Второе");
            assertEquals(true, position(again, R.id.reSendMsg) >= 0);
            pick(again, R.id.reSendMsg);
            // Resend asks for confirmation first, and the positive button accepts it.
            org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // Restoring the saved network and broadcasting again brings the socket back, so the
            // resent message can go out.
            org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(network);
            chat.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
            heard(teacher, b -> b.equals("Второе"));
            Wait.until("sent after all", () -> bubble(chat, "Второе").delStatus == MessageStatus.SENT);
            // Counts copies of the message in the class chat's stored history, read with the
            // elder's token. Exactly one means that resending and reconnecting did not store it
            // twice.
            org.json.JSONArray kept = StubClient.get("/api/chat?chat_id=class&token=" + elder).getJSONObject("data").getJSONArray("messages");
            int times = 0;
            for (int i = 0; i < kept.length(); i++) if (kept.getJSONObject(i).getString("message").equals("Второе")) times++;
            assertEquals(1, times);
        }
    }

    /** The group chats page from the class page's menu. */
    static android.view.View groupChats(ClassPage page) {
        ((ListView) page.findViewById(R.id.drawerList)).performItemClick(null, 6, 6);
        // After the drawer click, this waits until content_frame holds BesedkaFragment and returns
        // that fragment's root view for the tab and list lookups.
        Wait.until("the group chats", () -> page.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof com.alvotra.classlife.fragments.BesedkaFragment);
        return page.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /**
     * Reads the title of every BesedkaItem in besedkaLV. The null-adapter check in the loop
     * condition gives an empty list before the adapter is set, so callers can poll it.
     */
    static java.util.List<String> groupTitles(android.view.View groups) {
        ListView list = (ListView) groups.findViewById(R.id.besedkaLV);
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((com.alvotra.classlife.entities.BesedkaItem) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    /** The popular tab lists the group chats; opening one joins it, so my tab lists it; my tab's search finds others. */
    @Test
    public void browseGroupChats() throws Exception {
        classmates();
        ClassPage page = classPage();
        android.view.View groups = groupChats(page);
        groups.findViewById(R.id.popularBesedkiTV).performClick();
        Wait.until("popular chats", () -> groupTitles(groups).contains("Книги и фильмы"));
        ListView list = (ListView) groups.findViewById(R.id.besedkaLV);
        int at = groupTitles(groups).indexOf("Книги и фильмы");
        // The index of the title in the adapter serves as both position and id.
        list.performItemClick(null, at, at);
        // The group chat is started from the class page, which hosts the fragment.
        ClassChatActivity chat = open(org.robolectric.Shadows.shadowOf(page).getNextStartedActivity());
        Wait.until("joined", () -> StubClient.get("/api/chats/my?token=" + me).getJSONArray("data").length() == 1);

        groups.findViewById(R.id.myBesedkiTV).performClick();
        Wait.until("my chats", () -> groupTitles(groups).equals(java.util.Arrays.asList("Книги и фильмы")));
        ((EditText) groups.findViewById(R.id.findChatBarET)).setText("домашка");
        // The query is all lower case while the expected title starts with a capital, so this
        // passes only if the search ignores case.
        Wait.until("found", () -> groupTitles(groups).equals(java.util.Arrays.asList("Домашка вместе")));
    }

    /** A group chat needs a name and a photo; it opens once made; leaving it takes me out. */
    @Test
    public void createAndLeaveAGroupChat() throws Exception {
        classmates();
        ClassPage page = classPage();
        groupChats(page);
        // The new-chat menu item is clicked on the page that hosts the group chats fragment, and
        // the intent it starts builds the create page.
        org.robolectric.Shadows.shadowOf(page).clickMenuItem(R.id.ac_new);
        CreateBesedkaPage create = Robolectric.buildActivity(CreateBesedkaPage.class, org.robolectric.Shadows.shadowOf(page).getNextStartedActivity()).setup().get();
        // With the name empty, the first press must set the name field's error.
        create.findViewById(R.id.createBesedkaBtn).performClick();
        assertEquals(create.getString(R.string.enter_name_besedka), ((EditText) create.findViewById(R.id.newBesedkaNameTv)).getError().toString());
        ((EditText) create.findViewById(R.id.newBesedkaNameTv)).setText("Шахматы");
        // With a name but no photo, the press must refuse with the choose-photo toast.
        create.findViewById(R.id.createBesedkaBtn).performClick();
        assertEquals(create.getString(R.string.choose_photo), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        create.findViewById(R.id.newBesedkaPhotoIV).performClick();
        com.alvotra.classlife.testing.Pictures.pickFromGallery(create, R.id.pickPhoto);
        Wait.until("the photo chosen", () -> {
            // chosenImage is private and is polled by reflection until the picked photo is held.
            java.lang.reflect.Field f = CreateBesedkaPage.class.getDeclaredField("chosenImage");
            f.setAccessible(true);
            return f.get(create) != null;
        });
        create.findViewById(R.id.createBesedkaBtn).performClick();
        Intent opened = AccountJobsTest.waitForStart(create, "the new chat");
        org.json.JSONArray mine = StubClient.get("/api/chats/my?token=" + me).getJSONArray("data");
        // Index 0 is read on the assumption that my list holds only the chat just made.
        assertEquals("Шахматы", mine.getJSONObject(0).getString("title"));

        ClassChatActivity chat = open(opened);
        // Tapping the avatar in the action bar asks for confirmation, and the positive button
        // leaves the chat.
        chat.getSupportActionBar().getCustomView().findViewById(R.id.userAvatarActionBar).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("left", () -> StubClient.get("/api/chats/my?token=" + me).getJSONArray("data").length() == 0);
    }

    /** The chats list shows the class chat and a private one with its last message, unread count and online dot; a row opens it. */
    @Test
    public void chatsList() throws Exception {
        classmates();
        String chatId = com.alvotra.classlife.entities.Chat.generateId(Long.parseLong(id(me)), Long.parseLong(id(elder)));
        try (Peer teacher = new Peer(elder)) {
            // Sent, and its copy taken back, before the page opens, so the row has to show it from
            // loaded data as one unseen message.
            teacher.send("message", line(chatId, "Тимур, зайди после уроков"));
            teacher.next("message");
            ClassPage page = classPage();
            ((ListView) page.findViewById(R.id.drawerList)).performItemClick(null, 2, 2);
            // After the drawer click above, this waits for ChatsFragment in content_frame.
            Wait.until("the chats", () -> page.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof com.alvotra.classlife.fragments.ChatsFragment);
            ListView chats = (ListView) page.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.chatsListView);
            // A one-element array lets the lambda record the found position, because a lambda can
            // only capture effectively final locals.
            int[] at = {-1};
            Wait.until("the private chat's row", () -> {
                for (int i = 0; i < chats.getAdapter().getCount(); i++) {
                    // Each row is bound fresh through getView, so its texts and dot reflect the
                    // adapter's current data.
                    android.view.View row = chats.getAdapter().getView(i, null, chats);
                    String title = ((android.widget.TextView) row.findViewById(R.id.userDispNameTV)).getText().toString();
                    android.widget.TextView last = (android.widget.TextView) row.findViewById(R.id.userLastMsgTV);
                    android.view.View dot = row.findViewById(R.id.userOnlineLeft);
                    com.alvotra.classlife.entities.Chat chat = (com.alvotra.classlife.entities.Chat) chats.getAdapter().getItem(i);
                    // A row counts only when its title, last message text, unseen count of 1 and
                    // visible online dot all match at once.
                    if (title.equals("Марина") && last != null && last.getText().toString().equals("Тимур, зайди после уроков")
                            && chat.unSeensCount == 1 && dot.getVisibility() == android.view.View.VISIBLE) {
                        at[0] = i;
                    }
                }
                return at[0] >= 0;
            });
            chats.performItemClick(null, at[0], at[0]);
            Intent opened = org.robolectric.Shadows.shadowOf(page).getNextStartedActivity();
            // The started intent's chat extra must carry the private chat id derived above.
            assertEquals(chatId, ((com.alvotra.classlife.entities.Chat) opened.getParcelableExtra("chat")).id);
        }
    }
}
