/*
 * Stores and reads the app's local SQLite data through a DbHelper: chat messages, invite counters
 * used to limit how many invites a user sends, and cached request responses keyed by the hash of
 * their URL. Messages for one chat and user are grouped by the text key owner_combain_id, built as
 * chatId + "_" + userId, and the read, mark and list methods all select by that same key. Most
 * methods open a database from the helper, run one insert, query, update or delete, and close it
 * before returning. Message queries and message writes run inside a transaction, while the invite
 * and cache methods do not. Statuses and directions are stored as enum ordinals, so reordering
 * those enums changes the meaning of stored rows.
 */
package com.alvotra.classlife.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvotra.classlife.entities.MessageEvent;
import com.alvotra.classlife.entities.MessageSeeStatus;
import com.alvotra.classlife.entities.MessageType;
import com.alvotra.classlife.util.HLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Callers create one instance per Context; the helper it builds is the shared source of every
 * connection opened below.
 */
public class DbProvider {
    private static final String TAG = DbProvider.class.getName();

    private DbHelper dbHelper = null;

    public DbProvider(Context context) {
        dbHelper = new DbHelper(context);
        // Opening a writable database here makes the helper create or upgrade the schema at
        // construction time, before any read or write method runs.
        dbHelper.getWritableDatabase();
    }

    //MESSAGES
    public long addMessage(MessageEvent msgEvent) {
        // Stays -1 when the insert throws, so callers can tell a failed or duplicate insert from a
        // real row id.
        long newRowId = -1;
        SQLiteDatabase db;

        try {

            //ContentValues for messages
            ContentValues cv = new ContentValues();
            cv.put("chat_id", msgEvent.chatId);
            if (msgEvent.msgId != 0) { //for incoming messages
                cv.put("msg_id", msgEvent.msgId);
                // The unique key joins server id and owner, e.g. msgId 42 and userId 7 give
                // "42_7", so the same server message can be stored once per local user.
                cv.put("unic_msg_id", String.format("%d_%d", msgEvent.msgId, msgEvent.userId));
            } else { //for outgoing messages which not delivered to server
                cv.put("unic_msg_id", String.format("%s_%d", msgEvent.customId, msgEvent.userId));
            }
            //ID to find msgs from MSG_TABLE for each chat and user by OWNER_ID()
            cv.put("owner_combain_id", String.format(Locale.US, "%s_%d", msgEvent.chatId, msgEvent.userId));
            cv.put("custom_id", msgEvent.customId);
            cv.put("user_id", msgEvent.userId);
            cv.put("sender_id", msgEvent.senderId);
            cv.put("sender_name", msgEvent.senderDispName);
            cv.put("sender_photo", msgEvent.senderImage);
            cv.put("body", msgEvent.body);
            // Enum fields are written as ordinals and read back by DbParsers, so these enums must
            // be non-null here or the put throws before the insert.
            cv.put("game_direction", msgEvent.gameDirection.ordinal());
            cv.put("status", msgEvent.seeStatus.ordinal());
            cv.put("del_status", msgEvent.delStatus.ordinal());
            cv.put("msg_direction", msgEvent.directionType.ordinal());
            cv.put("con_type", msgEvent.conType.ordinal());
            cv.put("created_at_ts", msgEvent.created_at_ts);

            HLog.d(TAG + " addMessage", " chatId : " + msgEvent.chatId + " unic_msg_id : " + cv.getAsString("unic_msg_id") + " owner_comb_id : " + cv.getAsString("owner_combain_id") + " msg.seeStatus:" + msgEvent.seeStatus);
            db = dbHelper.getWritableDatabase();
            // insertOrThrow is used instead of insert so a constraint violation reaches the catch
            // below rather than just returning -1.
            newRowId = db.insertOrThrow("messages", null, cv);
            HLog.i(TAG, "Added MessageId:" + newRowId + " _OWNER_ID : " + cv.getAsString("owner_combain_id"));
            db.close();

        } catch (Exception e) {
            // A duplicate key is expected when the same message arrives again, so it is only
            // logged as an error; any other failure prints its stack trace and the method still
            // returns -1.
            if (e.getMessage().contains("PRIMARY KEY")) {
                HLog.e(TAG, "This msg already exists in DB, msgId:" + msgEvent.msgId);
            } else {
                e.printStackTrace();
            }
        }

        return newRowId;
    }

