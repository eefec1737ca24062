/*
 * A shop category or item built on GDZ that can be passed between Android components through a
 * Parcel. writeToParcel lets GDZ write its fields first and then appends this class's own fields.
 * The Parcel constructor reads them back in the same order, so the two must always be changed
 * together.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MagazinItem extends GDZ {
	public int premium;
	public int parentCategoryId;
	public String imageUrl;
	public int deliverable;
	/**
	 * MonetaItem entries belonging to this entry; parceled as a list and rebuilt with MonetaItem's
	 * class loader.
	 */
	public ArrayList <MonetaItem> items;
	/**
	 * The constructor never sets this, so it stays null until assigned; it still goes through the
	 * Parcel.
	 */
	public ArrayList <MagazinItem> subCategory;
	
	public MagazinItem(int id, String title, int premium, int parentCategoryId, String imageUrl, int deliverable,
			ArrayList<MonetaItem> items) {
		super(id, title);
		this.premium = premium;
		this.parentCategoryId = parentCategoryId;
		this.imageUrl = imageUrl;
		this.deliverable = deliverable;
		this.items = items;
	}
	
	/**
	 * Only the value 1 counts as premium, so 0, 2 or -1 all give false.
	 */
	public boolean isPremium() {
		return (premium==1);
	}

	@Override
	public String toString() {
		return "MagazinItem [premium=" + premium + ", parentCategoryId="
				+ parentCategoryId + ", imageUrl=" + imageUrl
				+ ", deliverable=" + deliverable + ", items=" + items
				+ ", subCategory=" + subCategory + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The GDZ part goes first, because the Parcel constructor calls super(in) before reading
		// the fields below.
		super.writeToParcel(dest, flags);
		dest.writeInt(premium);
		dest.writeInt(parentCategoryId);
		dest.writeString(imageUrl);
		dest.writeInt(deliverable);
		dest.writeList(items);
		dest.writeList(subCategory);
	}
	
	public static final Parcelable.Creator<MagazinItem> CREATOR = new Parcelable.Creator<MagazinItem>(){
        @Override
        public MagazinItem createFromParcel(Parcel source) {
            return new MagazinItem(source);
        }

        @Override
        public MagazinItem[] newArray(int size) {
            return new MagazinItem[size];
        }
    };
    
    public MagazinItem(Parcel in) {
    	super(in);
    	premium = in.readInt();
    	parentCategoryId = in.readInt(); 
    	imageUrl = in.readString();
    	deliverable = in.readInt();
    	// readArrayList needs the element class's loader to rebuild MonetaItem objects;
    	// subCategory below uses this class's own loader.
    	items = in.readArrayList(MonetaItem.class.getClassLoader());
    	subCategory = in.readArrayList(MagazinItem.class.getClassLoader());
    }
}
