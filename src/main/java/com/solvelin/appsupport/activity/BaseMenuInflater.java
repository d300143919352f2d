package com.solvelin.appsupport.activity;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Menu inflater that lets a {@link MenuIconFactory} make each item's icon from the icon resource
 * the menu XML names, knowing whether the item shows in the action bar or in a dropdown.
 */
public class BaseMenuInflater extends MenuInflater {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final Context context;
	private MenuIconFactory iconCreator;

	public interface MenuIconFactory {
		@Nullable Drawable getMenuIcon(@NonNull MenuItem item, boolean actionBar, @DrawableRes int iconRes);
	}

	public BaseMenuInflater(Context context) {
		super(context);
		this.context = context;
	}

	public void setIconCreator(MenuIconFactory iconCreator) { this.iconCreator = iconCreator; }

	@Override
	public void inflate(int menuRes, Menu menu) {
		// The platform inflates first, so findItem can locate each item before its icon is
		// replaced.
		super.inflate(menuRes, menu);
		if(iconCreator != null) applyIcons(menuRes, menu);
	}

	/**
	 * Reads the items' icons from the menu XML: top-level items asking for an action button
	 * (showAsAction ifRoom or always) count as action bar items, the others as dropdown items.
	 */
	private void applyIcons(int menuRes, Menu menu) {
		// A menu resource is compiled XML, which getLayout opens as a parser.
		XmlResourceParser parser = context.getResources().getLayout(menuRes);
		try {
			int menuDepth = 0;
			for(int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				// Depth 1 is the root menu; items inside a submenu are at depth 2 or more.
				if(type == XmlPullParser.START_TAG && "menu".equals(parser.getName())) menuDepth++;
				else if(type == XmlPullParser.END_TAG && "menu".equals(parser.getName())) menuDepth--;
				else if(type == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
					int id = parser.getAttributeResourceValue(ANDROID_NS, "id", 0);
					int iconRes = parser.getAttributeResourceValue(ANDROID_NS, "icon", 0);
					int showAsAction = parser.getAttributeIntValue(ANDROID_NS, "showAsAction", MenuItem.SHOW_AS_ACTION_NEVER);
					// Items without an id, or missing from the menu, keep their XML icon.
					MenuItem item = id != 0 ? menu.findItem(id) : null;
					if(item == null) continue;
					boolean actionBar = menuDepth == 1 &&
							(showAsAction & (MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_ALWAYS)) != 0;
					Drawable icon = iconCreator.getMenuIcon(item, actionBar, iconRes);
					// A null icon leaves the XML icon in place.
					if(icon != null) item.setIcon(icon);
				}
			}
		}
		catch(XmlPullParserException | IOException e) {
			// Parser failures surface as the unchecked InflateException.
			throw new InflateException("Error reading menu icons", e);
		}
		finally {
			// This runs on every path, including after an exception.
			parser.close();
		}
	}
}
