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
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Conversations: class, private and group chats, between the app and another person on their device. */
@RunWith(HostRunner.class)
public class ChatTest {

    String elder;
    String me;
    String klassId;

    @After
    public void closeChannel() {
        SocketManager.getInstance().closeSocket();
    }

    /** An elder's class with me in it. */
    void classmates() throws Exception {
        elder = StubClient.newUser(StubClient.newEmail(), "secret1", "Марина");
        klassId = StubClient.newKlass(elder, "8А", "aaa", 101).getString("id");
        me = StubClient.newUser(StubClient.newEmail(), "secret1", "Тимур");
        StubClient.join(me, klassId, "aaa");
    }

    /** I am signed in on the class page. */
    ClassPage classPage() throws Exception {
        signIn(me);
        ClassPage page = Robolectric.buildActivity(ClassPage.class).setup().get();
        Wait.until("online", () -> SocketManager.getInstance().userIsOnline());
        return page;
    }

    static ClassChatActivity open(Intent intent) {
        ClassChatActivity chat = Robolectric.buildActivity(ClassChatActivity.class, intent).setup().get();
        Wait.until("the chat online", () -> SocketManager.getInstance().userIsOnline());
        return chat;
    }

    static java.util.List<MessageEvent> bubbles(ClassChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.messagesListView);
        java.util.List<MessageEvent> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MessageEvent && ((MessageEvent) item).body != null) out.add((MessageEvent) item);
        }
        return out;
    }

    static MessageEvent bubble(ClassChatActivity chat, String body) {
        for (MessageEvent m : bubbles(chat)) if (body.equals(m.body)) return m;
        return null;
    }

    static void say(ClassChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageChatEditText)).setText(text);
        chat.findViewById(R.id.sendMessageButton).performClick();
    }

    static JSONObject line(String chatId, String body) throws Exception {
        return new JSONObject().put("message", body).put("customData", java.util.UUID.randomUUID().toString()).put("chat_id", chatId);
    }

    /**
     * J1 in the class chat: an earlier message comes from the history, a classmate's new one
     * arrives live; mine is delivered to them, turns sent on the echo and read when they mark it.
     */
    @Test
    public void classChat() throws Exception {
        classmates();
        try (Peer teacher = new Peer(elder)) {
            teacher.send("message", line("class", "Всем привет"));
            teacher.next("message");
            ClassPage page = classPage();
            page.findViewById(R.id.speachLinearId).performClick();
            ClassChatActivity chat = open(AccountJobsTest.waitForStart(page, "the class chat"));
            Wait.until("the earlier message", () -> bubble(chat, "Всем привет") != null);

            teacher.send("message", line("class", "Завтра контрольная"));
            Wait.until("the live message", () -> bubble(chat, "Завтра контрольная") != null);

            say(chat, "Спасибо!");
            JSONObject heard = (JSONObject) teacher.next("message");
            while (!heard.getString("message").equals("Спасибо!")) heard = (JSONObject) teacher.next("message");
            assertEquals(id(me), heard.getString("sender_id"));
            Wait.until("sent", () -> bubble(chat, "Спасибо!").delStatus == MessageStatus.SENT);
            teacher.send("mark", new JSONObject().put("ids", heard.getLong("id")).put("chat_id", "class"));
            Wait.until("read", () -> bubble(chat, "Спасибо!").seeStatus == MessageSeeStatus.READ);
        }
    }
}
