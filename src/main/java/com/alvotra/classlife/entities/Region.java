/*
 * A parcelable region node that carries its own chain of parent regions, parcelled as a nested
 * typed list, and builds a display name from that chain.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A place in the region tree (depth 0 is a country); parents run from the region up.
 */
public class Region implements Parcelable {
	public int id;
	public String name;
	public int depth;
	public int parent_id;
	public int isFeatured;
	public ArrayList<Region> parents;

	public Region() {
	}

	/**
	 * The name followed by the parents' names, nearest first: "Region, Parent, Country".
	 */
	public String getNamesByOrder() {
		// A null name starts the text empty, and null parents or parents with empty names are
		// skipped, so no stray commas appear.
		StringBuilder sb = new StringBuilder(name == null ? "" : name);
		if (parents != null) {
			for (Region parent : parents) {
				if (parent != null && parent.name != null && !parent.name.isEmpty()) {
					sb.append(", ").append(parent.name);
				}
			}
		}
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(depth);
		dest.writeInt(parent_id);
		dest.writeInt(isFeatured);
		// The parents are written with this class's own writer, so each parent carries its own
		// parents too.
		dest.writeTypedList(parents);
	}

	public Region(Parcel in) {
		id = in.readInt();
		name = in.readString();
		depth = in.readInt();
		parent_id = in.readInt();
		isFeatured = in.readInt();
		// The read order must match writeToParcel field by field; the list comes last.
		parents = in.createTypedArrayList(CREATOR);
	}

	@Override
	public String toString() {
		return "Region [id=" + id + ", name=" + name + ", depth=" + depth + ", parent_id=" + parent_id + "]";
	}

	public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {
		@Override
		public Region createFromParcel(Parcel in) {
			return new Region(in);
		}

		@Override
		public Region[] newArray(int size) {
			return new Region[size];
		}
	};
}
