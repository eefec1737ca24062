/*
 * Holds a chat-list entry with id, title, image, chat type, member count and unread count, and
 * parcels it with the type stored as an ordinal. writeToParcel and the Parcel constructor use the
 * same field order. The constructor without an image argument sets the image to an empty string.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class BesedkaItem implements Parcelable {
	public String id;
	public String title;
	public String image;
	public ChatType type;
	public int membersCount = 0;
	public int newMsgsCount = 0;
	
	@Override public String toString() {
		return "BesedkaItem [id=" + id + ", title=" + title + ", image=" + image
				+ ", type=" + type + ", membersCount=" + membersCount + ", newMsgsCount="
				+ newMsgsCount + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(image);
		// A null type is replaced with CUSTOM on the object itself before writing, because ordinal
		// needs a constant and the reader indexes ChatType.values() with the int it gets.
		if (type == null) type = ChatType.CUSTOM;
		dest.writeInt(type.ordinal());
		dest.writeInt(membersCount);
		dest.writeInt(newMsgsCount);
	}
	
	protected BesedkaItem(Parcel in) {
		id = in.readString();
		title = in.readString();
		image = in.readString();
		type = ChatType.values()[in.readInt()];
		membersCount = in.readInt();
		newMsgsCount = in.readInt();
    }
	
	public static final Parcelable.Creator<BesedkaItem> CREATOR = new Parcelable.Creator<BesedkaItem>() {
        @Override
		public BesedkaItem createFromParcel(Parcel in) {
            return new BesedkaItem(in);
        }

        @Override
		public BesedkaItem[] newArray(int size) {
            return new BesedkaItem[size];
        }
    };
    
    public BesedkaItem(String id, String title, ChatType type, int memCount, int newMsgsCount) {
		this.id = id;
		this.title = title;
		this.type = type;
		// Set to an empty string rather than left null when no image is given.
		this.image = "";
		this.membersCount = memCount;
		this.newMsgsCount = newMsgsCount;
	}
    
    public BesedkaItem(String id, String title, String image, ChatType type,
    		int memCount, int newMsgsCount) {
		this.id = id;
		this.title = title;
		this.image = image;
		this.type = type;
		this.membersCount = memCount;
		this.newMsgsCount = newMsgsCount;
	}
}
