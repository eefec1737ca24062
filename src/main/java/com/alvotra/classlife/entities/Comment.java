/*
 * Holds one comment: ids for itself, its parent, the commented object and the author, plus its
 * text, photo, numbering, times, author object, parent comment and like flag. writeToParcel and
 * the Parcel constructor use the same field order. The parent comment goes through writeValue, so
 * a chain of parents is parceled recursively.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class Comment implements Parcelable {
	/**
	 * Ids start at -1 and numbers at 0 until the comment is filled in.
	 */
	public int id = -1;
	public int parent_id = -1;
	public int object_id = -1;
	public int user_id = -1;
	public String comment = "";
	public String photo = "";
	public int number = 0;
	public int parentNumber = 0;
	/**
	 * Seconds since the epoch; updatedAt is kept separately as a string.
	 */
	public long created_at = System.currentTimeMillis() / 1000;
	public String updatedAt = "";
	public Master user;
	public Comment parent = null;
	public boolean userIsLiked = false;
	
	public Comment() {}
	
	@Override public String toString() {
		return "Comment [id=" + id + ", parent_id=" + parent_id + ", object_id=" + object_id
				+ ", user_id=" + user_id + ", comment=" + comment + ", photo=" + photo
				+ ", number=" + number + ", parentNumber=" + parentNumber + ", created_at="
				+ created_at + ", updatedAt=" + updatedAt + ", user=" + user + ", parent="
				+ parent + ", userIsLiked=" + userIsLiked + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(parent_id);
		dest.writeInt(object_id);
		dest.writeInt(user_id);
		dest.writeString(comment);
		dest.writeString(photo);
		dest.writeInt(number);
		dest.writeInt(parentNumber);
		dest.writeLong(created_at);
		dest.writeValue(user);
		// Written between user and parent, so the reader must read it at exactly this position.
		dest.writeInt(userIsLiked ? 1 : 0);
		dest.writeValue(parent);
		dest.writeString(updatedAt);
	}
	
	protected Comment(Parcel in) {
		id = in.readInt();
		parent_id = in.readInt();
		object_id = in.readInt();
		user_id = in.readInt();
		comment = in.readString();
		photo = in.readString();
		number = in.readInt();
		parentNumber = in.readInt();
		created_at = in.readLong();
		user = (Master)in.readValue(Master.class.getClassLoader());
		userIsLiked = (in.readInt() == 1);
		parent = (Comment)in.readValue(Comment.class.getClassLoader());
		updatedAt = in.readString();
    }
	
	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
		public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
		public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
