/*
 * Describes an event by an Events constant, a module name and a string payload, and can be
 * parceled. Static factories build module-only events, the isX methods test the module by exact
 * string match, and eModule turns an event into a key. The event is parceled by ordinal, so the
 * order of the Events constants must match between writer and reader.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseEvent implements Parcelable {
	public Events event;
	public String module;
	public String data;
	public BaseEvent() {}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The ordinal written here is read back by indexing Events.values() in the Parcel
		// constructor.
		dest.writeInt(event.ordinal());
		dest.writeString(module);
		dest.writeString(data);
	}
	
	public BaseEvent(Parcel in) {
		this.event = Events.values()[in.readInt()];
		this.module = in.readString();
		this.data = in.readString();
    }
	
	/**
	 * STATUS events all share the key "status". Others combine module and event name, e.g. module
	 * HM with event X gives "HM:X".
	 */
	public String eModule() {
		return isSTATUS()? "status" : String.format("%s:%s", module, event.name());
	}
	
	public static final Parcelable.Creator<BaseEvent> CREATOR = new Parcelable.Creator<BaseEvent>() {
        @Override
		public BaseEvent createFromParcel(Parcel in) {
            return new BaseEvent(in);
        }

        @Override
		public BaseEvent[] newArray(int size) {
            return new BaseEvent[size];
        }
    };
    
    public BaseEvent(String mod) {
		module = mod;
	}
    
	public BaseEvent(Events e, String mod, String d) {
		event = e;
		module = mod;
		data = d;
	}
	
	public boolean isHM() {		
		return module != null && module.equals(HM);
	}
	
	public boolean isTTT() {
		return module != null && module.equals(TTT);
	}
	
	public boolean isCOUNTERS() {
		return module != null && module.equals(COUNTERS);
	}
	
	public boolean isSTATUS() {
		return module != null && module.equals(STATUS); 
	}
	
	public boolean isCHAT() {
		return module != null && module.equals(CHAT); 
	}
	
	/**
	 * Events from these factories carry only the module; event and data stay null until set.
	 */
	public static BaseEvent HM() {
		return new BaseEvent(HM);
	}
	
	public static BaseEvent TTT() {
		return new BaseEvent(TTT);
	}
	
	public static BaseEvent COUNTERS() {
		return new BaseEvent(COUNTERS);
	}
	
	public static BaseEvent STATUS() {
		return new BaseEvent(STATUS);
	}
	
	public static BaseEvent CHAT() {
		return new BaseEvent(CHAT);
	}
	
	@Override public String toString() {
		return "BaseEvent [event=" + event + ", module=" + module + ", data=" + data
				+ "]";
	}
	

	public static final String HM = "HM";
	public static final String TTT = "TTT";
	public static final String COUNTERS = "COUNTERS";
	/**
	 * Lowercase, unlike the other module names, and the isX checks use case-sensitive equals.
	 */
	public static final String STATUS = "status";
	public static final String CHAT = "CHAT";

}
