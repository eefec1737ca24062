package com.alvotra.classlife.utils;

import java.util.regex.Pattern;

/**
 * Checks of what a user types into the sign-in and sign-up forms.
 */
public class Validators {
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
	/** The shortest password accepted. */
	public static final int MIN_PASSWORD_LENGTH = 6;

	public static boolean validEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	public static boolean validPassword(String password) {
		return password != null && password.length() >= MIN_PASSWORD_LENGTH;
	}
}
