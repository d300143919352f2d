package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.solvelin.appsupport.components.ButtonExt;
import com.solvelin.appsupport.components.ImageButtonExt;
import com.solvelin.appsupport.components.ImageViewExt;
import com.solvelin.appsupport.components.ToggleButtonExt;
import com.zalvotec.debug.D;

import java.lang.reflect.Field;

/**
 * Makes an inflater create the library's *Ext widgets for the plain Button, ImageButton, ImageView
 * and ToggleButton tags of every layout it inflates, the platform's and libraries' layouts too.
 */
public class WidgetMapper
{
	private static final LayoutInflater.Factory2 factory = new LayoutInflater.Factory2()
	{
		@Override
		public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
		{
			// parent is ignored, so the four tags are mapped at any depth.
			return onCreateView(name, context, attrs);
		}

		@Override
		public View onCreateView(String name, Context context, AttributeSet attrs)
		{
			switch (name)
			{
				case "Button":
					return new ButtonExt(context, attrs);
				case "ImageButton":
					return new ImageButtonExt(context, attrs);
				case "ImageView":
					return new ImageViewExt(context, attrs);
				case "ToggleButton":
					return new ToggleButtonExt(context, attrs);
				default:
					// Returning null lets the next factory, or the inflater itself, create the
					// view.
					return null;
			}
		}
	};

	/**
	 * The mapping goes in front of the factory already set (AppCompat's), which still creates every
	 * other view.
	 */
	public static void mapViewsGlobally(LayoutInflater inflater)
	{
		try
		{
			if (inflater.getFactory() != null)
			{
				// a factory can be set once; clearing the flag lets setFactory2 merge both
				Field factorySet = LayoutInflater.class.getDeclaredField("mFactorySet");
				factorySet.setAccessible(true);
				factorySet.setBoolean(inflater, false);
			}
			// This throws if a factory was already set and the flag could not be cleared.
			inflater.setFactory2(factory);
		}
		catch (Throwable t)
		{
			// A failure is only logged, and layouts then inflate the plain widgets.
			D.e("WidgetMapper.mapViewsGlobally(): " + t);
		}
	}
}
