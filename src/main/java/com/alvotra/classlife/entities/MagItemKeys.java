/*
 * Three plain keys, hangmanHint, hangmanCategory and coins, with no extra data.
 */
package com.alvotra.classlife.entities;

public enum MagItemKeys {
	
	hangmanHint,
	
	hangmanCategory,
	
	coins

}
