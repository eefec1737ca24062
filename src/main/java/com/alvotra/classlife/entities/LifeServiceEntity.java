/*
 * Wraps a named service notification with a sender, receiver, chat id, user data string and access
 * mask. Each isX predicate compares name with one fixed string. getType folds three diary names
 * into notification types and treats everything else as a game notification.
 */
package com.alvotra.classlife.entities;

public class LifeServiceEntity {

	/**
	 * These fields are package-private, so code outside this package goes through the accessors.
	 */
	String name, sender, userIdData, receiver, chatId;
	int accessMask;
	
	public LifeServiceEntity(String name, String sender, String userIdData,
			int accessMask, String receiver, String chatId) {
		super();
		this.name = name;
		this.sender = sender;
		this.userIdData = userIdData;
		this.accessMask = accessMask;
		this.receiver = receiver;
		this.chatId = chatId;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getUserIdData() {
		return userIdData;
	}

	public void setUserIdData(String userIdData) {
		this.userIdData = userIdData;
	}

	public int getAccessMask() {
		return accessMask;
	}

	public void setAccessMask(int accessMask) {
		this.accessMask = accessMask;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	@Override
	public String toString() {
		return "LifeServiceEntity [name=" + name + ", sender=" + sender + ", userIdData=" + userIdData + ", receiver=" + receiver + ", chatId=" + chatId + ", accessMask=" + accessMask + "]";
	}
	
	/**
	 * Calling equals on the literal makes every predicate return false instead of throwing when
	 * name is null.
	 */
	public boolean isBoardEvent(){
		return "boardUpdated".equals(name); 
	}
		
	public boolean isLeaveKlass(){
		return "leaveKlass".equals(name); 
	}
	
	public boolean isKickUser(){
		return "kickUser".equals(name); 
	}
	
	public boolean isChangeMaster(){
		return "changeMaster".equals(name); 
	}
	
	public boolean isAccessMaskUpdated(){
		return "accessMaskUpdated".equals(name); 
	}
	
	public boolean isDiaryUpdated(){
		return "diaryUpdated".equals(name); 
	}
	
	public boolean isDiaryTaskUpdated(){
		return "diaryTaskUpdated".equals(name); 
	}
	
	public boolean isDiarySolutionUpdated(){
		return "diarySolutionUpdated".equals(name); 
	}
	
	public boolean isUserUpdated(){
		return "userUpdated".equals(name); 
	}
	
	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	/**
	 * Checks diaryUpdated, then diaryTaskUpdated, then diarySolutionUpdated; for example, a name
	 * of "typing", "kickUser" or null falls through to GAME.
	 */
	public NotifTypes getType(){
		return  
			isDiaryUpdated() ? NotifTypes.DIARY
			: isDiaryTaskUpdated() ? NotifTypes.DIARY_DZ
			: isDiarySolutionUpdated() ? NotifTypes.DIARY_GDZ
			: NotifTypes.GAME;
	}
	
	/**
	 * typing and concurrentLogin have their own predicates but no type of their own in getType.
	 */
	public boolean isTyping(){
		return "typing".equals(name);
	}
	
	public boolean isAnotherLogin(){
		return "concurrentLogin".equals(name);
	}
}
