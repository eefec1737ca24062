/*
 * Checks whether the device has a connected network, and uses that check to gate a fire-and-forget
 * GET that counts one use of an app part against the signed-in user's token.
 */
package com.alvotra.classlife.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;

import java.util.Locale;

public class NetworkUtils {
	private static final String TAG = NetworkUtils.class.getName();

	/** Which part of the app a statistics hit counts. */
	public enum STAT_TYPE {
		VKINVITE, CLICKKLASS, CLICKDIARY, CLICKGAMES, CLICKGDZ, CLICKSHOP, SMSINVITE
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service is reported as no network instead of failing.
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network means none is up; one that exists but is not yet connected also
		// counts as unavailable.
		return info != null && info.isConnected();
	}

	/** Counts one use of a part of the app on the server; the answer is not awaited. */
	public static void sendStaticsRequest(ClassmateApplication app, int type) {
		// The hit is dropped, not queued, when there is no user token or no network.
		if (app.getUser_2() == null || !isNetworkAvailable(app)) {
			return;
		}
		// Locale.US keeps the type in ASCII digits, so type 3 always gives type=3 whatever the
		// device language.
		String url = String.format(Locale.US, "http://api.sample.example/api/statistics?type=%d&token=%s", type, app.getUser_2().getUserToken());
		app.getHttpClient().get(url, new JsonRespHandler() {
			@Override
			public void onFail(int statusCode, String error) {
				// Failures are only logged; nothing retries the count.
				HLog.d(TAG, "statistics not counted: " + error);
			}
		});
	}
}
