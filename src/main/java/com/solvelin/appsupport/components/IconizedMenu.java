/*
 * Popup menu built on AppCompat's MenuBuilder and MenuPopupHelper, with icons forced visible. The
 * instance is the callback for both the menu and the popup presenter. Item selections go to the
 * item-click listener, menu closes go to the dismiss listener, and submenus open in a new popup on
 * the same anchor view. Items come from inflate() or from getMenu().
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.SubMenuBuilder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class IconizedMenu
        implements MenuBuilder.Callback, MenuPresenter.Callback
{

    private MenuBuilder mMenu;
    private MenuPopupHelper mPopup;
    private View mAnchor;

    private Context mContext;

    public IconizedMenu(Context context, View anchor)
    {
        mContext = context;
        mMenu = new MenuBuilder(context);
        mMenu.setCallback(this);
        mAnchor = anchor;
        mPopup = new MenuPopupHelper(context, mMenu, anchor);
        mPopup.setPresenterCallback(this);
        mPopup.setForceShowIcon(true);
    }

    public Menu getMenu()
    {
        return mMenu;
    }

    public MenuInflater getMenuInflater()
    {
        // A fresh SupportMenuInflater is created on each call.
        return new SupportMenuInflater(mContext);
    }

    public void inflate(int menuRes)
    {
        getMenuInflater().inflate(menuRes, mMenu);
    }

    public void show()
    {
        mPopup.show();
    }

    public void dismiss()
    {
        mPopup.dismiss();
    }

    // listeners

    private MenuItem.OnMenuItemClickListener mMenuItemClickListener;
    private OnDismissListener mDismissListener;

    public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener menuItemClickListener)
    {
        mMenuItemClickListener = menuItemClickListener;
    }

    public void setOnDismissListener(OnDismissListener dismissListener)
    {
        mDismissListener = dismissListener;
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item)
    {
        // Without a listener the selection returns false, reporting the item as unhandled.
        return mMenuItemClickListener != null ? mMenuItemClickListener.onMenuItemClick(item) : false;
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu)
    {
    }

    @Override
    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing)
    {
        // The dismiss listener runs on every close the presenter reports, whatever
        // allMenusAreClosing is.
        if (mDismissListener != null)
        {
            mDismissListener.onDismiss(this);
        }
    }


    @Override
    public boolean onOpenSubMenu(MenuBuilder subMenu)
    {
        // A null submenu returns false; one with no visible items is reported handled but nothing
        // is shown.
        if (subMenu == null)
        {
            return false;
        }

        if (!subMenu.hasVisibleItems())
        {
            return true;
        }

        // The submenu popup gets no presenter callback and no forced icons, unlike the main popup.
        new MenuPopupHelper(mContext, subMenu, mAnchor)
                .show();

        return true;
    }

    public void onCloseSubMenu(SubMenuBuilder menu) { }

    public interface OnDismissListener
    {
        void onDismiss(IconizedMenu popupMenu);
    }
}
