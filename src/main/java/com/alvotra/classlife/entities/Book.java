/*
 * Extends GDZ with a subject id, an attached flag, class numbers and name, author, publisher, and
 * country and class ids. These fields are parceled after the superclass's own fields. The
 * superclass writes and reads first, so the subclass fields must follow in the same order on both
 * sides. getMinClassNum reads a class number from the comma-separated classNums string.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class Book extends GDZ implements Parcelable {
	public int subjectId;
	public boolean attached;
	public String classNums;
	public String className;
	public String author;
	public String  publisher;
	public int country_id;
	public int class_id;
	public ImageItem media;
	
	public Book(int id, String title) {
		super(id, title);
	}
	
	public Book(int id, String bookTitle, int subjectId) {
		super(id, bookTitle);
		this.subjectId = subjectId;
	}
	
	public int getSubjectId() {
		return subjectId;
	}
	public void setSubjectId(int classId) {
		this.subjectId = classId;
	}
	public boolean isAttached() {
		return attached;
	}
	public void setAttached(boolean attached) {
		this.attached = attached;
	}
	public String getClassNums() {
		return classNums;
	}
	
	/**
	 * Returns the first comma-separated entry, e.g. "5,6,7" gives 5, which is the minimum only
	 * when the list is ascending. It throws if classNums is null or that entry is not an integer.
	 */
	public int getMinClassNum(){
		return Integer.parseInt(classNums.split(",")[0]);
	}
	
	public void setClassNums(String classNums) {
		this.classNums = classNums;
	}
	
	@Override
	public String toString() {
		return "Book [subjectId=" + subjectId + ", attached=" + attached + ", classNums="
				+ classNums + ", className=" + className + ", author=" + author + ", publisher="
				+ publisher + ", country_id=" + country_id + ", class_id=" + class_id
				+ ", media=" + media + ", id=" + id + ", countryId=" + countryId + ", title="
				+ title + ", checked=" + checked + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(subjectId);
		// Stored as 1 or -1; the reader treats only 1 as true.
		dest.writeInt(attached? 1 : -1);
		dest.writeString(classNums);
		dest.writeString(className);
		dest.writeString(author);
		dest.writeString(publisher);
		// media is not written, so a Book rebuilt from a Parcel has media null.
		dest.writeInt(country_id);
		dest.writeInt(class_id);
	}
	
	public Book(Parcel in) {
		super(in);
		subjectId = in.readInt();
		int attch = in.readInt();
		attached = (attch == 1); 
		classNums = in.readString();
		className = in.readString();
		author = in.readString();
		publisher = in.readString();
		country_id = in.readInt();
		class_id = in.readInt();
    }
    
    public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
        @Override
		public Book createFromParcel(Parcel in) {
            return new Book(in);
        }

        @Override
		public Book[] newArray(int size) {
            return new Book[size];
        }
    };
}
