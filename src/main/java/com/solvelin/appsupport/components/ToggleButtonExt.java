/*
 * A ToggleButton that reads an optional tint colour from the ButtonExt styleable and runs a tint
 * check on each compound drawable. Every constructor funnels into _init. The constructors that
 * take an AttributeSet then also pass those attributes to AttributesResolver.setActualText.
 */
package com.solvelin.appsupport.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.AttributesResolver;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.WH;

public class ToggleButtonExt
		extends ToggleButton
{
	/**
	 * 0 means no explicit tint, so _getTintColor falls back to the theme's drawableTint. A tint
	 * given as exactly 0 is treated the same as no tint.
	 */
	protected int attrTintColor = 0;

	public ToggleButtonExt(Context context)
	{
		super(context);
		_init(context, null, 0);
	}

	public ToggleButtonExt(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_init(context, attrs, 0);
		AttributesResolver.setActualText(context,attrs, this);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ToggleButtonExt(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		_init(context, attrs, defStyleAttr);
		AttributesResolver.setActualText(context, attrs, this);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ToggleButtonExt(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		_init(context, attrs, defStyleAttr);
		AttributesResolver.setActualText(context, attrs, this);
	}

	protected void _init(Context context, AttributeSet attrs, int defStyleAttr)
	{
		TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.ButtonExt, defStyleAttr, R.style.Widget_ButtonExt);
		try
		{
			if (a.hasValue(R.styleable.ButtonExt_tint))
				attrTintColor = a.getColor(R.styleable.ButtonExt_tint, 0);

			_applyTinting(context, attrs, defStyleAttr);
		}
		catch (Throwable e)
		{
			// Any failure while reading attributes or tinting is printed and swallowed so
			// construction still completes. The finally block still recycles the TypedArray.
			e.printStackTrace();
		}
		finally
		{
			a.recycle();
		}

		WH.setToolTipListener(this, attrs);
	}

	public void _applyTinting(Context context, AttributeSet attrs, int defStyleAttr)
	{
		int tintColor = _getTintColor();
		// This array lists the attributes in the same left, top, right, bottom order that
		// getCompoundDrawables returns, so attrs_[i] names the slot of drawables[i]. For example,
		// i = 2 is checked against drawableRight.
		final int[] attrs_ = new int[] {
				android.R.attr.drawableLeft,
				android.R.attr.drawableTop,
				android.R.attr.drawableRight,
				android.R.attr.drawableBottom,
		};
		Drawable[] drawables = getCompoundDrawables();
		for (int i = 0; i < drawables.length; i++)
		{
			Drawable d = drawables[i];
			if (d != null)
			{
				// An explicit tint makes every non-null drawable tintable. Without one, the DH
				// check for that slot's attribute and Widget_ButtonExt decides.
				boolean isTintable = attrTintColor != 0 || DH.isDrawableTintable(
						context, attrs, defStyleAttr, R.style.Widget_ButtonExt, attrs_[i]);
				if (isTintable)
					drawables[i] = DH.tintDrawable(d, tintColor);
			}
		}
	}

	protected int _getTintColor()
	{
		return attrTintColor != 0 ? attrTintColor :
				AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTint);
	}
}
