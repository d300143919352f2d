package com.solvelin.appsupport.helper;

import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

/**
 * Widget helpers.
 */
public class WH {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	// A view given a content description in its layout shows it as a toast on long press.
	public static void setToolTipListener(View view, AttributeSet attrs) {
		// Only a contentDescription set in the layout XML counts; views without attrs get no
		// listener.
		if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "contentDescription") == null)
			return;
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The description is read at press time; returning true consumes the long press.
				Toast.makeText(v.getContext(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}
}
