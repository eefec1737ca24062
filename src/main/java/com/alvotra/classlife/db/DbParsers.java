/*
 * Turns the current row of a messages-table cursor into a MessageEvent. The cursor must already be
 * positioned on a row and contain every column this method reads, as a projection of
 * MessagesEntry.getFieldsArr() does. A missing column throws IllegalArgumentException from
 * getColumnIndexOrThrow.
 */
package com.alvotra.classlife.db;

import android.database.Cursor;

import com.alvotra.classlife.entities.MessageEvent;
import com.alvotra.classlife.entities.MessageSeeStatus;
import com.alvotra.classlife.entities.MessageStatus;
import com.alvotra.classlife.entities.MessageType;
import com.alvotra.classlife.entities.MsgContentType;

public final class DbParsers {

    public static MessageEvent parseMessage(Cursor cursor) {
        MessageEvent msg = new MessageEvent();
        // Each column index is looked up by name, so the cursor's column order does not matter.
        msg.msgId = cursor.getLong(cursor.getColumnIndexOrThrow(DbContract.MessagesEntry._MSG_ID));
        msg.chatId = cursor.getString(cursor.getColumnIndexOrThrow(DbContract.MessagesEntry._CHAT_ID));
        msg.customId = cursor.getString(cursor.getColumnIndexOrThrow(DbContract.MessagesEntry._CUSTOM_ID));
        msg.userId = cursor.getLong(cursor.getColumnIndexOrThrow(DbContract.MessagesEntry._USER_ID));
        msg.senderId = cursor.getLong(cursor.getColumnIndexOrThrow(DbContract.MessagesEntry._SENDER_ID));
        msg.senderImage = cursor.getString(cursor.getColumnIndexOrThrow(DbContract.MessagesEntry._SENDER_PHOTO));
        msg.senderDispName = cursor.getString(cursor.getColumnIndexOrThrow(DbContract.MessagesEntry._SENDER_NAME));
        msg.body = cursor.getString(cursor.getColumnIndexOrThrow(DbContract.MessagesEntry._BODY));
        // Enum columns store ordinals: a stored 2 maps to the third constant of values().
        // Reordering or inserting constants in these enums changes the meaning of existing rows,
        // and a value past the last constant throws ArrayIndexOutOfBoundsException.
        msg.gameDirection = MessageType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(DbContract.MessagesEntry._GAME_DIRECTION))];
        msg.seeStatus = MessageSeeStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow(DbContract.MessagesEntry._SEEN_STATUS))];
        msg.delStatus = MessageStatus.values()[cursor.getInt(cursor.getColumnIndexOrThrow(DbContract.MessagesEntry._DELIVERED_STATUS))];
        msg.directionType = MessageType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(DbContract.MessagesEntry._DIRECTION))];
        msg.conType = MsgContentType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(DbContract.MessagesEntry._CONTENT_TYPE))];
        msg.created_at_ts = cursor.getLong(cursor.getColumnIndexOrThrow(DbContract.MessagesEntry._CREATED_AT_TS));
        // Called last, once every field above has been assigned.
        msg.determineChatType();
        return msg;
    }
}
