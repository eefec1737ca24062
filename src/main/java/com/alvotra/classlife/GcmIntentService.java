package com.alvotra.classlife;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.ClassChatActivity;
import com.alvotra.classlife.activities.ClassPage;
import com.alvotra.classlife.activities.ClassPhotosActivity;
import com.alvotra.classlife.activities.ClasslifeNewsPage;
import com.alvotra.classlife.entities.Chat;
import com.alvotra.classlife.entities.ChatType;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.Settings;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */

public class GcmIntentService extends IntentService {

    public static final String				TAG					= "GcmIntentService2";
    NotificationCompat.Builder				builder;

    /**
     * Unread count per sender id. It is static, so counts build up across pushes for the life of
     * the process, and nothing here resets them.
     */
    public static final HashMap<Long, Integer> privMsgsCounts        = new HashMap<Long, Integer>();

    private ClassmateApplication			app;

    public GcmIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                HLog.i(TAG, "Send message error:" + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                HLog.i(TAG, "Deleted messages on server:" + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                if (extras != null) {
                    Set<String> keys = extras.keySet();
                    Iterator<String> it = keys.iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        HLog.d(TAG, "key:" + key + " val:" + extras.get(key));
                    }
                }
                // Only MESSAGE_TYPE_MESSAGE pushes become notifications. Send errors and server
                // deletions are only logged.
                this.sendNotification(extras);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private final void sendNotification(Bundle extras) {
        String dataJString = extras.getString("data");
        if(dataJString == null)
        {
            // Without a "data" payload nothing is posted.
            HLog.e(TAG, "INVALID GCM PUSH, data is null <-----------------");
            return;
        }
        try {
            // The application object is cached on first use.
            if (this.app == null) {
                this.app = (ClassmateApplication) this.getApplication();
            }

            // Default slot. Only join events switch to their own IDs.
            int NOTIFICATION_ID = 666777;
            Uri msgSound = Uri.parse("android.resource://" + this.getPackageName() + "/2131099648");
            JSONObject dataJS = new JSONObject(dataJString);
            String title = dataJS.optString("title");
            String chat_id = dataJS.optString("chat_id");
            // Falls back from sender_id to user_id, then to master_id, and finally to "". The
            // result is never null.
            String sender_id = dataJS.optString("sender_id", dataJS.optString("user_id", dataJS.optString("master_id")));
            String sender_image = dataJS.optString("sender_image");
            String sender_title = dataJS.optString("sender_title");
            String message = dataJS.optString("message");
            String type = dataJS.optString("type");

            ChatType chatType = null;
            // old type support
            if (type.equals("message"))
            {
                if(chat_id.startsWith("private:"))
                {
                    type = "opponent";
                    chatType = ChatType.OPPONENT;
                }
                else if(chat_id.startsWith("public:"))
                {
                    type = "predefined";
                    chatType = ChatType.PREDEFINED;
                }
                else if(chat_id.startsWith("class"))
                {
                    type = "class";
                    chatType = ChatType.CLASS;
                }
                else if(chat_id.startsWith("school"))
                {
                    type = "school";
                    chatType = ChatType.SCHOOL;
                }
                else {
                    chatType = ChatType.CUSTOM;
                }
            }

            HLog.d(TAG, "title:" + title + " chat_id:" + chat_id + " message:" + message + " avatar:" + sender_image + " sender_id : " + sender_id + " type : " + type);
            // Pushes caused by the current user's own actions are dropped without a notification.
            if (sender_id != null && this.app.getUser_2() != null && this.app.getUser_2().id != null   &&    this.app.getUser_2().id.equals(sender_id)) {
                HLog.e(TAG, "THIS IS MY NOTIFICATION, IT IS NOT NEED SHOW <---------------");

            } else {
                int number = 0;
                boolean isMessage = false;
                boolean isBoardContent = false;

                Intent resultIntent = new Intent(this, ClassChatActivity.class);
                if (type.equalsIgnoreCase("news")) {
                    msgSound = Uri.parse("android.resource://" + this.getPackageName() + "/2131099649");
                    resultIntent = new Intent(this, ClasslifeNewsPage.class);
                    isBoardContent = true;
                    Integer owlCounter = ClassPage.counters.get("news");
                    if(owlCounter == null)
                    {
                        owlCounter = 0;
                    }
                    // Only makes sure a "news" entry exists, starting at 0. The stored value is
                    // never incremented here.
                    ClassPage.counters.put("news", owlCounter.intValue());
                    HLog.i(TAG, "owlCounter : " + ClassPage.counters.get("news"));
                } else if (type.equals("like") || type.equals("comment") || type.equals("MediaSiteUser") || type.equals("Comment")) {
                    // Normalises the alternate spellings, so later checks only need "like" and
                    // "comment".
                    type = (type.equals("MediaSiteUser") ? "like" : type);
                    type = (type.equals("Comment") ? "comment" : type);
                    msgSound = Uri.parse("android.resource://" + this.getPackageName() + "/2131099649");
                    resultIntent = new Intent(this, ClassPage.class);
                    resultIntent.putExtra("needOpenAnswers", true);
                    isBoardContent = true;

                    // Bumps the answers counter, then broadcasts update_nav_menu so that local
                    // listeners can redraw their counts.
                    int currCount = ClassmateApplication.newsAnswers.get() + 1;
                    ClassmateApplication.newsAnswers.set(currCount);
                    HLog.i(TAG, "currCount:" + currCount + " ClassmateApplication.newsAnswers.get():" + ClassmateApplication.newsAnswers.get());

                    Intent updateAction = new Intent("com.alvotra.classlife.update_nav_menu");
                    LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(updateAction);
                } else if (!chat_id.isEmpty() && !chat_id.startsWith("private") && !type.equals("board_content") && !type.equals("board_files") && !type.equals("diaryTaskUpdated") && !type.equals("diarySolutionUpdated")) {
                    HLog.i(TAG, "GENERAL MESSAGE DETECTED...");
                    isMessage = true;

                    Chat chat = new Chat();
                    chat.id = chat_id;
                    chat.parseIds(this.app.getUser_2().id);
                    if(chatType == ChatType.CLASS)
                    {
                        // With class-chat notifications turned off, the method returns before
                        // anything is posted.
                        if(!Settings.notifyOnPublicMessages)
                        {
                            return;
                        }

                        chat.title = getString(R.string.class_chat_page_name);
                        chat.photo = "drawable://2130837786";
                    }
                    else if(chatType == ChatType.SCHOOL)
                    {
                        if(!Settings.notifyOnSchoolMessages)
                        {
                            return;
                        }
                        chat.title = getString(R.string.chat_school);
                        chat.photo = "drawable://2130837788";
                    }

                    msgSound = Uri.parse("android.resource://" + this.getPackageName() + "/2131099649");
                    resultIntent.putExtra("chat", chat);
                    resultIntent.putExtra("comingFrom", ComingFrom.PUSH.ordinal());

                    // chat.id is compared after parseIds has run. A push for the chat the user has
                    // open is dropped.
                    if(BaseActivity.chatUsedId.equals(chat.id))
                    {
                        HLog.e(TAG, "PUSH NOTIFICATION IGNORED, USER STAYED IN THIS CHAT CURRENTLY <---------------");
                        return;
                    }
                } else {
                    if (type.equals("board_content")) {
                        HLog.i(TAG, "BOARD MESSAGE DETECTED...");
                        if(!Settings.notifyOnBoardMessages)
                        {
                            return;
                        }
                        // Sets the class news flag to 1.
                        ClassmateApplication.newsClass.set(1);

                        if (this.app.getCurrClass() != null) {
                            this.app.getCurrClass().setClassDeskText(message);
                            this.app.setCurrClass(this.app.getCurrClass());
                        }
                        HLog.i(TAG, "visibleClassPage : " + ClassmateApplication.visibleClassPage);
                        resultIntent = new Intent(this, ClassPage.class);
                        isBoardContent = true;
                    }
                    else if (type.equals("diaryTaskUpdated") || type.equals("diarySolutionUpdated")) {
                        if(!Settings.notifyOnDiaryMessages)
                        {
                            return;
                        }
                        resultIntent = new Intent(this, ClassPage.class);
                        resultIntent.putExtra("openDiary", true);
                        isBoardContent = true;
                    } else if (type.equals("board_files")) {
                       if(!Settings.notifyOnBoardMessages)
                       {
                           return;
                       }
                        ClassmateApplication.newsClass.set(1);
                        resultIntent = new Intent(this, ClassPhotosActivity.class);
                        resultIntent.putExtra("content", this.app.getCurrClass() != null ? this.app.getCurrClass().getClassDeskText() : null);
                        resultIntent.putExtra("fromPush", true);
                    } else {
                        // Turning off private-message notifications does not suppress
                        // newUserInClass or newClassInSchool pushes.
                        if(!Settings.notifyOnPrivateMessages && !type.equals("newUserInClass") && !type.equals("newClassInSchool") )
                        {
                            return;
                        }
                        Chat chat = new Chat();
                        chat.id = chat_id;

                        chat.parseIds(this.app.getUser_2().id);

                        chat.title = sender_title;
                        chat.photo = sender_image != null ? sender_image : "";

                        boolean showCounter = true;
                        if (type.equals("newUserInClass") || type.equals("newClassInSchool")) {
                            if(type.equals("newUserInClass"))
                            {
                                // Both sender_id and the user's id must parse as longs. This runs
                                // outside the inner try, so a non-numeric id is caught at the end
                                // of the method and nothing is posted.
                                chat.id = Chat.generateId(Long.parseLong(sender_id), Long.parseLong(this.app.getUser_2().getId()));
                                NOTIFICATION_ID = 667799;
                                resultIntent.setAction("privatechat");
                            }
                            else
                            {
                                chat.id = "school";
                                chat.photo = "drawable://2130837788";
                                chat.title = getString(R.string.chat_school);
                                NOTIFICATION_ID = 777778;
                                resultIntent.setAction("generalchat");
                            }

                            // The ids are parsed again because chat.id was just replaced.
                            chat.parseIds(this.app.getUser_2().id);
                            HLog.i(TAG, type + " DETECTED... NOTIFICATION_ID : " + NOTIFICATION_ID);
                            number = 0;
                            // Join events post with number 0 and leave privMsgsCounts untouched.
                            showCounter = false;
                        }

                        if(BaseActivity.chatUsedId.equals(chat.id))
                        {
                            HLog.e(TAG, "PUSH NOTIFICATION IGNORED, USER STAYED IN THIS CHAT CURRENTLY <---------------");
                            return;
                        }

                        if (type.equals("game")) {
                            HLog.i(TAG, "GAME PRIVATE MESSAGE DETECTED...");
                            resultIntent.putExtra("displayName", sender_title);
                            resultIntent.putExtra("pairPhoto", sender_image);
                        } else {
                            HLog.i(TAG, "PRIVATE MESSAGE DETECTED...");
                            HLog.i(TAG, "privMsgsCounts : " + privMsgsCounts+" sender_id : "+sender_id+" number : "+number);
                            // The per-sender counter is shown as the notification number
                            try {
                                isMessage = true;
                                resultIntent.putExtra("pairId", sender_id);

                                long idSender = Long.parseLong(sender_id);

                                // Per-sender counter, for example a third unread push from sender
                                // 42 gives number 3 and stores 3. If sender_id is not numeric, the
                                // catch below returns and nothing is posted.
                                if(showCounter)
                                {
                                    if (privMsgsCounts.get(idSender) != null) {
                                        number = privMsgsCounts.get(idSender);
                                    }
                                    number++;
                                    privMsgsCounts.put(idSender, number);
                                }
                                msgSound = Uri.parse("android.resource://" + this.getPackageName() + "/2131099650");
                                Master master = this.app.getClassMateById(sender_id);
                                if (master == null) {
                                    resultIntent.putExtra("newStudNeedRefresh", true);
                                    resultIntent.putExtra("displayName", sender_title);
                                    resultIntent.putExtra("pairPhoto", sender_image);

                                } else {
                                    // Stored classmate details replace the push's title and photo
                                    // only when the push carried neither.
                                    if(sender_image.isEmpty() && sender_title.isEmpty())
                                    {
                                        chat.title = master.name;
                                        chat.photo = master.photo;
                                    }
                                    resultIntent.putExtra("displayName", master.getDisplayName());
                                    resultIntent.putExtra("pairPhoto", master.getPhoto());
                                    resultIntent.putExtra("newMessages", master.getNewMessagesCount());
                                    resultIntent.putExtra("pairIsOnline", master.isOnline);
                                }

                                if(showCounter)
                                {
                                    // Read back from the map, so it matches the number shown on
                                    // the notification.
                                    chat.unSeensCount   = privMsgsCounts.get(idSender);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        }

                        resultIntent.putExtra("chat", chat);
                    }
                }

                resultIntent.putExtra("clicked", true);
                resultIntent.putExtra("title", title);
                resultIntent.putExtra("message", message);

                // Board and answer pushes rebuild the task over the home screen. Message pushes
                // just start a new task or bring the existing one forward.
                if(isBoardContent)
                {
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                }
                else {
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                // Every push reuses request code 0. Extras do not count when pending intents are
                // matched, so FLAG_CANCEL_CURRENT replaces any live intent for the same activity
                // and action, and the new extras are the ones delivered.
                PendingIntent viewPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                HLog.d(TAG, "Push sound:" + msgSound.toString());

                Bitmap largeLifeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                this.builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_message_notif)
                .setLargeIcon(largeLifeIcon)
                .setSound(msgSound)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(message)
                .setNumber(number)
                .setWhen((new Date()).getTime())
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(viewPendingIntent);

                if (isMessage || type.equals("like") || type.equals("comment") || type.equals("MediaSiteUser") || type.equals("Comment")) {
                    this.builder.setSmallIcon(R.drawable.ic_stat_message_notif);
                    // If the push has no image, the classmate's stored photo is used when one is
                    // known.
                    if ((sender_image == null || sender_image.isEmpty()) && sender_id != null) {
                        Master master = this.app.getClassMateById(sender_id);
                        if (master != null && master.photo != null && !master.photo.isEmpty()) {
                            sender_image = master.photo;
                        }
                        HLog.i(TAG, "FINDING_SENDER:" + sender_image + " master:" + master);
                    }

                    // Only http addresses are looked up, first in the image loader's memory cache
                    // and then in its disk cache. Nothing is downloaded here, so on a cache miss
                    // the launcher icon set above stays.
                    if (sender_image != null && sender_image.contains("http")) {
                        List<Bitmap> imgs = MemoryCacheUtils.findCachedBitmapsForImageUri(sender_image, this.app.imageLoader.getMemoryCache());
                        if (imgs.size() > 0) {
                            HLog.d("GCM", "SETTING_LARGE_ICON_FROM_MEMORY ...");
                            this.builder.setLargeIcon(imgs.get(0));
                        } else {
                            File f = DiskCacheUtils.findInCache(sender_image, this.app.imageLoader.getDiskCache());
                            if (f != null && f.exists()) {
                                HLog.d("GCM", "SETTING_LARGE_ICON_FROM_DISK path:" + f.getAbsolutePath());
                                this.builder.setLargeIcon(BitmapFactory.decodeFile(f.getAbsolutePath()));
                            } else
                                HLog.w("GCM", "SENDER_LARGE_ICON_ not found....");
                        }
                    }
                }

                // Big text style is applied only from Jelly Bean on, so long messages can expand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
                }

                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = this.builder.build();

                // These are set after build() because DEFAULT_ALL includes the default sound,
                // which would win over the custom one. Clearing the defaults keeps msgSound, and
                // the default vibration and lights go with it.
                notification.sound = msgSound;
                notification.defaults = 0;

                // Posting with an ID already showing replaces that notification. Most types share
                // 666777, so each new push of those types replaces the previous one. Only
                // newUserInClass (667799) and newClassInSchool (777778) use their own slots.
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
}
