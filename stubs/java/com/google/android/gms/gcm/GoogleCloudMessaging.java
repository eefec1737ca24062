/*
 * Stand-in for Google Cloud Messaging (Play services), which can't be had here. It reads the
 * message type of a delivered push the way GCM marks it, and gives each install its own push id
 * for a sender; a push reaches the app as Android delivers it, a
 * com.google.android.c2dm.intent.RECEIVE broadcast.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** A RECEIVE broadcast without a message_type extra is an ordinary message. */
    public String getMessageType(Intent intent) {
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /** The push id of this install for the senders: the same each time it is asked for them. */
    public String register(String... senderIds) throws IOException {
        SharedPreferences install = context.getSharedPreferences("push-stand-in", Context.MODE_PRIVATE);
        String id = install.getString("install", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            install.edit().putString("install", id).apply();
        }
        return TextUtils.join("+", senderIds) + "/" + id;
    }
}
