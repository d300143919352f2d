package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Reads widget attributes through the context's resources, so text resources come out as the
 * activity's resources give them (with the user's translations).
 */
public class AttributesResolver
{
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	/**
	 * Sets again the texts given by resource in the layout (android:text, and android:textOn /
	 * android:textOff for a ToggleButton), read through context.getResources().
	 */
	public static void setActualText(Context context, AttributeSet attrs, TextView view)
	{
		// With no attributes, as for a view created in code, there is nothing to set.
		if (attrs == null)
			return;
		if (view instanceof ToggleButton)
		{
			ToggleButton toggle = (ToggleButton) view;
			int onRes = attrs.getAttributeResourceValue(ANDROID_NS, "textOn", 0);
			int offRes = attrs.getAttributeResourceValue(ANDROID_NS, "textOff", 0);
			// A resource value of 0 means the text is literal or absent, and it stays as inflated.
			if (onRes != 0)
				toggle.setTextOn(context.getResources().getText(onRes));
			if (offRes != 0)
				toggle.setTextOff(context.getResources().getText(offRes));
			// shows the current state's text
			toggle.setChecked(toggle.isChecked());
		}
		// This runs after setChecked, which replaces the text, so android:text wins when both are
		// set.
		int textRes = attrs.getAttributeResourceValue(ANDROID_NS, "text", 0);
		if (textRes != 0)
			view.setText(context.getResources().getText(textRes));
	}

	public static String getString(Context context, TypedArray a, int index)
	{
		int resId = a.getResourceId(index, 0);
		// A literal value is returned as written, and null when the attribute is missing.
		return resId != 0 ? context.getResources().getString(resId) : a.getString(index);
	}

	// As BaseActivity._resolveAttrColor: 0 when attrRes is 0 or has no colour in the theme.
	public static int resolveAttrColor(Context context, int attrRes)
	{
		int resolvedColor = 0;
		if (attrRes != 0)
		{
			// The TypedArray must be recycled after use.
			TypedArray attrs = context.obtainStyledAttributes(new int[]{attrRes});
			resolvedColor = attrs.getColor(0, 0);
			attrs.recycle();
		}
		return resolvedColor;
	}
}
