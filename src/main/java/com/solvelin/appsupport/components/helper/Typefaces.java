/*
 * Caches each Typeface by its asset path, so a font file is loaded from the assets once and later
 * calls get the same instance.
 */
package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces loaded from the assets, each created once.
 */
public class Typefaces
{
	private static final HashMap<String, Typeface> cache = new HashMap<>();

	public static Typeface get(Context context, String path)
	{
		return get(context.getAssets(), path);
	}

	public static Typeface get(AssetManager assets, String path)
	{
		// Locking the cache makes the lookup and the insert one step, so two threads asking for
		// the same path create only one Typeface.
		synchronized (cache)
		{
			Typeface typeface = cache.get(path);
			if (typeface == null)
			{
				typeface = Typeface.createFromAsset(assets, path);
				cache.put(path, typeface);
			}
			return typeface;
		}
	}
}
