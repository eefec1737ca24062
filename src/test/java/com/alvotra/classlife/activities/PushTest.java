package com.alvotra.classlife.activities;

import static com.alvotra.classlife.activities.AccountJobsTest.app;
import static com.alvotra.classlife.activities.AccountJobsTest.signIn;
import static com.alvotra.classlife.activities.ClassHomeTest.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alvotra.classlife.GcmIntentService;
import com.alvotra.classlife.entities.Chat;
import com.alvotra.classlife.services.SocketManager;
import com.alvotra.classlife.testing.HostRunner;
import com.alvotra.classlife.testing.Wait;
import com.alvotra.classlife.utils.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Push notifications: GCM messages become notifications that open their screen, or are dropped; Parse opens the app. */
@RunWith(HostRunner.class)
public class PushTest extends ElderAndMeTest {

    String myId;
    String elderId;

    @After
    public void notificationsOn() {
        Settings.notifyOnPublicMessages = true;
    }

    /** Me signed in, in an elder's class. */
    @Override
    void classmates() throws Exception {
        super.classmates();
        signIn(me);
        myId = id(me);
        elderId = id(elder);
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A GCM message as Android delivers it: the RECEIVE broadcast reaches GcmBroadcastReceiver,
     * which starts GcmIntentService, run here as Android would; returns the notification posted
     * under the id, if any.
     */
    static Notification push(JSONObject data, int id) {
        notifications().cancelAll();
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.alvotra.classlife").putExtra("data", data.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        return shadowOf(notifications()).getNotification(id);
    }

    static Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    JSONObject privateMessage(String text) throws Exception {
        return new JSONObject().put("type", "message").put("chat_id", Chat.generateId(Long.parseLong(myId), Long.parseLong(elderId)))
                .put("sender_id", elderId).put("sender_title", "Марина").put("title", "Марина").put("message", text);
    }

    /** A classmate's private message is notified, counted per sender, and opens the chat with them; once that chat is open, its pushes are dropped. */
    @Test
    public void aPrivateMessageOpensItsChat() throws Exception {
        classmates();
        push(privateMessage("Привет"), 666777);
        Notification n = push(privateMessage("Ты где?"), 666777);
        assertEquals("Марина", shadowOf(n).getContentTitle().toString());
        assertEquals("Ты где?", shadowOf(n).getContentText().toString());
        assertEquals(2, n.number);
        Intent open = opens(n);
        assertEquals(ClassChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(elderId, open.getStringExtra("pairId"));

        Robolectric.buildActivity(ClassChatActivity.class, open).setup();
        Wait.until("the chat online", () -> SocketManager.getInstance().userIsOnline());
        assertEquals(Chat.generateId(Long.parseLong(myId), Long.parseLong(elderId)), BaseActivity.chatUsedId);
        assertNull(push(privateMessage("Ау"), 666777));
    }

    /** One's own push is dropped, and so is a class chat message while those are turned off. */
    @Test
    public void ownAndTurnedOffPushesAreDropped() throws Exception {
        classmates();
        assertNull(push(privateMessage("Привет").put("sender_id", myId), 666777));
        JSONObject classLine = new JSONObject().put("type", "message").put("chat_id", "class").put("sender_id", elderId).put("title", "Класс").put("message", "Завтра контрольная");
        Settings.notifyOnPublicMessages = false;
        assertNull(push(classLine, 666777));
        Settings.notifyOnPublicMessages = true;
        assertEquals(ClassChatActivity.class.getName(), opens(push(classLine, 666777)).getComponent().getClassName());
    }

    /** News, answers, board photos, diary changes and a newcomer each open their own screen. */
    @Test
    public void eachKindOpensItsScreen() throws Exception {
        classmates();
        assertEquals(ClasslifeNewsPage.class.getName(), opens(push(new JSONObject().put("type", "news").put("title", "Новости").put("message", "Обновление"), 666777)).getComponent().getClassName());
        Intent answers = opens(push(new JSONObject().put("type", "comment").put("sender_id", elderId).put("message", "Ответ на фото"), 666777));
        assertEquals(ClassPage.class.getName(), answers.getComponent().getClassName());
        assertEquals(true, answers.getBooleanExtra("needOpenAnswers", false));
        Intent photos = opens(push(new JSONObject().put("type", "board_files").put("sender_id", elderId).put("message", "Новое фото"), 666777));
        assertEquals(ClassPhotosActivity.class.getName(), photos.getComponent().getClassName());
        Intent diary = opens(push(new JSONObject().put("type", "diaryTaskUpdated").put("sender_id", elderId).put("message", "Домашка"), 666777));
        assertEquals(true, diary.getBooleanExtra("openDiary", false));
        Intent newcomer = opens(push(new JSONObject().put("type", "newUserInClass").put("user_id", elderId).put("sender_title", "Марина").put("message", "В классе новенькая"), 667799));
        assertEquals("privatechat", newcomer.getAction());
        assertEquals(Chat.generateId(Long.parseLong(myId), Long.parseLong(elderId)), ((Chat) newcomer.getParcelableExtra("chat")).id);
    }

    /** A Parse push itself posts nothing; opening its notification opens the app with the push's data. */
    @Test
    public void parseOpenOpensTheApp() throws Exception {
        classmates();
        Intent parse = new Intent("com.parse.push.intent.RECEIVE").setPackage(app().getPackageName()).putExtra("com.parse.Data", "{\"alert\":\"Привет\"}");
        app().sendBroadcast(parse);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications()).size());

        // Parse opens the app through a task stack, which Robolectric doesn't record; this context does.
        java.util.List<Intent> opened = new java.util.ArrayList<>();
        android.content.ContextWrapper device = new android.content.ContextWrapper(app()) {
            @Override
            public int startActivitiesAsUser(Intent[] intents, android.os.Bundle options, android.os.UserHandle user) {
                opened.addAll(java.util.Arrays.asList(intents));
                return 0;
            }
        };
        new com.alvotra.classlife.ParsePushCustomReceiver().onReceive(device, new Intent(parse).setAction("com.parse.push.intent.OPEN"));
        Intent open = opened.get(opened.size() - 1);
        assertEquals(ClassPage.class.getName(), open.getComponent().getClassName());
        assertEquals("{\"alert\":\"Привет\"}", open.getStringExtra("com.parse.Data"));
    }
}
