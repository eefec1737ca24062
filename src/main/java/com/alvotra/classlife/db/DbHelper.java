/*
 * Creates and upgrades the local SQLite database that holds chat messages, sent invites, the
 * invite counter and cached request responses, using the names from DbContract. The framework
 * calls onConfigure first, then onCreate for a new file or onUpgrade when DATABASE_VERSION rises,
 * then onOpen. Each table except user_invites declares a UNIQUE column with ON CONFLICT IGNORE, so
 * a plain insert that repeats unic_msg_id, sent_invite_date or url_hashcode keeps the existing row
 * and adds nothing. An upgrade never migrates data: it drops everything and reruns onCreate.
 */
package com.alvotra.classlife.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.alvotra.classlife.util.HLog;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Each fragment starts with a space so it can follow a column name directly, e.g. "body" +
     * TEXT_TYPE + NOTNULL gives "body TEXT NOT NULL".
     */
    private static final String TEXT_TYPE  = " TEXT";
    private static final String INT_TYPE   = " INTEGER";
    private static final String NULL       = " DEFAULT NULL";
    private static final String NOTNULL    = " NOT NULL";
    private static final String COMMA_SEP  = ",";
    /**
     * Команда создания таблицы лога сообщений
     */
    private static final String CREATE_CHAT_TABLE = "CREATE TABLE IF NOT EXISTS " + DbContract.MessagesEntry._TABLE_NAME + " (" +
            DbContract.MessagesEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            DbContract.MessagesEntry._CHAT_ID + TEXT_TYPE + NULL + COMMA_SEP +
            DbContract.MessagesEntry._MSG_ID + TEXT_TYPE + NULL + COMMA_SEP +
            DbContract.MessagesEntry._UNIC_MSG_ID + TEXT_TYPE + NOTNULL + COMMA_SEP +
            DbContract.MessagesEntry._OWNER_ID + TEXT_TYPE + NULL + COMMA_SEP +
            DbContract.MessagesEntry._CUSTOM_ID + TEXT_TYPE + NULL + COMMA_SEP +
            DbContract.MessagesEntry._USER_ID + INT_TYPE + " DEFAULT 0" + COMMA_SEP +
            DbContract.MessagesEntry._SENDER_ID + INT_TYPE + " DEFAULT 0" + COMMA_SEP +
            DbContract.MessagesEntry._SENDER_NAME + TEXT_TYPE + NULL + COMMA_SEP +
            DbContract.MessagesEntry._SENDER_PHOTO + TEXT_TYPE + NULL + COMMA_SEP +
            DbContract.MessagesEntry._BODY + TEXT_TYPE + NOTNULL + COMMA_SEP +
            DbContract.MessagesEntry._GAME_DIRECTION + INT_TYPE + " DEFAULT 0" + COMMA_SEP +
            DbContract.MessagesEntry._SEEN_STATUS + INT_TYPE + NOTNULL + COMMA_SEP +
            DbContract.MessagesEntry._DELIVERED_STATUS + INT_TYPE + NOTNULL + COMMA_SEP +
            DbContract.MessagesEntry._DIRECTION + INT_TYPE + NOTNULL + COMMA_SEP +
            DbContract.MessagesEntry._CONTENT_TYPE + TEXT_TYPE + NULL + COMMA_SEP +
            DbContract.MessagesEntry._CREATED_AT_TS + INT_TYPE + " DEFAULT (strftime('%s', 'now'))" + NOTNULL + COMMA_SEP +
            " UNIQUE(" + DbContract.MessagesEntry._UNIC_MSG_ID + ") ON CONFLICT IGNORE" +
            ");";

    /**
     * Команда создания таблицы для хранения контактов в которые мы отправили инвайт
     */
    private static final String CREATE_INVITES_TABLE = "CREATE TABLE IF NOT EXISTS " + DbContract.InviteEntry._TABLE_NAME + " (" +
            DbContract.InviteEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            DbContract.InviteEntry._USER_ID + TEXT_TYPE + NOTNULL + COMMA_SEP +
            DbContract.InviteEntry._CONTACT_ID + TEXT_TYPE + NOTNULL + COMMA_SEP +
            DbContract.InviteEntry._SENT_INVITE_DATE + INT_TYPE + NOTNULL +
            ");";

    /**
     * Команда создания таблицы для сквозного контроля количеста инвайтов за день
     */
    private static final String CREATE_INVITES_CONTROL_TABLE = "CREATE TABLE IF NOT EXISTS " + DbContract.InviteCounterEntry._TABLE_NAME + " (" +
            DbContract.InviteCounterEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            DbContract.InviteCounterEntry._USER_ID + TEXT_TYPE + NOTNULL + COMMA_SEP +
            DbContract.InviteCounterEntry._SENT_INVITE_DATE + INT_TYPE + NOTNULL + COMMA_SEP +
            DbContract.InviteCounterEntry._SENT_INVITES_COUNT + INT_TYPE + NOTNULL + COMMA_SEP +
            DbContract.InviteCounterEntry._REMAINDER_COUNT + INT_TYPE + NOTNULL + COMMA_SEP +
            " UNIQUE(" + DbContract.InviteCounterEntry._SENT_INVITE_DATE + ") ON CONFLICT IGNORE" +
            ");";

    /**
     * Команда создания таблицы для хранения закэшированных запросов
     */
    private static final String CREATE_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS " + DbContract.CacheEntry._TABLE_NAME + " (" +
            DbContract.CacheEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            DbContract.CacheEntry._URL_HASH + INT_TYPE + NOTNULL + COMMA_SEP +
            DbContract.CacheEntry._DATA + INT_TYPE + NOTNULL + COMMA_SEP +
            " UNIQUE(" + DbContract.CacheEntry._URL_HASH + ") ON CONFLICT IGNORE" +
            ");";
    /**
     * Запросы на удаление таблиц
     */
    private static final String DELETE_CHAT_TABLE = "DROP TABLE IF EXISTS " + DbContract.MessagesEntry._TABLE_NAME;
    private static final String DELETE_INVITES_TABLE = "DROP TABLE IF EXISTS " + DbContract.InviteEntry._TABLE_NAME;
    private static final String DELETE_INVITES_CONTROL_TABLE = "DROP TABLE IF EXISTS " + DbContract.InviteCounterEntry._TABLE_NAME;
    private static final String DELETE_CACHE_TABLE = "DROP TABLE IF EXISTS " + DbContract.CacheEntry._TABLE_NAME;

    /**
     * The file is not opened here; it is created or upgraded on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public DbHelper(Context context) {
        super(context, DbContract.DATABASE_NAME, null, DbContract.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created before the indexes below, which fail if their table is missing. In
        // the messages table, created_at_ts defaults to the current Unix time in seconds, so rows
        // inserted without it still satisfy NOT NULL.
        db.execSQL(CREATE_CHAT_TABLE);
        HLog.d("DbHelper", "PrivateChatTable created:" + CREATE_CHAT_TABLE);
        db.execSQL(CREATE_INVITES_TABLE);
        HLog.d("DbHelper", "InvitesTable created:" + CREATE_INVITES_TABLE);
        db.execSQL(CREATE_INVITES_CONTROL_TABLE);
        HLog.d("DbHelper", "ControlInvitesTable created:" + CREATE_INVITES_CONTROL_TABLE);
        db.execSQL(CREATE_CACHE_TABLE);
        HLog.d("DbHelper", "CacheTable created:" + CREATE_CACHE_TABLE);

        // These indexes cover message lookups by msg_id, custom_id and owner_combain_id; the
        // two-column ones let a query filter by owner and then order by created_at_ts or match
        // msg_id with a single index.
        db.execSQL("CREATE INDEX IF NOT EXISTS search_msgs_idx1 ON " + DbContract.MessagesEntry._TABLE_NAME + "(" + DbContract.MessagesEntry._MSG_ID + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS search_msgs_idx2 ON " + DbContract.MessagesEntry._TABLE_NAME + "(" + DbContract.MessagesEntry._CUSTOM_ID + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS search_msgs_idx3 ON " + DbContract.MessagesEntry._TABLE_NAME + "(" + DbContract.MessagesEntry._OWNER_ID + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS search_msgs_idx4 ON " + DbContract.MessagesEntry._TABLE_NAME + "(" + DbContract.MessagesEntry._OWNER_ID + ", " + DbContract.MessagesEntry._CREATED_AT_TS + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS search_msgs_idx5 ON " + DbContract.MessagesEntry._TABLE_NAME + "(" + DbContract.MessagesEntry._OWNER_ID + ", " + DbContract.MessagesEntry._MSG_ID + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS local_cache_idx ON " + DbContract.CacheEntry._TABLE_NAME + "(" + DbContract.CacheEntry._URL_HASH + ");");
    }

    /**
     * Ignores oldVersion and newVersion: every upgrade, from any version, discards all messages,
     * invites, counters and cached responses and rebuilds the schema from scratch.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        HLog.d("DbHelper", "onUpgrading database ...");
        // Dropping a table also removes its rows and its indexes.
        db.execSQL(DELETE_CHAT_TABLE);
        db.execSQL(DELETE_INVITES_TABLE);
        db.execSQL(DELETE_INVITES_CONTROL_TABLE);
        db.execSQL(DELETE_CACHE_TABLE);
        // IF EXISTS keeps these from throwing, since each index has already gone with its table
        // above.
        db.execSQL("DROP INDEX IF EXISTS search_msgs_idx1;");
        db.execSQL("DROP INDEX IF EXISTS search_msgs_idx2;");
        db.execSQL("DROP INDEX IF EXISTS search_msgs_idx3;");
        db.execSQL("DROP INDEX IF EXISTS search_msgs_idx4;");
        db.execSQL("DROP INDEX IF EXISTS search_msgs_idx5;");
        db.execSQL("DROP INDEX IF EXISTS local_cache_idx;");
        // Reuses onCreate so a fresh install and an upgraded database end up with the same schema.
        onCreate(db);
    }

    /**
     * onConfigure and setForeignKeyConstraintsEnabled exist from API 16; on older versions the
     * framework never calls this method, so onOpen covers those.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Runs before onCreate, onUpgrade and onOpen, so foreign key enforcement is on for every
        // statement they execute.
        db.setForeignKeyConstraintsEnabled(true);
        super.onConfigure(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion == 14 || sdkVersion == 15) {
            if (!db.isReadOnly()) {
                db.execSQL("PRAGMA foreign_keys = ON;");
            }
        }
    }
}
