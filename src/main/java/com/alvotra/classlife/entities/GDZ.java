package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An entry of the answer-book catalogue (country, class, subject, book, section) and the base of
 * the shop items. Its parcel holds id, title and countryId, in that order.
 */
public class GDZ implements Parcelable {
	public int id;
	public String title;
	public int countryId;
	public boolean checked;

	public GDZ(int id, String title) {
		this.id = id;
		this.title = title;
	}

	public GDZ(Parcel in) {
		id = in.readInt();
		title = in.readString();
		countryId = in.readInt();
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getCountryId() {
		return countryId;
	}

	public void setCountryId(int countryId) {
		this.countryId = countryId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeInt(countryId);
	}

	@Override
	public String toString() {
		return "GDZ [id=" + id + ", title=" + title + ", countryId=" + countryId + "]";
	}

	public static final Parcelable.Creator<GDZ> CREATOR = new Parcelable.Creator<GDZ>() {
		@Override
		public GDZ createFromParcel(Parcel in) {
			return new GDZ(in);
		}

		@Override
		public GDZ[] newArray(int size) {
			return new GDZ[size];
		}
	};
}
