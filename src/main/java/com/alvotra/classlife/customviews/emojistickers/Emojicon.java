/*
 * Holds one emoji as the text that draws it; only the three static factories create one, since the
 * constructor is private.
 */
package com.alvotra.classlife.customviews.emojistickers;

/**
 * One emoji, kept as the text that shows it.
 */
public class Emojicon {
	private final String emoji;

	private Emojicon(String emoji) {
		this.emoji = emoji;
	}

	/**
	 * Code points above U+FFFF become a two-char surrogate pair.
	 */
	public static Emojicon fromCodePoint(int codePoint) {
		return new Emojicon(new String(Character.toChars(codePoint)));
	}

	public static Emojicon fromChar(char ch) {
		return new Emojicon(Character.toString(ch));
	}

	public static Emojicon fromChars(String chars) {
		return new Emojicon(chars);
	}

	public String getEmoji() {
		return emoji;
	}
}
