package com.alvotra.classlife;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

public class ParsePushCustomReceiver extends ParsePushBroadcastReceiver {

    public ParsePushCustomReceiver()
    {
        super();
    }

    /**
     * RECEIVE is not passed to the superclass, so Parse posts no notification of its own. Dismiss
     * and open keep the superclass handling.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.parse.push.intent.RECEIVE")) {
            // Received pushes are deliberately ignored here.
        } else if (intent.getAction().equals("com.parse.push.intent.DELETE")) {
            super.onPushDismiss(context, intent);
        } else if (intent.getAction().equals("com.parse.push.intent.OPEN")) {
            super.onPushOpen(context, intent);
        }
    }
}
