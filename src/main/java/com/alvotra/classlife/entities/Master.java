/*
 * A user profile that can be built from a JSON object, from explicit values, from another Master
 * or from a Parcel. writeToParcel and the Parcel constructor share one fixed field order, but only
 * part of the fields travel. Fields such as isStub, accessMask, schoolId, klass, the game totals
 * and the VK and selection flags come back at their field defaults. update and the copy
 * constructor each copy a different subset of fields. accessMask holds two independent permission
 * bits, which the set, remove and check methods pick through selectFlag.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Master implements Parcelable {
	
	public String id;
	public String name;
	public String photo;
	public String gender = null;
	public boolean isStub;
	public boolean isOnline;
	public int newMessagesCount;
	public int newGamesCount;
	public String classId;
	public int schoolId;
	public int accessMask;
	public boolean isElder;
	public long birthday;
	public String email;
	public String phone1;
	public String phone2;
	public String skype;
	public int followers = 0;
	public int following = 0;
	public int gdzPhoto = 0;
	/**
	 * These three flags go through a Parcel as ints, 1 for true and 0 for false.
	 */
	public boolean isMate = false;
	public boolean isFollowing = false;
	public boolean isFollower = false;
	public ClassEntity klass = null;
	public int itemPos;
	public int selfPos;
	public boolean grandSendInvite;
	public boolean vkCanPrivateMessage;
	public boolean vkCanPublishWallPost;
	public boolean checked;
	public boolean canChecked = true;
	public int totalGames;
	public int totalWins;
	public int percentage;
	public int searchKeyInd = 0;
	
	public long lastOnline = 0L;
	
	public Master() {
		
	}
	
	/**
	 * Only isStub is set; id, classId, name and photo are null and all counters stay 0.
	 */
	public Master(boolean isStub) {
		this.isStub = isStub;
		this.id = null;
		classId = null;
		name = null;
		photo = null;
	}
	
	/**
	 * Same as the stub constructor but keeps the given uid as id, so a stub can still carry an
	 * identity.
	 */
	public Master(boolean isStub, String uid) {
		this.isStub = isStub;
		this.id = uid;
		classId = null;
		name = null;
		photo = null;
	}
	
	/**
	 * optString gives an empty string for a missing key, so a sparse object yields "" fields. A
	 * null object leaves id, classId, name, photo and gender null. All other fields stay at their
	 * defaults.
	 */
	public Master(JSONObject master) {
		if (master != null) {
			this.id = master.optString("id");
			this.classId = master.optString("klass_id");
			this.name = master.optString("displayName");
			this.photo = master.optString("photo");
			this.gender = master.optString("gender");
		} else {
			id = null;
			classId = null;
			name = null;
			photo = null;
		}
	}
	
	/**
	 * newGamesCount is forced to 0 and accessMask is left 0; the seven-argument form below sets
	 * both.
	 */
	public Master(String id, String class_id, String displayName, String photo, int newMsgsCount) {
		this.id = id;
		this.classId = class_id;
		this.name = displayName;
		this.photo = photo;
		this.newMessagesCount = newMsgsCount;
		this.newGamesCount = 0;
	}
	
	public Master(String id, String class_id, String displayName, String photo, int newMsgsCount, int newGamesCount, int mask) {
		this.id = id;
		this.classId = class_id;
		this.name = displayName;
		this.photo = photo;
		this.newMessagesCount = newMsgsCount;
		this.newGamesCount = newGamesCount;
		this.accessMask = mask;
	}
	
	/**
	 * "" + vkId gives the decimal string, e.g. 123 becomes "123"; classId stays null.
	 */
	public Master(int vkId, String displayName, String photo, boolean vkCanPrivateMessage, boolean vkCanPublishWallPost) {
		super();
		this.id = "" + vkId;
		this.name = displayName;
		this.photo = photo;
		this.vkCanPrivateMessage = vkCanPrivateMessage;
		this.vkCanPublishWallPost = vkCanPublishWallPost;
	}
	
	/**
	 * Copies identity, gender, status, counters and list positions but not accessMask or contact
	 * details. update, by contrast, copies accessMask but not gender or positions.
	 */
	public Master(Master master) {
		this.id = master.id;
		this.classId = master.classId;
		this.name = master.name;
		this.photo = master.photo;
		this.gender = master.gender;
		this.isStub = master.isStub;
		this.isOnline = master.isOnline;
		this.newMessagesCount = master.newMessagesCount;
		this.newGamesCount = master.newGamesCount;
		this.itemPos = master.itemPos;
		this.selfPos = master.selfPos;
	}
	
	/**
	 * Must read in exactly the order writeToParcel writes; a mismatch shifts every later field.
	 */
	public Master(Parcel in) {
	    id = in.readString();
	    classId = in.readString();
	    name = in.readString();
	    photo = in.readString();
	    gender = in.readString();
	    newMessagesCount = in.readInt();
	    newGamesCount = in.readInt();
	    // The array length must match what was written, here one element holding isOnline.
	    boolean[] ar = new boolean[1];
	    in.readBooleanArray(ar);
	    isOnline = ar[0];
	    itemPos = in.readInt();
	    selfPos = in.readInt();
	    birthday = in.readLong();
	    email = in.readString();
	    phone1 = in.readString();
	    phone2 = in.readString();
	    skype = in.readString();
	    followers = in.readInt();
	    following = in.readInt();
	    gdzPhoto = in.readInt();
	    // Any stored value other than 1 reads as false.
	    isMate = (in.readInt() == 1);
	    isFollowing = (in.readInt() == 1);
	    isFollower = (in.readInt() == 1);
    }
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getDisplayName() {
		return name;
	}
	
	public String getPhoto() {
		return photo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(classId);
		dest.writeString(name);
		dest.writeString(photo);
		dest.writeString(gender);
		dest.writeInt(newMessagesCount);
		dest.writeInt(newGamesCount);
		// isOnline is wrapped in a one-element array, which the Parcel constructor unwraps the
		// same way.
		boolean[] ar = new boolean[1];
		ar[0] = isOnline;
		dest.writeBooleanArray(ar);
		dest.writeInt(itemPos);
		dest.writeInt(selfPos);
		dest.writeLong(birthday);
		dest.writeString(email);
		dest.writeString(phone1);
		dest.writeString(phone2);
		dest.writeString(skype);
		dest.writeInt(followers);
		dest.writeInt(following);
		dest.writeInt(gdzPhoto);
		dest.writeInt((isMate) ? 1 : 0);
		dest.writeInt((isFollowing) ? 1 : 0);
		dest.writeInt((isFollower) ? 1 : 0);
	}
	
	public static final Parcelable.Creator<Master> CREATOR = new Parcelable.Creator<Master>() {
        @Override
        public Master createFromParcel(Parcel source) {
            return new Master(source);
        }

        @Override
        public Master[] newArray(int size) {
            return new Master[size];
        }
    };

	public boolean isOnLine() {
		return isOnline;
	}

	public void setOnLine(boolean is_online) {
		this.isOnline = is_online;
	}

	public int getNewMessagesCount() {
		return newMessagesCount;
	}

	public void setNewMessagesCount(int newMessagesCount) {
		this.newMessagesCount = newMessagesCount;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public int getItemPos() {
		return itemPos;
	}

	public void setItemPos(int myPosition) {
		this.itemPos = myPosition;
	}
	
	public int getSelfPos() {
		return selfPos;
	}

	public void setSelfPos(int opponentPosition) {
		this.selfPos = opponentPosition;
	}
	
	public void setPositions(int itemPos, int selfPos) {
		this.itemPos = itemPos;
		this.selfPos = selfPos;
	}
	
	public boolean isGrandSendInvite() {
		return grandSendInvite;
	}

	public void setGrandSendInvite(boolean grandSendInvite) {
		this.grandSendInvite = grandSendInvite;
	}
	
	public int getTotalGames() {
		return totalGames;
	}

	public void setTotalGames(int totalGames) {
		this.totalGames = totalGames;
	}

	public int getTotalWins() {
		return totalWins;
	}

	public void setTotalWins(int totalWins) {
		this.totalWins = totalWins;
	}

	public int getPercentage() {
		return percentage;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}
	
	/**
	 * Overwrites nine fields from m, including accessMask, and leaves gender, positions and
	 * contact details untouched; m must be non-null.
	 */
	public void update(Master m) {
		id = m.getId();
		classId = m.getClassId();
		name = m.name;
		photo = m.photo;
		isStub = m.isStub;
		isOnline = m.isOnline;
		newMessagesCount = m.newMessagesCount;
		newGamesCount = m.newGamesCount;
		accessMask = m.accessMask;
	}
	
	/**
	 * Refreshes only the online flag, leaving counters and identity as they are.
	 */
	public void updateStatus(Master m) {
		isOnline = m.isOnline;
	}

	public int getAccessMask() {
		return accessMask;
	}

	public void setAccessMask(int accessMask) {
		this.accessMask = accessMask;
	}
	
	/**
	 * ORs the chosen bit in. For example, a mask of 0 with true becomes 4, and then false makes it
	 * 6. The bits are separate, so setting one never clears the other.
	 */
	public void setAccessToFlag(boolean toBoard) {
		int flag = selectFlag(toBoard);
		accessMask |= flag;
		setAccessMask(accessMask);
	}
	
	/**
	 * Clears only the chosen bit: a mask of 6 with true becomes 2, and the other bit stays set.
	 */
	public void removeAccessFromFlag(boolean fromBoard) {
		int flag = selectFlag(fromBoard);
		accessMask &= ~flag;
		setAccessMask(accessMask);
	}
	
	/**
	 * With a mask of 2, the board check (bit 4) gives false and the other check (bit 2) gives
	 * true.
	 */
	public boolean checkAccessToFlag(boolean toBoard) {
		int flag = selectFlag(toBoard);
		return (accessMask & flag) != 0;
	}
	
	// Bit 4 for the board, bit 2 otherwise
	private int selectFlag(boolean isBoard) {
		int flag = 2;
		if (isBoard)
			flag = 4;
		return flag;
	}

	@Override
	public String toString() {
		return "Master [id=" + id + ", name=" + name + ", photo=" + photo
				+ ", gender=" + gender + ", isStub=" + isStub + ", isOnline="
				+ isOnline + ", newMessagesCount=" + newMessagesCount
				+ ", newGamesCount=" + newGamesCount + ", scoolId="
				+ schoolId + ", classId=" + classId + ", accessMask="
				+ accessMask + ", isElder=" + isElder + ", birthday="
				+ birthday + ", email=" + email + ", phone1=" + phone1
				+ ", phone2=" + phone2 + ", skype=" + skype + ", followers="
				+ followers + ", following=" + following + ", gdzPhoto="
				+ gdzPhoto + ", isMate=" + isMate + ", isFollowing="
				+ isFollowing + ", isFollower=" + isFollower + ", klass="
				+ klass + ", itemPos=" + itemPos + ", selfPos=" + selfPos
				+ ", grandSendInvite=" + grandSendInvite
				+ ", vkCanPrivateMessage=" + vkCanPrivateMessage
				+ ", vkCanPublishWallPost=" + vkCanPublishWallPost
				+ ", checked=" + checked + ", canChecked=" + canChecked
				+ ", totalGames=" + totalGames + ", totalWins=" + totalWins
				+ ", percentage=" + percentage + ", searchKeyInd="
				+ searchKeyInd + ", lastOnline=" + lastOnline + "]";
	}
	
	/**
	 * A shorter form with only identity, game statistics and online state.
	 */
	public String toGameString() {
		return "Master [id=" + id + ", , displayName=" + name + ", photo=" + photo + 
				", totalGames=" + totalGames + ", totalWins=" + totalWins + 
				", percentage=" + percentage + ", isOnLine=" + isOnline +"]";
	}
}
