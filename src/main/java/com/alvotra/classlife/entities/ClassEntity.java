/*
 * Holds a school class: id, name, master id, desk text, class number, student count, group and
 * school ids, photo, a linked School and Master, and helper counters. It can be built empty, by
 * name and number, from explicit values, from a server JSON object, or from a Parcel. The Parcel
 * constructor reads the same fields, in the same order, that writeToParcel writes.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class ClassEntity implements Parcelable {
	private String id;
	public int group_id;
	public int school_id;
	private String name;
	private String masterId;
	private String classDeskText;
	private int classNum = 0;
	private int studentsCount;
	/**
	 * Milliseconds since the epoch, unlike the second-based created_at fields in AnswerCom and
	 * Comment.
	 */
	private long createdAt = new Date().getTime();
	public String photo;
	public School school = null;
	public Master master = null;
	public int helpersBoardCount = 0;
	public int helpersDiaryCount = 0;
	public int searchKeyInd = 0;
	
	public ClassEntity() {
		id = "";
	}
	
	/**
	 * id starts as an empty string, so getId returns "" rather than null until setId is called.
	 */
	public ClassEntity(String className, int classNum) {
		id = "";
		this.name = className;
		this.classNum = classNum;
	}
	
	/**
	 * group_id and school_id stay 0 here, not the -1 the JSON constructor uses when those keys are
	 * absent.
	 */
	public ClassEntity(String classId, String className, String masterUserId, int studCount) {
		this.id = classId;
		this.name = className;
		this.masterId = masterUserId;
		this.studentsCount = studCount;
	}
	
	/**
	 * Missing keys fall back to defaults: optString gives "" for id, name and master id,
	 * studentsCount becomes 0, group and school ids become -1, and photo becomes "".
	 */
	public ClassEntity(JSONObject classJson) {
		this.id = classJson.optString("id");
		this.name = classJson.optString("klassName");
		this.masterId = classJson.optString("master_id");
		this.studentsCount = classJson.optInt("totalUser", 0);
		this.group_id = classJson.optInt("group_id", -1);
		this.school_id = classJson.optInt("school_id", -1);
		this.photo = classJson.optString("photo", "");
	}
	
	public ClassEntity(Parcel in) {
		id = in.readString();
		name = in.readString();
		masterId = in.readString();
		classDeskText = in.readString();
		studentsCount = in.readInt();
		createdAt = in.readLong();
		photo = in.readString();
		group_id = in.readInt();
		school_id = in.readInt();
		// Read with School's class loader to match the writeParcelable call on the writing side.
		school = in.readParcelable(School.class.getClassLoader());
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getMasterId() {
		return masterId;
	}
	
	public void setId(String classId) {
		this.id = classId;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setMasterId(String masterId) {
		this.masterId = masterId;
	}
	public int getStudentsCount() {
		return studentsCount;
	}
	public void setStudentsCount(int studentsCount) {
		this.studentsCount = studentsCount;
	}
	public String getClassDeskText() {
		return classDeskText;
	}
	public void setClassDeskText(String classDeskText) {
		this.classDeskText = classDeskText;
	}
	public int getClassNum() {
		return classNum;
	}
	public void setClassNum(int classNum) {
		this.classNum = classNum;
	}
	public long getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}	
	
	@Override public String toString() {
		return "ClassEntity [id=" + id + ", group_id=" + group_id + ", school_id=" + school_id
				+ ", name=" + name + ", masterId=" + masterId + ", classDeskText="
				+ classDeskText + ", classNum=" + classNum + ", studentsCount=" + studentsCount
				+ ", createdAt=" + createdAt + ", photo=" + photo + ", school=" + school
				+ ", master=" + master + ", helpersBoardCount=" + helpersBoardCount
				+ ", helpersDiaryCount=" + helpersDiaryCount + "]";
	}
		
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only these fields are written. A rebuilt object gets classNum, master, the helper
		// counters and searchKeyInd at their field defaults, while createdAt takes the parceled
		// value.
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(masterId);
		dest.writeString(classDeskText);
		dest.writeInt(studentsCount);
		dest.writeLong(createdAt);
		dest.writeString(photo);
		dest.writeInt(group_id);
		dest.writeInt(school_id);
		dest.writeParcelable(school, flags);
	}
	
	public static final Parcelable.Creator<ClassEntity> CREATOR = new Parcelable.Creator<ClassEntity>() {
        @Override
		public ClassEntity createFromParcel(Parcel in) {
            return new ClassEntity(in);
        }

        @Override
		public ClassEntity[] newArray(int size) {
            return new ClassEntity[size];
        }
    };
}
