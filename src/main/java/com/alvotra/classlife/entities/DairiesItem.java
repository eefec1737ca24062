/*
 * Holds one day of the diary: a date, its list of DairyItem rows and some day-level settings.
 * toJson, toTaskJson and toSubjectsJson each walk items in order, ask every row for its own JSON,
 * and return null if org.json throws. compareTo orders days by date. The Parcelable pair writes
 * fields in one order and the Parcel constructor reads them back in that same order.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvotra.classlife.util.HLog;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DairiesItem implements Comparable<DairiesItem>, Parcelable{
	private Date dairyDate;
	private ArrayList<DairyItem> items;//subjects

	public int parityEnabled = 0;
	public String parity = "odd";
	public boolean isTableHeader;
	public int zeroLesson = 0;
	public int showIfEmpty = 0;

	public DairiesItem(){}

	public DairiesItem(Date dairyDate, ArrayList<DairyItem> items) {
		this.dairyDate = dairyDate;
		this.items = items;
	}
	public Date getDairyDate() {
		return dairyDate;
	}
	public void setDairyDate(Date dairyDate) {
		this.dairyDate = dairyDate;
	}
	public ArrayList<DairyItem> getItems() {
		return items;
	}
	public void setItems(ArrayList<DairyItem> items) {
		this.items = items;
	}

	@Override
	public String toString() {
		return "DairiesItem [dairyDate=" + dairyDate + ", items=" + items
				+ ", parityEnabled=" + parityEnabled + ", parity=" + parity
				+ ", isTableHeader=" + isTableHeader + ", zeroLesson="
				+ zeroLesson + ", showIfEmpty=" + showIfEmpty + "]";
	}

	public JSONArray toJson(){
		try {
			JSONArray array = new JSONArray();
			// items must be non-null here, and index i in the array matches the row's position in
			// the list.
			for (int i = 0; i < items.size(); i++) {					
				array.put(i, items.get(i).toJson());
			}
			return array;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public JSONObject toSubjectsJson(){
		try {
			JSONObject object = new JSONObject();
			object.put("zeroLesson", zeroLesson);
			object.put("showIfEmpty", showIfEmpty);

			JSONArray jArr = new JSONArray();
			for (int i = 0; i < items.size(); i++) {					
				JSONObject subJS = items.get(i).toSubjectJson();
				// An object with no keys has null names(), so rows whose toSubjectJson added
				// nothing are dropped rather than sent as {}. Both subjects being null is one such
				// case.
				if (subJS.names() != null) {
					jArr.put(subJS);
				}
			}
			HLog.w("subjects : ", "--->  "+jArr);
			object.put("subjects", jArr);
			return object;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public JSONArray toTaskJson(String userDispName){
		try {
			JSONArray array = new JSONArray();
			for (int i = 0; i < items.size(); i++) {					
				array.put(i, items.get(i).toTasksJson(userDispName));
			}
			return array;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int compareTo(DairiesItem another) {
		// Both dates must be non-null. Earlier dates sort first, so sorting a list of days puts
		// them in calendar order.
		return dairyDate.compareTo(another.dairyDate);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// dairyDate must be non-null because getTime is called on it. isTableHeader is not
		// written, so a copy read back from the parcel has it false.
		dest.writeLong(dairyDate.getTime());
		dest.writeInt(this.parityEnabled);
		dest.writeInt(this.zeroLesson);
		dest.writeInt(this.showIfEmpty);
		dest.writeString(this.parity);
		dest.writeTypedList(this.items);
	}

	protected DairiesItem(Parcel in) {
		this.dairyDate = new Date(in.readLong());
		this.parityEnabled = in.readInt();
		this.zeroLesson = in.readInt();
		this.showIfEmpty = in.readInt();
		this.parity = in.readString();
		this.items = in.createTypedArrayList(DairyItem.CREATOR);
	}

	public static final Parcelable.Creator<DairiesItem> CREATOR = new Parcelable.Creator<DairiesItem>() {
		public DairiesItem createFromParcel(Parcel source) {
			return new DairiesItem(source);
		}

		public DairiesItem[] newArray(int size) {
			return new DairiesItem[size];
		}
	};
}
