/*
 * Holds a code point with integer row and coll positions, plus a readable toString.
 */
package com.alvotra.classlife.entities;

public class Letter {
	
	public int codePoint = 0;
	public int row = 0;
	public int coll = 0;
	
	public Letter(int codePoint, int row, int coll){
		
		this.codePoint = codePoint;
		this.row = row;
		this.coll = coll;
	}

	@Override
	public String toString() {
		return "Letter [codePoint=" + codePoint + ", row=" + row + ", coll=" + coll + "]";
	}

}
