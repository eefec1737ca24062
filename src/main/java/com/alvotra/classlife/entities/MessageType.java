/*
 * Kind of chat or game event; MessageEvent uses OUTGOING, NOTIFICATION and INCOMING defaults.
 */
package com.alvotra.classlife.entities;

public enum MessageType {
	INCOMING, OUTGOING, NOTIFICATION, TYPING, INV_RECEIVE, INV_DECLINED, 
	INV_ACCEPTED, INV_CANCELED, INV_YOU_ACCEPTED, INV_YOU_DECLINED, INV_YOU_CANCELED, 
	GAME_FINISHED
}
