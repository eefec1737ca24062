/*
 * A chat message or chat notification that can travel between Android components as a Parcel and
 * be sent out as JSON. The outgoing-message constructor stamps a fresh custom id and creation
 * time, then derives the chat type from the chat id prefix. Image messages keep a JSON descriptor
 * in body, which getImageItem and getMsgTextBody unpack. writeToParcel and the Parcel constructor
 * share one field order. Enum fields go through writeValue and readValue, so a null status
 * survives the round trip.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvotra.classlife.util.HLog;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageEvent implements Parcelable {

	public long id = 0L;
	public String chatId = null;
	public long msgId = 0L;
	public String customId = null;
	public long userId = 0L;
	public long senderId = 0L;
	public String senderImage;
	public String senderDispName;
	public String body;
	public ChatType type;
	/**
	 * Defaults to INCOMING, unlike directionType, which stays null unless a constructor sets it.
	 */
	public MessageType gameDirection = MessageType.INCOMING;
	public MessageType directionType;
	public MessageStatus delStatus;
	public MessageStatus upPhotoStatus;
	public MessageSeeStatus seeStatus;
	public long created_at_ts;
	public int newMsgsCount;
	public String group_title;
	public String localImageFileName;
	public MsgContentType conType;
	
	public MessageEvent() {
		
	}
	
	/**
	 * Builds an unread-count notification. created_at_ts is in seconds, so 5,999 ms of epoch time
	 * becomes 5.
	 */
	public MessageEvent(int newMsgsCount) {
		this.newMsgsCount = newMsgsCount;
		this.directionType = MessageType.NOTIFICATION;
		this.created_at_ts = System.currentTimeMillis() / 1000L;
		this.conType = MsgContentType.TEXT;
	}
	
	/**
	 * Mirrors writeToParcel field by field; the class loaders let readValue rebuild each enum
	 * value.
	 */
	protected MessageEvent(Parcel in) {
		id = in.readLong();
		chatId = in.readString();
		msgId = in.readLong();
		customId = in.readString();
		userId = in.readLong();
		senderId = in.readLong();
		senderImage = in.readString();
		senderDispName = in.readString();
		body = in.readString();
		type = (ChatType) in.readValue(ChatType.class.getClassLoader());
		gameDirection = (MessageType) in.readValue(MessageType.class.getClassLoader());
		directionType = (MessageType) in.readValue(MessageType.class.getClassLoader());
		delStatus = (MessageStatus) in.readValue(MessageStatus.class.getClassLoader());
		upPhotoStatus = (MessageStatus) in.readValue(MessageStatus.class.getClassLoader());
		seeStatus = (MessageSeeStatus) in.readValue(MessageSeeStatus.class.getClassLoader());
		created_at_ts = in.readLong();
		newMsgsCount = in.readInt();
		group_title = in.readString();
		localImageFileName = in.readString();
		conType = (MsgContentType) in.readValue(MsgContentType.class.getClassLoader());
	}
	
	/**
	 * Keeps chat, sender, body, type and statuses. id, msgId, sender image and name,
	 * upPhotoStatus, counts, conType and the local file name return to defaults, and gameDirection
	 * goes back to INCOMING.
	 */
	public MessageEvent(MessageEvent msg) {
		this.chatId = msg.chatId;
		this.userId = msg.userId;
		this.senderId = msg.senderId;
		this.customId = msg.customId;
		this.body = msg.body;
		this.type = msg.type;
		this.seeStatus = msg.seeStatus;
		this.delStatus = msg.delStatus;
		this.directionType = msg.directionType;
		this.created_at_ts = msg.created_at_ts;
	}
	
	/**
	 * userId also becomes senderId, and customId is a random UUID. chatId must be non-null because
	 * determineChatType calls startsWith on it.
	 */
	public MessageEvent(String chatId, long userId, String body) {
		this.chatId = chatId;
		this.userId = userId;
		this.senderId = userId;
		this.customId = UUID.randomUUID().toString();
		this.body = body;
		this.created_at_ts = System.currentTimeMillis() / 1000L;
		this.delStatus = MessageStatus.WAITING;
		this.seeStatus = MessageSeeStatus.UN_READ;
		this.directionType = MessageType.OUTGOING;
		this.upPhotoStatus = MessageStatus.IN_PROCESS;
		determineChatType();
	}
	
	/**
	 * The first matching prefix wins. "class" and "school" have no colon, so "classroom" gives
	 * CLASS. "public:news" gives PREDEFINED, and an id such as "42" falls through to OPPONENT.
	 */
	public void determineChatType() {
		if (chatId.startsWith("class"))
			this.type = ChatType.CLASS;
		else if (chatId.startsWith("school"))
			this.type = ChatType.SCHOOL;
		else if (chatId.startsWith("public:"))
			this.type = ChatType.PREDEFINED;
		else if (chatId.startsWith("custom:"))
			this.type = ChatType.CUSTOM;
		else 
			this.type = ChatType.OPPONENT;
	}

	@Override
	public String toString() {
		return "MessageEvent [id=" + id + ", chatId=" + chatId + ", msgId="
				+ msgId + ", customId=" + customId + ", userId=" + userId
				+ ", senderId=" + senderId + ", senderImage=" + senderImage
				+ ", senderDispName=" + senderDispName + ", body=" + body
				+ ", type=" + type + ", directionType=" + directionType
				+ ", delStatus=" + delStatus + ", upPhotoStatus=" + upPhotoStatus
				+ ", seeStatus=" + seeStatus + ", created_at_ts="
				+ created_at_ts + ", newMsgsCount=" + newMsgsCount
				+ ", group_title=" + group_title + ", localImageFileName="
				+ localImageFileName + "]";
	}

	/**
	 * On a JSONException the trace is printed and the object is returned with whatever keys were
	 * already put.
	 */
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("message", body);
			obj.put("customData", customId);
			obj.put("chat_id", chatId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * "ids" carries the single msgId and "withId" the chat id.
	 */
	public JSONObject toMarkMsg() {
		JSONObject markJson = new JSONObject();
		try {
			markJson.put("ids", msgId);
			markJson.put("withId", chatId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return markJson;
	}

	/**
	 * replace strips every "<:", not only the leading one. body must be non-null, since only
	 * JSONException is caught. A parse failure returns null, and a missing id or url becomes "".
	 */
	public ImageItem getImageItem() {
		ImageItem item = null;
		try {
			HLog.d("Item", "body:"+body+" rep:"+body.replace("<:",""));
			JSONObject obj = new JSONObject(body.replace("<:",""));
			String photoId = obj.optString("id");
			String photoUrl = obj.optString("url");
			item = new ImageItem(photoId, photoUrl);
			item.setLocalPhoto(localImageFileName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	// Image messages carry a "<:"-prefixed JSON body; their text is the image url
	public String getMsgTextBody() {
		// A missing url key gives "", and a parse failure falls through to the final return of "".
		if (body != null && body.startsWith("<:")) {
			try {
				JSONObject obj = new JSONObject(body.replace("<:",""));
				return obj.optString("url");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (body!=null) {
			return body;
		}
		return "";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any new field must be written here and read in the Parcel constructor at the same
		// position.
		dest.writeLong(id);
		dest.writeString(chatId);
		dest.writeLong(msgId);
		dest.writeString(customId);
		dest.writeLong(userId);
		dest.writeLong(senderId);
		dest.writeString(senderImage);
		dest.writeString(senderDispName);
		dest.writeString(body);
		dest.writeValue(type);
		dest.writeValue(gameDirection);
		dest.writeValue(directionType);
		dest.writeValue(delStatus);
		dest.writeValue(upPhotoStatus);
		dest.writeValue(seeStatus);
		dest.writeLong(created_at_ts);
		dest.writeInt(newMsgsCount);
		dest.writeString(group_title);
		dest.writeString(localImageFileName);
		dest.writeValue(conType);
	}
	
	public static final Parcelable.Creator<MessageEvent> CREATOR = new Parcelable.Creator<MessageEvent>() {
        @Override
        public MessageEvent createFromParcel(Parcel source) {
            return new MessageEvent(source);
        }

        @Override
        public MessageEvent[] newArray(int size) {
            return new MessageEvent[size];
        }
    };
}
