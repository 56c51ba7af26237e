/*
 * An immutable menu-style entry holding an id, a title, an optional icon and a selected flag.
 * Every constructor assigns the id, so the -1 initializer is always overwritten. The shorter
 * constructors pass a null icon and, where omitted, false.
 */
package com.valtalix;

import android.graphics.drawable.Drawable;

public class Item {
	private int id = -1;
	private String title;
	private Drawable icon;
	private boolean selected;

	public Item(int id, String title) {
		this(id, title, null, false);
	}

	public Item(int id, String title, boolean selected) {
		this(id, title, null, selected);
	}

	public Item(int id, String title, Drawable icon, boolean selected) {
		this.id = id;
		this.title = title;
		this.icon = icon;
		this.selected = selected;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public int getId() {
		return id;
	}

	public boolean isSelected() {
		return selected;
	}

}
