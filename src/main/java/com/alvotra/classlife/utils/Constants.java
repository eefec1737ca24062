package com.alvotra.classlife.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Constants {
	/** Dates of media and files as the server writes them. */
	public static final SimpleDateFormat APP_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/** A day, to compare two dates by their day. */
	public static final SimpleDateFormat APP_DATE_SHORT_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
}
