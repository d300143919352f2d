package com.zalvotec.appchooser;

import android.content.Intent;

import java.util.Set;

/**
 * One intent filter of an integrated app: the action, category and MIME type it takes.
 */
public class IFilter
{
	public String action;
	public String category;
	public String mimeType;

	public IFilter(String action, String category, String mimeType)
	{
		this.action = action;
		this.category = category;
		this.mimeType = mimeType;
	}

	/**
	 * Like Android's own matching: same action, every category of the intent is the filter's one,
	 * and MIME types match where either side may have a "*" type or subtype.
	 */
	public boolean matches(Intent intent)
	{
		if(!action.equals(intent.getAction()))
			return false;
		Set<String> categories = intent.getCategories();
		// No categories passes. Any category other than this filter's one fails, so a filter takes
		// at most one category.
		if(categories != null)
			for(String c : categories)
				if(!c.equals(category))
					return false;
		String type = intent.getType();
		if(type == null)
			return false;
		String[] a = type.split("/");
		String[] b = mimeType.split("/");
		return a.length == 2 && b.length == 2 && _partMatches(a[0], b[0]) && _partMatches(a[1], b[1]);
	}

	private static boolean _partMatches(String a, String b)
	{
		return a.equals("*") || b.equals("*") || a.equalsIgnoreCase(b);
	}
}
