/*
 * Builds and posts a notification for an incoming message that opens that message's chat when
 * tapped. showNewMessageNotification fills in a missing sender from the message's own sender
 * fields and then chooses the title and text. It wraps a Chat built from the message into the tap
 * intent. Before posting, it tries to use the sender's cached photo as the large icon.
 */
package com.alvotra.classlife.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.ClassChatActivity;
import com.alvotra.classlife.entities.Chat;
import com.alvotra.classlife.entities.ChatType;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.entities.MessageEvent;
import com.alvotra.classlife.entities.MsgContentType;
import com.alvotra.classlife.entities.NotifTypes;
import com.alvotra.classlife.util.HLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationService {

    /**
     * Notification ids. This method always posts under DEFAULT_NOTIF_ID, so each new message
     * notification replaces the previous one.
     */
    public static final int DEFAULT_NOTIF_ID = 666777;
    public static final int CLASS_NOTIF_ID = 777777;
    public static final int SCHOOL_NOTIF_ID = 777778;
    public static final int USER_IN_CLASS_NOTIF_ID = 667799;

    public static void showNewMessageNotification(BaseActivity act, Master master, MessageEvent msg, NotifTypes type) {
        HLog.d("LocalNotificationService", " Master:" + master + " msg:" + msg + " NotifType : " + type);
        int notificationId = DEFAULT_NOTIF_ID;

        String title, message;
        int number = 0;
        long when;
        Uri sound;

        when = new Date().getTime();

        // The sender is taken from the message only when no display name is known, the
        // notification is not a GAME one and the message names its sender. A new Master is created
        // if none was passed.
        if ((master == null || master.getDisplayName() == null) && type != NotifTypes.GAME && msg != null && msg.senderDispName != null) {
            if (master == null) {
                master = new Master();
            }
            master.id = Long.toString(msg.senderId);
            master.photo = msg.senderImage;
            master.name = msg.senderDispName;
        }

        if (master == null || master.getDisplayName() == null) {
            title = act.getString(R.string.notification_no_master);
        } else {
            title = master.getDisplayName();
        }

        if (msg != null) {
            message = msg.body;
        } else {
            message = "";
        }
        sound = Uri.parse("android.resource://com.alvotra.classlife/2131099649");

        Intent viewIntent = new Intent(act, ClassChatActivity.class);

        // msg must be non-null from here on, because its chatId, type and the message itself are
        // copied into the Chat the tap opens.
        Chat notifChat = new Chat();
        notifChat.id = msg.chatId;
        notifChat.type = msg.type;
        notifChat.lastMsg = msg;
        // Ensures the Chat always carries a non-null contacts list.
        if (notifChat.contacts == null) {
            notifChat.contacts = new ArrayList<Master>();
        }

        // PREDEFINED chats get the community title, and the body is prefixed with the sender name.
        // Without a master, the generic no-master name is used as the sender name.
        if (msg.type == ChatType.PREDEFINED) {
            title = act.getString(R.string.community_classlife);
            String senderName = (master != null && master.getDisplayName() != null) ? master.getDisplayName() : act.getString(R.string.notification_no_master);
            // For example, a photo message becomes the sender name, a colon and the
            // send_receive_photo text instead of the raw body.
            if (msg.conType == MsgContentType.PHOTO) {
                message = String.format("%s: %s", senderName, act.getString(R.string.send_receive_photo));
            } else if (msg.conType == MsgContentType.STICKER) {
                message = String.format("%s: %s", senderName, act.getString(R.string.send_receive_sticker));
            } else {
                message = String.format("%s: %s", senderName, message);
            }
        }

        viewIntent.putExtra("chat", notifChat);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent and
        // creates a fresh one, so a tap opens the chat carried by the newest notification.
        PendingIntent viewPendingIntent = PendingIntent.getActivity(act, 0, viewIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Bitmap largeLifeIcon = BitmapFactory.decodeResource(act.getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(act)
                .setSmallIcon(R.drawable.ic_stat_message_notif)
                .setLargeIcon(largeLifeIcon)
                .setSound(sound)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(message)
                .setNumber(number)
                .setWhen(when)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(viewPendingIntent);

        ClassmateApplication app = (ClassmateApplication) act.getApplication();

        // Only photo URLs containing "http" are looked up. The memory cache is tried first, then
        // the disk cache file. If neither has the photo, the launcher icon set above stays.
        if (master != null && master.photo != null && master.photo.contains("http")) {
            List<Bitmap> imgs = MemoryCacheUtils.findCachedBitmapsForImageUri(master.photo, app.imageLoader.getMemoryCache());
            if (imgs.size() > 0) {
                HLog.d("LocalNotificationService", "SETTING_LARGE_ICON_FROM_MEMORY ...");
                builder.setLargeIcon(imgs.get(0));
            } else {
                File f = DiskCacheUtils.findInCache(master.photo, app.imageLoader.getDiskCache());
                if (f != null && f.exists()) {
                    HLog.d("LocalNotificationService", "SETTING_LARGE_ICON_FROM_DISK path:" + f.getAbsolutePath());
                    builder.setLargeIcon(BitmapFactory.decodeFile(f.getAbsolutePath()));
                } else {
                    HLog.w("LocalNotificationService", "SENDER_LARGE_ICON_ not found....");
                }
            }
        }
        // BigTextStyle lets a long message expand, and is only applied on API 16 or newer.
        if (Build.VERSION.SDK_INT >= 16) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }
        NotificationManager notificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();

        // After build, the sound is set directly on the Notification and defaults is reset to 0.
        // This drops the DEFAULT_ALL flags given to the builder, so the system plays this sound
        // without the default sound, vibration or lights.
        notification.sound = sound;

        notification.defaults = 0;
        notificationManager.notify(notificationId, notification);
    }

}
