/*
 * Keeps five notification on/off flags in static memory and persists each as a boolean in a
 * private SharedPreferences file, under a key spelled like its field. initSettings fills the
 * fields from the file. switchNotifyValue changes one field and writes one key. clearSettings
 * empties the file without touching the fields. The IntVal getters expose each flag as 1 or 0.
 */
package com.alvotra.classlife.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static fields mirror the "com.alvotra.classlife.settings" preferences file; until initSettings runs
 * they hold Java's default false.
 */
public class Settings {

    public static boolean notifyOnPrivateMessages;
    public static boolean notifyOnPublicMessages;
    public static boolean notifyOnBoardMessages;
    public static boolean notifyOnDiaryMessages;
    public static boolean notifyOnSchoolMessages;

    /**
     * A key missing from the file reads as false, so on a fresh file every flag stays off until
     * setDefaultAllNotifications or switchNotifyValue stores true.
     */
    public static void initSettings(Context con) {
        notifyOnPrivateMessages = getNotifSettings(con, "notifyOnPrivateMessages");
        notifyOnPublicMessages = getNotifSettings(con, "notifyOnPublicMessages");
        notifyOnBoardMessages = getNotifSettings(con, "notifyOnBoardMessages");
        notifyOnDiaryMessages = getNotifSettings(con, "notifyOnDiaryMessages");
        notifyOnSchoolMessages = getNotifSettings(con, "notifyOnSchoolMessages");
    }

    /**
     * notifpos picks the field and notifName picks the key independently, so callers must pair
     * them (0 with notifyOnPrivateMessages through 4 with notifyOnSchoolMessages) or memory and
     * file disagree.
     */
    public static void switchNotifyValue(Context con, String notifName, boolean val, int notifpos) {
        switch (notifpos) {
            case 0:
                notifyOnPrivateMessages = val;
                break;
            case 1:
                notifyOnPublicMessages = val;
                break;
            case 2:
                notifyOnBoardMessages = val;
                break;
            case 3:
                notifyOnDiaryMessages = val;
                break;
            case 4:
                notifyOnSchoolMessages = val;
                break;
            // A position outside 0 to 4 changes no field, but the write below still runs.
            default:
                break;
        }

        // Every call opens the file and commits, so setDefaultAllNotifications performs five
        // separate commits.
        writeNotifSettings(con, notifName, val);

    }

    public static void setDefaultAllNotifications (Context con) {
        switchNotifyValue(con, "notifyOnPrivateMessages", true, 0);
        switchNotifyValue(con, "notifyOnPublicMessages", true, 1);
        switchNotifyValue(con, "notifyOnBoardMessages", true, 2);
        switchNotifyValue(con, "notifyOnDiaryMessages", true, 3);
        switchNotifyValue(con, "notifyOnSchoolMessages", true, 4);
    }


    private static void writeNotifSettings(Context con, String keyName, boolean value) {
        // Mode 0 is Context.MODE_PRIVATE; the file name must match the one in getNotifSettings and
        // clearSettings.
        SharedPreferences shPref = con.getSharedPreferences(
                "com.alvotra.classlife.settings", 0);
        SharedPreferences.Editor editor = shPref.edit();
        editor.putBoolean(keyName, value);
        editor.commit();
    }

    private static boolean getNotifSettings(Context con, String keyName) {
        SharedPreferences shPref = con.getSharedPreferences(
                "com.alvotra.classlife.settings", 0);
        return shPref.getBoolean(keyName, false);
    }

    /**
     * After this the static fields keep their old values; a later initSettings reloads them all as
     * false.
     */
    public static void clearSettings(Context con) {
        SharedPreferences shPref = con.getSharedPreferences(
                "com.alvotra.classlife.settings", 0);
        SharedPreferences.Editor editor = shPref.edit();
        editor.clear();
        editor.commit();
    }




    /**
     * For example, true gives 1 and false gives 0.
     */
    public static int getNotifyOnPrivateMessagesIntVal() {
        return notifyOnPrivateMessages ? 1 : 0;
    }

    public static int getNotifyOnPublicMessagesIntVal() {
        return notifyOnPublicMessages ? 1 : 0;
    }

    public static int getNotifyOnBoardMessagesIntVal() {
        return notifyOnBoardMessages ? 1 : 0;
    }

    public static int getNotifyOnDiaryMessagesIntVal() {
        return notifyOnDiaryMessages ? 1 : 0;
    }

    public static int getNotifyOnSchoolMessagesIntVal() {
        return notifyOnSchoolMessages ? 1 : 0;
    }

}
