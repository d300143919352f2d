/*
 * Image button that tints its source drawable during construction. The tint attribute gives an
 * explicit color. Otherwise the image gets the theme's drawableTint only if DH reports the src
 * attribute tintable. Layout editor previews skip all of this.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.TypedArray;
import androidx.appcompat.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.AttributesResolver;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.WH;

/**
 * Custom ImageButton which adds :
 * <ul>
 * <li>tint</li>
 * </ul>
 */
public class ImageButtonExt
		extends AppCompatImageButton
{
	/**
	 * 0 means no explicit tint was read from attributes.
	 */
	int attrTintColor = 0;

	// Constructors

	public ImageButtonExt(Context context)
	{
		this(context, null);
	}

	public ImageButtonExt(Context context, AttributeSet attrs)
	{
		this(context, attrs, R.attr.buttonExtStyle);
	}

	public ImageButtonExt(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		_readExtAttributes(context, attrs, defStyle);
	}

	// Attributes

	private void _readExtAttributes(Context context, AttributeSet attrs, int defStyleAttr)
	{
		if (isInEditMode())
			return;

		// Widget_ImageButtonExt supplies defaults when the buttonExtStyle theme attribute resolves
		// to no style.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageButtonExt, defStyleAttr, R.style.Widget_ImageButtonExt);
		try
		{
			if (a.hasValue(R.styleable.ImageButtonExt_tint))
				attrTintColor = a.getColor(R.styleable.ImageButtonExt_tint, 0);
			_applyTinting(context, attrs, defStyleAttr);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			a.recycle();
		}

		WH.setToolTipListener(this, attrs);
	}

	public void _applyTinting(Context context, AttributeSet attrs, int defStyleAttr)
	{
		if (getDrawable() == null)
			return;

		boolean applyTint = attrTintColor != 0 ||
				DH.isDrawableTintable(context, attrs, defStyleAttr, R.style.Widget_ImageButtonExt,
						android.R.attr.src);
		if (!applyTint)
			return;

		// Same rule as the tint check: with attrTintColor 0 and a tintable src, the color comes
		// from the theme's drawableTint.
		int tintResolved = attrTintColor != 0 ?
				attrTintColor :
				AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTint);
		setImageDrawable(DH.tintDrawable(getDrawable(), tintResolved));
	}
}
