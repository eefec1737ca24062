/*
 * Shared base for the app's activities. It ties each screen to the socket chat service, turns
 * incoming socket events into database, counter and chat-cache updates, and bundles game,
 * image-picking, navigation and preference helpers. onCreate and onResume register through
 * SocketManager with mMessenger as the reply address, so events come back through the Handler into
 * handleMessage, which processes them on the UI thread. Outgoing messages go through
 * sendToChatService, which queues them in waitedQuee while there is no socket and flushes the
 * queue ahead of the next message once one exists. Each resume stamps a fresh UUID into
 * ClassmateApplication.currSockUsedId, and onStop closes the socket only if its own UUID is still
 * the current one.
 */
package com.alvotra.classlife.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.flurry.android.FlurryAgent;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.GcmRegistrationService;
import com.alvotra.classlife.R;
import com.alvotra.classlife.appwidget.WidgetUpdateService;
import com.alvotra.classlife.customviews.ChromeHelpPopup;
import com.alvotra.classlife.entities.BaseEvent;
import com.alvotra.classlife.entities.BesedkaItem;
import com.alvotra.classlife.entities.Category;
import com.alvotra.classlife.entities.Chat;
import com.alvotra.classlife.entities.ChatType;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.GDZ;
import com.alvotra.classlife.entities.GameStatus;
import com.alvotra.classlife.entities.Hangman;
import com.alvotra.classlife.entities.LifeServiceEntity;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.entities.MessageEvent;
import com.alvotra.classlife.entities.MessageSeeStatus;
import com.alvotra.classlife.entities.MessageType;
import com.alvotra.classlife.entities.NotifTypes;
import com.alvotra.classlife.entities.TTTGameInfo;
import com.alvotra.classlife.fragments.ChatsFragment;
import com.alvotra.classlife.fragments.gdz.GDZBooksPage;
import com.alvotra.classlife.fragments.gdz.GDZClassesPage;
import com.alvotra.classlife.fragments.gdz.GDZSectionsAndExsPage;
import com.alvotra.classlife.fragments.gdz.GDZSubjectsPage;
import com.alvotra.classlife.helpers.DailyBonusBattleResultManager;
import com.alvotra.classlife.helpers.NetCallback;
import com.alvotra.classlife.helpers.NotificationService;
import com.alvotra.classlife.helpers.ToolTipManager;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.services.SocketManager;
import com.alvotra.classlife.services.SocketThread;
import com.alvotra.classlife.services.image.ChosenImage;
import com.alvotra.classlife.services.image.ImageChooserListener;
import com.alvotra.classlife.services.image.ImageChooserManager;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.JsonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler.Callback lets the Handler inside mMessenger deliver socket events to handleMessage.
 * ImageChooserListener receives the results of takePicture and chooseImage through onImageChosen
 * and onError.
 */
public class BaseActivity extends ActionBarActivity implements Handler.Callback, ImageChooserListener {

    /**
     * Local broadcast action sent by closeAllActivities. Every activity that has registered
     * baseActivityReceiver finishes when it arrives.
     */
    public static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "com.alvotra.classlife.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";
    /**
     * Local broadcast action sent by closeGameActivities. Only activities that called
     * registerGameReceiver react to it.
     */
    public static final String FINISH_GAMES_ACTIVITIES_ACTION = "com.alvotra.classlife.FINISH_GAMES_ACTIVITIES_ACTIVITY_ACTION";
    /**
     * Action matched by the receiver passed to regNetAvailableReceiver. Any component can fire it
     * through LocalBroadcastManager.
     */
    public static final String NETWORK_ACTIVE = "com.alvotra.classlife.NETWORK_AVAILABLE";
    private static final String TAG = BaseActivity.class.getName();

    /**
     * Built once and shared by all instances, since every activity listens for the same finish
     * action.
     */
    public static final IntentFilter INTENT_FILTER = createIntentFilter(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION);
    /**
     * Static, so every subclass shares it. It is reset to an empty string on each onResume and
     * onPause.
     */
    public static String chatUsedId = "";
    /**
     * Holds the last chat built from an 'info' event for PREDEFINED or CUSTOM chats. Those chats
     * are parked here instead of being written through ChatsFragment.saveChatInf.
     */
    public static Chat tempChatInfo=null;

    private final BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver();
    public ClassmateApplication appClassLife;
    /**
     * Messenger of the socket side. checkSockAndReg sets it from SocketManager.checkSocket, a
     * re_reg_sock_msger event replaces it, and onStop clears it. While it is null, sendDirectly
     * only logs and drops the message.
     */
    private Messenger remoteMessenger;
    /**
     * Random id stamped on every resume while haveAAccessToCheckSock is true. onStop compares it
     * with ClassmateApplication.currSockUsedId to decide whether this activity still owns the
     * socket.
     */
    private UUID mySocketUsedId = null;
    /**
     * onStop closes the socket only while this is true. onResume sets it back to true whenever it
     * stamps a new socket id, and it survives recreation through the saved instance state.
     */
    public boolean myAccessToClose = true;
    /**
     * Saved and restored with the instance state. When the key is missing on restore it defaults
     * to 1.
     */
    public int gameOrder = 0;
    public int currGDZSubClassNum = 0;
    public boolean isLevelPage = false;
    public boolean accessToCheckVersion = true;
    /**
     * True between onStop and the next onResume.
     */
    public boolean isActivityStopped = false;
    /**
     * Set just before the camera or gallery is launched from the image popup, and cleared again on
     * every onResume.
     */
    public boolean isCameraOpened = false;
    public NetCallback destroySelfCallback;

    /**
     * Reply address handed to the socket side. Its Handler calls back into handleMessage on the
     * thread that constructed this activity.
     */
    public final Messenger mMessenger = new Messenger(new Handler(this));

    /**
     * FIFO of messages that could not be sent because there was no socket. safeAddToWaitedStack
     * fills it and sendWaitedMessages drains it from the front.
     */
    LinkedList<Message> waitedQuee = new LinkedList<Message>();

    public Button iKnowMyIdBtn = null;
    public ChromeHelpPopup newPopup;
    private BroadcastReceiver localNetConnReceiver;

    /**
     * Shared filter for the game finish action. It is used only by registerGameReceiver.
     */
    public static final IntentFilter GAME_INTENT_FILTER = createIntentFilter(FINISH_GAMES_ACTIVITIES_ACTION);
    private final GameReceiver gameReceiver = new GameReceiver();

    /**
     * Current hangman game. handleFinishedGameReq compares its game id with incoming finish
     * events, and onStop clears it.
     */
    private Hangman hi;

    private boolean accessToGame;
    public PopupWindow pWindow;

    /**
     * Gates socket registration in checkSockAndReg and the UUID stamping in onResume. When false,
     * this activity neither registers nor claims the socket.
     */
    public boolean haveAAccessToCheckSock = true;

    /**
     * Category remembered for lastStatusGameId. handleGameStatus reuses it when a pending hangman
     * status reports the same game id, instead of rebuilding the category from the status data.
     */
    public Category lastStatusGameCat = null;
    public long lastStatusGameId = -1;

    /**
     * Created by takePicture or chooseImage. After recreation it is null, and onActivityResult
     * rebuilds it from chooserType and filePath.
     */
    private ImageChooserManager imageChooserManager = null;
    private int chooserType = 0;
    /**
     * Path returned by the chooser's choose(). It is kept in the saved state so
     * reinitializeImageChooser can resume the pending pick.
     */
    private String filePath = null;
    /**
     * Kept so that checkVersionApp does not stack a second update dialog while one is still
     * showing.
     */
    private AlertDialog appVersionDialog = null;
    /**
     * Container view id that the GDZ open*Page methods replace. It must be set to a real id before
     * any of them run; the default is -1.
     */
    public int contentResId = -1;
    private CountDownTimer reqTimer = null;
    /**
     * Last error toast, kept so a new one can cancel it first and only one shows at a time.
     */
    private Toast netToast;

    /**
     * Returns a filter that matches exactly one action.
     */
    private static IntentFilter createIntentFilter(String action) {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        return filter;
    }

