/*
 * Represents a conversation with its title, photo, last message, contacts and unread count. A chat
 * is private between two users, public by number, or one of the fixed class and school chats.
 * Factory methods build each kind and derive a string id, and parseIds turns such an id back into
 * user ids and a ChatType. updateSelf merges a fresher copy into an existing one, and the
 * Parcelable methods write and read the fields in one fixed order, with the type as an ordinal.
 */
package com.alvotra.classlife.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvotra.classlife.R;

import java.util.ArrayList;
import java.util.Locale;

public class Chat implements Parcelable {
	public String id;
	public String title = "";
	public String photo = "";
	public int unSeensCount = 0;
	public long userId = 0;
	public long pairId = 0;
	public MessageEvent lastMsg = null;
	public ArrayList<Master> contacts = null;
	public ChatType type;
	public boolean isOnline = false;
	
	public Chat() {}
	
	@Override public String toString() {
		return "Chat [id=" + id + ", title=" + title + ", photo=" + photo + ", unSeensCount="
				+ unSeensCount + ", userId=" + userId + ", pairId=" + pairId + 
				", lastMsg=" + lastMsg + ", contacts=" + contacts + ", type=" + type
				+ ", isOnline=" + isOnline + "]";
	}
	
	private Chat(String chatId, String t, ChatType type) {
		this.id = chatId;
		this.title = t;
		this.type = type;
		contacts = new ArrayList<Master>();
	}
	
	private Chat(long chatId) {
		this.pairId = chatId;
		// Locale.US keeps the digits ASCII, so ids match on every device locale.
		this.id = String.format(Locale.US, "public:%d", pairId);
	}
	
	private Chat(long selfId, long oppId) {
		this.userId = selfId;
		this.pairId = oppId;
		// The smaller id comes first, so both participants build the same id, e.g. self 42 and
		// opponent 7 both give "private:7_42".
		if (userId < pairId) this.id = String.format(Locale.US, "private:%d_%d", userId, pairId);
		else this.id = String.format(Locale.US, "private:%d_%d", pairId, userId);
		contacts = new ArrayList<Master>();
		// Only the opponent goes into contacts, identified by id alone.
		Master m = new Master();
		m.id = Long.toString(pairId);
		contacts.add(m);
		type = ChatType.OPPONENT;
	}
	
	public static Chat PrivateChat(String selfId, String oppId) {
		return new Chat(Long.parseLong(selfId), Long.parseLong(oppId));
	}
	
	public static Chat BesedkaChat(String cId) {
		return new Chat(Long.parseLong(cId));
	}
	
	public static Chat ClassChat(Context con) {
		return new Chat("class", con.getString(R.string.class_chat_page_name), ChatType.CLASS);
	}
	
	public static Chat SchoolChat(Context con) {
		return new Chat("school", con.getString(R.string.chat_school), ChatType.SCHOOL);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(photo);
		dest.writeLong(userId);
		dest.writeLong(pairId);
		dest.writeParcelable(lastMsg, 0);
		// A null type is set to OPPONENT before writing, because the reader indexes
		// ChatType.values() with this int.
		if (type == null) type = ChatType.OPPONENT;
		dest.writeInt(type.ordinal());
		dest.writeTypedList(contacts);
		dest.writeInt(unSeensCount);
		dest.writeInt(isOnline? 1 : 0);
	}
	
	protected Chat(Parcel in) {
		id = in.readString();
		title = in.readString();
		photo = in.readString();
		userId = in.readLong();
		pairId = in.readLong();		
		lastMsg = in.readParcelable(MessageEvent.class.getClassLoader());
		type = ChatType.values()[in.readInt()];
		contacts = in.createTypedArrayList(Master.CREATOR);
		unSeensCount = in.readInt();
		isOnline = (in.readInt() == 1);
    }
	
	public static final Parcelable.Creator<Chat> CREATOR = new Parcelable.Creator<Chat>() {
        @Override
		public Chat createFromParcel(Parcel in) {
            return new Chat(in);
        }

        @Override
		public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };

	public void parseIds(String selfId) {
		if (id.startsWith("private:")) {
			// For "private:7_42" this yields ["7", "42"].
			String[]  ids = id.split(":")[1].split("_");
			userId = Long.parseLong(selfId);
			pairId = Long.parseLong(ids[0]);
			// If the first id is the caller's own, the opponent is the second, e.g. selfId 7 gives
			// pairId 42 and selfId 42 gives 7.
			if (pairId == userId) pairId = Long.parseLong(ids[1]);
			// Existing contacts are kept unchanged.
			if (contacts == null) {
				contacts = new ArrayList<Master>();
				Master m = new Master();
				m.id = Long.toString(pairId);
				contacts.add(m);
			}
			type = ChatType.OPPONENT;
		} else if (id.startsWith("public:")) {
			pairId = Long.parseLong(id.split(":")[1]);
			type = ChatType.PREDEFINED;
		} else if (id.startsWith("class")) {
			type = ChatType.CLASS;
		} else if (id.startsWith("school")) {
			type = ChatType.SCHOOL;
		} else if (id.startsWith("custom")) {
			type = ChatType.CUSTOM;
		}
	}

	public void updateSelf(Chat chat) {
		// title, contacts and unread count are always overwritten, but the photo is replaced only
		// by a non-empty one.
		title = chat.title;
		if (chat.photo != null && !chat.photo.isEmpty()) photo = chat.photo;
		// lastMsg is replaced only by a strictly newer message, so a null incoming message never
		// clears an existing one.
		if (lastMsg == null || (chat.lastMsg != null && lastMsg.created_at_ts < chat.lastMsg.created_at_ts))
			lastMsg = chat.lastMsg;
		contacts = chat.contacts;
		unSeensCount = chat.unSeensCount;
	}
	
	/**
	 * Applies the same smaller-id-first rule as the two-id constructor, without building a Chat.
	 */
	public static String generateId(long selfId, long oppId) {
		return selfId < oppId? 
				String.format(Locale.US, "private:%d_%d", selfId, oppId) :
				String.format(Locale.US, "private:%d_%d", oppId, selfId);
	}
}
