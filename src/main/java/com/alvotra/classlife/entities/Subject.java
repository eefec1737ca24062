package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A school subject of the class's subject base, with its teacher and room. Also used for the
 * country, class and subject choices of the answer books. Subject() is an empty slot: id -1, no
 * title, a stub.
 */
public class Subject extends GDZ implements Parcelable {
	private String teacher = "";
	private String room = "";
	private boolean stub = false;

	public Subject() {
		super(-1, "");
		stub = true;
	}

	public Subject(int id, String title) {
		super(id, title);
	}

	public Subject(int id, String title, String teacher, String room) {
		super(id, title);
		this.teacher = teacher;
		this.room = room;
	}

	/** A new subject, not yet saved on the server. */
	public Subject(String title, String teacher, String room) {
		this(-1, title, teacher, room);
	}

	public String getTeacher() {
		return teacher;
	}

	public String getRoom() {
		return room;
	}

	public boolean isStub() {
		return stub;
	}

	public void setStub(boolean stub) {
		this.stub = stub;
	}

	public boolean haveAnyChanges(String title, String teacher, String room) {
		return !equal(this.title, title) || !equal(this.teacher, teacher) || !equal(this.room, room);
	}

	public void update(String title, String teacher, String room) {
		this.title = title;
		this.teacher = teacher;
		this.room = room;
	}

	public void update(Subject other) {
		update(other.title, other.teacher, other.room);
	}

	/** The body of the subjects POST; a new subject goes without an id. */
	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		try {
			if (id > 0) {
				obj.put("id", id);
			}
			obj.put("title", title);
			obj.put("teacher", teacher);
			obj.put("room", room);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	private static boolean equal(String a, String b) {
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(teacher);
		dest.writeString(room);
		dest.writeInt(stub ? 1 : 0);
	}

	public Subject(Parcel in) {
		super(in);
		teacher = in.readString();
		room = in.readString();
		stub = in.readInt() == 1;
	}

	@Override
	public String toString() {
		return "Subject [id=" + id + ", title=" + title + ", teacher=" + teacher + ", room=" + room + ", stub=" + stub + "]";
	}

	public static final Parcelable.Creator<Subject> CREATOR = new Parcelable.Creator<Subject>() {
		@Override
		public Subject createFromParcel(Parcel in) {
			return new Subject(in);
		}

		@Override
		public Subject[] newArray(int size) {
			return new Subject[size];
		}
	};
}
