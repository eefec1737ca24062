/*
 * Models one row of the diary: a lesson slot with up to two subjects, and for each one a text
 * task, three image lists, and a last-update time and author, plus flags the list view reads. Most
 * paired methods take a number n and pick the first set when n is 1 and the second set otherwise.
 * DairiesItem calls toJson, toSubjectJson and toTasksJson on each row. toTasksJson builds one
 * object per task holding its text, image ids, update time in seconds and author. The image-list
 * getters create empty lists on first use, while the JSON, delete and parcel code read the raw
 * fields, where null still means no list.
 */
package com.alvotra.classlife.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DairyItem implements Parcelable{
	private int sectionNum;//номер раздела

	private String orderNum;//текстовый номер урока ("1","1/2","2",...,"6/7")

	private Subject subject1;
	private Subject subject2;
	
	private String task1;//TODO rename to dz1
	private String task2;//TODO rename to dz2

	/**
	 * setSubject2 sets this to true once a non-stub second subject arrives. Only setMultiple sets
	 * it back to false.
	 */
	private boolean multiple;
	//view
	private int viewType;
	private boolean isStub;
	private boolean isHeader;//when the day of dairyitem changes
	private boolean isBottom;
	
	private boolean haveDz1;
	private boolean haveGdz1;

	private boolean haveDz2;
	private boolean haveGdz2;

	private TimeTable time;
	/**
	 * Read only by toSubjectJson, where it leaves out the empty-string entries for stub subjects.
	 */
	public boolean noLearningDay = false;
	
	public ArrayList<ImageItem> task1Images;
	public ArrayList<ImageItem> task1GdzLinks;
	public ArrayList<ImageItem> task1Sols;//Solutions
	
	/**
	 * Seconds, with -1 meaning never set. getMatchedDate multiplies by 1000, so an unset value
	 * shows up there as -1000.
	 */
	public long task1_updated_at = -1;
	public long task2_updated_at = -1;
	
	public ArrayList<ImageItem> task2Images;
	public ArrayList<ImageItem> task2GdzLinks;//Exercises
	public ArrayList<ImageItem> task2Sols;//Solutions
	
	/**
	 * null means no author is stored, and taskToJS then sends the name passed to toTasksJson
	 * instead.
	 */
	public String task1_updated_by = null;
	public String task2_updated_by = null;
	
	public DairyItem(){}
	
	public DairyItem(int sectionNum, Subject subject1, String task1, Subject subject2, String task2) {		
		this.sectionNum = sectionNum;
		
		this.subject1 = subject1;
		this.task1 = task1;
		
		this.subject2 = subject2;
		this.task2 = task2;
	}

	public DairyItem(Subject subject1, String task1, Subject subject2, String task2) {		
		this.subject1 = subject1;
		this.task1 = task1;
		
		this.subject2 = subject2;
		this.task2 = task2;
	}
	
	
	/**
	 * Shares the same Subject objects rather than copying them. Only the listed fields are copied,
	 * so image lists, the have flags, time, and the update time and author stay at their defaults;
	 * for example task1_updated_at is -1.
	 */
	public DairyItem(DairyItem item) {
		this.sectionNum = item.sectionNum;
		this.orderNum = item.orderNum;
		this.subject1 = item.subject1;
		this.task1 = item.task1;
		this.subject2 = item.subject2;
		this.task2 = item.task2;
		this.viewType = item.viewType;
		this.multiple = item.multiple;
		this.isStub = item.isStub;
	}

	/**
	 * Builds a placeholder row with new Subject objects and empty task strings, so haveASubjects
	 * returns true for it.
	 */
	public DairyItem(int sectionNum) {
		this.sectionNum = sectionNum;
		subject1 = new Subject();
		task1 = "";
		subject2 = new Subject();
		task2 = "";
		
		isStub = true;
	}

	
	public int getSectionNum() {
		return sectionNum;
	}

	public void setSectionNum(int sectionNum) {
		this.sectionNum = sectionNum;
	}

	public int getViewType() {
		return viewType;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public String getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	public Subject getSubject1() {
		return subject1;
	}

	public void setSubject1(Subject subject1) {
		this.subject1 = subject1;
	}

	public String getTask1() {
		// A stored null is replaced with an empty string on read. Later direct reads of task1 in
		// toJson and taskToJS then see empty text instead of null.
		if (task1 == null) {
			task1 = "";
		}
		return task1;
	}

	public void setTask1(String task1) {
		this.task1 = task1;
	}

	public Subject getSubject2() {
		return subject2;
	}

	public void setSubject2(Subject subject2) {
		this.subject2 = subject2;
		// Only a non-stub subject marks the row multiple; passing null or a stub leaves the flag
		// unchanged.
		if (subject2 != null && !subject2.isStub()) {
			setMultiple(true);
		}
	}

	public String getTask2() {
		if (task2 == null) {
			task2 = "";
		}
		return task2;
	}

	public void setTask2(String task2) {
		this.task2 = task2;
	}
	
	public boolean isStub() {
		return isStub;
	}

	public void setIsStub(boolean isStub) {
		this.isStub = isStub;
	}
	
	//returns true if not empty
	public boolean haveASubjects(){
		// A stub subject counts as present, so rows after clean() or from DairyItem(int) return
		// true. Of the methods here, only clear() makes both subjects null.
		return (subject1 == null && subject2 == null) ? false : true;
	}
	
	/**
	 * Nulling both subjects makes toSubjectJson emit nothing, so DairiesItem.toSubjectsJson skips
	 * this row. Returns this so calls can be chained.
	 */
	public DairyItem clear(){
		this.subject1 = null;
		this.subject2 = null;
		this.task1 = "";
		this.task2 = "";
		return this;
	}
	public void clean(){
		// Unlike clear, this keeps stub Subject objects, so toSubjectJson still writes empty
		// strings for them unless noLearningDay is set.
		this.subject1 = new Subject(); subject1.setStub(true);
		this.subject2 = new Subject(); subject2.setStub(true);
		this.task1 = "";
		this.task2 = "";
	}

	public TimeTable getTime() {
		return time;
	}

	public void setTime(TimeTable time) {
		this.time = time;
	}
	public ArrayList<ImageItem> getTask1Images() {
		// Creates and stores an empty list on first call, so anything added to the returned list
		// stays on this row. The five getters below work the same way.
		if (task1Images == null) {
			task1Images = new ArrayList<ImageItem>();
		}
		return task1Images;
	}
	public ArrayList<ImageItem> getTask1GdzLinks() {
		if (task1GdzLinks == null) {
			task1GdzLinks = new ArrayList<ImageItem>();
		}
		return task1GdzLinks;
	}
	public ArrayList<ImageItem> getTask1Sols() {
		if (task1Sols == null) {
			task1Sols = new ArrayList<ImageItem>();
		}
		return task1Sols;
	}

	public ArrayList<ImageItem> getTask2Images() {
		if (task2Images == null) {
			task2Images = new ArrayList<ImageItem>();
		}
		return task2Images;
	}

	public ArrayList<ImageItem> getTask2GdzLinks() {
		if (task2GdzLinks == null) {
			task2GdzLinks = new ArrayList<ImageItem>();
		}
		return task2GdzLinks;
	}

	public ArrayList<ImageItem> getTask2Sols() {
		if (task2Sols == null) {
			task2Sols = new ArrayList<ImageItem>();
		}
		return task2Sols;
	}

	public boolean existsMatchedTaskImgs(int n){
		// Reads the raw fields without creating lists. Any n other than 1 checks the second task.
		return n == 1 ? task1Images != null && task1Images.size() > 0 : (task2Images != null && task2Images.size() > 0);
	}

	public SparseBooleanArray getMatchedImagesMap(int n){
		ArrayList<ImageItem> imgs = n == 1 ? getTask1Images() : getTask2Images();
		return generateIdsImgsMap(imgs, false);
	}

	public SparseBooleanArray getMatchedGDZLinksMap(int n){
		ArrayList<ImageItem> imgs = n == 1 ? getTask1GdzLinks() : getTask2GdzLinks();
		return generateIdsImgsMap(imgs, true);
	}

	public SparseBooleanArray getMatchedSolsMap(int n){
		ArrayList<ImageItem> imgs = n == 1 ? getTask1Sols() : getTask2Sols();
		return generateIdsImgsMap(imgs, false);
	}

	/**
	 * Maps each id to false, giving callers a set of ids to mark later. Gdz links are keyed by
	 * their exercise id, and other images by their id parsed as an int, which throws
	 * NumberFormatException when the id is not numeric. A repeated id keeps a single entry.
	 */
	public SparseBooleanArray generateIdsImgsMap(ArrayList<ImageItem> imgs, boolean isExercise){
		SparseBooleanArray arr = new SparseBooleanArray();
		for (int i = 0, len = imgs.size(); i < len; i++) {
			if (isExercise) {
				arr.put(imgs.get(i).exercise.id, false);
			}else {
				arr.put(Integer.parseInt(imgs.get(i).getId()), false);
			}
		}
		return arr;
	}
	public boolean isHeader() {
		return isHeader;
	}

	public void setHeader(boolean isHeader) {
		this.isHeader = isHeader;
	}

	public boolean isBottom() {
		return isBottom;
	}

	public void setBottom(boolean isBottom) {
		this.isBottom = isBottom;
	}

	public boolean haveGdzTask(int n){
		return (n == 1) ? haveGdz1 : haveGdz2;
	}

	public boolean haveDzTask(int n){
		return (n == 1) ? haveDz1 : haveDz2;
	}
	
	public void setHaveGdzTask(int n, boolean val){
		if (n == 1) {
			haveGdz1 = val;
		}else{
			haveGdz2 = val;
		}
	}

	public void setHaveDzTask(int n, boolean val){
		if (n == 1) {
			haveDz1 = val;
		}else{
			haveDz2 = val;
		}
	}

	public void setHaveGdz1(boolean haveGdz1) {
		this.haveGdz1 = haveGdz1;
	}

	public void setHaveDz1(boolean haveDz1) {
		this.haveDz1 = haveDz1;
	}

	public void setHaveGdz2(boolean haveGdz2) {
		this.haveGdz2 = haveGdz2;
	}

	public void setHaveDz2(boolean haveDz2) {
		this.haveDz2 = haveDz2;
	}

	@Override
	public String toString() {
		return "DairyItem [subject1=" + subject1 + ", task1=" + task1
				+ ", subject2=" + subject2 + ", task2=" + task2
				+ ", task1_updated_at=" + task1_updated_at
				+ ", task2_updated_at=" + task2_updated_at
				+ ", task1_updated_by=" + task1_updated_by
				+ ", task2_updated_by=" + task2_updated_by + "]";
	}

	public JSONObject toJson(){
		JSONObject obj = new JSONObject();
		try {
			// putOpt skips null values, so a cleared subject or a null task leaves its key out
			// rather than writing null.
			obj.putOpt("subject1", subject1);
			obj.putOpt("subject2", subject2);
			obj.putOpt("task1", task1);
			obj.putOpt("task2", task2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	public JSONObject toTasksJson(String userName){
		JSONObject obj = new JSONObject();
		try {
			obj.put("task1", taskToJS(1, userName));
			obj.put("task2", taskToJS(2, userName));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;		
	}
	private JSONObject taskToJS(int k, String userName){
		JSONObject taskJS = new JSONObject();
		try {
		if (k == 1) {			
			taskJS.put("text", task1);
		}else{
			taskJS.put("text", task2);
		}
		// generateIdsJSA turns a null list into an empty array, so the images, gdzLinks and
		// solutions keys are always written.
		taskJS.putOpt("images", k == 1? generateIdsJSA(task1Images, false) : generateIdsJSA(task2Images, false));
		taskJS.putOpt("gdzLinks", k == 1? generateIdsJSA(task1GdzLinks, true) : generateIdsJSA(task2GdzLinks, true));
		taskJS.putOpt("solutions", k == 1? generateIdsJSA(task1Sols, false) : generateIdsJSA(task2Sols, false));
		// getMatchedDate returns the stored seconds times 1000, so an unset -1 reads as -1000 and
		// the current time is sent instead. A stored 1500 becomes 1500000 and is divided back to
		// 1500.
		if (getMatchedDate(k) == -1000){//if old item
			taskJS.putOpt("updated_at", System.currentTimeMillis()/1000);
		}else{
			taskJS.putOpt("updated_at", getMatchedDate(k)/1000);
		}
		
		// With no stored author, the caller's user name is sent.
		if (getMatchedUpUserName(k) == null){//if old item
			taskJS.putOpt("updated_by", userName);
		}
		else{
			taskJS.putOpt("updated_by", getMatchedUpUserName(k));
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return taskJS;
	}
	
	/**
	 * Uses the same id rules as generateIdsImgsMap, but a null list gives an empty array instead
	 * of being iterated.
	 */
	private JSONArray generateIdsJSA(ArrayList<ImageItem> imgs, boolean isExercise){
		JSONArray idsJSA = new JSONArray();
		if (imgs != null) {
			for (ImageItem item : imgs) {
				if (isExercise) {
					idsJSA.put(item.exercise.id);
				}else{
					idsJSA.put(Integer.parseInt(item.id));
				}
			}
		}
		return idsJSA;
	}

	public JSONObject toSubjectJson(){
		JSONObject obj = new JSONObject();
		try {
			// A real subject is sent as its id in string form. A stub is sent as an empty string,
			// except on a no-learning day, when its key is left out.
			if (subject1 != null && !subject1.isStub()) {
				obj.putOpt("subject1", ""+subject1.getId());
			}		
			else if(subject1 != null && subject1.isStub() && !noLearningDay){
				obj.putOpt("subject1", "");
			}
			if (subject2 != null && !subject2.isStub()) {
				// Keeps subject2 from appearing without subject1: when subject1 is null or a stub,
				// subject1 is sent as "" even on a no-learning day. For example, subject1 null and
				// subject2 with id 7 gives {"subject1":"","subject2":"7"}.
				if(subject1 == null || subject1.isStub())
					obj.putOpt("subject1", "");
				
				obj.putOpt("subject2", ""+subject2.getId());
			}
			else if(subject2 != null && subject2.isStub() && !noLearningDay){
				obj.putOpt("subject2", "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	//===========custom methods

	public String getMatchedTask(int dzNum){
		// Only 2 selects task2 here; any other value, such as 0 or 3, reads task1. setMatchedTask,
		// by contrast, writes task1 only for 1.
		String matchedTaskStr = dzNum == 2 ? task2 : task1; 
		if (matchedTaskStr == null) {
			matchedTaskStr = "";
		}
		return matchedTaskStr;
	}

	public void setMatchedTask(int dzNum, String val){
		if (dzNum == 1) {
			setTask1(val);
		}
		else{
			setTask2(val);
		}
	}

	public long getMatchedDate(int dzNum){
		// Converts stored seconds to milliseconds; an unset -1 becomes -1000.
		return dzNum == 1 ? task1_updated_at*1000 : task2_updated_at*1000;
	}

	/**
	 * The name of whoever last changed task 1 or 2, or null when none is stored.
	 */
	public String getMatchedUpUserName(int dzNum){
		return dzNum == 1 ? task1_updated_by : task2_updated_by;
	}

	public Subject getMatchedSubJect(int dzNum){
		return dzNum == 1 ? subject1 : subject2; 
	}
	public void setMatchedSubJect(int num, Subject newSubj){
		if (num == 1) {
			setSubject1(newSubj);
		}
		else{
			// Goes through setSubject2, so a non-stub second subject also sets multiple.
			setSubject2(newSubj);
		}
	}

	public ArrayList<ImageItem> getMatchedTaskImgs(int n){
		return n == 1 ? getTask1Images() : getTask2Images();
	}

	public void clearMatchedTaskImgs(int n){
		if (n == 1) {
			// Clears the list in place, so a reference taken earlier from getTask1Images also sees
			// it empty.
			getTask1Images().clear();
		}
		else{
			getTask2Images().clear();
		}
	}

	public ArrayList<ImageItem> getMatchedTaskGdzLinks(int n){
		return n == 1 ? getTask1GdzLinks() : getTask2GdzLinks();
	}

	public void clearMatchedTaskGdzLinks(int n){
		if (n == 1) {
			getTask1GdzLinks().clear();
		}
		else{
			getTask2GdzLinks().clear();
		}

	}

	public ArrayList<ImageItem> getMatchedTaskSols(int n){
		return n == 1 ? getTask1Sols() : getTask2Sols();
	}
	public void clearMatchedTaskSols(int n){
		if (n == 1) {
			getTask1Sols().clear();
		}
		else{
			getTask2Sols().clear();
		}
	}

	public boolean deleteImage(ImageItem imageItem, int n){
		// Reads the raw field, so that list must already exist. Every image whose id differs from
		// imageItem's is copied to a new list, so all entries with a matching id are removed.
		ArrayList<ImageItem> imgs = n == 1 ? task1Images : task2Images;
		boolean deleted = false;
		ArrayList<ImageItem> newImgs = new ArrayList<ImageItem>();
		for (int i = 0, len = imgs.size(); i < len; i++) {
			if (!imgs.get(i).id.equals(imageItem.id)) {
				newImgs.add(imgs.get(i));
			}
			else{
				deleted = true;
			}
		}
		// The field is replaced only when something matched. A list reference taken earlier
		// therefore keeps the removed entries after a deletion.
		if (deleted) {
			if (n == 1) {
				task1Images = newImgs;
			}
			else{
				task2Images = newImgs;
			}
		}
		return deleted;
	}

	public boolean deleteSolImage(ImageItem imageItem, int n){
		// Same removal rule as deleteImage, applied to the solution lists.
		ArrayList<ImageItem> imgs = n == 1 ? task1Sols : task2Sols;
		boolean deleted = false;
		ArrayList<ImageItem> newImgs = new ArrayList<ImageItem>();
		for (int i = 0, len = imgs.size(); i < len; i++) {
			if (!imgs.get(i).id.equals(imageItem.id)) {
				newImgs.add(imgs.get(i));
			}
			else{
				deleted = true;
			}
		}
		if (deleted) {
			if (n == 1) {
				task1Sols = newImgs;
			}
			else{
				task2Sols = newImgs;
			}
		}
		return deleted;
	}

	//set default values to have_dz_1, have_gdz_1, ... fields
	public void setDZGDZDefaults() {
		// A task counts as present when it has non-empty text or at least one image. For example,
		// empty task1 text with one entry in task1Images gives haveDz1 true.
		setHaveDz1((task1 != null && !task1.isEmpty()) || (task1Images != null && !task1Images.isEmpty()));
		setHaveDz2((task2 != null && !task2.isEmpty()) || (task2Images != null && !task2Images.isEmpty()));

		// The gdz flags follow the solution and gdz link lists only, not the task text.
		setHaveGdz1((task1Sols != null && task1Sols.size() > 0) || (task1GdzLinks != null && !task1GdzLinks.isEmpty()));
		setHaveGdz2((task2Sols != null && task2Sols.size() > 0) || (task2GdzLinks != null && !task2GdzLinks.isEmpty()));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor read order exactly. A null list is
		// written as -1 and read back as null. noLearningDay is not written, so it returns as
		// false.
		dest.writeInt(this.sectionNum);
		dest.writeString(this.orderNum);
		dest.writeParcelable(this.subject1, 0);
		dest.writeString(this.task1);
		dest.writeParcelable(this.subject2, 0);
		dest.writeString(this.task2);
		dest.writeInt(this.viewType);
		dest.writeByte(multiple ? (byte) 1 : (byte) 0);
		dest.writeByte(isStub ? (byte) 1 : (byte) 0);
		dest.writeByte(isHeader ? (byte) 1 : (byte) 0);
		dest.writeByte(isBottom ? (byte) 1 : (byte) 0);
		dest.writeByte(haveGdz1 ? (byte) 1 : (byte) 0);
		dest.writeByte(haveDz1 ? (byte) 1 : (byte) 0);
		dest.writeByte(haveGdz2 ? (byte) 1 : (byte) 0);
		dest.writeByte(haveDz2 ? (byte) 1 : (byte) 0);
		dest.writeTypedList(this.task1Images);
		dest.writeTypedList(this.task1GdzLinks);
		dest.writeTypedList(this.task1Sols);
		dest.writeTypedList(this.task2Images);
		dest.writeTypedList(this.task2GdzLinks);
		dest.writeTypedList(this.task2Sols);
		dest.writeParcelable(this.time, 0);
		dest.writeLong(this.task1_updated_at);
		dest.writeLong(this.task2_updated_at);
		dest.writeString(this.task1_updated_by);
		dest.writeString(this.task2_updated_by);
	}

	protected DairyItem(Parcel in) {
		this.sectionNum = in.readInt();
		this.orderNum = in.readString();
		// The Subject and TimeTable class loaders let readParcelable rebuild the nested objects;
		// each read must stay in step with writeToParcel.
		this.subject1 = in.readParcelable(Subject.class.getClassLoader());
		this.task1 = in.readString();
		this.subject2 = in.readParcelable(Subject.class.getClassLoader());
		this.task2 = in.readString();
		this.viewType = in.readInt();
		this.multiple = in.readByte() != 0;
		this.isStub = in.readByte() != 0;
		this.isHeader = in.readByte() != 0;
		this.isBottom = in.readByte() != 0;
		this.haveGdz1 = in.readByte() != 0;
		this.haveDz1 = in.readByte() != 0;
		this.haveGdz2 = in.readByte() != 0;
		this.haveDz2 = in.readByte() != 0;
		this.task1Images = in.createTypedArrayList(ImageItem.CREATOR);
		this.task1GdzLinks = in.createTypedArrayList(ImageItem.CREATOR);
		this.task1Sols = in.createTypedArrayList(ImageItem.CREATOR);
		this.task2Images = in.createTypedArrayList(ImageItem.CREATOR);
		this.task2GdzLinks = in.createTypedArrayList(ImageItem.CREATOR);
		this.task2Sols = in.createTypedArrayList(ImageItem.CREATOR);
		this.time = in.readParcelable(TimeTable.class.getClassLoader());
		this.task1_updated_at = in.readLong();
		this.task2_updated_at = in.readLong();
		this.task1_updated_by = in.readString();
		this.task2_updated_by = in.readString();
	}

	public static final Parcelable.Creator<DairyItem> CREATOR = new Parcelable.Creator<DairyItem>() {
		public DairyItem createFromParcel(Parcel source) {
			return new DairyItem(source);
		}

		public DairyItem[] newArray(int size) {
			return new DairyItem[size];
		}
	};
}
