package com.solvelin.appsupport.adapter.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Text and a resource image
 */
public class ThumbItem extends Item {
	private static final long serialVersionUID = 917592839547211339L;

	public @Deprecated int iconAttrId = android.R.drawable.ic_menu_edit;
	public @Deprecated Drawable icon = null;

	public ThumbItem() {}
	public ThumbItem(@Nullable String text, boolean enabled, int iconAttrId) {
		super(text, enabled);
		this.iconAttrId = iconAttrId;
	}
	public ThumbItem(String text, boolean enabled, Drawable icon) {
		super(text, enabled);
		this.icon = icon;
		this.iconAttrId = 0;
	}

	/**
	 *
	 * @return Drawable (deprecated ) or Integer attr resource id
	 */
	public Object getIcon(Context context) {
		// A positive iconAttrId takes precedence over the Drawable; the field defaults to a
		// positive platform id, which the Drawable constructor sets to zero.
		if (iconAttrId > 0) return iconAttrId;
		return icon;
	}


	/**
	 * Field values come from the Parcel through readFromParcel rather than from constructor
	 * arguments.
	 */
	protected ThumbItem(@NonNull Parcel in) {
		readFromParcel(in);
	}
}
