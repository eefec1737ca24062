/*
 * Lists game lifecycle states; Hangman parcels these by ordinal position.
 */
package com.alvotra.classlife.entities;

public enum GameStatus {
	
	PENDING,
	STARTED,
	FINISHED;
	
}
