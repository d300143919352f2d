/*
 * Button that applies a font named by the fontName attribute and tints its compound drawables. The
 * constructor reads the ButtonExt styled attributes once, storing the tint attribute in
 * attrTintColor before _applyTinting looks at drawables set from XML. Later
 * setCompoundDrawables...WithIntrinsicBounds calls turn resource ids into drawables through
 * _getDrawable with the same color, and _getTintColor falls back to the theme's drawableTint when
 * no explicit tint was read.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import androidx.appcompat.widget.AppCompatButton;
import android.util.AttributeSet;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.AttributesResolver;
import com.solvelin.appsupport.components.helper.Typefaces;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.WH;
import com.zalvotec.debug.D;

/**
 * Custom Button which adds :
 * <ul>
 * <li>setTypeface(String) - change the font</li>
 * <li>tint</li>
 * </ul>
 */
public class ButtonExt
		extends AppCompatButton
{
	/**
	 * Explicit tint from the tint attribute; 0 means none was given, so the theme's drawableTint
	 * is used instead.
	 */
	protected int attrTintColor = 0;

	// Constructors

	public ButtonExt(Context ctx)
	{
		this(ctx, null);
	}

	public ButtonExt(Context ctx, AttributeSet attrs)
	{
		this(ctx, attrs, R.attr.buttonExtStyle);
	}

	public ButtonExt(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		_readExtAttributes(context, attrs, defStyle);
		AttributesResolver.setActualText(context, attrs, this);
	}

	// Font

	private void _readExtAttributes(Context context, AttributeSet attrs, int defStyleAttr)
	{
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonExt, defStyleAttr, R.style.Widget_ButtonExt);
		try
		{
			try
			{
				if (a.hasValue(R.styleable.ButtonExt_fontName))
				{
					String fontFileName = a.getString(R.styleable.ButtonExt_fontName);

					// Font values ending in .xml or pointing into res/raw are skipped, so only
					// other paths reach Typefaces.
					if (fontFileName != null && !fontFileName.endsWith(".xml") &&
							!fontFileName.contains("res/raw"))
						setTypeface(AttributesResolver.getString(context, a, R.styleable.ButtonExt_fontName));
				}
			}
			catch (IndexOutOfBoundsException ex)
			{
				// ignored
			}

			// Read before _applyTinting so its nonzero check sees an explicit tint.
			if (a.hasValue(R.styleable.ButtonExt_tint))
				attrTintColor = a.getColor(R.styleable.ButtonExt_tint, 0);
			_applyTinting(context, attrs, defStyleAttr);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			// The TypedArray is recycled on every path, including after a caught error.
			a.recycle();
		}

		WH.setToolTipListener(this, attrs);
	}


	public void setTypeface(String typefacePath)
	{
		if (typefacePath != null)
		{
			try
			{
				setTypeface(Typefaces.get(getContext(), typefacePath));
			}
			catch (Exception e)
			{
				D.e("error setting typeface: " + typefacePath);
			}
		}
	}

	// Drawables

	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom)
	{
		// Each resource id becomes a drawable tinted with the current tint color before reaching
		// the superclass.
		super.setCompoundDrawablesWithIntrinsicBounds(
				_getDrawable(left),
				_getDrawable(top),
				_getDrawable(right),
				_getDrawable(bottom)
		);
	}

	@Override
	public void setCompoundDrawablesRelativeWithIntrinsicBounds(int start, int top, int end, int bottom)
	{
		super.setCompoundDrawablesRelativeWithIntrinsicBounds(
				_getDrawable(start),
				_getDrawable(top),
				_getDrawable(end),
				_getDrawable(bottom)
		);
	}

	public void _applyTinting(Context context, AttributeSet attrs, int defStyleAttr)
	{
		int tintResolved = _getTintColor();

		int[] attrsId = new int[]{
				android.R.attr.drawableLeft,
				android.R.attr.drawableTop,
				android.R.attr.drawableRight,
				android.R.attr.drawableBottom
		};

		Drawable[] drawables = getCompoundDrawables();
		for (int i = 0; i < drawables.length; i++)
		{
			if (drawables[i] == null)
				continue;
			// A drawable is tinted when an explicit tint exists or DH reports its attribute
			// tintable; index i picks that attribute from attrsId, in the same left, top, right,
			// bottom order getCompoundDrawables returns.
			boolean applyTint = attrTintColor != 0 ||
					DH.isDrawableTintable(context, attrs, defStyleAttr, R.style.Widget_ButtonExt,
							attrsId[i]);
			if (applyTint)
				drawables[i] = DH.tintDrawable(drawables[i], tintResolved);
		}
	}

	protected Drawable _getDrawable(int resId)
	{
		return DH.getTintedDrawable(getContext(), resId, _getTintColor());
	}

	protected int _getTintColor()
	{
		return attrTintColor != 0 ?
				attrTintColor :
				AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTint);
	}
}
