/*
 * Holds a category's id and name, orders categories by name ignoring case, and parcels the id and
 * then the name.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A hangman word category; categories sort by name.
 */
public class Category implements Parcelable, Comparable<Category> {
	private int id;
	private String name;

	public Category(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int compareTo(Category another) {
		// String.valueOf turns a null name into the text "null", so it sorts as that word instead
		// of throwing.
		return String.valueOf(name).compareToIgnoreCase(String.valueOf(another.name));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
	}

	@Override
	public String toString() {
		return "Category [id=" + id + ", name=" + name + "]";
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		@Override
		public Category createFromParcel(Parcel in) {
			// Reads in the order writeToParcel writes: id, then name.
			return new Category(in.readInt(), in.readString());
		}

		@Override
		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
