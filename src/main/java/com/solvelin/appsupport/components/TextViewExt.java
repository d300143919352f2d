package com.solvelin.appsupport.components;

import android.content.Context;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The text view of the Ext widgets (the text of ListItem).
 */
public class TextViewExt
		extends AppCompatTextView
{
	public TextViewExt(Context context, AttributeSet attrs, int defStyleAttr)
	{
		// defStyleAttr is passed on unchanged; this is the only constructor.
		super(context, attrs, defStyleAttr);
	}
}
