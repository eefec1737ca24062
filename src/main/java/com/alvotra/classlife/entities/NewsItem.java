/*
 * A plain holder whose public fields are all set through the constructor and read or changed
 * directly; closed is kept as an int, not a boolean.
 */
package com.alvotra.classlife.entities;

/**
 * A news or advertising entry; closed ones open after numViewsRequired views.
 */
public class NewsItem {
	public int id;
	public String title;
	public String description;
	public String closedDescription;
	public int numViews;
	public int numViewsRequired;
	public int closed;

	public NewsItem(int id, String title, String description, String closedDescription, int numViews, int numViewsRequired, int closed) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.closedDescription = closedDescription;
		this.numViews = numViews;
		this.numViewsRequired = numViewsRequired;
		this.closed = closed;
	}
}
