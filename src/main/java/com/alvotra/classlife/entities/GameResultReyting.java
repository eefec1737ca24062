/*
 * Carries one player's rating result: user id, old and new positions and ratings, a growth value,
 * and a class name and id. It is Parcelable so it can be nested inside Hangman's parcel. The write
 * and read methods must keep the same field order.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class GameResultReyting implements Parcelable {
    public int userId = 0;
    public int oldPosition = 0;
    public int newPosition = 0;
    public int oldRating = 0;
    public int newRating = 0;
    public int growth;
    public String klassName;
	public String klassId;

    /**
     * Leaves klassId null; assign it directly when it is needed.
     */
    public GameResultReyting(int userId, int oldPosition, int newPosition, int oldRating, int newRating,
                             String klassName, int growth) {
        super();
        this.userId = userId;
        this.oldPosition = oldPosition;
        this.newPosition = newPosition;
        this.oldRating = oldRating;
        this.newRating = newRating;
        this.klassName = klassName;
        this.growth = growth;
    }

    public GameResultReyting() {}


    @Override
    public String toString() {
        return "GameResultReyting [userId=" + userId + ", oldPosition=" + oldPosition + ", newPosition="
                + newPosition + ", oldRating=" + oldRating + ", newRating=" + newRating + ", growth=" + growth + ", klassName=" + klassName + ", klassId=" + klassId + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the five ints, then growth, then the two strings; the Parcel constructor reads them
     * back in exactly this order, so any change here must be mirrored there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeInt(oldPosition);
        dest.writeInt(newPosition);
        dest.writeInt(oldRating);
        dest.writeInt(newRating);
        dest.writeInt(growth);
        dest.writeString(klassName);
        dest.writeString(klassId);
    }

    /**
     * Lets Parcel.readParcelable rebuild instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<GameResultReyting> CREATOR = new Creator<GameResultReyting>() {

        @Override
        public GameResultReyting createFromParcel(Parcel source) {
            return new GameResultReyting(source);
        }

        @Override
        public GameResultReyting[] newArray(int size) {
            return new GameResultReyting[size];
        }
    };

    /**
     * Reads fields in writeToParcel's order; a mismatch would shift every later value into the
     * wrong field.
     */
    public GameResultReyting(Parcel in){
        this.userId = in.readInt();
        this.oldPosition = in.readInt();
        this.newPosition = in.readInt();
        this.oldRating = in.readInt();
        this.newRating = in.readInt();
        this.growth = in.readInt();
        this.klassName = in.readString();
        this.klassId = in.readString();
    }
}
