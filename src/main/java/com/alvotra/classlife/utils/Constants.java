package com.alvotra.classlife.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Constants {
	/** The realtime channel: one JSON object a line, {"event":NAME,"data":PAYLOAD}, over TCP. */
	public static final String SOCKET_HOST = "realtime.app.example";
	public static final int SOCKET_PORT = 5280;

	/** Dates of media and files as the server writes them. */
	public static final SimpleDateFormat APP_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/** A day, to compare two dates by their day. */
	public static final SimpleDateFormat APP_DATE_SHORT_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
}
