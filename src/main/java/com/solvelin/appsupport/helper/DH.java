package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.helper.AttributesResolver;

/**
 * Drawable helpers: tinting and the submenu mark.
 */
public class DH {
	public static Drawable getDrawableTintedMenuAction(BaseActivity activity, int drawableRes) {
		return activity.getDrawableTintedMenuAction(drawableRes);
	}

	// null for resId 0
	public static Drawable getTintedDrawable(Context context, int resId, int color) {
		if (resId == 0)
			return null;
		return tintDrawable(ContextCompat.getDrawable(context, resId), color);
	}

	// Paints the drawable in the colour; a null drawable gives null.
	public static Drawable tintDrawable(Drawable drawable, int color) {
		if (drawable == null)
			return null;
		// mutate() keeps the tint off other users of the drawable; SRC_IN keeps its shape and
		// replaces its colours.
		drawable = drawable.mutate();
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return drawable;
	}

	// Material icons "ic_<name>_black_<size>dp" are one-colour, so they take a tint.
	public static boolean isDrawableNameTintable(String entryName) {
		// A name test only: "ic_search_black_24dp" is tintable, "logo_black" is not.
		return entryName.startsWith("ic_") && entryName.contains("_black");
	}

	// Whether the drawable given by drawableAttr (in the attributes or the style) is tintable by name.
	public static boolean isDrawableTintable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int drawableAttr) {
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{drawableAttr}, defStyleAttr, defStyleRes);
		int resId = a.getResourceId(0, 0);
		a.recycle();
		// An unset attribute gives 0, which counts as not tintable.
		return resId != 0 && isDrawableNameTintable(context.getResources().getResourceEntryName(resId));
	}

	// The icon with a small triangle in its bottom-right corner, in the colour of tintAttr.
	public static Drawable getSubmenuDrawable(Context context, Drawable icon, int tintAttr) {
		if (icon == null)
			return null;
		Path path = new Path();
		// A right triangle in a 1x1 box (top-right, bottom-right, bottom-left), scaled to whatever
		// bounds it gets.
		path.moveTo(1, 0);
		path.lineTo(1, 1);
		path.lineTo(0, 1);
		path.close();
		ShapeDrawable mark = new ShapeDrawable(new PathShape(path, 1, 1));
		mark.getPaint().setColor(AttributesResolver.resolveAttrColor(context, tintAttr));
		int w = icon.getIntrinsicWidth();
		int h = icon.getIntrinsicHeight();
		LayerDrawable layers = new LayerDrawable(new Drawable[]{icon, mark});
		// The mark fills the bottom-right quarter: for a 24x24 icon it is inset 18 from left and
		// top, so it spans 6x6.
		layers.setLayerInset(1, w * 3 / 4, h * 3 / 4, 0, 0);
		return layers;
	}
}
