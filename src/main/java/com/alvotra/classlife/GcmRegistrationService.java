package com.alvotra.classlife;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.alvotra.classlife.util.HLog;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device for push messages and keeps the registration id for the app's version;
 * also tells whether the server announces a newer version of the app.
 */
public class GcmRegistrationService extends IntentService {
	private static final String TAG = GcmRegistrationService.class.getName();
	static final String PREFS = "com.alvotra.classlife.gcm";
	static final String KEY_PUSH_ID = "push_id";
	private static final String KEY_VERSION = "version_registered_with";
	private static final String SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";

	public GcmRegistrationService() {
		super("GcmRegistrationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		int version = getAppVersion(this);
		if (!prefs.getString(KEY_PUSH_ID, "").isEmpty() && prefs.getInt(KEY_VERSION, -1) == version) {
			return;
		}
		try {
			String regId = GoogleCloudMessaging.getInstance(this).register(SENDER_ID);
			prefs.edit().putString(KEY_PUSH_ID, regId).putInt(KEY_VERSION, version).apply();
		} catch (IOException e) {
			HLog.w(TAG, "no push id this time: " + e.getMessage());
		}
	}

	/** The registration id, or "" when the device is not registered. */
	static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_PUSH_ID, "");
	}

	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("this app is not installed under its own package", e);
		}
	}

	/** True when the settings last read from the server name a newer version than this one. */
	public static boolean appearedNewVersion(Context context) {
		SharedPreferences pref = context.getSharedPreferences("com.alvotra.classlife.vksettings", MODE_PRIVATE);
		return pref.getInt("appVersionAndroid", 0) > getAppVersion(context);
	}
}
