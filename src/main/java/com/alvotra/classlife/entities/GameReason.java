/*
 * Lists the ways a game can end; Hangman maps them to result texts.
 */
package com.alvotra.classlife.entities;

public enum GameReason {
	
	NONE,
	CANCELED,
	COMPLETED,
	DROPPED,
	TIMEDOUT,
	DECLINED,
	FAILED;

}
