package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * The activities' top toolbar, holding their menu.
 */
public class MenuToolbar extends Toolbar {
	public MenuToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A dark toolbar gets white title, subtitle and overflow icon; a light one gets dark ones.
	 */
	public void setIsDarkToolbar(boolean isDarkToolbar) {
		int color = isDarkToolbar ? Color.WHITE : 0xDE000000;
		setTitleTextColor(color);
		// One colour serves title, subtitle and overflow icon, so all three always match.
		setSubtitleTextColor(color);
		Drawable overflowIcon = getOverflowIcon();
		if(overflowIcon != null) {
			// mutate() keeps the tint on this toolbar's icon instead of every drawable sharing its
			// state.
			overflowIcon = overflowIcon.mutate();
			overflowIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			setOverflowIcon(overflowIcon);
		}
	}
}
