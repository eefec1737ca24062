/*
 * Plain value holder for a daily bonus: day number, coins for that day, the user's coin total
 * stored as userCoins, and a day name that the three-argument constructor leaves null.
 */
package com.alvotra.classlife.entities;

public class Bonus {
	public int dayNumber;
	public int coins;
	public int userCoins;
	public String dayName;
	
	public Bonus(int dayNumber, int coins, int totalCoins) {
		this.dayNumber = dayNumber;
		this.coins = coins;
		this.userCoins = totalCoins;
	}
	
	public Bonus(int dayNumber, int coins, int totalCoins, String dayName) {
		this.dayNumber = dayNumber;
		this.coins = coins;
		this.userCoins = totalCoins;
		this.dayName = dayName;
	}

	@Override public String toString() {
		return "Bonus [dayNumber=" + dayNumber + ", coins=" + coins + ", userCoins="
				+ userCoins + ", dayName=" + dayName + "]";
	}
}
