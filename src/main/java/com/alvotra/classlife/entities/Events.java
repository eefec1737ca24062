/*
 * Enumerates the app's event kinds as plain constants; their names, as returned by name() and
 * accepted by valueOf, are the only data they carry, and a small main shows that lookup.
 */
package com.alvotra.classlife.entities;

public enum Events {
	
	auth,
	
	mark,
	message, 
	
	currentUsers,
	
	useHint,
	errorData,
	daily_bonus,
	battleRatingResult,
	service, 
	
	//battle events
	find, 
	start, 
	
	move,
	finish, 
	cancel, 
	decline, 
	invite, 
	accept,
	status,
	
	//set of service events
	connection,
	disconnect,
	check_socket,
	close_socket,
	force_close_socket,
	close_sock_event,
	socket_handshake_error,
	get_last_online_users,
	already_authed,
	set_user_id,
	msg_register_client,
	re_reg_sock_msger,
	unhandled,
	
	battleCharge,
	comment, like,
	
	createGroup, joinGroup, leaveGroup, 
	
	chats, CHAT, 
	info,
	counters,
	resetCounter,
	
	keepAlive,
	hintPrice;
	
	/**
	 * Prints mark, then ordinal 1 because mark is declared second, so inserting constants above it
	 * shifts every later ordinal.
	 */
	public static void main(String[] args) {
		System.out.println(Events.valueOf("mark"));
		System.out.println("Number of order:" + Events.mark.ordinal());
		System.out.println("Name:" + Events.mark.name());
	}
	
}
