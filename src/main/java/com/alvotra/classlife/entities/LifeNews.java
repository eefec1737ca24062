/*
 * Holds one news entry with an id, title, content and numeric created_at; the constructor sets all
 * four, while itemType stays MIDDLE unless changed.
 */
package com.alvotra.classlife.entities;

public class LifeNews {
	public int id = -1;
	public String title = null;
	public String content = null;
	public long created_at = -1;
	public ListItemTypes itemType = ListItemTypes.MIDDLE;

	public LifeNews(int id, String title, String content, long created_at) {
		super();
		this.id = id;
		this.title = title;
		this.content = content;
		this.created_at = created_at;
	}

	@Override
	public String toString() {
		return "LifeNews [id=" + id + ", title=" + title + ", content=" + content + ", created_at=" + created_at + ", itemType=" + itemType + "]";
	}

	

}
