/*
 * Binds a fragment to a typed host activity and application, inflates a layout chosen by
 * subclasses, and fills the activity's shared toolbar menu. onAttach stores the host, onCreateView
 * calls createView (which must set fragRootLayout) and then builds the menu, and onActivityCreated
 * registers the root view for drops. Subclasses mark setup done through onInitFinished;
 * onDestroyView clears that flag. onDetach drops the host reference, so later callers must go
 * through isFinishing or getAttachedActivity.
 */
package com.solvelin.appsupport.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.Toolbar;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;
import com.samsung.spensdk.multiwindow_applistener.SMultiWindowDropListener;

/**
 * The casts to APP and ACT are unchecked; at run time only the bounds BaseApplication and
 * ContentBaseActivity are checked.
 */
public class BaseContentFragment<APP extends BaseApplication, ACT extends ContentBaseActivity<?, ?, ?, ?>> extends
        Fragment implements BaseFragmentInterface {

    /**
     * Lets callers tell a call made while no activity is attached apart from other runtime
     * failures.
     */
    public static class ActivityDetachedRuntimeException extends RuntimeException {
    }


    /**
     * Set in onAttach and nulled in onDetach; inflateMenu, isFinishing and handleProcessError test
     * it for null to detect detachment.
     */
    public ACT activity;
    public APP app;
    @Deprecated
    public Context ct;
    /**
     * Must be non-null once createView returns, otherwise onCreateView and onActivityCreated throw
     * an Error.
     */
    protected ViewGroup fragRootLayout;
    public Toolbar menuToolbar;
    protected LinearLayout adHolder;
    public ActionModeCompat actionModeCompat;
    /**
     * Set in onDestroy and never reset, so isFinishing stays true afterwards.
     */
    public boolean exiting = false;
    public Menu menu;

    protected SMultiWindowDropListener dl;

    protected boolean initialised = false;
    /**
     * Unlike initialised, this is never cleared, so the first-time hook runs once per fragment
     * instance even when the view is recreated.
     */
    protected boolean initialisedFirstTime = false;

    protected boolean tabsHaveIcons = true;

    // L1
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a ContentBaseActivity fails here with ClassCastException.
        this.activity = (ACT) activity;
        this.app = (APP) activity.getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework will also call onCreateOptionsMenu, in addition to the direct call made in
        // onCreateView.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The activity's toolbar must already exist when this view is created, because its menu is
        // used below.
        menuToolbar = activity.menuToolbar;
        ct = activity;

        actionModeCompat = new ActionModeCompat(activity);

        createView(inflater, container);

        if (fragRootLayout == null)
            throw new Error("fragRootLayout was not set");

        // Populates the activity's toolbar menu directly at view creation, in addition to the
        // framework's own options-menu callback. The shared toolbar menu is emptied first, so a
        // view created again does not add its items twice.
        menuToolbar.getMenu().clear();
        onCreateOptionsMenu(menuToolbar.getMenu(), activity.getMenuInflater());

        return fragRootLayout;
    }

    // L2
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        if (fragRootLayout == null)
            throw new Error("fragRootLayout was not set");

        super.onActivityCreated(savedInstanceState);

        registerForDrop(fragRootLayout);
    }

    /**
     * For example, the first call sets both flags; after onDestroyView and a second call, only
     * initialised is set again.
     */
    protected void onInitFinished() {
        this.initialised = true;
        if (!initialisedFirstTime)
            onInitFinishedFirstTime();
    }

    protected void onInitFinishedFirstTime() {
        this.initialisedFirstTime = true;
    }

    // L3
    @Override
    public void onStart() {
        super.onStart();
    }

    // L4
    @Override
    public void onResume() {
        super.onResume();
    }

    protected void createView(LayoutInflater inflater, ViewGroup container) {
        int lid = getFragmentLayoutId();
        // Passing false leaves attaching to the container to the caller of onCreateView, which
        // receives this view.
        fragRootLayout = (ViewGroup) inflater.inflate(lid, container, false);
        if (fragRootLayout == null)
            throw new Error();
        adHolder = (LinearLayout) fragRootLayout.findViewById(R.id.adHolder);
        // The ad holder is optional in the layout; "banner".equals also treats a null ad type as
        // hidden.
        if (adHolder != null)
            adHolder.setVisibility("banner".equals(activity.app.settAdType) ? View.VISIBLE : View.GONE);
    }

    /**
     * Subclasses override this to supply their own layout.
     */
    public int getFragmentLayoutId() {
        return R.layout.fragment_basic_tab;
    }

    @Override
    public boolean isInitialised() {
        return initialised;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu == null)
            throw new Error("invalid menu=" + menu);
        super.onCreateOptionsMenu(menu, inflater);
        // Stored so that inflateMenu adds items to the menu from whichever call came last.
        this.menu = menu;
        inflateMenu();
    }

    // inflate menu with R.menu.menu_main
    protected void inflateMenu() {
        if (activity == null) // fragment not added to activitys
            return;
        activity.getMenuInflater().inflate(R.menu.menu_main, menu);

        // inflat settings menu
        MenuItem mitSettings = menu.findItem(R.id.actionSettings);
        // Returning false from the listener does not consume the click, so the menu's normal item
        // handling still runs.
        if (mitSettings != null)
            mitSettings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    activity.openSettings();
                    return false;
                }
            });
    }

    // P1
    @Override
    public void onPause() {
        super.onPause();
    }

    // P2
    @Override
    public void onDestroy() {
        exiting = true;

        super.onDestroy();
    }

    // P3
    @Override
    public void onDestroyView() {
        // Subclasses must call onInitFinished again after the view is recreated.
        initialised = false;

        super.onDestroyView();
    }

    // P4
    @Override
    public void onDetach() {
        // After this, getAttachedActivity throws and isFinishing returns true.
        activity = null;
        actionModeCompat = null;
        super.onDetach();
    }

    public boolean isFinishing() {
        return activity == null || activity.isFinishing() || exiting;
    }

    /**
     * Dereferences activity directly, so it must only be called while the fragment is attached.
     */
    protected void updateAd() {
        activity.adManager.updateBannerAdWithIAPCheck();
    }

    @Override
    public void onDrawerItemSelected(int id) {

    }

    /**
     * A long press starts a drag carrying two items, a plain-text label and a URI, on API levels
     * that support drag and drop.
     */
    protected void registerForDrag(View view) {
        // enable Drag Action
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @SuppressLint("NewApi")
                @Override
                public boolean onLongClick(View v) {

                    ClipData.Item clipItem = new ClipData.Item("Drag & Drop");
                    ClipData dragdataPlainText = new ClipData(activity
                            .getLocalClassName(), new String[]{
                            ClipDescription.MIMETYPE_TEXT_PLAIN,
                            ClipDescription.MIMETYPE_TEXT_URILIST}, clipItem);
                    ClipData.Item uriItem = new ClipData.Item(
                            Uri.parse("http://www.samsung.net/"));
                    dragdataPlainText.addItem(uriItem);

                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder();
                    // The result of startDrag becomes the long-click result, so the press counts
                    // as consumed only when the drag actually started.
                    return v.startDrag(dragdataPlainText, shadowBuilder, null,
                            0);
                }
            });
        else
            D.w("registerForDrag not suported");
    }

    @SuppressLint("NewApi")
    protected void registerForDrop(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dl = new SMultiWindowDropListener() {

                @SuppressLint("NewApi")
                @Override
                public void onDrop(DragEvent event) {

                    ClipData clipData = event.getClipData();
                    // Only the first clip item is read, and only its URI; a drop whose first item
                    // holds text without a URI does nothing.
                    if (clipData != null && clipData.getItemCount() > 0) {
                        Uri uri = clipData.getItemAt(0).getUri();
                        if (uri != null) {
                            onDropDraggedText(uri.toString());
                        }
                    }
                }
            };
            view.setOnDragListener(dl);
        } else
            D.w("registerForDrop not suported");
    }

    /**
     * Default hook that subclasses override to handle the dropped URI string.
     */
    protected void onDropDraggedText(String text) {
        D.msg("Dropped: " + text);
    }

    public void handleProcessError(Throwable t) {
        // Errors reported after detachment are dropped silently, since there is no activity to
        // pass to AH.msg.
        if (activity == null) // detached
            return;
        t.printStackTrace();
        // show msg
        String msg = t.getMessage();
        // An exception with a null, empty or literal "null" message falls back to its class name,
        // e.g. new IllegalStateException() gives "Error: IllegalStateException".
        if (msg == null || msg.length() == 0 || msg.equals("null"))
            msg = t.getClass().getSimpleName();
        AH.msg(activity, "Error: " + msg);
    }

    @NonNull
    public ACT getAttachedActivity() {
        // Unlike reading the activity field, this never returns null.
        if (this.activity == null)
            throw new ActivityDetachedRuntimeException();
        return this.activity;
    }

}