    /**
     * Must be paired with unRegisterBaseActivityReceiver, because LocalBroadcastManager keeps a
     * reference to the receiver until it is removed.
     */
    protected void registerBaseActivityReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(baseActivityReceiver, INTENT_FILTER);
    }

    protected void unRegisterBaseActivityReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(baseActivityReceiver);
    }

    /**
     * Opts this activity into being finished by closeGameActivities. Pair it with
     * unRegisterGameReceiver.
     */
    protected void registerGameReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(gameReceiver, GAME_INTENT_FILTER);
    }

    protected void unRegisterGameReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gameReceiver);
    }

    /**
     * Finishes every activity that has registered gameReceiver, including this one if it
     * registered.
     */
    protected void closeGameActivities() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(FINISH_GAMES_ACTIVITIES_ACTION));
    }

    /**
     * Only one receiver is tracked. A second call replaces the stored reference, so
     * unRegNetAvailableReceiver can remove only the latest one.
     */
    public void regNetAvailableReceiver(BroadcastReceiver localNetActiveReceiver) {
        localNetConnReceiver = localNetActiveReceiver;
        LocalBroadcastManager.getInstance(this).registerReceiver(localNetConnReceiver, new IntentFilter(NETWORK_ACTIVE));
    }

    public void unRegNetAvailableReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localNetConnReceiver);
    }

    /**
     * Finishes every activity listening on INTENT_FILTER, this one included if registered.
     */
    protected void closeAllActivities() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for the activity's lifetime, since almost every method reads the user, database
        // provider or helpers through it.
        appClassLife = (ClassmateApplication) getApplication();
        // Without a logged-in user there is no token or id to register with, so socket setup is
        // skipped.
        if (appClassLife.getUser_2() != null) {
            checkSockAndReg();
            HLog.d(TAG, "onCreate " + "SENDED_DIRECT_REG_CLIENT" + " .....");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens an analytics session that is closed by FlurryAgent.onEndSession in onStop.
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PLACEHOLDER");
    }

    @Override
    protected void onResume() {
        super.onResume();
        chatUsedId = "";
        isActivityStopped = false;
        isCameraOpened = false;
        // onStop always nulls remoteMessenger, so this branch re-registers with the socket after
        // every return from the background.
        if (appClassLife.getUser_2() != null && remoteMessenger == null) {
            checkSockAndReg();
            HLog.d(TAG, "onResume " + "SENDED_DIRECT_REG_CLIENT" + " .....");
        }
        // Claims the socket for this activity. Example: A resumes with id X, and the user opens B.
        // B resumes and sets the current id to Y, then A stops; X does not equal Y, so A leaves
        // B's socket open.
        if (haveAAccessToCheckSock) {
            mySocketUsedId = UUID.randomUUID();
            myAccessToClose = true;
            ClassmateApplication.currSockUsedId = mySocketUsedId;
        }
        // Runs the update check on every resume until removeAccessToCheckVersion is called or a
        // restore finds no saved flag.
        if (accessToCheckVersion)
            checkVersionApp();
    }

    /**
     * Callers must make sure getUser_2() is non-null, because the token and id are read from it.
     * checkSocket returns the messenger to talk to, and the msg_register_client message then tells
     * the socket side to reply to mMessenger.
     */
    private void checkSockAndReg() {
        if (haveAAccessToCheckSock) {
            SocketManager.getInstance().setAppConn(appClassLife);
            remoteMessenger = SocketManager.getInstance().checkSocket(appClassLife.getUser_2().getUserToken(), appClassLife.getUser_2().getId(), mMessenger);
            Message msg = Message.obtain(null, Events.msg_register_client.ordinal());
            // replyTo carries mMessenger so the socket side knows where to send events for this
            // activity.
            msg.replyTo = mMessenger;
            sendDirectly(msg);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        chatUsedId = "";
        // Dismisses both popup kinds so that no popup window outlives the visible activity.
        destroyExistingPopup();
    }

    @Override
    protected void onStop() {
        // Cancels the request timer first, so its onFinish cannot cancel a request or show a toast
        // after the activity has stopped.
        stopReqTimer();
        isActivityStopped = true;
        HLog.i(TAG, "mySocketUsedId:" + mySocketUsedId + " ClassmateApplication.currSockUsedId:" + ClassmateApplication.currSockUsedId);
        // The socket is closed only if this activity was the last one to claim it and still allows
        // closing. A newer activity's claim keeps it open.
        if (mySocketUsedId != null && mySocketUsedId.equals(ClassmateApplication.currSockUsedId) && myAccessToClose) {
            SocketManager.getInstance().closeSocket();
        }
        // Forces onResume to register again, since the old messenger may belong to a closed
        // socket.
        remoteMessenger = null;
        try {
            // Drops the current hangman reference; the label only appears in the log.
            if (hi != null)
                setHi(null, "OnStop");

        } catch (Exception e) {
            e.printStackTrace();
        }
        FlurryAgent.onEndSession(this);
        // super.onStop runs last, after the socket decision and the analytics session end.
        super.onStop();
    }

    /**
     * Wraps the text under the "args" key, the same key handleMessage reads from incoming events.
     */
    public void sendToChatService(int what, String args) {
        final Bundle data = new Bundle();
        data.putString("args", args);
        sendToChatService(what, null, data);
    }

    /**
     * The event's enum ordinal becomes Message.what, and the event itself travels as a Parcelable
     * under "args".
     */
    public void sendToChatService(BaseEvent be) {
        final Bundle data = new Bundle();
        data.putParcelable("args", be);
        sendToChatService(be.event.ordinal(), null, data);
    }

    public void sendToChatService(int what, Bundle data) {
        sendToChatService(what, null, data);
    }

    /**
     * obj also serves as the duplicate key in safeAddToWaitedStack, so it must be a String or null
     * when the message may be queued.
     */
    public void sendToChatService(int what, Object obj, Bundle data) {
        Message newMsg = Message.obtain(null, what, obj);
        newMsg.setData(data);
        sendToChatService(newMsg);
    }

    /**
     * Without a socket, the message is queued. sendWaitedMessages delivers the queue ahead of the
     * next message sent once the socket is back.
     */
    public void sendToChatService(Message newMsg) {
        // The check happens at send time. The queue is flushed first, so earlier messages reach
        // the socket before this one.
        if (SocketManager.getInstance().haveASocket()) {
            HLog.d(TAG, "SEND_MSG_TO_SOCKET .... what:" + newMsg.what + " data:" + newMsg.getData());
            sendWaitedMessages();
            sendDirectly(newMsg);
        } else {
            HLog.e(TAG, "sendToChatService FAIL ....havaASocket:" + SocketManager.getInstance().haveASocket() + " what:" + newMsg.what + " data:" + newMsg.getData());
            safeAddToWaitedStack(newMsg);
        }
    }

    // Queues the message unless one with the same obj is already waiting
    private void safeAddToWaitedStack(Message newMessage) {
        // Only messages with a non-null obj are checked for duplicates, and both objs are cast to
        // String. Example: with a queued obj "abc", a new "abc" is dropped, while two messages
        // with null obj are both queued.
        if (newMessage.obj != null) {
            boolean exists = false;
            for (int i = 0; i < waitedQuee.size(); i++) {
                if (waitedQuee.get(i).obj != null && ((String) waitedQuee.get(i).obj).equals((String) newMessage.obj)) {
                    exists = true;
                    break;
                }
            }
            if (!exists)
                waitedQuee.add(newMessage);
        } else
            waitedQuee.add(newMessage);
    }

    /**
     * Each message is removed from the queue before sendDirectly runs, so one that sendDirectly
     * drops (no user, or null messenger) is not queued again.
     */
    public void sendWaitedMessages() {
        while (waitedQuee.size() > 0) {
            Message msg = waitedQuee.pollFirst();
            HLog.i(TAG, "SEND_WAITED_MSG_TO_SOCKET .... what:" + msg.what + " data:" + msg.getData());
            sendDirectly(msg);
        }
    }

    /**
     * Delivery goes straight to remoteMessenger without checking the socket. A RemoteException is
     * printed and the message is lost.
     */
    public void sendDirectly(Message msg) {
        try {
            // Without a logged-in user only the client registration message is sent
            if (( (ClassmateApplication) getApplication() ).getUser_2() == null && msg.what != Events.msg_register_client.ordinal()) {
                HLog.w(TAG, "USER IS NULL, CANCEL SOCKET MESSAGE ============>");
            } else {
                // A null messenger means no registration has completed yet or onStop has run.
                if (remoteMessenger != null) {
                    remoteMessenger.send(msg);
                } else {
                    HLog.e(TAG, "REMOTE_MESSENGER_IS_NULL");
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns true, so the Handler treats every message as consumed. The actual work is
     * posted to the UI thread, because it touches views, dialogs and static caches.
     */
    @Override
    public boolean handleMessage(final Message msg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // what must be an ordinal of Events. A code outside that range throws
                // ArrayIndexOutOfBoundsException.
                Events mEvent = Events.values()[msg.what];
                HLog.d(TAG, "Received event code:" + mEvent + " msg:" + msg.getData());
                switch (mEvent) {
                    case daily_bonus: {
                        // args holds a JSON object whose "bonus" object is parsed and shown in a
                        // popup. A parse error only prints.
                        String msgString = msg.getData().getString("args");
                        DailyBonusBattleResultManager bbManager = new DailyBonusBattleResultManager(BaseActivity.this);
                        try {
                            JSONObject dailyBonusJS = new JSONObject(msgString);
                            JSONObject bonusJS = dailyBonusJS.optJSONObject("bonus");
                            bbManager.showDailyBonusPopup(JsonUtils.parseBonus(bonusJS));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    // Parses the pushed message for the current user id. It then either replaces a
                    // stored game message or stores a new message, bumps its chat's unread counter
                    // and updates the chat cache.
                    case message: {
                        String msgString = msg.getData().getString("args");
                        HLog.i(TAG, "GLOBAL HANDLE MESSAGE: " + msgString);
                        try {
                            MessageEvent msg1 = JsonUtils.parseMessageJson(new JSONObject(msgString), Long.parseLong(appClassLife.getUser_2().getId()));
                            // Messages of group-like chat types always start out unread.
                            if (msg1.type == ChatType.CLASS || msg1.type == ChatType.SCHOOL || msg1.type == ChatType.CUSTOM || msg1.type == ChatType.PREDEFINED)
                                msg1.seeStatus = MessageSeeStatus.UN_READ;

                            // A gameDirection other than the first constant marks a game message.
                            // If a copy is already stored under the same msgId, it is overwritten
                            // rather than added, so the game message is not duplicated.
                            if (msg1.gameDirection.ordinal() != 0) {
                                MessageEvent gameMsg = appClassLife.dbProvider.getMessage(msg1.msgId);
                                if (gameMsg != null) {
                                    HLog.i(TAG, "FINDED GAME MESSAGE, REPLACING... msgOld.body: " + gameMsg.body + " newMsg.body : " + msg1.body);
                                    if (msg1.directionType == MessageType.OUTGOING) {
                                        msg1.seeStatus = MessageSeeStatus.READ;
                                    }
                                    appClassLife.dbProvider.updateMessage(msg1);
                                    ChatsFragment.lastMsgsMap.put(msg1.chatId.hashCode(), msg1);

                                    if (msg1.directionType == MessageType.OUTGOING) {
                                        // An outgoing game update lowers the unread counter by one
                                        // but never below zero. Example: 3 becomes 2, 0 stays 0,
                                        // and a missing counter becomes 0.
                                        Integer counter = ClassPage.counters.get(msg1.chatId);
                                        counter = counter == null ? 0 : (counter > 0 ? --counter : counter);
                                        ClassPage.counters.put(msg1.chatId, counter);
                                    }
                                    // Leaves the switch, skipping the add, the increment and the
                                    // chat cache below.
                                    break;
                                }
                            }

                            // Reached for new messages and for game messages with no stored copy.
                            appClassLife.dbProvider.addMessage(msg1);

                            boolean changesInIds = false;
                            // A missing counter means a chat not seen before, so the id list is
                            // saved locally. Example: a missing counter becomes 1 and the ids are
                            // saved, while 4 becomes 5 with no save.
                            Integer counter = ClassPage.counters.get(msg1.chatId);
                            if (counter == null) {
                                counter = 0;
                                changesInIds = true;
                            }
                            ClassPage.counters.put(msg1.chatId, ++counter);
                            if (changesInIds)
                                ChatsFragment.saveChatsIdsLocally();

                            // PREDEFINED and CUSTOM chats skip the chat cache. For other types, an
                            // unknown chat is created and saved, and a known chat only gets its
                            // last message updated.
                            if (msg1.type != ChatType.PREDEFINED && msg1.type != ChatType.CUSTOM) {
                                Chat chat = ChatsFragment.getChat(msg1.chatId, appClassLife);
                                if (chat == null) {
                                    chat = new Chat();
                                    chat.id = msg1.chatId;
                                    chat.parseIds(ClassPage.app.getUser_2().getId());
                                    chat.type = msg1.type;
                                    // Only opponent chats take their title and photo from the
                                    // sender and start with one unseen message.
                                    if (chat.type == ChatType.OPPONENT) {
                                        chat.title = msg1.senderDispName;
                                        chat.photo = msg1.senderImage;
                                        chat.unSeensCount = 1;
                                        chat.lastMsg = msg1;
                                    }
                                    ChatsFragment.saveChatInf(chat, appClassLife);
                                } else {
                                    // lastMsgsMap is keyed by the hash of the chat id, the same
                                    // key used in the game-message branch above.
                                    ChatsFragment.lastMsgsMap.put(msg1.chatId.hashCode(), msg1);
                                }
                            }
                            // Only messages in predefined chats raise a system notification here.
                            if (msg1.type == ChatType.PREDEFINED)
                                NotificationService.showNewMessageNotification(BaseActivity.this, null, msg1, NotifTypes.GENERAL_MESSAGE);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case battleRatingResult: {
                        // Unlike most events, this one carries a parcelled BaseEvent under "args"
                        // rather than a JSON string.
                        BaseEvent be = msg.getData().getParcelable("args");
                        DailyBonusBattleResultManager bbManager = new DailyBonusBattleResultManager(BaseActivity.this);
                        bbManager.showBattleRatingResultPopup(be);
                        break;
                    }
                    case service: {
                        String msgString = msg.getData().getString("args");
                        try {
                            JSONObject eventObj = new JSONObject(msgString);
                            LifeServiceEntity lfe = JsonUtils.parseLifeServiceJson(eventObj);

                            // Checks run in order: a login elsewhere logs the user out; a kick
                            // aimed at this user leaves the class with an alert; any other event
                            // that is not a user update goes to the receiveServiceEvent hook. A
                            // kick aimed at another user falls through to the third check.
                            if (lfe.isAnotherLogin()) {
                                appClassLife.logOutUser(BaseActivity.this, true);
                            } else if (lfe.isKickUser() && appClassLife.getUser_2().getId().equals(lfe.getUserIdData())) {
                                leaveClassAction(appClassLife, true);
                            } else if (!lfe.isUserUpdated()) {
                                receiveServiceEvent(lfe);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case status: {
                        final BaseEvent be = msg.getData().getParcelable("args");
                        HLog.d(TAG, "GAME_STATUS : " + be);
                        // Only hangman and tic-tac-toe statuses open a game screen. Other status
                        // events are ignored.
                        if (be.isHM() || be.isTTT()) {
                            handleGameStatus(be, null);
                        }
                        break;
                    }
                    // The socket side can hand over a new messenger; later sends go to it.
                    case re_reg_sock_msger:
                        remoteMessenger = msg.replyTo;
                        break;
                    case disconnect:
                        // A disconnect is only logged. Reconnection happens through
                        // checkSockAndReg on the next resume.
                        HLog.e(TAG, "Socket:" + getString(R.string.unexpected_error));
                        break;
                    case chats: {
                        try {
                            JSONObject chatsJs = new JSONObject(msg.getData().getString("args"));
                            // Stores the ids from the "chats" array of the payload.
                            ChatsFragment.saveChatsIds(chatsJs.optJSONArray("chats"), BaseActivity.this);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case info: {
                        HLog.i(TAG, "CHAT INFO : " + msg.getData().getString("args"));
                        // Without a logged-in user the chat info is ignored, since parsing needs
                        // the user id.
                        if (appClassLife.getUser_2() != null) {
                            try {
                                final JSONObject chatInfoJS = new JSONObject(msg.getData().getString("args"));
                                String chatId = chatInfoJS.getString("id");
                                // Merges the info into the cached chat, or into a new chat when
                                // none is cached.
                                Chat chat = ChatsFragment.getChat(chatId, appClassLife);
                                if (chat == null) {
                                    chat = new Chat();
                                    chat.id = chatId;
                                    chat.parseIds(appClassLife.getUser_2().getId());
                                }

                                // optString keeps the cached title when the payload has none.
                                chat.title = chatInfoJS.optString("title", chat.title);
                                JSONArray contacsJS = chatInfoJS.optJSONArray("contacts");
                                // When present, contacts fully replace the old list. When absent,
                                // the old list stays.
                                if (contacsJS != null) {
                                    int l = contacsJS.length();
                                    chat.contacts = new ArrayList<Master>();
                                    for (int i = 0; i < l; i++) {
                                        chat.contacts.add(JsonUtils.parseMasterJS(contacsJS.optJSONObject(i)));
                                    }
                                }

                                // Class and school chats always get fixed localised titles. Their
                                // photo comes from the payload, with a built-in drawable as
                                // fallback.
                                switch (chat.type) {
                                    case CLASS:
                                        chat.title = getString(R.string.class_chat_page_name);
                                        chat.photo = chatInfoJS.optString("photo", "drawable://2130837786");
                                        break;
                                    case SCHOOL:
                                        chat.title = getString(R.string.chat_school);
                                        chat.photo = chatInfoJS.optString("photo", "drawable://2130837788");
                                        break;
                                    default:
                                        // For other chat types, the first contact's photo wins
                                        // over the payload photo.
                                        if (chat.contacts != null && chat.contacts.size() > 0) {
                                            chat.photo = chat.contacts.get(0).photo;
                                        } else {
                                            chat.photo = chatInfoJS.optString("photo", "drawable://2130837787");
                                        }
                                }

                                if (chatInfoJS.has("lastMessage")) {
                                    // Class and school last messages get their chat id shortened
                                    // to the bare prefix. Example: "class:15" becomes "class" and
                                    // "school:3" becomes "school".
                                    chat.lastMsg = JsonUtils.parseMessageJson(chatInfoJS.optJSONObject("lastMessage"), Long.parseLong(appClassLife.getUser_2().id));
                                    if (chat.lastMsg.chatId.startsWith("class:"))
                                        chat.lastMsg.chatId = "class";
                                    if (chat.lastMsg.chatId.startsWith("school:"))
                                        chat.lastMsg.chatId = "school";
                                }

                                // The unseen count comes from the shared counters when one exists
                                // for this chat id.
                                if (ClassPage.counters.get(chat.id) != null)
                                    chat.unSeensCount = ClassPage.counters.get(chat.id);

                                // Predefined and custom chats are parked in tempChatInfo instead
                                // of the chat cache.
                                if (chat.type == ChatType.PREDEFINED || chat.type == ChatType.CUSTOM) {
                                    tempChatInfo = chat;
                                } else {
                                    ChatsFragment.saveChatInf(chat, appClassLife);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    case counters: {
                        HLog.i(TAG, "COUNTERS : " + msg.getData().getString("args"));
                        try {
                            // args maps chat keys to unread counts. Each count overwrites
                            // ClassPage.counters, and a value that is not an integer becomes 0.
                            final JSONObject counterJS = new JSONObject(msg.getData().getString("args"));
                            JSONArray names = counterJS.names();
                            if (names != null && names.length() > 0) {
                                int l = names.length();
                                String key;
                                for (int i = 0; i < l; i++) {
                                    key = names.getString(i);
                                    ClassPage.counters.put(key, counterJS.optInt(key, 0));

                                    // For "public:" keys, a known besedka item's newMsgsCount goes
                                    // up by one per event, whatever the count. Example:
                                    // {"public:7":3} sets the counter to 3 and raises the item's
                                    // count by 1.
                                    if (key.startsWith("public:")) {
                                        BesedkaItem bItem = ClassPage.besedkaCounter.get(key);
                                        if (bItem != null) {
                                            bItem.newMsgsCount++;
                                            ClassPage.besedkaCounter.put(key, bItem);
                                        }
                                    }
                                }
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case hintPrice:
                        final BaseEvent be = msg.getData().getParcelable("args");
                        try {
                            // be.data holds a JSON object whose "price" is stored. A missing price
                            // is stored as 0.
                            JSONObject js = new JSONObject(be.data);
                            PlayingGamePage.saveHmHintPrice(js.optInt("price", 0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        // Codes without a case are only logged.
                        HLog.e(TAG, "Unhandled message, EVENT:" + msg.what);
                        break;
                }
            }
        });

        return true;
    }

    /**
     * Acts only when a hangman game is current and the finish event refers to its id. Then a
     * cancel shows a short message, a disconnect shows a dialog, and any other finish does
     * nothing.
     */
    public void handleFinishedGameReq(String msgString) {
        Hangman hf = JsonUtils.parseHangmanFinishJSON(msgString);
        if (hi != null) {
            HLog.d(TAG, "CurrGameId:" + hi.getGameId() + " receivedGameId:" + hf.toString());
            if (hf.finishedThisGame(hi.getGameId())) {
                if (hf.isCancelled()) {
                    socketError(getString(R.string.game_canceled));
                } else if (hf.isDisconnected())
                    showGameUnExpectedFinished();
            }
        } else
            HLog.d(TAG, "Hi hangmang null, received finish gameEvent:" + hf.toString());
    }

    /**
     * Cancelable dialog with a single OK button that only dismisses it.
     */
    public void showGameUnExpectedFinished() {
        AlertDialog d = new AlertDialog.Builder(this).create();
        d.setMessage(getString(R.string.game_unexpected_canceled));
        d.setCancelable(true);
        d.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        d.show();
    }

    /**
     * Routes the text through the application's showMessage helper.
     */
    private void socketError(String error) {
        appClassLife.showMessage(BaseActivity.this, error);
    }

    /**
     * Mutates the passed event into a decline. The payload builder depends on the game type:
     * hangman if isHM(), tic-tac-toe otherwise.
     */
    public void declineGame(BaseEvent be, long gameId) {
        be.event = Events.decline;
        if (be.isHM()) {
            be.data = JsonUtils.generateGameAcceptDecInviteJSON(gameId).toString();
        } else {
            be.data = JsonUtils.generateAcceptDecTTTGameInviteJSON(gameId).toString();
        }
        sendToChatService(be);
    }

    /**
     * Mutates the passed event into a cancel, using the same per-type payload builders as
     * declineGame.
     */
    public void cancelGame(BaseEvent be, long gameId) {
        be.event = Events.cancel;
        if (be.isHM()) {
            be.data = JsonUtils.generateGameAcceptDecInviteJSON(gameId).toString();
        } else {
            be.data = JsonUtils.generateAcceptDecTTTGameInviteJSON(gameId).toString();
        }
        sendToChatService(be);
    }

    /**
     * Turns the event into a status request for gameId. The answer comes back as a status event in
     * handleMessage.
     */
    public void sendGameStatus(BaseEvent be, long gameId) {
        be.event = Events.status;
        if (be.isHM()) {
            be.data = JsonUtils.generateGameStatusJSON(gameId).toString();
        } else {
            be.data = JsonUtils.generateGameStatusTTTJSON(gameId).toString();
        }

        sendToChatService(be);
    }

    /**
     * Builds a waiting-screen intent only for a hangman game that is pending or a tic-tac-toe game
     * that is active. Otherwise it shows the status error or the unexpected-finish dialog.
     * safeMaster stands in when the opponent is not among the classmates.
     */
    public void handleGameStatus(BaseEvent be, Master safeMaster) {
        Intent i = null;
        if (be.isHM()) {
            Hangman stat = JsonUtils.parseHangmanJS(be.data);
            HLog.w(TAG, "handleGameStatus:" + be + " lastStatusGameCat : " + lastStatusGameCat + " lastStatusGameId : " + lastStatusGameId + " sGameId : " + stat.getGameId() + " status : " + stat.getStatus());
            // An error in the status takes priority over the status value.
            if (stat.error != null) {
                appClassLife.showMessage(getApplicationContext(), stat.getLocalizedError(getApplicationContext()));
            } else if (stat != null && stat.getStatus() == GameStatus.PENDING) {
                i = new Intent(this, GameWaitingPage.class);
                Master m = appClassLife.getClassMateById(Long.toString(stat.opponentId));
                if (m == null)
                    m = safeMaster;

                i.putExtra("master", m);
                // gameOrder is 1 for hangman, matching the 2 used for tic-tac-toe below.
                i.putExtra("gameOrder", 1);
                i.putExtra("gameId", stat.getGameId());
                i.putExtra("difficulty", stat.getDifficultyId());
                // Reuses the remembered category only when it belongs to this exact game id.
                // Otherwise a category is built from the status data.
                if (lastStatusGameId == stat.getGameId() && lastStatusGameCat != null)
                    i.putExtra("gameCategory", lastStatusGameCat);
                else
                    i.putExtra("gameCategory", new Category(stat.getGameCategoryId(), stat.getCategoryName()));
            } else {
                showGameUnExpectedFinished();
            }
        } else if (be.isTTT()) {
            try {
                TTTGameInfo gInfo = JsonUtils.parseTTTGameInfo(new JSONObject(be.data), Long.parseLong(appClassLife.getUser_2().getId()));
                // A failed response with an error message shows the localised error. A response
                // that is not active shows the finish dialog.
                if (gInfo.success == 0 && gInfo.error != null) {
                    appClassLife.showMessage(getApplicationContext(), gInfo.getLocalizedError(getApplicationContext()));
                } else if (gInfo != null && gInfo.isActive()) {
                    i = new Intent(this, GameWaitingXOPage.class);
                    Master m = appClassLife.getClassMateById(Long.toString(gInfo.userId));
                    if (m == null)
                        m = safeMaster;
                    i.putExtra("master", m);
                    i.putExtra("gameOrder", 2);
                    i.putExtra("gameId", gInfo.id);
                } else
                    showGameUnExpectedFinished();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Common extras and the slide transition, applied only when one of the branches built an
        // intent.
        if (i != null) {
            i.putExtra("accept", true);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    public Hangman getHi() {
        return hi;
    }

    public void setHi(Hangman hi) {
        HLog.e(TAG, "Setting hi anonym, hi:" + hi);
        this.hi = hi;
    }

    /**
     * Same as setHi(Hangman), but the caller label is written to the log.
     */
    public void setHi(Hangman hi, String from) {
        HLog.e(TAG, "Setting hi by:" + from + ", hi:" + hi);
        this.hi = hi;
    }

    public boolean isAccessToGame() {
        return accessToGame;
    }

    public void setAccessToGame(boolean accessToGame) {
        this.accessToGame = accessToGame;
    }

    /**
     * Sends a hangman move whose payload holds the game id and the letter as a one-character
     * string. Example: letter 'a' for game 42 gives {"gameId":42,"letter":"a"}.
     */
    public void sendLetterToGame(ClassmateApplication myApp, char letter, long sendToGameId) {
        try {
            JSONObject answerObj = new JSONObject();
            answerObj.put("gameId", sendToGameId);
            answerObj.put("letter", letter + "");
            BaseEvent be = BaseEvent.HM();
            be.event = Events.move;
            be.data = answerObj.toString();
            sendToChatService(be);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string for an id that was never stored.
     */
    public String getCategoryTitle(int catId) {

        SharedPreferences pref = getSharedPreferences("com.alvotra.classlife.catsstore", Context.MODE_PRIVATE);
        return pref.getString("cat_id_" + catId, "");
    }

    /**
     * Writes each title under "cat_id_<id>" and the comma-joined ids under "existingkeys".
     * Example: ids 3 and 7 give "3,7". Titles stored earlier but missing from this list stay in
     * the file, but getStoredCategories no longer returns them.
     */
    public void storeCategoryTitle(ArrayList<Category> themesNames) {

        SharedPreferences.Editor editor = getSharedPreferences("com.alvotra.classlife.catsstore", Context.MODE_PRIVATE).edit();
        StringBuilder sb = new StringBuilder();
        for (Category category : themesNames) {
            editor.putString("cat_id_" + category.getId(), category.getName());

            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(category.getId());
        }
        editor.putString("existingkeys", sb.toString());
        // commit writes synchronously, so getStoredCategories sees the new values right after this
        // returns.
        editor.commit();
    }

    /**
     * Rebuilds categories in the order of "existingkeys". An empty or missing list gives an empty
     * result, and a non-numeric id throws NumberFormatException.
     */
    public ArrayList<Category> getStoredCategories() {
        SharedPreferences shPref = getSharedPreferences("com.alvotra.classlife.catsstore", Context.MODE_PRIVATE);

        ArrayList<Category> cats = new ArrayList<Category>();

        String existingkeys = shPref.getString("existingkeys", "");
        if (existingkeys.length() > 0) {
            String[] catIds = existingkeys.split(",");
            for (int i = 0; i < catIds.length; i++) {

                cats.add(new Category(Integer.parseInt(catIds[i]), shPref.getString("cat_id_" + catIds[i], "")));
            }

        }
        return cats;
    }


    /**
     * Only successful results from the two chooser request codes are passed to the image chooser.
     * Other codes are left to subclasses through super.
     */
    @Override

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // The gallery and camera requests of chooseImage and takePicture.
            if (requestCode == ImageChooserManager.CHOOSE_IMAGE || requestCode == ImageChooserManager.CAPTURE_IMAGE) {
                // After the activity has been recreated the manager is gone, so it is rebuilt from
                // the restored chooserType and filePath.
                if (imageChooserManager == null) {
                    reinitializeImageChooser();
                }
                imageChooserManager.submit(requestCode, data);
            }
        }
    }

    /**
     * chooserType is recorded before launching so that a recreated activity can rebuild the same
     * kind of chooser. If choose() throws, the user sees the photo-not-found message.
     */
    private void takePicture() {
        chooserType = ImageChooserManager.CAPTURE_IMAGE;
        imageChooserManager = new ImageChooserManager(this, ImageChooserManager.CAPTURE_IMAGE, "classlifeimagesfolder", true);
        imageChooserManager.setImageChooserListener(this);
        try {
            filePath = imageChooserManager.choose();
        } catch (Exception e) {
            ((ClassmateApplication) getApplication()).showMessage(this, getString(R.string.photo_not_found));
            e.printStackTrace();
        }
    }

    /**
     * Same flow as takePicture, but the request picks an existing image.
     */
    private void chooseImage() {
        chooserType = ImageChooserManager.CHOOSE_IMAGE;
        imageChooserManager = new ImageChooserManager(this, ImageChooserManager.CHOOSE_IMAGE, "classlifeimagesfolder", true);
        imageChooserManager.setImageChooserListener(this);
        try {
            filePath = imageChooserManager.choose();
        } catch (Exception e) {
            ((ClassmateApplication) getApplication()).showMessage(this, getString(R.string.photo_not_found));
            e.printStackTrace();
        }
    }

    /**
     * Empty in this class; a chosen image is ignored unless a subclass overrides this method.
     */
    @Override
    public void onImageChosen(final ChosenImage image) {
    }

    /**
     * Always shows the photo-not-found message on the UI thread. The reason goes only to the log.
     */
    @Override
    public void onError(final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HLog.d(TAG, "Photo onError, reason:" + reason);
                ((ClassmateApplication) getApplication()).showMessage(BaseActivity.this, BaseActivity.this.getString(R.string.photo_not_found));
            }
        });
    }

    /**
     * Recreates the chooser with the restored type and points it back at the pending file path, so
     * submit can finish the earlier request.
     */
    private void reinitializeImageChooser() {
        imageChooserManager = new ImageChooserManager(this, chooserType, "classlifeimagescachefolder", true);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize(filePath);
    }

    /**
     * The UUID is split into two longs, because a Bundle has no UUID field. onRestoreInstanceState
     * reassembles it from the same keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("gameOrder", gameOrder);
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", filePath);
        outState.putBoolean("accessToCheckVersion", accessToCheckVersion);
        outState.putBoolean("myAccessToClose", myAccessToClose);
        if (mySocketUsedId != null) {
            outState.putLong("getMostSignificantBits", mySocketUsedId.getMostSignificantBits());
            outState.putLong("getLeastSignificantBits", mySocketUsedId.getLeastSignificantBits());
        }
        outState.putInt("contentResId", contentResId);
        outState.putLong("lastStatusGameId", lastStatusGameId);
        outState.putParcelable("lastStatusGameCat", lastStatusGameCat);
        super.onSaveInstanceState(outState);
    }

    /**
     * Defaults differ from the field initialisers: gameOrder falls back to 1 and
     * accessToCheckVersion to false. This runs after onStart and before onResume, so a restored
     * socket id is replaced again when onResume stamps a new one.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            gameOrder = savedInstanceState.getInt("gameOrder", 1);
            if (savedInstanceState.containsKey("chooser_type")) {
                chooserType = savedInstanceState.getInt("chooser_type");
            }
            if (savedInstanceState.containsKey("media_path")) {
                filePath = savedInstanceState.getString("media_path");
            }
            accessToCheckVersion = savedInstanceState.getBoolean("accessToCheckVersion", false);
            contentResId = savedInstanceState.getInt("contentResId", -1);
            myAccessToClose = savedInstanceState.getBoolean("myAccessToClose", myAccessToClose);
            if (savedInstanceState.containsKey("getMostSignificantBits")) {
                // The id is restored only when it was saved, so both halves are read together.
                mySocketUsedId = new UUID(savedInstanceState.getLong("getMostSignificantBits", 0l), savedInstanceState.getLong("getLeastSignificantBits", 0l));
            }
            lastStatusGameId = savedInstanceState.getLong("lastStatusGameId", -1);
            lastStatusGameCat = savedInstanceState.getParcelable("lastStatusGameCat");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Opens the image popup without the text option, since no click listener is given.
     */
    public void openImageService(View v, final ComingFrom comingFrom) {
        startImageServicePopup(v, null, comingFrom);
    }

    /**
     * Shows a popup with text, camera and gallery entries, logging an analytics event chosen by
     * comingFrom. The text entry is shown and enabled only when clickListr is given. The text
     * entry passes the anchor view to clickListr.
     */
    public void startImageServicePopup(final View v, final View.OnClickListener clickListr, final ComingFrom comingFrom) {
        try {
            final PopupMenu popup = new PopupMenu(this, v);
            popup.getMenuInflater().inflate(R.menu.image_chooser_popup, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.addTextToDZ:
                            if (comingFrom == ComingFrom.EDIT_DZ_MENU)
                                Amplitude.getInstance().logEvent("zapVruzhnuyuDzUrok147");
                            if (clickListr != null)
                                clickListr.onClick(v);
                            break;
                        case R.id.take_image:
                            if (comingFrom == ComingFrom.EDIT_DZ_MENU)
                                Amplitude.getInstance().logEvent("makePhotoDzUrok149");
                            else if (comingFrom == ComingFrom.ADD_SOLUTION_GDZ)
                                Amplitude.getInstance().logEvent("plusOwnReshMakePh152");
                            else if (comingFrom == ComingFrom.ADD_GDZ)
                                Amplitude.getInstance().logEvent("MakephotoGDZ186");
                            else if (comingFrom == ComingFrom.EDIT_CLASS_IMG)
                                Amplitude.getInstance().logEvent("AvaClassMakePhoto194");
                            else if (comingFrom == ComingFrom.REG_USER_EMAIl)
                                Amplitude.getInstance().logEvent("mailAvatarkaMakePhoto200");
                            else if (comingFrom == ComingFrom.ADD_PHOTO_DESK)
                                Amplitude.getInstance().logEvent("photoDoskaMakePhoto204");
                            else if (comingFrom == ComingFrom.CHAT_PHOTO_PRIVATE)
                                Amplitude.getInstance().logEvent("sendMsgPhotoPlusMakePhoto207");
                            else if (comingFrom == ComingFrom.CHAT_PHOTO_CLASS)
                                Amplitude.getInstance().logEvent("sendMsgClassPhotoPlusMakePhoto210");
                            else if (comingFrom == ComingFrom.CHAT_PHOTO_SCHOOL)
                                Amplitude.getInstance().logEvent("sendMsgSchoolPhotoPlusMakePhoto213");
                            else if (comingFrom == ComingFrom.CHAT_PHOTO_PREDEFINED)
                                Amplitude.getInstance().logEvent("sendMesBesedkaMakePhoto231");
                            else if (comingFrom == ComingFrom.ADD_GDZ_POPULATE)
                                Amplitude.getInstance().logEvent("MakePhotoAddReshenie326");
                            // Set before the camera or gallery is launched. onResume clears it
                            // when the user returns.
                            isCameraOpened = true;
                            takePicture();
                            break;
                        case R.id.pickPhoto:
                            if (comingFrom == ComingFrom.EDIT_DZ_MENU)
                                Amplitude.getInstance().logEvent("uploadDzUrok148");
                            else if (comingFrom == ComingFrom.ADD_SOLUTION_GDZ)
                                Amplitude.getInstance().logEvent("plusOwnReshGaler151");
                            else if (comingFrom == ComingFrom.ADD_GDZ)
                                Amplitude.getInstance().logEvent("ChoosephotoGDZ187");
                            else if (comingFrom == ComingFrom.EDIT_CLASS_IMG)
                                Amplitude.getInstance().logEvent("AvaClassChoosePhoto195");
                            else if (comingFrom == ComingFrom.REG_USER_EMAIl)
                                Amplitude.getInstance().logEvent("mailAvatarkaChoosePhoto201");
                            else if (comingFrom == ComingFrom.ADD_PHOTO_DESK)
                                Amplitude.getInstance().logEvent("photoDoskaChoosePhoto205");
                            else if (comingFrom == ComingFrom.CHAT_PHOTO_PRIVATE)
                                Amplitude.getInstance().logEvent("sendMsgPhotoPlusChoosePhoto208");
                            else if (comingFrom == ComingFrom.CHAT_PHOTO_CLASS)
                                Amplitude.getInstance().logEvent("sendMsgClassPhotoPlusChoosePhoto211");
                            else if (comingFrom == ComingFrom.CHAT_PHOTO_SCHOOL)
                                Amplitude.getInstance().logEvent("sendMsgSchoolPhotoPlusChoosePhoto214");
                            else if (comingFrom == ComingFrom.CHAT_PHOTO_PREDEFINED)
                                Amplitude.getInstance().logEvent("sendMesBesedkaChoosePhoto232");
                            else if (comingFrom == ComingFrom.ADD_GDZ_POPULATE)
                                Amplitude.getInstance().logEvent("ChoosePhotoAddReshenie325");
                            isCameraOpened = true;
                            chooseImage();
                            break;
                    }
                    return true;
                }
            });
            // Visibility and enabled state both follow clickListr, so without a listener the text
            // entry can't be seen or tapped.
            popup.getMenu().findItem(R.id.addTextToDZ).setVisible(clickListr != null);
            popup.getMenu().findItem(R.id.addTextToDZ).setEnabled(clickListr != null);
            popup.show();

        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            CharSequence[] options = new CharSequence[]{getString(R.string.take_photo_text), getString(R.string.pick_photo_text), getText(R.string.text_text)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    switch (position) {
                        case 0:
                            if (comingFrom == ComingFrom.EDIT_DZ_MENU)
                                Amplitude.getInstance().logEvent("makePhotoDzUrok149");
                            else if (comingFrom == ComingFrom.ADD_SOLUTION_GDZ)
                                Amplitude.getInstance().logEvent("plusOwnReshMakePh152");
                            else if (comingFrom == ComingFrom.ADD_GDZ)
                                Amplitude.getInstance().logEvent("MakephotoGDZ186");
                            else if (comingFrom == ComingFrom.EDIT_CLASS_IMG)
                                Amplitude.getInstance().logEvent("AvaClassMakePhoto194");
                            else if (comingFrom == ComingFrom.REG_USER_EMAIl)
                                Amplitude.getInstance().logEvent("mailAvatarkaMakePhoto200");
                            else if (comingFrom == ComingFrom.ADD_PHOTO_DESK)
                                Amplitude.getInstance().logEvent("photoDoskaMakePhoto204");
                            else if (comingFrom == ComingFrom.CHAT_PHOTO_PRIVATE)
                                Amplitude.getInstance().logEvent("sendMsgPhotoPlusMakePhoto207");
                            else if (comingFrom == ComingFrom.CHAT_PHOTO_CLASS)
                                Amplitude.getInstance().logEvent("sendMsgClassPhotoPlusMakePhoto210");
                            else if (comingFrom == ComingFrom.CHAT_PHOTO_SCHOOL)
                                Amplitude.getInstance().logEvent("sendMsgSchoolPhotoPlusMakePhoto213");
                            else if (comingFrom == ComingFrom.CHAT_PHOTO_PREDEFINED)
                                Amplitude.getInstance().logEvent("sendMesBesedkaMakePhoto231");
                            else if (comingFrom == ComingFrom.ADD_GDZ_POPULATE)
                                Amplitude.getInstance().logEvent("MakePhotoAddReshenie326");
                            takePicture();
                            break;
                        case 1:
                            if (comingFrom == ComingFrom.EDIT_DZ_MENU)
                                Amplitude.getInstance().logEvent("uploadDzUrok148");
                            else if (comingFrom == ComingFrom.ADD_SOLUTION_GDZ)
                                Amplitude.getInstance().logEvent("plusOwnReshGaler151");
                            else if (comingFrom == ComingFrom.ADD_GDZ)
                                Amplitude.getInstance().logEvent("ChoosephotoGDZ187");
                            else if (comingFrom == ComingFrom.EDIT_CLASS_IMG)
                                Amplitude.getInstance().logEvent("AvaClassChoosePhoto195");
                            else if (comingFrom == ComingFrom.REG_USER_EMAIl)
                                Amplitude.getInstance().logEvent("mailAvatarkaChoosePhoto201");
                            else if (comingFrom == ComingFrom.ADD_PHOTO_DESK)
                                Amplitude.getInstance().logEvent("photoDoskaChoosePhoto205");
                            else if (comingFrom == ComingFrom.CHAT_PHOTO_PRIVATE)
                                Amplitude.getInstance().logEvent("sendMsgPhotoPlusChoosePhoto208");
                            else if (comingFrom == ComingFrom.CHAT_PHOTO_CLASS)
                                Amplitude.getInstance().logEvent("sendMsgClassPhotoPlusChoosePhoto211");
                            else if (comingFrom == ComingFrom.CHAT_PHOTO_SCHOOL)
                                Amplitude.getInstance().logEvent("sendMsgSchoolPhotoPlusChoosePhoto214");
                            else if (comingFrom == ComingFrom.CHAT_PHOTO_PREDEFINED)
                                Amplitude.getInstance().logEvent("sendMesBesedkaChoosePhoto232");
                            else if (comingFrom == ComingFrom.ADD_GDZ_POPULATE)
                                Amplitude.getInstance().logEvent("ChoosePhotoAddReshenie325");
                            chooseImage();
                            break;
                        case 2:
                            // The text choice is always listed here, but it calls the listener
                            // only when one was given.
                            if (comingFrom == ComingFrom.EDIT_DZ_MENU)
                                Amplitude.getInstance().logEvent("zapVruzhnuyuDzUrok147");
                            if (clickListr != null)
                                clickListr.onClick(v);
                            break;
                    }
                    // Dismisses the dialog after every choice, including the text one.
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Empty hook that receives service events not handled in handleMessage. It does nothing in
     * this class.
     */
    public void receiveServiceEvent(LifeServiceEntity lsf) {

    }

    /**
     * Works on the given activity's action bar, not on this one. It hides logo, home and title,
     * then shows customView in their place.
     */
    public void setupCustomAcBar(BaseActivity act, View customView) {
        act.getSupportActionBar().setDisplayUseLogoEnabled(false);
        act.getSupportActionBar().setDisplayShowHomeEnabled(false);
        act.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        act.getSupportActionBar().setDisplayShowTitleEnabled(false);
        act.getSupportActionBar().setHomeButtonEnabled(false);
        act.getSupportActionBar().setDisplayShowCustomEnabled(true);
        act.getSupportActionBar().setCustomView(customView);
    }

    /**
     * Inner class, so finish() ends the enclosing activity.
     */
    public class BaseActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION)) {
                finish();
            }
        }
    }

    public void leaveClassAction(ClassmateApplication app, boolean withAlert) {
        /* Clears the class data and goes back to the main handler page,
            which can show the kicked alert.
        */
        HLog.w(TAG, "leaveClassAction  -----> ");
        // The first cleanup steps are wrapped together, so a failure in them is printed and the
        // rest of the class reset still runs.
        try {
            appClassLife.unregisterParseChannels();
            app.dbProvider.deleteClassSchoolMessages(app.getUser_2().id);
            ClassChatActivity.openedInstances.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        HLog.i(TAG, "SET DEFAULT_UI TO WIDGET SERVICE ----------->");
        // Sent as a normal broadcast through the application, not a local one, so the widget
        // update service can react.
        app.sendBroadcast(new Intent(WidgetUpdateService.DEFAULT_UI));
        ChatsFragment.resetAll();
        if (SocketThread.joinedGroups != null) {
            SocketThread.joinedGroups.clear();
            SocketThread.saveJoinedGroups();
        }
        // Resets the shared news counters to zero.
        ClassmateApplication.newsAnswers.set(0);
        ClassmateApplication.newsClass.set(0);
        if (ClassChatActivity.openedInstances != null)
            ClassChatActivity.openedInstances.clear();
        if (GDZPage.selGdzLinks != null)
            GDZPage.selGdzLinks.clear();
        if (PlayingGamePage.unfortanlyFinishedMsg != null)
            PlayingGamePage.unfortanlyFinishedMsg = null;
        if (PlayingTTTGamePage.unfortanlyFinishedMsg != null) {
            PlayingTTTGamePage.unfortanlyFinishedMsg = null;
            PlayingTTTGamePage.lastMovePurchased = false;
            PlayingTTTGamePage.isFirstMove = true;
        }
        // Name and id are read before setCurrClass(null) clears them, because they are passed to
        // the next screen.
        String className = app.getCurrClass().getName();
        String classId = app.getCurrClass().getId();
        // Resets the user to a state with no class, then persists it with savingCurrentUser.
        app.getUser_2().setClassId("0");
        app.getUser_2().setOwnerOfClassFlag(false);
        app.getUser_2().setAccessMask(4);
        app.setCurrClass(null);
        app.setClassmates(null);
        app.setClassPhotos(null);
        app.setDairies(null, 0);
        ToolTipManager.getInstance().clearChatData(app);
        app.savingCurrentUser();
        // Closes the socket, which the next registration reopens.
        SocketManager.getInstance().closeSocket();
        // MainClassHandlerPage receives the leave context. showKickedAlert decides whether it
        // shows the kicked alert for the named class.
        Intent i = new Intent(this, MainClassHandlerPage.class);
        i.putExtra("comingFrom", ComingFrom.BASE_ACT.ordinal());
        i.putExtra("showKickedAlert", withAlert);
        i.putExtra("className", className);
        i.putExtra("classId", classId);
        startActivity(i);
        // Finishes this activity after starting the next one.
        finish();
    }

    /**
     * Both popup references are nulled after dismissal, so a second call does nothing.
     */
    public void destroyExistingPopup() {
        destroynativePopup();
        if (newPopup != null) {
            newPopup.dismiss();
            newPopup = null;
        }
    }

    public void destroynativePopup() {
        if (pWindow != null) {
            pWindow.dismiss();
            pWindow = null;
        }
    }

    /**
     * data is a picked-contact result. Its URI is queried for the phone number, and the first row
     * opens an SMS composer prefilled with smsBody.
     */
    public void openSmsWindowToContactNumber(Intent data, String smsBody) {
        Uri contactUri = data.getData();

        String[] projection = {Phone.NUMBER};

        Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
        // A null cursor or no rows leads to a short toast instead of the composer. The cursor is
        // closed on both paths.
        if (cursor != null && cursor.moveToFirst()) {

            int column = cursor.getColumnIndex(Phone.NUMBER);
            String number = cursor.getString(column);
            cursor.close();

            HLog.d(TAG, "Selected Contact: " + data.toString() + " Contact Phone Number: " + number);

            // The number goes straight into the smsto: URI as stored in the contact.
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
            smsIntent.putExtra("sms_body", smsBody);
            startActivity(smsIntent);
        } else {
            if (cursor != null)
                cursor.close();
            Toast.makeText(getApplicationContext(), getString(R.string.contact_num_notfound), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops checkVersionApp from running on later resumes, until a restore without saved state
     * sets the flag again.
     */
    public void removeAccessToCheckVersion() {
        accessToCheckVersion = false;
    }

    /**
     * Shows a non-cancelable update dialog when GcmRegistrationService reports a new version and
     * no such dialog is already showing. The message comes from the stored "updateText"
     * preference, with a built-in string as fallback.
     */
    public void checkVersionApp() {
        if (GcmRegistrationService.appearedNewVersion(BaseActivity.this) && (appVersionDialog == null || !appVersionDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(getString(R.string.goto_play_alert_title));
            SharedPreferences pref = getSharedPreferences("com.alvotra.classlife.vksettings", MODE_PRIVATE);
            builder.setMessage(pref.getString("updateText", getString(R.string.app_new_version_alert)));
            builder.setPositiveButton(R.string.goto_play_store, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final String appPackageName = getPackageName();
                    try {
                        // Opens the store app first and falls back to the store's web page when no
                        // app handles the market URI.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            appVersionDialog = builder.create();
            appVersionDialog.show();
        }
    }

    /**
     * Puts the text on the clipboard as plain text with an empty label.
     */
    public void copyMsgTextToBuffer(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData cd = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(cd);
    }

    /**
     * Non-cancelable yes/no dialog asking whether to save changes. Both branches show it; the
     * parent dialog is not used.
     */
    public void showChangesAlert(DialogInterface.OnClickListener okList, DialogInterface.OnClickListener noList, boolean withParent, AlertDialog parent) {
        AlertDialog.Builder b = new AlertDialog.Builder(BaseActivity.this);
        b.setMessage(R.string.need_save_changes);
        b.setPositiveButton(R.string.yes, okList);
        b.setNegativeButton(R.string.no, noList);
        b.setCancelable(false);
        if (withParent) b.create().show();
        else
            b.show();

    }

    /**
     * Replaces the contentResId container with the classes page and adds it to the back stack
     * under its fragment name, so Back returns to the previous page.
     */
    public void openGDZClassPage(GDZ gdz, boolean isCountry, ComingFrom comingFrom) {
        final GDZClassesPage gdzClassPage = GDZClassesPage.newInstance(gdz, isCountry, comingFrom);
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(contentResId, gdzClassPage, GDZClassesPage.getFragName());
        ft.addToBackStack(GDZClassesPage.getFragName());
        ft.commit();
    }

    /**
     * With needBackStack false there is no animation and no back-stack entry, so Back skips this
     * page.
     */
    public void openSectionsPage(GDZ gdzBook, boolean fromSection, ComingFrom comingFrom, boolean needBackStack) {
        final GDZSectionsAndExsPage gdzSectionExs = GDZSectionsAndExsPage.newInstance(gdzBook, fromSection, comingFrom);
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (needBackStack)
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(contentResId, gdzSectionExs, GDZSectionsAndExsPage.getFragName());
        if (needBackStack)
            ft.addToBackStack(GDZSectionsAndExsPage.getFragName());
        ft.commit();
    }

    /**
     * Same replace-and-back-stack pattern as openGDZClassPage, for the subjects page.
     */
    public void openSubjectsPage(GDZ gdz, ComingFrom comingFrom) {
        final GDZSubjectsPage gdzSubjs = GDZSubjectsPage.newInstance(gdz, comingFrom);
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(contentResId, gdzSubjs, GDZSubjectsPage.getFragName());
        ft.addToBackStack(GDZSubjectsPage.getFragName());
        ft.commit();

    }

    /**
     * Same pattern as the other GDZ pages, for the books page.
     */
    public void openBookPage(GDZ gdzSubject, int classId, int countryId, boolean isFirstPage, ComingFrom comingFrom) {
        final GDZBooksPage gdzBooks = GDZBooksPage.newInstance(gdzSubject, classId, countryId, isFirstPage, comingFrom);
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(contentResId, gdzBooks, GDZBooksPage.getFragName());
        ft.addToBackStack(GDZBooksPage.getFragName());
        ft.commit();

    }

    /**
     * Writes the bitmap as JPEG at quality 75 into the app-private "bannerDir" directory and
     * records the path under fileName. The absolute path is returned even when writing failed.
     */
    public String saveToInternalSorage(String fileName, Bitmap bitmapImage) {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("bannerDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            fos.close();
            // The path is recorded only after the file has been closed without error.
            saveBannerPath(fileName, mypath.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mypath.getAbsolutePath();
    }

    /**
     * Inner class, so finish() ends the enclosing activity when the game finish action arrives.
     */
    public class GameReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(FINISH_GAMES_ACTIVITIES_ACTION)) {
                HLog.d(TAG, "GameReceiver: CLOSING_ALL_GAME_ACTS -------> context:" + context + " intent:" + intent.toString());
                finish();
            }
        }
    }

    /**
     * Maps a banner file name to its absolute path. commit writes synchronously.
     */
    public void saveBannerPath(String fileName, String path) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("com.alvotra.classlife.savedbanners", Context.MODE_PRIVATE).edit();
        editor.putString(fileName, path);
        editor.commit();
    }

    /**
     * Returns an empty string when no banner was saved under this name.
     */
    public String getSaveBannerPath(String fileName) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("com.alvotra.classlife.savedbanners", Context.MODE_PRIVATE);
        return pref.getString(fileName, "");
    }

    /**
     * Sends a status request whose payload holds the userId. The answer is handled by the status
     * case in handleMessage.
     */
    public void checkUserStatus(String userId) {
        try {
            BaseEvent be = BaseEvent.STATUS();
            be.event = Events.status;
            JSONObject dataJS = new JSONObject();
            dataJS.put("userId", userId);
            be.data = dataJS.toString();
            sendToChatService(be);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any earlier timer is stopped first, so only one runs at a time. After 10 seconds a request
     * that is still running is cancelled, the progress view is hidden and the general error toast
     * is shown. Example: a request that finished after 4 seconds is found finished at 10 seconds,
     * and the timer only clears itself.
     */
    public void startReqTimer(final RequestHandle req, final View mProgressView) {
        stopReqTimer();
        reqTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (req != null && !req.isCancelled() && !req.isFinished()) {
                    req.cancel(true);
                    appClassLife.showProgressBar(BaseActivity.this, mProgressView, false);
                    showGeneralErrorTxt();
                } else {
                    stopReqTimer();
                }
            }
        };
        reqTimer.start();
    }

    /**
     * Cancels and forgets the timer. A second call does nothing.
     */
    public void stopReqTimer() {
        if (reqTimer != null) {
            reqTimer.cancel();
            reqTimer = null;
        }
    }

    /**
     * Cancels the previous toast first, so repeated errors don't queue up several toasts.
     */
    public void showGeneralErrorTxt() {
        if (netToast != null)
            netToast.cancel();

        netToast = Toast.makeText(BaseActivity.this, R.string.general_error_text, Toast.LENGTH_SHORT);
        netToast.show();
    }

}
