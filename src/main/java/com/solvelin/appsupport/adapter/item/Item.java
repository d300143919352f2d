/*
 * Holds a list entry's display name and its enabled and selected flags; it is Serializable, and it
 * can refill those fields from a Parcel.
 */
package com.solvelin.appsupport.adapter.item;

import android.os.Parcel;

import java.io.Serializable;

/**
 * A list item: display name, enabled and selected flags.
 */
public class Item implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public boolean enabled = true;
	public boolean selected;

	public Item() {}

	public Item(String text, boolean enabled) {
		this.name = text;
		this.enabled = enabled;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * The parcel must hold the name, then enabled, then selected; each flag is one byte, and any
	 * nonzero byte counts as true.
	 */
	protected void readFromParcel(Parcel in) {
		name = in.readString();
		enabled = in.readByte() != 0;
		selected = in.readByte() != 0;
	}
}