    /**
     * Looks up a stored message by its server id and returns the first matching row parsed by
     * DbParsers, or null when no row has that msg_id.
     */
    public MessageEvent getMessage(long msgId) {
        HLog.d(TAG, "Get Message by msgId:" + msgId);
        MessageEvent msg = null;
        SQLiteDatabase db;

        String selection = "msg_id=?";
        String[] selectionArgs = new String[]{Long.toString(msgId)};

        db = dbHelper.getReadableDatabase();
        // The transaction wraps a read only; endTransaction in the finally block runs before close
        // whether or not the query throws.
        db.beginTransaction();
        try {

            Cursor c = db.query("messages", DbContract.MessagesEntry.getFieldsArr(), selection, selectionArgs, null, null, null);
            c.moveToFirst();
            if (c.getCount() > 0 && c.getColumnCount() > 0) {
                HLog.i(TAG, "ColumnNames::" + Arrays.toString(c.getColumnNames()));
                msg = DbParsers.parseMessage(c);
            }
            c.close();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        return msg;
    }

    /**
     * Returns one page of a chat's messages in oldest-first order: the SQL takes the newest rows,
     * then the list is re-sorted ascending.
     */
    public ArrayList<MessageEvent> getMessages(String chatId, long userId, int offset, int limit) {
        ArrayList<MessageEvent> msgs = new ArrayList<>();
        MessageEvent msg;
        SQLiteDatabase db;

        // SQLite's "LIMIT offset, count" form: offset 0 and limit 20 take the 20 newest rows,
        // offset 20 the next 20 older ones.
        String sql = String.format(Locale.US, "SELECT * FROM messages WHERE owner_combain_id=? ORDER BY created_at_ts DESC LIMIT %d, %d;",
                offset, limit);
        // Same key format as owner_combain_id in addMessage, e.g. chat "class" and user 7 give
        // "class_7".
        String[] selectionArgs = new String[]{chatId + "_" + userId};
        HLog.d(TAG, "Get Msgs SQL : " + sql);

        db = dbHelper.getReadableDatabase();
        db.beginTransaction();
        try {

            Cursor c = db.rawQuery(sql, selectionArgs);
            while (c.moveToNext()) {
                msg = DbParsers.parseMessage(c);
                msgs.add(msg); //list to show msgs
            }
            c.close();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

        // Reverses the DESC page into ascending created_at_ts so the list reads oldest to newest;
        // equal timestamps compare as 0 and keep their query order, since Collections.sort is
        // stable.
        Collections.sort(msgs, new Comparator<MessageEvent>() {
            @Override
            public int compare(MessageEvent lmsg, MessageEvent rmsg) {
                return (lmsg.created_at_ts > rmsg.created_at_ts ? 1 : (lmsg.created_at_ts < rmsg.created_at_ts ? -1 : 0));
            }
        });

        return msgs;

    }

    /**
     * Returns the newest message of a chat for a user, or null when the chat has no stored
     * messages.
     */
    public MessageEvent getLastMessage(String chatId, long userId) {
        MessageEvent msg = null;
        SQLiteDatabase db;

        String sql = "SELECT * FROM messages WHERE owner_combain_id=? ORDER BY created_at_ts DESC LIMIT 1;";
        String[] selectionArgs = new String[]{chatId + "_" + userId};
        HLog.d(TAG, "getLastMessage Msg SQL : " + sql);

        db = dbHelper.getReadableDatabase();
        db.beginTransaction();
        try {

            Cursor c = db.rawQuery(sql, selectionArgs);
            c.moveToFirst();
            if (c.getCount() > 0) {
                msg = DbParsers.parseMessage(c);
            }
            c.close();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

        HLog.d(TAG, "getLastMessage msg : " + msg);
        return msg;

    }

    /**
     * Returns only the newest created_at_ts for the chat, or 0 when there are no rows.
     */
    public long getLastMessageTS(String chatId, long userId) {

        SQLiteDatabase db;

        String sql = "SELECT created_at_ts FROM messages WHERE owner_combain_id=? ORDER BY created_at_ts DESC LIMIT 1;";
        String[] selectionArgs = new String[]{chatId + "_" + userId};
        HLog.d(TAG, "getLastMessageTS Msg SQL : " + sql);

        db = dbHelper.getReadableDatabase();
        db.beginTransaction();
        try {

            Cursor c = db.rawQuery(sql, selectionArgs);
            c.moveToFirst();
            if (c.getCount() > 0) {
                long ts = c.getLong(c.getColumnIndexOrThrow("created_at_ts"));
                c.close();
                // Returning from inside the try skips setTransactionSuccessful, but the finally
                // block still ends the transaction and closes the database; nothing was written,
                // so the rollback has no effect.
                return ts;
            }
            c.close();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

        return 0;

    }

    //update only message
    public boolean updateMessage(MessageEvent msgEvent) {
        long rowsNum = 0;
        String whereClause;
        String[] whereArgs = null;
        SQLiteDatabase db;
        HLog.d(TAG, "update MSG_ID:" + msgEvent.msgId + " customId:" + msgEvent.customId);

        //for CUSTOM ID
        if (msgEvent.customId != null && !msgEvent.customId.isEmpty()) {
            whereClause = "custom_id=?";
            whereArgs = new String[]{msgEvent.customId};
        } else { //for msg sent from another user
            // The id is formatted into the clause text, so whereArgs stays null on this path.
            whereClause = String.format(Locale.US, "msg_id='%s'", msgEvent.msgId);
        }

        ContentValues cv = new ContentValues();
        // Writes the server id onto the row so a message first stored with only a customId gains
        // its msg_id once the server confirms it.
        cv.put("msg_id", msgEvent.msgId);
        if (msgEvent.msgId != 0) { //for incoming messages
            // Recomputes the unique key so it switches from "customId_userId" to "msgId_userId"
            // when msgId becomes non-zero.
            cv.put("unic_msg_id", String.format("%d_%d", msgEvent.msgId, msgEvent.userId));
        } else { //for outgoing messages which not delivered to server
            cv.put("unic_msg_id", String.format("%s_%d", msgEvent.customId, msgEvent.userId));
        }
        cv.put("del_status", msgEvent.delStatus.ordinal());
        cv.put("status", msgEvent.seeStatus.ordinal());
        cv.put("sender_id", msgEvent.senderId);
        cv.put("created_at_ts", msgEvent.created_at_ts);
        cv.put("game_direction", msgEvent.gameDirection.ordinal());
        //body is only overwritten for outgoing or game messages carrying a "<:" tag
        if (msgEvent.directionType == MessageType.OUTGOING || msgEvent.gameDirection.ordinal() != 0) {
            if (msgEvent.body.contains("<:")) {
                cv.put("body", msgEvent.body);
            }
        }

        db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            rowsNum = db.update("messages", cv, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

        // Returns false when no row matched the where clause, e.g. a message that was never added.
        if (rowsNum <= 0) {
            return false;
        }

        return true;

    }

    /**
     * Rewrites only the body of a locally created message, found by customId, and returns true
     * only if a row changed.
     */
    public boolean updateOnlyBodyOutgoingMessage(MessageEvent msgEvent) {
        String whereClause;
        String[] whereArgs;
        long rowsNum = 0;
        SQLiteDatabase db;
        HLog.d("updateOnlyMessageBody", "update body MSG:" + msgEvent.msgId + " customId:" + msgEvent.customId);
        HLog.d(TAG, "update msg:" + msgEvent.toString());

        whereClause = "custom_id=?";
        whereArgs = new String[]{msgEvent.customId};

        // cv only gets a value for an outgoing message whose body contains "<:". Otherwise it
        // stays empty, and nothing is updated (SQLiteDatabase.update rejects empty values).
        ContentValues cv = new ContentValues();
        //body is only overwritten for outgoing messages carrying a "<:" tag
        if (msgEvent.directionType == MessageType.OUTGOING) {
            if (msgEvent.body.contains("<:")) {
                cv.put("body", msgEvent.body);
            }
        }
        // Returning early avoids opening the database when there is nothing to write.
        if (cv.size() == 0) {
            return false;
        }

        db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            rowsNum = db.update("messages", cv, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

        if (rowsNum <= 0) {
            return false;
        }

        return true;

    }

    /**
     * Deletes rows with the given server msg_id and returns true only if at least one row was
     * removed.
     */
    public boolean deleteMessage(long msgId) {
        HLog.d(TAG, "Deleting msgId:" + msgId);
        boolean deleted = false;
        String whereClause = "msg_id=?";
        String[] whereArgs = new String[]{Long.toString(msgId)};
        deleted = deleteMessageDirectly(whereClause, whereArgs);

        return deleted;
    }
    
    /**
     * Removes the user's rows whose owner key is "class_" or "school_" plus the user id, i.e. the
     * chats with ids "class" and "school"; the count of deleted rows is ignored.
     */
    public void deleteClassSchoolMessages(String userId) {
        String whereClause = "owner_combain_id=? OR owner_combain_id=?";
        String[] whereArgs = new String[]{"class_" + userId, "school_" + userId};
        HLog.d(TAG, "Deleting Class and School Messages...whereClause : " + whereClause);
        deleteMessageDirectly(whereClause, whereArgs);
    }

    /**
     * Deletes by the locally generated custom_id, used for messages that may not have a server id
     * yet.
     */
    public boolean deleteMsgByCustomId(String customId) {
        HLog.d(TAG, "Deleting customId:" + customId);
        String whereClause = "custom_id=?";
        String[] whereArgs = new String[]{customId};
        return deleteMessageDirectly(whereClause, whereArgs);
    }

    /**
     * Shared delete helper: callers supply the where clause and its arguments, and the result is
     * true only when some row was deleted.
     */
    public boolean deleteMessageDirectly(String whereClause, String[] whereArgs) {
        SQLiteDatabase db;

        db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        int rowsDel = 0;
        try {
            rowsDel = db.delete("messages", whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

        //return false if rows <= 0
        return (rowsDel > 0);
    }

    //mark message as read
    public boolean markMessage(long msgId) {
        HLog.d(TAG, "Marking MSG_ID:" + msgId);
        long rowsNum = 0;
        SQLiteDatabase db;

        String whereClause = String.format(Locale.US, "msg_id = '%d'", msgId);

        ContentValues cv = new ContentValues();
        cv.put("status", MessageSeeStatus.READ.ordinal());

        db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            rowsNum = db.update("messages", cv, whereClause, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

        if (rowsNum <= 0) {
            return false;
        }

        return true;

    }

    /**
     * Marks as read every message of the chat and user whose msg_id is at most lastMsgId, e.g.
     * lastMsgId 100 marks 98, 99 and 100 but not 101.
     */
    public boolean markMessagesAbove(long lastMsgId, String chatId, long userId) {
        HLog.d(TAG, "Marking ABOVE MSG_ID:" + lastMsgId + " userId : " + userId + " chatId : " + chatId);
        long rowsNum = 0;
        SQLiteDatabase db;

        // The owner key is bound as a parameter while the id bound is formatted into the clause,
        // so only one whereArg is passed.
        String whereClause = String.format(Locale.US, "owner_combain_id=? AND msg_id<='%d'", lastMsgId);
        String[] whereArgs = new String[]{chatId + "_" + userId};

        ContentValues cv = new ContentValues();
        cv.put("status", MessageSeeStatus.READ.ordinal());

        db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            rowsNum = db.update("messages", cv, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

        //return false if rows <= 0
        return (rowsNum > 0);

    }

    /**
     * Marks every stored message of the chat and user as read regardless of id; returns false if
     * the chat has no rows.
     */
    public boolean markMessagesByChatUserId(String chatId, long userId) {
        HLog.d(TAG, "Marking All MSGS chat_ID:" + chatId + " userId : " + userId);
        long rowsNum = 0;
        SQLiteDatabase db;

        String whereClause = "owner_combain_id=?";
        String[] whereArgs = new String[]{chatId + "_" + userId};

        ContentValues cv = new ContentValues();
        cv.put("status", MessageSeeStatus.READ.ordinal());

        db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            rowsNum = db.update("messages", cv, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

        if (rowsNum <= 0) {
            return false;
        }

        return true;

    }

    //FOR INVITE CONTROLLER

    public int getRemainderInvitesCount(String userId) {
        int maxRemCount = 29, remCount;
        SQLiteDatabase db;
        Cursor c;

        Calendar cal = Calendar.getInstance();
        // Both bounds are epoch milliseconds, matching the dateMills values stored by
        // addInviteControle.
        long today = cal.getTime().getTime();

        // Adding a negative amount to DAY_OF_WEEK moves the date back 13 days, so with today the
        // window covers 14 calendar days.
        cal.add(Calendar.DAY_OF_WEEK, -13); //going back 13 days
        long prevTwoWeek = cal.getTime().getTime();

        // Only user_id is bound as a parameter; the two millisecond bounds are concatenated as
        // numbers into the SQL.
        String sql = "SELECT * FROM all_invites_counter " +
                "WHERE user_id=? AND " +
                "sent_invite_date>=" + prevTwoWeek +
                " AND sent_invite_date<=" + today + " ORDER BY id ASC;";
        HLog.d(TAG, "getRemainderInvitesCount SQL:" + sql);
        db = dbHelper.getReadableDatabase();
        try {
            c = db.rawQuery(sql, new String[]{userId});

            c.moveToFirst();
            if (c.getCount() > 0) {
                do {
                    remCount = c.getInt(c.getColumnIndex("sent_invites_count"));
                    // The result is not clamped, so it goes below zero when the window's counts
                    // add up to more than 29.
                    maxRemCount -= remCount;
                } while (c.moveToNext());
            }

            c.close();

        } finally {
            db.close();
        }
        return maxRemCount;
    }

    /**
     * Inserts one counter row for the user and date; returns true when the insert produced a row
     * id, false when it threw.
     */
    public boolean addInviteControle(String userId, long dateMills, int sentInvitesCount, int remaindersCount) {
        HLog.d(TAG + " addInviteControle", "userId:" + userId + " dateMills:" + dateMills + " sentCount:" + sentInvitesCount + " remCount:" + remaindersCount);
        SQLiteDatabase db;
        long newRowId = -1;

        db = dbHelper.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("user_id", userId);
            cv.put("sent_invite_date", dateMills);
            cv.put("sent_invites_count", sentInvitesCount);
            cv.put("remainder_count", remaindersCount);

            newRowId = db.insertOrThrow("all_invites_counter", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }

        return newRowId > -1;
    }

    /**
     * Overwrites the counts of the row whose user and date match exactly; returns false when no
     * such row exists, so the caller can fall back to addInviteControle.
     */
    public boolean updateInviteControle(String userID, long dateMills, int sentInvitesCount, int remaindersCount) {
        HLog.d(TAG + " updateInviteControle", "userId:" + userID + " dateMills:" + dateMills + " sentCount:" + sentInvitesCount + " remCount:" + remaindersCount);
        int rowsNum = 0;
        SQLiteDatabase db;

        String whereClause = "user_id=? AND sent_invite_date=?";
        // The date is bound as text; it matches only the same millisecond value that was stored.
        String[] whereArgs = new String[]{userID, Long.toString(dateMills)};

        ContentValues cv = new ContentValues();
        cv.put("sent_invites_count", sentInvitesCount);
        cv.put("remainder_count", remaindersCount);

        db = dbHelper.getWritableDatabase();
        try {

            rowsNum = db.update("all_invites_counter", cv, whereClause, whereArgs);
        } finally {
            db.close();
        }

        if (rowsNum <= 0) {
            return false;
        }

        return true;
    }

    /**
     * Records when the user invited a contact and returns the new row id, or -1 if the insert
     * threw.
     */
    public long addUserInvite(String userId, String contactId, long dateMills) {
        HLog.d(TAG + " addUserInvite", "userId:" + userId + " contactId:" + contactId + " dateMills:" + dateMills);
        SQLiteDatabase db;
        long newRowId = -1;

        db = dbHelper.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("user_id", userId);
            cv.put("contact_id", contactId);
            cv.put("sent_invite_date", dateMills);

            newRowId = db.insertOrThrow("user_invites", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }

        return newRowId;
    }

    /**
     * Returns the stored invite time in milliseconds for the user and contact, or -66 when no
     * invite row is found.
     */
    public long getUserInvite(String userID, String contactId) {
        HLog.d(TAG, "Get UserInvite by userId:" + userID + " contactId:" + contactId);
        long dateMills = -66;
        SQLiteDatabase db;

        String selection = "user_id=? AND " +
                "contact_id=?";
        String[] selectionArgs = new String[]{userID, contactId};
        db = dbHelper.getReadableDatabase();
        try {
            Cursor c = db.query("user_invites", new String[]{"sent_invite_date"}, selection, selectionArgs, null, null, null);
            c.moveToFirst();
            if (c.getCount() > 0) {
                dateMills = c.getLong(c.getColumnIndexOrThrow("sent_invite_date"));
            }
            c.close();
        } finally {
            db.close();
        }

        return dateMills;
    }

    /**
     * Replaces the stored invite time for the user and contact; false means no row matched and
     * nothing was written.
     */
    public boolean updateUserInvite(String userID, String contactId, long dateMills) {
        HLog.d(TAG, "updateUserInvite:" + userID + " contactId:" + contactId);
        int rowsNum = 0;
        SQLiteDatabase db;

        String whereClause = "user_id=? AND contact_id=?";
        String[] whereArgs = new String[]{userID, contactId};

        ContentValues cv = new ContentValues();
        cv.put("sent_invite_date", dateMills);

        db = dbHelper.getWritableDatabase();
        try {
            rowsNum = db.update("user_invites", cv, whereClause, whereArgs);
        } finally {
            db.close();
        }

        if (rowsNum <= 0) {
            return false;
        }

        return true;
    }

    //FOR REQUESTS CACHING
    public String getCachedData(final String url) {
        HLog.d(TAG + " getCachedData", "url:" + url + " hashcode : " + url.hashCode());
        SQLiteDatabase db;
        String cached = null;

        db = dbHelper.getReadableDatabase();

        String sql = "SELECT resp FROM " +
                "req_cache WHERE url_hashcode=" + url.hashCode();
        try {
            Cursor c = db.rawQuery(sql, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                cached = c.getString(c.getColumnIndexOrThrow("resp"));
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }


        return cached;
    }

    /**
     * Stores a response for the URL: needAdd true inserts a new row, false updates the row with
     * the same hash, so the caller must know whether a row already exists.
     */
    public void doCacheData(String url, String data, boolean needAdd) {
        HLog.d(TAG + " doCacheData", "urlHashCode:" + url.hashCode() + " dataLength:" + data.length() + " needAdd:" + needAdd);
        SQLiteDatabase db;
        db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("resp", data);

        if (needAdd) {
            long rowId = -1;
            try {
                cv.put("url_hashcode", url.hashCode());
                // Insert failures are printed and swallowed, so the caller gets no signal that the
                // data was not cached.
                rowId = db.insertOrThrow("req_cache", null, cv);
                HLog.i(TAG, "doCacheData ADDED ROW ID : " + rowId);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        } else {

            String whereClause = "url_hashcode=?";
            String[] whereArgs = new String[]{Integer.toString(url.hashCode())};

            try {
                // If no row has this hash the update changes 0 rows and nothing is cached; the
                // count is only logged.
                int upRows = db.update("req_cache", cv, whereClause, whereArgs);
                HLog.i(TAG, "doCacheData UPDATED ROSW COUNT : " + upRows);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }
    }

    /**
     * Deletes the cached response rows for the URL's hash; errors are printed, not thrown.
     */
    public void removeCacheData(String url) {
        HLog.d(TAG + " removeCacheData", "urlHashCode:" + url.hashCode());
        SQLiteDatabase db;
        db = dbHelper.getWritableDatabase();

        String whereClause = "url_hashcode=?";
        String[] whereArgs = new String[]{Integer.toString(url.hashCode())};

        try {
            db.delete("req_cache", whereClause, whereArgs);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }


}
