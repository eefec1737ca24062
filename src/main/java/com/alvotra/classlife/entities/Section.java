/*
 * Extends the catalogue entry with book and section ids and a solution count, and parcels them
 * after the base fields.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A section of an answer book, or an exercise in it; mediaCount is its number of solutions
 * (-1 when unknown).
 */
public class Section extends GDZ implements Parcelable {
	public int book_id;
	public int section_id;
	/**
	 * Stays -1 unless the three-argument constructor, the setter or a parcel sets it.
	 */
	public int mediaCount = -1;

	public Section(int id, String title) {
		super(id, title);
	}

	public Section(int id, String title, int mediaCount) {
		super(id, title);
		this.mediaCount = mediaCount;
	}

	public int getMediaCount() {
		return mediaCount;
	}

	public void setMediaCount(int mediaCount) {
		this.mediaCount = mediaCount;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The base fields go first, so the parcel constructor must call super before it reads
		// these three.
		super.writeToParcel(dest, flags);
		dest.writeInt(book_id);
		dest.writeInt(section_id);
		dest.writeInt(mediaCount);
	}

	public Section(Parcel in) {
		super(in);
		book_id = in.readInt();
		section_id = in.readInt();
		// mediaCount is read last to match its place in writeToParcel.
		mediaCount = in.readInt();
	}

	@Override
	public String toString() {
		return "Section [id=" + id + ", title=" + title + ", mediaCount=" + mediaCount + "]";
	}

	public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
		@Override
		public Section createFromParcel(Parcel in) {
			return new Section(in);
		}

		@Override
		public Section[] newArray(int size) {
			return new Section[size];
		}
	};
}
