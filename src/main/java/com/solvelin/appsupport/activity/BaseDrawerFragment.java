package com.solvelin.appsupport.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.solvelin.appsupport.R;

/**
 * Navigation drawer: its panel goes into the activity's R.id.drawer_layout (a DrawerLayout) as the
 * start drawer. The items settings, more apps and rate hand their ids to
 * {@link BaseActivity#onDrawerItemSelected(int)}.
 *
 * @param <T> the host activity type, for subclasses
 */
public class BaseDrawerFragment<T> extends Fragment {
	/** Set once the user has closed the drawer; until then it opens on app start. */
	static final String PREF_DRAWER_LEARNED = "navigation_drawer_learned";
	/**
	 * Each id must exist in R.layout.fragment_drawer, or setOnClickListener throws on null in
	 * onCreateView.
	 */
	private static final int[] ITEM_IDS = {R.id.actionSettings, R.id.more_apps, R.id.rating_stars_container};

	protected DrawerLayout drawerLayout;
	protected View drawerView;

	public BaseDrawerFragment() { }

	@Nullable @Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The container must be the DrawerLayout: another type fails this cast, and a null
		// container fails at addDrawerListener.
		drawerLayout = (DrawerLayout) container;
		drawerView = inflater.inflate(R.layout.fragment_drawer, container, false);

		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The drawer is closed before the host handles the id.
				closeDrawer();
				((BaseActivity<?, ?, ?>) getActivity()).onDrawerItemSelected(v.getId());
			}
		};
		for(int id : ITEM_IDS)
			drawerView.findViewById(id).setOnClickListener(itemClickListener);

		drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override public void onDrawerClosed(View view) {
				// Any close counts, whether by the user or through closeDrawer, and it marks the
				// drawer as learned.
				PreferenceManager.getDefaultSharedPreferences(view.getContext()).edit().putBoolean(PREF_DRAWER_LEARNED, true).apply();
			}
		});
		return drawerView;
	}

	public void openDrawer() {
		drawerLayout.openDrawer(drawerView);
	}

	public void closeDrawer() {
		drawerLayout.closeDrawer(drawerView);
	}

	public boolean isDrawerOpen() { return drawerLayout.isDrawerOpen(drawerView); }

	/** The drawer shows itself on start until the user has closed it once. */
	public boolean canOpenDrawerOnAppStart() {
		// getActivity() must be non-null, so call this only while the fragment is attached.
		return !PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_DRAWER_LEARNED, false);
	}
}
