/*
 * Holds a game's category name and id, player count, difficulty, game id, word and a Master pair.
 * It is parceled field by field, and the Parcel constructor reads the fields back in the same
 * order.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class HangmanAnonym implements Parcelable {

	public String gameCategoryName;
	public int gameCategoryId;
	public int playersCount;
	public int difficulty;
	public long gameId;
	public String word;
	public Master pair;

	public HangmanAnonym() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(gameCategoryName);
		dest.writeInt(gameCategoryId);
		dest.writeInt(playersCount);
		dest.writeInt(difficulty);
		dest.writeLong(gameId);
		dest.writeString(word);
		// Master must be Parcelable; a null pair is written as a null marker and read back as
		// null.
		dest.writeParcelable(pair, flags);
	}

	public static final Parcelable.Creator<HangmanAnonym> CREATOR = new Creator<HangmanAnonym>() {

		public HangmanAnonym createFromParcel(Parcel source) {
			return new HangmanAnonym(source);
		}

		public HangmanAnonym[] newArray(int size) {
			return new HangmanAnonym[size];
		}
	};

	public HangmanAnonym(Parcel in) {

		this.gameCategoryName = in.readString();
		this.gameCategoryId = in.readInt();
		this.playersCount = in.readInt();
		this.difficulty = in.readInt();
		this.gameId = in.readLong();
		this.word = in.readString();
		// Uses Master's class loader so the nested object can be resolved when reading.
		this.pair = in.readParcelable(Master.class.getClassLoader());
	}

	@Override
	public String toString() {
		return "HangmanAnonym [gameCategoryName=" + gameCategoryName + ", gameCategoryId=" + gameCategoryId + ", playersCount=" + playersCount + ", difficulty=" + difficulty + ", gameId=" + gameId + ", word=" + word + ", pair="
				+ pair + "]";
	}

}
