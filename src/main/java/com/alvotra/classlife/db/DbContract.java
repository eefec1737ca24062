/*
 * Names the database file, its schema version and the table and column names that DbHelper uses to
 * build the tables and DbParsers uses to read message rows. Each nested class holds one table's
 * name, its column names and a getFieldsArr() projection for queries. Raising DATABASE_VERSION
 * makes DbHelper.onUpgrade drop and rebuild every table, so it must change whenever a CREATE
 * statement changes, and every stored row is lost when it does.
 */
package com.alvotra.classlife.db;

import android.provider.BaseColumns;

public final class DbContract {

    /**
     * SQLiteOpenHelper compares this with the version stored in the file; a file at a lower
     * version, e.g. 34 on disk against 35 here, runs onUpgrade, which wipes all four tables.
     */
    public static final int    DATABASE_VERSION     = 35;
    public static final String DATABASE_NAME        = "classlife.db";
    public static final String DATABASE_BUCKUP_NAME = "classlifedb_buckup_";

    /**
     * Keeps the inherited BaseColumns._ID, so this table's key column is "_id", unlike the other
     * entries, which hide _ID with "id".
     */
    public static abstract class CacheEntry implements BaseColumns {
        public static final String _TABLE_NAME = "req_cache";
        public static final String _URL_HASH   = "url_hashcode";
        public static final String _DATA       = "resp";

        public static String[] getFieldsArr() {
            return new String[]{_ID, _URL_HASH, _DATA};
        }
    }

    public static abstract class InviteCounterEntry implements BaseColumns {
        public static final String _TABLE_NAME         = "all_invites_counter";
        /**
         * Hides BaseColumns._ID; code that reads this table's key must use this class's _ID, since
         * "id" is the column DbHelper creates.
         */
        public static final String _ID                 = "id";
        public static final String _USER_ID            = "user_id";
        public static final String _SENT_INVITE_DATE   = "sent_invite_date";
        public static final String _SENT_INVITES_COUNT = "sent_invites_count";
        public static final String _REMAINDER_COUNT    = "remainder_count";
        public static final int    MAX_INVITES         = 29;

        public static String[] getFieldsArr() {
            return new String[]{_ID, _USER_ID, _SENT_INVITE_DATE, _SENT_INVITES_COUNT, _REMAINDER_COUNT};
        }
    }

    public static abstract class InviteEntry implements BaseColumns {
        public static final String _TABLE_NAME         = "user_invites";
        public static final String _ID                 = "id";
        public static final String _USER_ID            = "user_id";
        public static final String _CONTACT_ID         = "contact_id";
        public static final String _SENT_INVITE_DATE   = "sent_invite_date";
        public static final String _SENT_INVITES_COUNT = "sent_invites_count";
        public static final String _REMAINDER_COUNT    = "remainder_count";

        /**
         * Lists the four columns DbHelper creates for user_invites, in the same order.
         */
        public static String[] getFieldsArr() {
            return new String[]{_ID, _USER_ID, _CONTACT_ID, _SENT_INVITE_DATE};
        }
    }

    public static abstract class MessagesEntry implements BaseColumns {
        public static final String _TABLE_NAME = "messages";

        public static final String _ID              = "id";
        /**
         * Table-qualified key, "messages.id", for queries that join another table that also has an
         * id column, where a bare "id" would be ambiguous.
         */
        public static final String _ID_FULL_PRIVATE = _TABLE_NAME + "." + _ID;
        public static final String _CHAT_ID         = "chat_id";
        public static final String _MSG_ID          = "msg_id";
        public static final String _OWNER_ID        = "owner_combain_id";
        public static final String _UNIC_MSG_ID     = "unic_msg_id";
        public static final String _CUSTOM_ID       = "custom_id";
        public static final String _USER_ID         = "user_id";
        public static final String _SENDER_ID       = "sender_id";
        public static final String _SENDER_NAME     = "sender_name";
        public static final String _SENDER_PHOTO    = "sender_photo";
        public static final String _BODY            = "body";
        public static final String _GAME_DIRECTION  = "game_direction";
        public static final String _SEEN_STATUS     = "status";
        public static final String _DELIVERED_STATUS = "del_status";
        public static final String _DIRECTION       = "msg_direction";
        public static final String _CREATED_AT_TS   = "created_at_ts";
        public static final String _CONTENT_TYPE    = "con_type";

        /**
         * Contains every column DbParsers.parseMessage reads, so a cursor queried with this
         * projection can be parsed; owner_combain_id and unic_msg_id are not included.
         */
        public static String[] getFieldsArr() {
            return new String[]{_ID, _CHAT_ID, _SENDER_ID, _USER_ID, _MSG_ID, _CUSTOM_ID, _BODY,
                    _GAME_DIRECTION, _SEEN_STATUS, _DELIVERED_STATUS, _DIRECTION, _CREATED_AT_TS,
                    _SENDER_PHOTO, _SENDER_NAME, _CONTENT_TYPE};
        }
    }
}
