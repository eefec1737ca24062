/*
 * Stand-in for the Flurry analytics SDK (the served versions lack onStartSession(Context,
 * String)). It keeps the session count per context; nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static int openSessions = 0;

    public static synchronized void onStartSession(Context context, String apiKey) {
        openSessions++;
        Log.d("FlurryAgent", "session start, open: " + openSessions);
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
        Log.d("FlurryAgent", "session end, open: " + openSessions);
    }
}
