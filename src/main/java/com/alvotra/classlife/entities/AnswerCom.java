/*
 * Holds one answer-notification record and carries it between Android components as a Parcelable:
 * a status, a creation time in seconds, a notification type, a comment and a media item.
 * writeToParcel and the Parcel constructor must keep the same field order, and compareTo orders
 * records by creation time.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class AnswerCom implements Parcelable, Comparable<AnswerCom> {
	public int id = -1;
	public String status = "";
	/**
	 * Seconds since the epoch, not milliseconds, so it compares directly with other created_at
	 * values in seconds.
	 */
	public long created_at = System.currentTimeMillis() / 1000;
	public Notifications type;
	public Comment comment;
	public ImageItem media;
	
	public AnswerCom () {}
	
	@Override public String toString() {
		return "AnswerCom [id=" + id + ", status=" + status + ", created_at=" + created_at
				+ ", type=" + type + ", comment=" + comment + ", media=" + media + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {		
		dest.writeInt(id);
		dest.writeString(status);
		dest.writeLong(created_at);
		// writeValue tags each object with its type, so readValue can rebuild it, or null, using
		// the class loader given on read.
		dest.writeValue(type);
		dest.writeValue(comment);
		dest.writeValue(media);
	}
	
	protected AnswerCom(Parcel in) {
		id = in.readInt();
		status = in.readString();
		created_at = in.readLong();
		type = (Notifications)in.readValue(Notifications.class.getClassLoader());
		comment = (Comment)in.readValue(Comment.class.getClassLoader());
		media = (ImageItem)in.readValue(ImageItem.class.getClassLoader());
    }
	
	public static final Parcelable.Creator<AnswerCom> CREATOR = new Parcelable.Creator<AnswerCom>() {
        @Override
		public AnswerCom createFromParcel(Parcel in) {
            return new AnswerCom(in);
        }

        @Override
		public AnswerCom[] newArray(int size) {
            return new AnswerCom[size];
        }
    };

	@Override
	public int compareTo(AnswerCom another) {
		// Sorts by created_at, oldest first. The explicit comparison avoids the overflow that a
		// long subtraction cast to int could produce.
		return this.created_at < another.created_at? -1 : (this.created_at == another.created_at? 0 : 1);
	}
}
