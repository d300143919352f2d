/*
 * Image view that tints its drawable with an explicit tint attribute or, failing that, the theme's
 * drawableTint. The XML source is tinted once during construction, only when a tint was set or DH
 * reports src tintable. setImageResource passes each resource id through DH.getTintedDrawable with
 * the current tint color. A view whose XML id is action_mode_close_button takes
 * drawableTintMenuAction instead.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.AttributesResolver;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.WH;

/**
 * Custom ImageView that change its drawable for tinting.
 */
public class ImageViewExt
		extends AppCompatImageView
{
	/**
	 * Explicit tint; 0 falls back to the theme's drawableTint.
	 */
	int attrTintColor = 0;

	// Constructors

	public ImageViewExt(Context context)
	{
		this(context, null);
	}

	/**
	 * Needed for creating it from xml
	 */
	public ImageViewExt(Context context, AttributeSet attrs)
	{
		// Passes 0 as defStyle, so no default style applies to the ext attributes.
		this(context, attrs, 0);
	}

	public ImageViewExt(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		_readExtAttributes(context, attrs, defStyle);
	}

	@Override
	public void setImageResource(int resId)
	{
		// Skips super.setImageResource and hands the superclass a drawable from
		// DH.getTintedDrawable, with the tint color resolved at call time.
		super.setImageDrawable(_getDrawable(resId));
	}

	// Initialisations

	private void _readExtAttributes(Context context, AttributeSet attrs, int defStyleAttr)
	{
		if (isInEditMode())
			return;

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageViewExt, defStyleAttr, 0);

		try
		{
			if (a.hasValue(R.styleable.ImageViewExt_tint))
				attrTintColor = a.getColor(R.styleable.ImageViewExt_tint, 0);
			// the action mode close button uses the menu action tint, also for its source image
			if (AH.getAttributeSetResourceId(context, attrs, android.R.attr.id, 0) == R.id.action_mode_close_button)
				attrTintColor = AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTintMenuAction);
			// Runs after the id check, so the close button's menu action color counts as an
			// explicit tint.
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

	// Drawables

	public void _applyTinting(Context context, AttributeSet attrs, int defStyleAttr)
	{
		if (getDrawable() == null)
			return;
		boolean applyTint = attrTintColor != 0 ||
				DH.isDrawableTintable(context, attrs, defStyleAttr, 0, android.R.attr.src);
		if (!applyTint)
			return;
		int tintResolved = attrTintColor != 0 ?
				attrTintColor :
				AttributesResolver.resolveAttrColor(getContext(), R.attr.drawableTint);
		setImageDrawable(DH.tintDrawable(getDrawable(), tintResolved));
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
