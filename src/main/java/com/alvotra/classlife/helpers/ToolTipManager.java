/*
 * Keeps small per-device flags in SharedPreferences: one-time wizard markers, a saved text per
 * chat key, and whether a user has seen the TTT game instructions. Each group lives in its own
 * preferences file with its own clear method. The singleton holds no state, so every call reads or
 * writes through the Context passed in.
 */
package com.alvotra.classlife.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class ToolTipManager {

    /**
     * Names of the two preferences files that hold one-time wizard flags.
     */
    private static final String CLASS_WIZARDS = "com.alvotra.classlife.wizardsclass";
    private static final String TIMES_WIZARDS = "com.alvotra.classlife.wizardstimes";

    /**
     * Created eagerly at class load; the private constructor keeps this the only instance.
     */
    private static ToolTipManager _instance = new ToolTipManager();

    public static ToolTipManager getInstance() {
        return _instance;
    }

    private ToolTipManager() {
    }

    public static final String WIZARD_DESK = "wizard_desk";
    public static final String WIZARD_MOVE_PLACE = "wizard_move_place";
    public static final String WIZARD_EDIT_DESK = "wizard_edit_desk";
    public static final String WIZARD_BLUE_ICON = "wizard_blue_icon";
    public static final String WIZARD_CHAT_CLASS = "wizard_chat_class";
    public static final String WIZARD_CHAT_PRIVATE = "wizard_chat_private";
    /**
     * Templates with %s take a user id, so each user on the device gets a separate flag; e.g.
     * WIZARD_EDIT_DIARY with "42" gives "wizard_edit_diary_42".
     */
    public static final String WIZARD_EDIT_DIARY = "wizard_edit_diary_%s";
    public static final String WIZARD_BROWSE_LESSON = "wizard_edit_browse_less_%s";
    public static final String WIZARD_FAV_IMGS = "wizard_fav_imgs_%s";
    public static final String WIZARD_HELP_SIMPLE = "wizard_help_simple_users_%s";
    public static final String WIZARD_HOME_BTN = "wizard_homebtn_users_%s";


    public static final String CHAT_DATA = "chat_data";
    public static final String WIZARD_TTT_GAME = "wizard_ttt_game%s";

    public static final String TIME_CHANGE = "wizard_time_change";

    /**
     * Returns whether the wizard was already shown and marks it as shown in the same call. The
     * first call for a key returns false and stores true; every later call returns true until
     * clearClassWizards runs. Callers should show the wizard only on false.
     */
    public boolean checkClassWizardtoShowed(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(CLASS_WIZARDS, Context.MODE_PRIVATE);
        boolean val = pref.getBoolean(key, false);
        if (val == false) {
            Editor editor = pref.edit();
            editor.putBoolean(key, true);
            // commit writes synchronously, so the flag is stored before the method returns.
            editor.commit();
        }
        return val;
    }

    public boolean checkDairyRowPlusBtn(Context con, String userId) {
        return checkClassWizardtoShowed(con, String.format(WIZARD_EDIT_DIARY, userId));
    }

    public boolean checkBrowseLesson(Context con, String userId) {
        return checkClassWizardtoShowed(con, String.format(WIZARD_BROWSE_LESSON, userId));
    }

    public boolean checkFavImages(Context con, String userId) {
        return checkClassWizardtoShowed(con, String.format(WIZARD_FAV_IMGS, userId));
    }

    public boolean checkHelpToSimpleUsers(Context con, String userId) {
        return checkClassWizardtoShowed(con, String.format(WIZARD_HELP_SIMPLE, userId));
    }

    public boolean checkHomeBtnUsers(Context con, String userId) {
        return checkClassWizardtoShowed(con, String.format(WIZARD_HOME_BTN, userId));
    }

    public void clearClassWizards(Context con) {
        SharedPreferences pref = con.getSharedPreferences(CLASS_WIZARDS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Same read-then-mark logic as checkClassWizardtoShowed, but in the separate times file, which
     * clearTimesWizards empties on its own.
     */
    public boolean checkTimeWizardtoShowed(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(TIMES_WIZARDS, Context.MODE_PRIVATE);
        boolean val = pref.getBoolean(key, false);
        if (val == false) {
            Editor editor = pref.edit();
            editor.putBoolean(key, true);
            editor.commit();
        }
        return val;
    }

    public void clearTimesWizards(Context con) {
        SharedPreferences pref = con.getSharedPreferences(TIMES_WIZARDS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Returns the empty string when nothing is stored under the key.
     */
    public String getChatLastText(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(CHAT_DATA, Context.MODE_PRIVATE);
        String val = pref.getString(key, "");
        return val;
    }

    public void setChatLastText(Context context, String key, String val) {
        SharedPreferences pref = context.getSharedPreferences(CHAT_DATA, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(key, val);
        editor.commit();
    }

    public void clearChatData(Context con) {
        SharedPreferences pref = con.getSharedPreferences(CHAT_DATA, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    public boolean userSeenTTTInstr(Context context, String userId) {
        // The WIZARD_TTT_GAME template is used unformatted as the file name. The user id goes into
        // the key instead, as "seen_" plus the id, and 1 is stored once the instructions are seen.
        SharedPreferences pref = context.getSharedPreferences(WIZARD_TTT_GAME, Context.MODE_PRIVATE);
        int val = pref.getInt(String.format("seen_%s", userId), 0);
        return val == 1;
    }

    public void markSeenTTTInstruction(Context context, String userId) {
        SharedPreferences pref = context.getSharedPreferences(WIZARD_TTT_GAME, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt(String.format("seen_%s", userId), 1);
        editor.commit();
    }

    public void clearTTTGameData(Context con) {
        SharedPreferences pref = con.getSharedPreferences(WIZARD_TTT_GAME, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }
}
