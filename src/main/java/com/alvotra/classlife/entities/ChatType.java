/*
 * Kinds of chat; generate upper-cases a name, so "class" gives CLASS.
 */
package com.alvotra.classlife.entities;

import java.util.Locale;

public enum ChatType {
	CLASS, SCHOOL, OPPONENT, CUSTOM, PREDEFINED;

	public static ChatType generate(String name) {
		return ChatType.valueOf(name.toUpperCase(Locale.US));
	}
}
