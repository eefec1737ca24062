/*
 * Represents one image post with its uploader, likes, comments and authorship, plus an optional
 * book, section list and exercise it belongs to. Instances come from several constructors, a JSON
 * object or a Parcel, and updateSelf merges another item's data into an existing one.
 * writeToParcel and the Parcel constructor must keep one field order. getPath and getShortPath
 * build a readable location string from the book, section and exercise titles.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvotra.classlife.utils.Constants;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageItem implements Parcelable {
	
	public String id;
	public String photo;
	public String localPhoto;
	public String userId;
	public String name;
	public String createdAt;
	public String updateAt;
	public int numLikes = 0;
	public int countersToLeftMenu = 0;
	
//	0 NO, 1 - YES
	public int isPersonal = 0;
	public String author = "";
	public String source = "";
	public String user_displayName = "";
	public String user_photo = "";
	public int numComments = 0;
	public boolean isLiked = false;
	
	public Book book;
    public ArrayList<Section> sections; 
    public Section exercise; 
	
	public ListItemTypes itemType = ListItemTypes.HEADER;	

	/**
	 * An empty item; callers fill in the fields they need.
	 */
	public ImageItem() {
	}

	public ImageItem(String postId, String photoId) {
		id = postId;
		photo = photoId;
		userId = null;

		// Stamps both creation and update with the current time in the app's date format.
		createdAt = Constants.APP_DATE_FORMAT.format(new Date());
		updateAt = createdAt;
	}

	public ImageItem(String imageUrl, String localPath, int numLikes) {
		photo = imageUrl;
		localPhoto = localPath;	
		this.numLikes = numLikes;
	}
	
	public ImageItem(String postId, String photoId, String mUserId, int nUmLikes, String mUpdateAt, String mFileName) {
		id = postId;
		photo = photoId;
		userId = mUserId;
		numLikes = nUmLikes;

		updateAt = mUpdateAt;

		name = mFileName;
	}	
	
	public ImageItem(String postId, String photoId, String mUserId, int nUmLikes, String mCreatedAt, String mUpdateAt, String mFileName, 
			String mAuthor, String mSource, int mIsPersonal) {
		
		id = postId;
		photo = photoId;
		userId = mUserId;
		numLikes = nUmLikes;
		
		createdAt = mCreatedAt;
		updateAt = mUpdateAt;
		
		name = mFileName;
		
		author = mAuthor;
		source = mSource;
		
		isPersonal = mIsPersonal; 
	}

	/**
	 * Missing keys give optString's empty string, except the two dates, which default to the
	 * current time; a null object leaves the ids and photo null and createdAt unset.
	 */
	public ImageItem(JSONObject imageJson) {
		
		if (imageJson != null) {
			userId = imageJson.optString("user_id");
			id = imageJson.optString("id");
			photo = imageJson.optString("filepath");
			numLikes = imageJson.optInt("numLikes", 0);

			createdAt = imageJson.optString("created_at", Constants.APP_DATE_FORMAT.format(new Date()));
			updateAt = imageJson.optString("updated_at", Constants.APP_DATE_FORMAT.format(new Date()));

			name = imageJson.optString("filename");
			
			isPersonal = imageJson.optInt("isPersonal", 0);
			 author = imageJson.optString("author");
			 source = imageJson.optString("source");
		} else {
			userId = null;
			id = null;
			photo = null;
			numLikes = 0;
			updateAt = Constants.APP_DATE_FORMAT.format(new Date());
		}

	}
	
	public String getId() {
		return id;
	}

	public String getPhoto() {
		return photo;
	}

	public String getLocalPhoto() {
		return localPhoto;
	}
	
	public void setLocalPhoto(String path) {
		localPhoto = path;
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here must match the Parcel constructor exactly; itemType and countersToLeftMenu
	 * are not written, so they return to their defaults after a round trip.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(photo);
		dest.writeString(localPhoto);
		dest.writeString(userId);
		dest.writeString(name);
		dest.writeString(createdAt);
		dest.writeString(updateAt);
		dest.writeInt(numLikes);
		dest.writeInt(isPersonal);
		
		dest.writeString(author);
		dest.writeString(source);
		dest.writeString(user_displayName);
		dest.writeString(user_photo);
		
		dest.writeInt(numComments);
		
		// Booleans go as 1 or 0; the reader treats only 1 as true.
		dest.writeInt(isLiked ? 1 : 0);
		
		// book and exercise use writeValue, so null is allowed, but they must be types Parcel can
		// write; the reader casts them back.
		dest.writeValue(book);
		// A null list is written as a marker and comes back null from createTypedArrayList rather
		// than empty.
		dest.writeTypedList(sections);
		dest.writeValue(exercise);
	}

	public static final Parcelable.Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
		public ImageItem createFromParcel(Parcel source) {
			return new ImageItem(source);
		}

		public ImageItem[] newArray(int size) {
			return new ImageItem[size];
		}
	};

	public ImageItem(Parcel in) {
		id = in.readString();
		photo = in.readString();
		localPhoto = in.readString();
		userId = in.readString();
		name = in.readString();
		createdAt = in.readString();
		updateAt = in.readString();
		numLikes = in.readInt();
		
		isPersonal = in.readInt();		
		author = in.readString();
		source = in.readString();
		user_displayName = in.readString();
		user_photo = in.readString();
		
		numComments = in.readInt();
		
		isLiked = in.readInt() == 1;
		
		book = (Book)in.readValue(Book.class.getClassLoader());
		sections = in.createTypedArrayList(Section.CREATOR);
		exercise = (Section)in.readValue(Section.class.getClassLoader());
	}

	@Override
	public String toString() {
		return "ImageItem [id=" + id + 
				", userId=" + userId + 
				", photo=" + photo + 
				", localPhoto=" + localPhoto + 
				", name=" + name + 
				", createdAt=" + createdAt + 
				", updateAt=" + updateAt + 
				", numLikes=" + numLikes + 
				", countersToLeftMenu=" + countersToLeftMenu + 
				", isPersonal=" + isPersonal + 
				", author=" + author + 
				", source=" + source + 
				", user_displayName=" + user_displayName + 
				", user_photo=" + user_photo + 
				", numComments=" + numComments + 
				", isLiked=" + isLiked + 
				", book=" + book + 
				", sections=" + sections + 
				", exercise=" + exercise + 
				", itemType=" + itemType + "]";
	}
	
	/**
	 * Builds the same id and url object as toSimpleJson, prefixed with "<:"; putOpt leaves out any
	 * key whose value is null.
	 */
	public String toMessageJsonString(){
		//{"id":123,"url":"url_for_image"}
		
		JSONObject obj = new JSONObject();
		
		try {
			obj.putOpt("id", id);
			obj.putOpt("url", photo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return "<:" + obj.toString();
	}
	
	/**
	 * Because putOpt skips nulls, an item with no id or photo yields an object without those keys.
	 */
	public JSONObject toSimpleJson(){
		//{"id":123,"url":"url_for_image"}
		
		JSONObject obj = new JSONObject();
		
		try {
			obj.putOpt("id", id);
			obj.putOpt("url", photo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
	}
	
	/**
	 * Copies user, name, photo, counters, like state, location and display fields from newItem;
	 * id, the dates, localPhoto, author, source, isPersonal and itemType keep their current
	 * values. The sections list is shared by reference, not copied.
	 */
	public void updateSelf(ImageItem newItem){
		
		userId = newItem.userId;
		name = newItem.name;
		photo = newItem.photo;
		
		numComments = newItem.numComments;
		numLikes = newItem.numLikes;
		isLiked = newItem.isLiked;
		
		book = newItem.book;
		sections = newItem.sections; 
		exercise = newItem.exercise; 

		user_displayName = newItem.user_displayName;
		user_photo = newItem.user_photo;
	}
	
	/**
	 * Example: book "Algebra", sections "Ch 1" and "Part 2", and exercise "7" give "Algebra - Ch 1
	 * - Part 2 - 7"; with no book or sections the result is just the exercise title, with no
	 * leading separator.
	 */
	public String getPath(){
		
		StringBuilder strBuilder = getShortPath();

		if(exercise != null){
			if(strBuilder.length() > 0){
				strBuilder.append(" - ");
			}
			strBuilder.append(exercise.title);
		}
		
		return strBuilder.toString();
	}
	
	/**
	 * Separators appear only between present parts, so a book with a null or empty section list
	 * yields the bare title; the builder is returned so that getPath can append to it.
	 */
	public StringBuilder getShortPath(){
		
		StringBuilder strBuilder = new StringBuilder();
		
		if(book != null){
			strBuilder.append(book.title);
			if(sections != null && !sections.isEmpty()){
				strBuilder.append(" - ");
			}
		}

		
		if(sections != null){	
			int size = sections.size();
			for (int i = 0; i < size; i++) {
				strBuilder.append(sections.get(i).title);
				if(i < (size - 1)) {
					strBuilder.append(" - ");
				}
			}
			
		}
		
		return strBuilder;
	}

	
}
