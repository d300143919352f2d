/*
 * Describes a font by name plus either a preloaded normal typeface or an asset file path, and
 * builds a Typeface on request. A cached normal typeface is returned first. Otherwise asset fonts
 * load through Typefaces.get, and device fonts are created from the family name and style.
 */
package com.solvelin.appsupport.components.helper;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvotec.helpers.Str;

public class FontInfo
{
	protected AssetManager am;
	protected String name;
	/** Path to the asset font file; empty for device fonts */
	protected String filepath;
	protected boolean isDeviceFont = false;
	protected Typeface typefaceNormal = null;

	public FontInfo(@NonNull AssetManager am, @NonNull String name, @NonNull Typeface typefaceNormal, boolean isDeviceFont)
	{
		this.am = am;
		this.name = name;
		this.typefaceNormal = typefaceNormal;
		this.isDeviceFont = isDeviceFont;
	}

	public FontInfo(@NonNull AssetManager am, @NonNull String name, @NonNull String filepath)
	{
		this.am = am;
		this.name = name;
		this.filepath = filepath;
		// An empty path marks a device font, so tryGetTypeface creates it by name instead of
		// loading an asset.
		this.isDeviceFont = Str.isEmpty(filepath);
	}

	@Nullable
	public Typeface tryGetTypeface()
	{
		return tryGetTypeface(Typeface.NORMAL);
	}

	@Nullable
	public Typeface tryGetTypeface(int style)
	{
		if (style == Typeface.NORMAL && typefaceNormal != null)
			return typefaceNormal;

		Typeface typeface = null;
		if (!isDeviceFont)
		{
			try
			{
				typeface = Typefaces.get(am, filepath);
			}
			catch (RuntimeException e)
			{
				// A load failure is printed, and the method returns null instead of throwing.
				e.printStackTrace();
			}
		}
		else
		{
			typeface = Typeface.create(name, style);
		}
		return typeface;
	}

	@NonNull
	public String getName() { return name; }

	public boolean isDeviceFont()
	{
		return isDeviceFont;
	}
}
