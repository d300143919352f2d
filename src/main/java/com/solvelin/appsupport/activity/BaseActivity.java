/*
 * Provides a generic base activity that sets up theme and language settings, a toolbar with an
 * optional navigation drawer, banner and interstitial ads, result callbacks keyed by request code,
 * queued runtime-permission requests and exception reporting for its subclasses. onCreate loads
 * settings before super.onCreate so the theme and locale apply, then builds the layout and
 * toolbar. It then either shows an install-time interstitial, whose opened or finished callback
 * later runs the one-time first-start work, or runs that work at once. The AS state object travels
 * under STATE_KEY through the saved-instance bundle or the reload intent, and it holds the pending
 * result callbacks that onActivityResult dispatches. onStop starts a 30-second timer; its expiry
 * or onDestroy ends the session, and only one of them does so.
 */
package com.solvelin.appsupport.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.AnyThread;
import android.support.annotation.AttrRes;
import android.support.annotation.CallSuper;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.exceptions.BaseActivityUncaughtExceptionHandler;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.components.helper.WidgetMapper;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.dialogs.DialogBugReportFragment;
import com.solvelin.appsupport.dialogs.DialogConfirmBuilder;
import com.solvelin.appsupport.dialogs.DialogFeedbackFragment;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.dialogs.DialogLoading;
import com.solvelin.appsupport.dialogs.DialogWhatsNew;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.BaseResources;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.payment.AdManager;
import com.solvelin.appsupport.payment.AdManagerEventsListener;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.InterstitialAdLoader;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import net.jodah.typetools.TypeResolver;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * Base activity class.
 */
public abstract class BaseActivity<APP extends BaseApplication, DF extends BaseDrawerFragment<?>, AS extends BaseActivityState>
		extends AppCompatActivity
		implements AdManagerEventsListener,
		InterstitialAdLoader.InterstitialAdEventsListener {
	/**
	 * When true, showWhatsNew shows the dialog whatever version is stored in the settings.
	 */
	private static boolean DEBUG_WHATS_NEW;
	public static final String STATE_KEY = "ACTIVITY_STATE";
	public static final String ACTION_RELOAD = "com.solvelin.general.action.RELOAD";
	/**
	 * Static, so permission request codes keep growing across every instance in the process and
	 * never collide inside one _pendingPermissionRequests queue.
	 */
	static int _onAcceptedPermissionNewId = 1;
	public APP app;
	public Menu menu;
	public Toolbar menuToolbar;
	/**
	 * Snapshots taken by loadSettings; loadAndApplySettings compares them with freshly loaded
	 * values to decide whether the activity must reload.
	 */
	public String currentTheme;
	public String currentLanguage;
	public int currentUserTranslationVersion;
	public DF fragDrawer;
	/**
	 * Set by initState early in onCreate, before any other code reads it; onSaveInstanceState
	 * writes it to the bundle and reload() writes it to the intent.
	 */
	public AS state = null;
	/**
	 * Becomes true on the first onStart; until then loadSettings applies theme and language, and
	 * onResume does not reopen the drawer.
	 */
	public boolean initialised = false;
	public AdManager adManager;
	/**
	 * Lazily built by getResources(), so every resource lookup in this class goes through the same
	 * BaseResources instance.
	 */
	public Resources resources;
	public ViewGroup rootLayout;
	/**
	 * Volatile because the timer thread and the main thread both read and clear it.
	 */
	protected volatile Thread sessionEndTimer;
	protected volatile boolean sessionEnded;
	protected long appStartMs;
	/**
	 * Soft reference, so the last toast can be reclaimed; getLastToast then returns null and
	 * toastNow creates a new toast.
	 */
	protected SoftReference<Toast> lastToastRef;
	protected int nextAutoRequestId = 0x5000;
	/**
	 * True when the stored orientation differs from the current one; it suppresses the
	 * interstitials on start.
	 */
	protected boolean recreatedByScreenOrientationChange = false;
	/**
	 * True only for the first onCreate after the "fresh_start" preference is missing, for example
	 * after install or after the data was cleared.
	 */
	protected boolean isFreshStart = false;
	protected SharedPreferences _prefs;
	protected SparseArray<PermissionsRequest> _pendingPermissionRequests = new SparseArray<>();
	/**
	 * True while a system permission dialog is open; new requests are only queued until its result
	 * arrives.
	 */
	protected boolean _waitingForUserPermission = false;
	/**
	 * Guards onFirstStart so it runs at most once per instance, whichever of onCreate or the two
	 * interstitial callbacks reaches it first.
	 */
	private boolean firstStartRunned;
	private boolean isErrorDialogShown;
	/**
	 * Set while the install-time interstitial is pending, so onCreate leaves first-start work to
	 * onInterstitialAdFinished or onInterstitialAdOpened.
	 */
	private boolean adIsShowing;

	/**
	 * Passed to AH.initializeThemeInfo at the very start of onCreate; subclasses may return a
	 * different initialiser.
	 */
	protected Function1<String, Context> getThemesInitialiser() { return ThemeInfo.themesListInitialiser; }

	@Deprecated
	public int getAdCode(boolean fullscreen) { return fullscreen ? R.string.ad_fs_code : R.string.ad_code; }

	/**
	 * Looks up the string for the resource picked by getAdCode: ad_fs_code for fullscreen ads,
	 * ad_code otherwise.
	 */
	public String getAdCodeString(boolean fullscreen) {
		String code = getString(getAdCode(fullscreen));
		D.d("Ad code: "+code);
		return code;
	}

	/**
	 * True once finish() was requested or once AH reports the activity destroyed, so callers can
	 * skip UI work on a dying activity.
	 */
	public boolean isFinishingOrDestroyed() { return isFinishing() || AH.isKnownDestroyed(this); }

	@Override @NonNull
	public MenuInflater getMenuInflater() {
		// A new inflater is built on every call, each with an icon factory that tints icons by
		// where the item appears.
		BaseMenuInflater menuInflater = new BaseMenuInflater(this);
		menuInflater.setIconCreator(new BaseMenuInflater.MenuIconFactory() {
			@Nullable @Override
			public Drawable getMenuIcon(@NonNull MenuItem item, boolean actionBar, @DrawableRes int iconRes) {
				// Items without an icon resource get no drawable instead of a failed lookup.
				if(iconRes == 0) return null;
				// Action-bar icons and overflow-dropdown icons use different tint attributes, so
				// the same resource can look right in both places.
				int attrRes = actionBar ? R.attr.drawableTintMenuAction : R.attr.drawableTintMenuDropdown;
				Drawable res = getDrawable(iconRes, attrRes);
				// Items that open a submenu get their icon passed through DH.getSubmenuDrawable,
				// except the overflow icon itself.
				if(item.hasSubMenu() && iconRes != R.drawable.ic_more_vert_black_24dp)
					res = DH.getSubmenuDrawable(BaseActivity.this, res, attrRes);
				return res;
			}
		});
		return menuInflater;
	}

	/**
	 * Uses the manifest label of this activity; a labelRes of 0, a missing package entry or a
	 * missing string all fall back to t_app_title.
	 */
	public String getActionbarTitle() {
		try {
			ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), 0);
			int titleRes = activityInfo.labelRes;
			if(titleRes > 0)
				return getResources().getString(titleRes);
		}
		catch(PackageManager.NameNotFoundException | Resources.NotFoundException ignored) {}
		return getString(R.string.t_app_title);
	}

	// ############ ACTIVITY LIFECYCLE #################################################################################

	// ##### CREATION #####

	/**
	 * Start flow: onCreate() -> ( -> onActivityResult() if any ) -> onStart() <-> onPause()/onResume() <-> ...
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Runs before the settings load and before super.onCreate, ahead of any theme use.
		AH.initializeThemeInfo(this, getThemesInitialiser());
		appStartMs = System.currentTimeMillis();
		// Unchecked cast: an application class that is not an APP fails here with a
		// ClassCastException.
		app = (APP) getApplication();

		D.activate(this);

		boolean analyticsOn = app.settEnableAnalytics;
		A.contextStart(this, getAnalyticsType(), analyticsOn, false);

		Thread.currentThread().setName("BaseActivityThread");
		// Replaces the process-wide default handler, so uncaught exceptions on any thread reach
		// this activity's handler.
		Thread.setDefaultUncaughtExceptionHandler(new BaseActivityUncaughtExceptionHandler(this));

		// Created before initState so interstitial preloading starts as early as possible;
		// setupAdManager and onResume assume adManager is set.
		initAdManager();

		// The state must exist here because the orientation check below dereferences it.
		initState(savedInstanceState, getIntent());

		// For example, stored ORIENTATION_PORTRAIT with a current ORIENTATION_LANDSCAPE gives
		// true; a stored ORIENTATION_UNDEFINED or an unchanged orientation gives false.
		recreatedByScreenOrientationChange =
				state.screenOrientation != Configuration.ORIENTATION_UNDEFINED &&
						getResources().getConfiguration().orientation != state.screenOrientation;
		state.screenOrientation = getResources().getConfiguration().orientation;

		final SharedPreferences prefs = getSettings();
		// The default is true, and the flag is written back as false at once, so later onCreate
		// calls see false.
		isFreshStart = prefs.getBoolean("fresh_start", true);
		prefs.edit().putBoolean("fresh_start", false).apply();
		if(isFreshStart)
			A.sendBehaviorEvent("fresh starts", "", 0, 0.01f);

		loadSettings();// before super.onCreate(), so theme and language apply to this activity

		super.onCreate(savedInstanceState);

		WidgetMapper.mapViewsGlobally(getLayoutInflater());
		initContentLayout();

		// Billing is set up only when the app setting allows it; onActivityResult and onDestroy
		// check the same flag before calling the helper.
		if(app.settInAppPurchases)
			InAppBillingHelper.startSetup(this);

		onCreateFinished();// custom post initialisation

		// Skipped after a rotation; adIsShowing makes the check below leave runFirstStart to the
		// ad callbacks.
		if(canShowInstallTimeInterstitialOnStart() && !recreatedByScreenOrientationChange) {
			adIsShowing = true;
			adManager.showInstallTimeInterstitialAdIfAppropriate(this);
		}

		if(!adIsShowing)
			runFirstStart();
	}

	protected A.Type getAnalyticsType() { return A.Type.GOOGLE_ANALYTICS; }

	/**
	 * Called from onCreate, onInterstitialAdOpened and onInterstitialAdFinished; the flag makes
	 * every call after the first a no-op.
	 */
	private void runFirstStart() {
		if(!firstStartRunned) {
			firstStartRunned = true;
			onFirstStart();
		}
	}

	/**
	 * If the translation fix reports changes, the activity reloads; otherwise the what's-new
	 * dialog is posted to the UI thread, unless this instance came from reload().
	 */
	public void onFirstStart() {
		TranslationActivity.fixTranslations(this, new Runnable1<Boolean>() {
			@Override
			public void run(Boolean translationsFixed) {
				if(translationsFixed) {
					BaseActivity.this.reload();
				}
				else {
					// don't show what's new when the activity was reloaded
					Intent intent = getIntent();
					// reload() sets ACTION_RELOAD on its intent, which is how a reloaded instance
					// is recognised here.
					if(intent != null && ACTION_RELOAD.equals(intent.getAction()))
						return;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showWhatsNew();
						}
					});
				}
			}
		});// fixTranslations
	}

	/**
	 * Initialises the activity state.
	 *
	 * @param savedState     Bundle|null restoring state
	 * @param activityIntent intent that may carry the state in its ACTIVITY_STATE extra
	 */
	@SuppressWarnings({"unchecked", "ConstantConditions", "RedundantSuppression"})
	protected void initState(@Nullable Bundle savedState, @Nullable Intent activityIntent) {
		// Precedence runs bundle first, then the intent extra, then a new instance, so a rotation
		// restores the saved state even when the intent also carries one.
		if(savedState != null) state = (AS) BaseActivityState.readStateFromBundle(savedState, STATE_KEY);// restored from saved instance state
		else if(activityIntent != null && activityIntent.hasExtra(STATE_KEY))// state passed by the starting intent
			state = (AS) BaseActivityState.readStateFromIntent(activityIntent, STATE_KEY);
		else try {// fresh state of the generic type
				// Index 2 is the AS type argument; it needs an accessible no-argument constructor,
				// otherwise the reflection exceptions surface as RuntimeException.
				state = (AS) _getBaseActivityGenericType(2).newInstance();
			} catch(InstantiationException e) {
				throw new RuntimeException(e);
			} catch(IllegalAccessException e) {
				throw new RuntimeException(e);
			}
	}

	/**
	 * Sets contentView from getLayoutId(), initialize toolbar.
	 */
	protected void initContentLayout() {
		// The order matters: the toolbar lookup needs the inflated layout, and rootLayout stays
		// null when the layout has no R.id.container.
		setContentView(getLayoutId());
		rootLayout = (ViewGroup) findViewById(R.id.container);
		initToolbar();
		initTabLayout();
		if(hasDrawer()) initDrawerFragment();
	}

	/**
	 * Find viewGroup where to add views.
	 *
	 * @return the root layout if set, else the first non-scroll child ViewGroup of the content view, else the content view itself
	 */
	protected ViewGroup getContainerView() {
		// For example, with no rootLayout and a LinearLayout as the first child of
		// android.R.id.content, that LinearLayout is returned; with a ScrollView there, the
		// content view itself is returned.
		ViewGroup contentView = rootLayout;
		if(contentView == null) {
			ViewGroup activityContainer = (ViewGroup) findViewById(android.R.id.content);
			if(activityContainer != null) {
				View scrollView = activityContainer.getChildAt(0);
				// A ScrollView is skipped because it can hold only one direct child, so views
				// could not be added to it.
				contentView = !(scrollView instanceof ScrollView) && scrollView instanceof ViewGroup ? (ViewGroup) scrollView : null;
			}
			if(contentView == null) contentView = activityContainer;// fall back to the android content container
		}
		return contentView;
	}

	/**
	 * Start flow: onCreate() -> ( -> onActivityResult() if any ) -> onStart() <-> onPause()/onResume() <-> ...
	 */
	@Override
	protected void onStart() {
		// Setting this before super.onStart means onResume, which follows, may reopen the drawer.
		initialised = true;
		A.activityStart(this);
		super.onStart();
		// Returning within 30 seconds of onStop cancels the pending session end, so the same
		// session continues.
		_interruptSessionEndTimer();
		sessionEnded = false;
		// Runs on every start, so the banner holder is re-attached after each onStop and onStart.
		setupAdManager();
	}

	@Nullable
	protected LinearLayout getAdHolderView() { return (LinearLayout) findViewById(R.id.adHolder); }

	@Override
	protected void onActivityResult(int _requestCode, int resultCode, Intent data) {
		boolean processed;
		// Results for fragment requests arrive with extra bits above the low 16, so billing and
		// processActivityResult compare only the low 16 bits, while callbacks are looked up under
		// the full code they were registered with.
		int requestCodeLow = _requestCode & 0xffff;
		// A matching callback consumes the result and its entry is removed, so billing,
		// processActivityResult and super never see it.
		synchronized(state.requestCallbacks) {
			StaticRequestCallback requestCallback = state.requestCallbacks.get(_requestCode);
			if(requestCallback != null) {
				requestCallback.onComplete(this, resultCode, data);
				state.requestCallbacks.delete(_requestCode);
				return;
			}
		}
		// Billing gets the first chance, then processActivityResult; super receives only results
		// that neither claims.
		processed = app.settInAppPurchases && InAppBillingHelper.handleActivityResult(requestCodeLow, resultCode, data);
		if(!processed) processed = processActivityResult(requestCodeLow, resultCode, data);
		if(!processed) super.onActivityResult(_requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		A.activityResume();
		// Reopens the drawer only after the first onStart and only when the drawer fragment allows
		// opening on app start.
		if(initialised && _canReopenDrawerOnStart()) fragDrawer.openDrawer();
		super.onResume();
		adManager.onResume();
		// Picks up settings changed while paused, for example in the settings activity, and may
		// reload the activity.
		loadAndApplySettings();// settings may have changed while the activity was paused
	}

	/**
	 * Add a toolbar to the top of the activity. The toolbar's height is theme's attr 'actionBarSize'.
	 * Use {@link #getTopToolbarsContainer()} for some view insights.
	 *
	 * @param toolbar Toolbar full width top placed
	 */
	public void addTopToolbar(@NonNull Toolbar toolbar) {
		// The toolbar spans the full width at the theme's action bar height, in pixels.
		int toolbarHeight = AH.getCurrentThemeAttrDimensionPixelSize(this, R.attr.actionBarSize);
		ViewGroup container = getTopToolbarsContainer();
		// Whether the container is a LinearLayout is passed to AH.addViewToParent together with
		// the layout params.
		boolean isContainerLinear = container instanceof LinearLayout;
		// The toolbar spans the full width at the theme's action bar height.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight);
		AH.addViewToParent(toolbar, container, isContainerLinear, layoutParams);
	}

	public void removeTopToolbar(@NonNull Toolbar toolbar) { getTopToolbarsContainer().removeView(toolbar); }

	/**
	 * Called from initContentLayout after setContentView; it fails hard when no toolbar can be
	 * found or made, so later code can rely on menuToolbar.
	 */
	protected void initToolbar() {
		menuToolbar = getMenuToolbar();
		if(menuToolbar == null)
			throw new Error("invalid menuToolbar=" + menuToolbar);

		// On a test device, an unchanged placeholder app title stops the app.
		if("[App Title]".equals(getString(R.string.t_app_title)) && D.isTestDevice(this))
			throw new RuntimeException("App title has not been set");
		menuToolbar.setTitle(getActionbarTitle());

		// In full-screen mode, a top margin equal to the status-bar height keeps the toolbar below
		// the status bar; this needs margin-capable layout params on the toolbar.
		if(isFullScreen()) {
			int statusBarHeight = AH.getStatusBarHeight(this);
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) menuToolbar.getLayoutParams();
			layoutParams.setMargins(0, statusBarHeight, 0, 0);
			menuToolbar.setLayoutParams(layoutParams);
		}

		// Captured once, so the click listener keeps the drawer-or-back behaviour chosen at
		// creation.
		final boolean hasDrawer = hasDrawer();
		if(hasDrawer)
			menuToolbar.setNavigationIcon(DH.getDrawableTintedMenuAction(BaseActivity.this, R.drawable.ic_menu_black_24dp));
		else menuToolbar.setNavigationIcon(DH.getDrawableTintedMenuAction(BaseActivity.this, R.drawable.ic_arrow_back_black_24dp));
		menuToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if(hasDrawer) {
					if(!fragDrawer.isDrawerOpen()) fragDrawer.openDrawer();
					else fragDrawer.closeDrawer();
				}
				else onBackPressed();
			}
		});

		showActionbarIcon();
		// Called by hand with the toolbar's menu, so this.menu and subclass overrides work on the
		// toolbar menu.
		onCreateOptionsMenu(menuToolbar.getMenu());
	}

	/**
	 * Uses a dedicated top_toolbar_container when the layout has one, otherwise the general
	 * container from getContainerView.
	 */
	public ViewGroup getTopToolbarsContainer() {
		View container;
		if((container = findViewById(R.id.top_toolbar_container)) == null)
			container = getContainerView();
		return (ViewGroup) container;
	}

	/**
	 * A layout without compatToolbar gets a newly inflated toolbar added at the top.
	 */
	protected Toolbar getMenuToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.compatToolbar);
		if(toolbar == null) {
			toolbar = createToolbar();
			addTopToolbar(toolbar);
		}
		return toolbar;
	}

	protected Toolbar createToolbar() {
		LayoutInflater inflater = getLayoutInflater();
		// Inflated with no parent; addTopToolbar supplies the layout params when it attaches the
		// toolbar.
		Toolbar menuToolbar = (Toolbar) inflater.inflate(R.layout.toolbar, null);

		if(menuToolbar instanceof MenuToolbar)
			((MenuToolbar) menuToolbar).setIsDarkToolbar(true);

		return menuToolbar;
	}

	protected void showActionbarIcon() { }

	protected void initTabLayout() { }

	protected boolean isFullScreen() { return false; }

	/**
	 * An attached drawer fragment, for example one restored after recreation, is reused, so a
	 * second copy is never added.
	 */
	protected void initDrawerFragment() {// initialize fragDrawer member
		FragmentManager fragmentManager = getSupportFragmentManager();

		Fragment fragment = fragmentManager.findFragmentById(R.id.drawer_layout);
		if(fragment != null) fragDrawer = (DF) fragment;
		else {
			fragDrawer = getNewDrawerFragment();
			// commit() is asynchronous, so the new fragment is attached later, while fragDrawer is
			// usable as a reference right away.
			if(fragDrawer != null) {
				fragmentManager
						.beginTransaction()
						.add(R.id.drawer_layout, fragDrawer, "navigation_drawer")
						.commit()
				;
			}
		}
	}

	/**
	 * The drawer flag chooses the layout, so hasDrawer() overrides also change which layout is
	 * inflated.
	 */
	protected int getLayoutId() { return hasDrawer() ? R.layout.activity_basic_tab : R.layout.activity_basic; }

	protected boolean hasDrawer() { return true; }

	/**
	 * Null-safe, so activities without a drawer never reopen one.
	 */
	protected boolean _canReopenDrawerOnStart() { return fragDrawer != null && fragDrawer.canOpenDrawerOnAppStart(); }

	protected void initAdManager() {
		// Sets a static field, so every ad progress dialog in the process uses DialogLoading from
		// here on.
		AdHelper.progressDialogController = new AdHelper.ProgressDialogController() {
			@Override public Dialog show(@NonNull Activity activity, boolean indefinite) { return DialogLoading.show(activity, indefinite); }
		};// allow custom dialogs

		adManager = new AdManager(this, this);
		adManager.preloadInterstitialAdIfAppropriate();
	}

	/**
	 * Called from every onStart, after the views exist, so the banner has a holder to attach to.
	 */
	protected void setupAdManager() {// after activity start
		adManager.setBannerAdHolder(getAdHolderView());
		adManager.updateBannerAdWithIAPCheck();
		// A preloaded interstitial is not shown when the start comes only from a rotation.
		if(!recreatedByScreenOrientationChange)
			adManager.showInterstitialAdIfPreloaded(this);
	}

	@Override @CallSuper
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Settings are handled here; every other item goes to super.
		int id = item.getItemId();

		if(id == R.id.actionSettings) {
			openSettings();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows an interstitial ad on back pressed if conditions allow.
	 */
	@Override
	public void onBackPressed() {
		if(showInterstitialOnBackPressed()) return;
		super.onBackPressed();
	}

	/**
	 * Only for activities started with ACTION_MAIN. Returning true consumes the back press, which
	 * the ad callbacks propagate later; false lets onBackPressed proceed at once.
	 */
	protected boolean showInterstitialOnBackPressed() {
		if(Intent.ACTION_MAIN.equals(getIntent().getAction())) {
			// The whole diagnostic block is wrapped, so no failure while gathering stats can block
			// the back press.
			try {
				InterstitialAdLoader interstitialAdLoader = AdHelper.getInterstitial(this, adManager.getInterstitialAdCode());

				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo aNetwork = connMgr.getActiveNetworkInfo();

				A.sendAdEvent("interstitial show on back",
						"stats="+AdHelper.getInterstitialAdStats(this)+", interval="+AdHelper.getInterstitialAdReshowInterval(this)+", passed="+AdHelper.interstitialAdReshowIntervalPassed(this)+
								", state="+interstitialAdLoader.getState()+", errorDesc="+interstitialAdLoader._lastErrorDesc+", preloads="+interstitialAdLoader.getPreloadAttempts()+
								", enabled="+adManager.areInterstitialsPotentiallyEnabled()+", install="+adManager.canShowInstallTimeInterstitial()+", fresh="+isFreshStart+
								", net="+(aNetwork!= null ? (aNetwork.getTypeName() + '/' + aNetwork.getDetailedState()) : "?"),
						0, 1);
			}
			catch(Throwable ex) {
				A.sendDebugEvent("BaseActivity.showInterstitialOnBackPressed() log error", "e=" + D.getExceptionInfo(ex));
			}
			if(adManager.areInterstitialsPotentiallyEnabled() || adManager.canShowInstallTimeInterstitial())
				return adManager.showInterstitialAdIfPreloaded(new InterstitialAdLoader.InterstitialAdEventsWrapper(this) {
					@Override public void onInterstitialAdOpened() {
						super.onInterstitialAdOpened();
						// The loading dialog is shown 100 ms after the ad opens; the delay runs
						// off the UI thread, then posts back to it.
						AH.runOnNonUiThread(new Runnable() {
							@Override public void run() {
								BaseActivity.this.runOnUiThread(new Runnable() {
									@Override public void run() { DialogLoading.show(BaseActivity.this, false); }
								});
							}
						}, 100);
					}
					@Override public void onInterstitialAdFinished(int result) {
						super.onInterstitialAdFinished(result);
						// With result -1 the back press is delayed 1000 ms before propagating; -4
						// comes before showInterstitialAdIfPreloaded() returns false, so
						// onBackPressed() propagates it; any other result propagates at once.
						if(result == InterstitialAdLoader.STATUS_CODE_SHOWN_AND_CLOSED) {
							AH.runOnNonUiThread(new Runnable() {
								@Override
								public void run() {
									propagateOnBackPressed();
								}
							}, 1000);
						}
						else if(result != InterstitialAdLoader.STATUS_CODE_ERROR_TOO_SOON) propagateOnBackPressed();
					}
				});
		}
		return false;
	}

	/**
	 * Calls the superclass's onBackPressed directly, bypassing this class's override so the
	 * interstitial logic does not run again; any throwable is caught.
	 */
	private void propagateOnBackPressed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					BaseActivity.super.onBackPressed();
				}
				catch(Throwable ex) {
					A.sendDebugEvent("BaseActivity.propagateOnBackPressed()", "e=" + D.getExceptionInfo(ex));
				}
			}
		});
	}

	// ##### DESTRUCTION #####

	@Override
	protected void onPause() {
		A.activityPause();
		adManager.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Persists state before super.onStop; only one timer is started while another is still
		// pending.
		onPersistState();
		super.onStop();
		A.activityStop(this);
		if(sessionEndTimer == null) {
			sessionEndTimer = new Thread(new Runnable() {
				@Override public void run() {
					try {
						// 30000 ms, that is 30 seconds in the background, before the session
						// counts as ended.
						Thread.sleep(30000);
						onSessionEnd();
						sessionEnded = true;
					}
					catch(InterruptedException ignored) {}
					// A timer interrupted by onStart() leaves alone the one that a later onStop() made.
					if(sessionEndTimer == Thread.currentThread())
						sessionEndTimer = null;
				}
			}, "SessionEndTimerThread");
			sessionEndTimer.start();
		}
	}

	@Override
	protected void onDestroy() {
		// Billing is disposed only when the same flag enabled its setup in onCreate.
		A.dispatch();
		if(app.settInAppPurchases)
			InAppBillingHelper.dispose();
		menu = null;
		if(adManager != null)
			adManager.onDestroyView();
		// The timer is cancelled before onSessionEnd() is called directly, and a session that the
		// timer already ended is not ended again, so onSessionEnd() does not run from both.
		_interruptSessionEndTimer();

		if(!sessionEnded)
			onSessionEnd();
		super.onDestroy();
	}

	/**
	 * Must tolerate running on the timer thread, since the timer calls it there, while onDestroy
	 * calls it on the main thread.
	 */
	protected void onSessionEnd() {// called both by onStop() timer and onDestroy()
		if(isFreshStart)
			A.sendAdEvent("fresh start activity destroy ads shown count", A.getHumanReadableRange(AdHelper.getInterstitialAdsShown(this)), 0, 0.01f);
	}

	/**
	 * The interrupt wakes the timer from sleep through InterruptedException, which skips
	 * onSessionEnd; clearing the field makes a later onStop start a new timer.
	 */
	protected void _interruptSessionEndTimer() {
		if(sessionEndTimer != null) {
			sessionEndTimer.interrupt();
			sessionEndTimer = null;
		}
	}

	// ############ NEW INSTANCE REQUEST #################################################################################

	/**
	 * Gets new instance of this activity's {@link BaseDrawerFragment} generic type
	 *
	 * @return {@link BaseDrawerFragment}
	 */
	protected DF getNewDrawerFragment() {
		// Index 1 is the DF type argument; it needs an accessible no-argument constructor, as with
		// the state type.
		try {
			return (DF) _getBaseActivityGenericType(1).newInstance();
		}
		catch(InstantiationException e) { throw new RuntimeException(e); }
		catch(IllegalAccessException e) { throw new RuntimeException(e); }
	}

	/**
	 * Resolves the actual type arguments that the runtime subclass gives to BaseActivity: index 0
	 * is APP, 1 is DF and 2 is AS.
	 */
	private <T> Class<T> _getBaseActivityGenericType(int index) {
		return (Class<T>) TypeResolver.resolveRawArguments(BaseActivity.class, getClass())[index];
	}

	@Deprecated
	public void startActivityForResult(@NonNull Intent intent, @Nullable RequestCallback requestCallback) {
		D.w("###### DEPRECATED startActivityForResult() call");
		// Forwards to the StaticRequestCallback overload, since RequestCallback extends it.
		startActivityForResult(intent, (StaticRequestCallback) requestCallback);
	}

	/**
	 * A null callback still takes an id, and its result then falls through to billing and
	 * processActivityResult. For example, the first call on a new instance uses 0x5000 (20480).
	 */
	public void startActivityForResult(@NonNull Intent intent, @Nullable StaticRequestCallback requestCallback) {
		int requestIndex;
		synchronized(state.requestCallbacks) {
			// Auto ids start at 0x5000 and grow per call, which keeps them apart from fixed codes
			// such as RequestCode.SETTINGS (1000). The counter is per instance and restarts on
			// recreation, so ids of callbacks still pending in the saved state are skipped.
			do requestIndex = nextAutoRequestId++;
			while(state.requestCallbacks.get(requestIndex) != null);
			if(requestCallback != null) state.requestCallbacks.append(requestIndex, requestCallback);
		}
		startActivityForResult(intent, requestIndex);
	}

	public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
		// By default only the settings result is consumed, so it never reaches super; settings
		// changes are applied in onResume instead.
		return requestCode == RequestCode.SETTINGS;
	}

	public void loadSettings() {
		// The application reloads its settings first, then the values mirrored here are read from
		// it.
		app.loadSettings();
		currentTheme = app.settTheme;
		currentLanguage = app.settLanguage;
		currentUserTranslationVersion = AH.getSettings(this).getInt("user_translation_version", 0);

		if(!initialised) {// safe place to set default contextLanguage
			// The theme must be set before super.onCreate inflates anything, so this runs only
			// while the activity is not yet initialised.
			setTheme(app.settThemeResid);
			app.setContextLanguage();
			BaseApplication.setContextLanguage(this, app.settLanguage);
		}

		if(isFreshStart && !initialised)// first run, consider it installed
			A.sendBehaviorEvent("install", "first run");
	}

	/**
	 * @param adSettingsChanged hasAdSettingsChanged
	 */
	public void applySettings(boolean adSettingsChanged) {
		// A change in the ad settings resets the ad manager before the banner is updated.
		if(adSettingsChanged) adManager.reset();
		adManager.updateBannerAdWithIAPCheck();
	}

	/**
	 * Relies on loadSettings having already run in onCreate, so the old theme, language and ad
	 * type are not null. For example, a theme that changed from X to Y triggers a restart request,
	 * and then a reload.
	 */
	public void loadAndApplySettings() {
		String oldTheme = currentTheme;
		String oldLanguage = currentLanguage;
		int oldUserTranslationVersion = currentUserTranslationVersion;

		boolean oldAds = app.settShowAds;
		String oldAdType = app.settAdType;
		loadSettings();
		// Computed before the restart decision and captured by the callback, so the non-restart
		// path still resets the ads when needed.
		boolean adSettingsChanged = !oldAdType.equals(app.settAdType) || oldAds != app.settShowAds;

		if(!oldTheme.equals(currentTheme) || !oldLanguage.equals(currentLanguage) || oldUserTranslationVersion != currentUserTranslationVersion) {
			requestRestartActivityPermission(new Runnable1<Boolean>() {
				@Override
				public void run(Boolean restartActivity) {
					if(restartActivity)
						reload();
					else
						applySettings(adSettingsChanged);
				}
			});
		}
		else
			applySettings(adSettingsChanged);
	}

	/**
	 * By default persists state and always approves the restart; an override may ask the user
	 * first, and a false answer applies the settings in place.
	 */
	public void requestRestartActivityPermission(@NonNull Runnable1<Boolean> completion) {
		onPersistState();
		completion.run(true);
	}

	public void openSettings() {
		// The result returns under RequestCode.SETTINGS, which the default processActivityResult
		// consumes.
		startActivityForResult(new Intent(this, getPreferenceClass()), RequestCode.SETTINGS);
	}

	public static class RequestCode {
		public static final int SETTINGS = 1000;
	}

	public abstract Class<?> getPreferenceClass();

	public SharedPreferences getSettings() {
		// Created once and cached for the life of the activity.
		if(_prefs == null) _prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return _prefs;
	}

	// ############ DRAWABLES #################################################################################

	protected static int _resolveAttrColor(Context context, int attrRes) {
		// Returns 0 for a zero attribute and, through the getColor default, for an attribute the
		// theme does not define; the attribute array is recycled.
		int resolvedColor = 0;
		if(attrRes != 0) {
			TypedArray attrs = context.obtainStyledAttributes(new int[]{attrRes});
			resolvedColor = attrs.getColor(0, 0);
			attrs.recycle();
		}
		return resolvedColor;
	}

	/**
	 * @param oldDrawableName on = oldDrawableName + "_on", off = oldDrawableName + "_off"
	 */
	@Deprecated
	public Drawable getDrawableToggled(String oldDrawableName, boolean isOn, int attrRes) { return _getDrawable(0, oldDrawableName + (isOn ? "_on" : "_off"), attrRes); }

	@Deprecated
	public Drawable getDrawable(String drawableName, int attrRes) { return _getDrawable(0, drawableName, attrRes); }

	@UiThread
	public Drawable getDrawable(@DrawableRes int onDrawableRes, @DrawableRes int offDrawableRes, boolean is_on, @AttrRes int attrRes) { return _getDrawable(is_on ? onDrawableRes : offDrawableRes, null, attrRes); }

	@UiThread
	public Drawable getDrawable(@DrawableRes int drawableRes, @AttrRes int attrRes) { return _getDrawable(drawableRes, null, attrRes); }

	@UiThread
	public Drawable getDrawableTinted(@DrawableRes int drawableRes) { return _getDrawable(drawableRes, null, R.attr.drawableTint); }

	@UiThread
	public Drawable getDrawableTintedMenuAction(@DrawableRes int drawableRes) { return _getDrawable(drawableRes, null, R.attr.drawableTintMenuAction); }

	@UiThread
	public Drawable getDrawableTintedMenuDropdown(@DrawableRes int drawableRes) { return _getDrawable(drawableRes, null, R.attr.drawableTintMenuDropdown); }

	@UiThread
	@SuppressLint("NewApi")
	protected Drawable _getDrawable(@DrawableRes int drawableResId, String drawableName, @AttrRes int attrRes) {
		int drawableResResolved = 0;
		if(drawableName == null) {
			drawableResResolved = resolveDrawableResId(drawableResId);
			if(drawableResResolved <= 0) return null;

			drawableName = getResources().getResourceEntryName(drawableResResolved);
		}

		Drawable drawable;
		if(DH.isDrawableNameTintable(drawableName)) {
			// The tintable path loads by id when one was resolved, otherwise by name; a null base
			// is reported but still passed on to the tint.
			Drawable baseDrawable = drawableResResolved > 0 ? getResourceDrawable(drawableResResolved) : getResourceDrawable(drawableName);
			if(baseDrawable == null)
				A.sendDebugEvent("ContentBaseActivity._getDrawable() null drawable", "trace=" + D.getTrace(0, "com.solvelin.appsupport.") + ", drawableResId=0x" + Integer.toHexString(drawableResResolved) + ", drawableName=" + drawableName);

			drawable = DH.tintDrawable(baseDrawable, _resolveAttrColor(this, attrRes));
		}
		else if(drawableResId > 0)// no tint, fast path
			drawable = getResourceDrawable(resolveDrawableResId(drawableResId));
		else
			drawable = _loadDrawableFallback(drawableName, attrRes);// fallback

		return drawable;
	}

	/**
	 * @param drawableResId may be both an R.drawable for direct drawable or R.attr to another drawable
	 * @return resolved resource id, or 0 if not found
	 */
	public int resolveDrawableResId(@DrawableRes int drawableResId) {
		int drawableResResolved = drawableResId;
		do {
			String resTypeName = getResources().getResourceTypeName(drawableResResolved);
			if("drawable".equals(resTypeName))
				return drawableResResolved;
			else if("attr".equals(resTypeName)) {
				TypedArray attributeResolver = getTheme().obtainStyledAttributes(new int[]{drawableResResolved});
				drawableResResolved = attributeResolver.getResourceId(0, 0);
				attributeResolver.recycle();
			}
			else throw new IllegalArgumentException("Resouce-id given must be of type drawable or attribute");
		} while(drawableResResolved != 0);
		return 0;
	}

	/**
	 * Loads a non-tintable drawable by name; subclasses may override.
	 */
	protected Drawable _loadDrawableFallback(String drawableName, int attrRes) {
		return getResourceDrawable(drawableName);
	}

	public Drawable getResourceDrawable(String drawableName) {// load drawable by name
		// A null name is rejected with an exception rather than returning null.
		if(drawableName == null) throw new RuntimeException("invalid drawableName=" + drawableName);
		int resourceId;
		try {
			// getIdentifier returns 0 for an unknown name, which makes the int overload return
			// null.
			resourceId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
		}
		catch(Throwable ex) {
			throw new RuntimeException("Drawable not found: " + drawableName, ex);
		}

		return getResourceDrawable(resourceId);
	}

	@SuppressWarnings("deprecation")
	@UiThread
	public Drawable getResourceDrawable(@DrawableRes int resourceId) {
		// Lollipop and newer use the theme-less overload with a null theme; older versions use the
		// deprecated single-argument call.
		if(resourceId > 0)
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(resourceId, null) : getResources().getDrawable(resourceId);
		else return null;
	}

	// ############ UTILS #################################################################################

	@AnyThread
	public void dialogInfo(@StringRes int titleResId, @StringRes int textResId) { dialogInfo(getString(titleResId), getString(textResId)); }

	@AnyThread
	public void dialogInfo(@NonNull CharSequence title, @NonNull CharSequence text) { DialogInfo.showWithInvertedParams(this, text, title, getString(R.string.t_Ok)); }

	@AnyThread
	public void toast(@StringRes int resId) { toast(resId, false); }

	@AnyThread
	public void toast(@NonNull CharSequence text) { toast(text, false); }

	@AnyThread
	public void toastNow(@StringRes int resId) { toast(resId, true); }

	@AnyThread
	public void toastNow(@NonNull CharSequence text) { toast(text, true); }

	@AnyThread
	public void toast(@StringRes int resId, boolean immediate) { toast(getString(resId), immediate); }

	/**
	 * Callable from any thread; the work is posted to the UI thread.
	 */
	@AnyThread
	public void toast(@NonNull final CharSequence text, final boolean immediate) {
		D.w("message=" + text);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast;
				// An immediate toast reuses the last one and only changes its text, so the new
				// message replaces it; otherwise a new long toast is made from the application
				// context and remembered.
				if(!immediate || lastToastRef == null || (toast = lastToastRef.get()) == null) {
					toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
					lastToastRef = new SoftReference<>(toast);
				}
				else toast.setText(text);
				toast.show();
			}
		});
	}

	public void cancelLastToast() {
		Toast toast = getLastToast();
		if(toast != null) toast.cancel();
	}

	@Nullable
	@AnyThread
	public Toast getLastToast() { return lastToastRef != null ? lastToastRef.get() : null; }

	@AnyThread
	public int px(float dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

	@AnyThread
	public float dpFromPx(int px) { return px / getResources().getDisplayMetrics().density; }

	// ############ STATE PERSISTENCY #################################################################################

	// ##### BUNDLE #####
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Marked as recreated before writing, so the restored instance can tell it was rebuilt.
		state.recreated = true;
		BaseActivityState.writeStateToBundle(state, outState, STATE_KEY);
	}

	// ##### SHARED PREFERENCES #####

	/**
	 * Override to persist activity specific data
	 */
	public void onPersistState() {
		// Subclasses that override this must call super to keep the app state persisted.
		if(isMainAppActivity())// only the main app activity persists the app state
			app.persistState();
	}

	public boolean isMainAppActivity() { return false; }

	/**
	 * For example, a stored settWhatsNewOn of 10 with an installed versionCode of 11 shows the
	 * dialog; equal values show nothing.
	 */
	protected void showWhatsNew() {// Show what's new (change log) only if version's code > settings
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
			if(DEBUG_WHATS_NEW || app.settWhatsNewOn < pInfo.versionCode) {
				Runnable1<LinearLayout> infoFactory = getWhatsNewInfo();
				DialogWhatsNew.show(this, infoFactory);
			}
		}
		catch(PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	protected Runnable1<LinearLayout> getWhatsNewInfo() {
		// The factory runs only when the dialog fills its container; each text becomes a white
		// 13sp TextView added in list order.
		return new Runnable1<LinearLayout>() {
			@Override
			public void run(LinearLayout container) {
				ArrayList<String> whatsNew = new ArrayList<>();
				setWhatsNewBasicInfo(whatsNew);
				for(int i = 0; i < whatsNew.size(); i++) {
					String guide = whatsNew.get(i);
					TextView txvGuide = new TextView(BaseActivity.this);
					txvGuide.setText(guide);
					txvGuide.setTextColor(Color.WHITE);
					txvGuide.setTextSize(13);
					container.addView(txvGuide);
				}
			}
		};
	}

	/**
	 * If the package lookup fails, only the app title is added, so the dialog never shows an empty
	 * list.
	 */
	protected void setWhatsNewBasicInfo(ArrayList<String> infoTexts) {// default text explaining app has been updated
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
			infoTexts.add(getString(R.string.t_app_title) + ' ' + getString(R.string.t_has_been_updated_to_version) + ' ' + pInfo.versionName);
		}
		catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			infoTexts.add(getString(R.string.t_app_title));
		}
	}

	@Override
	public boolean onInterstitialAdBeforeOpened() {
		return true;
	}

	@Override
	public void onInterstitialAdOpened() {
		// The event is sent only for the first ad ever opened, as tracked by a one-time setting.
		if(AH.setOneTimeSetting(this, "first_ad_opened")) {
			A.sendAdEvent("first ad opened", "opened, fresh=" + isFreshStart, 0, 1);
		}
		// First-start work begins 500 ms after the ad opens instead of waiting for it to close;
		// the later finished callback then finds runFirstStart already done.
		AH.runOnUIDelayed(this, 500, new Runnable() {
			@Override public void run() {
				runFirstStart();
			}
		});
	}

	@Override
	public void onInterstitialAdLeftApplication() {
		A.sendAdEvent("interstitial left app", "fresh=" + isFreshStart + ", stats=" + AdHelper.getInterstitialAdStats(this), 0, 1);
	}

	@Override
	public void onAdShown() { }

	@Override
	public void onInterstitialAdFinished(int result) {
		adIsShowing = false;
		runFirstStart();
	}

	public void reload() {
		Intent intent = new Intent(this, getClass());
		intent.setAction(ACTION_RELOAD);
		// The state rides in the intent, where the next instance's initState reads it;
		// ACTION_RELOAD stops it from showing what's new again.
		BaseActivityState.writeStateToIntent(state, intent, STATE_KEY);

		// Together with FLAG_ACTIVITY_NO_ANIMATION, this replaces the activity without a visible
		// transition.
		overridePendingTransition(0, 0);

		finish();

		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	protected void onCreateFinished() { }

	public static class permission {
		/**
		 * READ_EXTERNAL_STORAGE was introduced in API 16, so older versions request only the write
		 * permission.
		 */
		public static final String[] READ_WRITE_EXTERNAL_STORAGE =
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE} :// needs jelly bean
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
	}

	/**
	 * Perform some extra checks for API >= 23 runtime permissions
	 */
	public void runWithPermission(String permission, OnPermissionsGrantedListener onPermissionGrantedListener) { runWithPermissions(new String[]{permission}, onPermissionGrantedListener); }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void runWithPermissions(@NonNull String[] permissions, @NonNull OnPermissionsGrantedListener onPermissionGrantedListener) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !_hasAllPermissions(permissions)) {
			// Each request gets a new code, used both as its queue key and as the system request
			// code.
			int requestId = _onAcceptedPermissionNewId++;
			_pendingPermissionRequests.put(requestId, new PermissionsRequest(permissions, onPermissionGrantedListener));
			if(!_waitingForUserPermission)
				_requestNextUserPermissions();
			else// queued, requested after the pending user permission result
				D.w("waiting for another user permission, request will wait");
		}
		else
			onPermissionGrantedListener.onPermissionsGranted(true, null);
	}

	protected boolean _hasAllPermissions(String[] permissions) {
		// Checks every permission; one missing permission makes the result false.
		boolean hasAllPermissions = true;
		for(int i = 0; i < permissions.length; i++) {
			String permission = permissions[i];
			if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
				hasAllPermissions = false;
		}
		return hasAllPermissions;
	}

	@TargetApi(Build.VERSION_CODES.M)// called by runWithPermissions() and onRequestPermissionsResult()
	private void _requestNextUserPermissions() {
		// Requests are handled oldest first, by lowest key. A request whose permissions were
		// granted meanwhile completes without a dialog and the queue goes on to the next one.
		if(_pendingPermissionRequests.size() > 0) {
			// SparseArray keys are kept sorted, so index 0 is the oldest, lowest code.
			int requestCode = _pendingPermissionRequests.keyAt(0);
			PermissionsRequest request = _pendingPermissionRequests.get(requestCode);
			if(!_hasAllPermissions(request.permissions)) {
				_waitingForUserPermission = true;
				requestPermissions(request.permissions, requestCode);// shows a system permission dialog
			}
			else {// no need to request user permission, got all already - run callback
				_pendingPermissionRequests.remove(requestCode);
				request.onPermissionsGrantedListener.onPermissionsGranted(true, null);
				_requestNextUserPermissions();
			}
		}
	}

	@Override
	public void finish() {
		// Finishing while a permission dialog is open shows a toast and sends a debug event, then
		// finishes anyway.
		if(_waitingForUserPermission) {
			toast("Invalid state: Finish called while waiting for user permission");
			A.sendDebugEvent("BaseActivity.finish() Finish called while waiting for user permission", "trace==" + D.getTrace());
			D.printCallers();
		}
		super.finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		D.w("requestCode=" + requestCode);
		boolean receivedAllOurRequestPermissions = false;
		int permissionsRequestsSize = _pendingPermissionRequests.size();
		for(int i = 0; i < permissionsRequestsSize; i++) {
			int pendingRequestCode = _pendingPermissionRequests.keyAt(i);
			if(requestCode == pendingRequestCode) {
				receivedAllOurRequestPermissions = true;
				_waitingForUserPermission = false;// no more waiting
				boolean grantsResultsGranted = false;
				// An empty grantResults array, which the platform sends when the dialog is
				// cancelled, counts as denied.
				if(grantResults.length > 0) {
					grantsResultsGranted = true;
					for(int grantsResult : grantResults) {
						if(grantsResult != PackageManager.PERMISSION_GRANTED) {
							grantsResultsGranted = false;
						}
					}
				}
				PermissionsRequest permissionsRequest = _pendingPermissionRequests.get(pendingRequestCode);
				_pendingPermissionRequests.remove(pendingRequestCode);
				permissionsRequest.onPermissionsGrantedListener.onPermissionsGranted(grantsResultsGranted, grantResults);
				// Request codes are unique, so the loop ends at the match: the removal shrank the
				// array the loop was indexing.
				_requestNextUserPermissions();
				break;
			}
		}
		if(!receivedAllOurRequestPermissions) {
			D.w("User permission was requested but not found! requestCode=" + requestCode);
		}
	}

	/**
	 * Requires initToolbar to have run, since menuToolbar is dereferenced.
	 */
	public Context getActionbarContext() { return menuToolbar.getContext(); }

	public interface OnPermissionsGrantedListener { void onPermissionsGranted(boolean granted, @Nullable int[] grantsResults); }

	@UiThread
	public void onDrawerItemSelected(int id) {
		if(id == R.id.actionSettings) openSettings();
		else if(id == R.id.more_apps) openMoreApps();
		else if(id == R.id.rating_stars_container) DialogFeedbackFragment.show(this);
	}

	public boolean isInitialised() { return initialised; }

	public void openMoreApps() {
		// Any failure is shown as an immediate toast with the exception message.
		try {
			AH.launchDeveloperMarketUrl(this, getString(R.string.market_developers_name_escaped));
		}
		catch(Throwable ex) {
			toast(ex.getMessage(), true);
		}
	}

	// ############ EXCEPTION HANDLING #################################################################################

	@Override
	public Resources getResources() {
		// Wraps the superclass's assets and resources once; the same instance is returned for the
		// activity's lifetime.
		if(resources == null) {
			AssetManager assetManager = super.getAssets();
			resources = new BaseResources(assetManager, super.getResources(), getApplicationContext());
		}
		return resources;
	}

	/**
	 * Catches every Throwable, including errors, and reports it as non-fatal through
	 * handleException.
	 */
	public void runHandled(@NonNull final Runnable runnable) {
		try { runnable.run(); }
		catch(Throwable ex) { handleException(ex, false); }
	}

	public void runOnNewThreadHandled(@NonNull String threadName, @NonNull final Runnable runnable) { new Thread(null, new Runnable() {
		@Override public void run() {
			try { runnable.run(); }
			catch(Throwable ex) { handleException(ex, false); }
		}
	}, threadName).start(); }

	public void runOnUiThreadHandled(@NonNull final Runnable runnable) { runOnUiThread(new Runnable() {
		@Override public void run() {
			try { runnable.run(); }
			catch(Throwable ex) { handleException(ex, false); }
		}
	}); }

	public void handleException(@NonNull Throwable ex, boolean fatal) {
		A.sendException(ex.getMessage(), fatal);
		ex.printStackTrace();
		String message = ex.getMessage();
		// For example, an exception with a null, empty or "null" message shows "Error: " plus its
		// simple class name, such as "Error: NullPointerException".
		toast("Error: " + (message == null || message.length() == 0 || message.equals("null") ? ex.getClass().getSimpleName() : message));
	}

	public void showExceptionDialog(@NonNull final Throwable error) {
		// Checked again on the UI thread, because the activity may finish or another dialog may
		// appear before the posted code runs.
		if(isFinishing() || isErrorDialogShown) return;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isFinishing() || isErrorDialogShown) return;

				try {
					View view = getLayoutInflater().inflate(R.layout.dialog_exception, null);
					TextView txvErrorInfo = (TextView) view.findViewById(R.id.error);
					txvErrorInfo.setText((error != null ? error.getClass().getSimpleName() : "[null]") + ": " + (error != null ? error.getMessage() : ""));
					((Button) view.findViewById(R.id.report_bug)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DialogBugReportFragment.show(BaseActivity.this);
						}
					});

					DialogConfirmBuilder dialogConfirmBuilder = new DialogConfirmBuilder(BaseActivity.this, "An error has occurred", view) {
						private final String RESTART_TEXT = "Restart (lose\u00a0work)";

						private final String RELOAD_TEXT = "Reload work";

						private final String IGNORE_TEXT = "Ignore";

						{
							buttons(RESTART_TEXT, RELOAD_TEXT, IGNORE_TEXT);
						}

						@Override
						public boolean onButtonClick(@Nullable final CharSequence buttonText) {
							// Both buttons reload the activity; only Restart, on the main app
							// activity, also resets the app state. The flag stays set because the
							// reload replaces this instance.
							if(RESTART_TEXT.equals(buttonText) || RELOAD_TEXT.equals(buttonText)) {
								requestRestartActivityPermission(new Runnable1<Boolean>() {
									@Override
									public void run(Boolean restartActivity) {
										if(restartActivity) {
											if(isMainAppActivity() && !RELOAD_TEXT.equals(buttonText))
												app.resetState();

											reload();
										}
									}
								});
								return true;
							}
							// Ignore clears the flag, so a later error can show the dialog again.
							isErrorDialogShown = false;
							return false;
						}
					};
					dialogConfirmBuilder.show();

					isErrorDialogShown = true;
				}
				catch(Throwable e) {
					// Missing resources, unresolvable inflation and a bad window token while
					// finishing count as layout issues and are not reported; in every case a toast
					// replaces the dialog.
					boolean isLayoutIssue = e instanceof Resources.NotFoundException || e instanceof InflateException && e.getMessage().contains("Error inflating class <unknown>") || e instanceof WindowManager.BadTokenException && isFinishing();
					if(!isLayoutIssue)
						A.sendDebugEvent("BaseActivity.showExceptionDialog() error", "e=" + D.getExceptionInfo(e));

					toastNow("Error: " + error.getMessage());
					isErrorDialogShown = false;
				}
			}
		});
	}

	/**
	 * Whether the install time interstitial ad may be shown when the activity starts.
	 */
	public boolean canShowInstallTimeInterstitialOnStart() { return true;}// called after onCreateFinished

	public boolean canShowSingleTabTitleInActionbar() { return true; }

	@Deprecated
	public static abstract class RequestCallback extends StaticRequestCallback {
		private static final long serialVersionUID = -4905214328192665726L;
	}

	/**
	 * Callback kept in the activity state while waiting for a started activity's result.
	 */
	public static abstract class StaticRequestCallback<BA extends BaseActivity> implements Serializable {
		private static final long serialVersionUID = -3860388064123781964L;

		public void onComplete(@NonNull BA activity, int resultCode, @Nullable Intent data) {
			// Only RESULT_OK reaches onSuccess; cancelled and other results are dropped unless
			// onComplete is overridden.
			if(resultCode == Activity.RESULT_OK)
				onSuccess(activity, data);
		}

		public void onSuccess(@NonNull BaseActivity activity, @Nullable Intent data) { }

		/*
		 * Used by serialisation methods
		 */

		private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
		}

		private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
		}
	}

	/**
	 * Pairs the requested permissions with the listener to call once the system answers; it waits
	 * in _pendingPermissionRequests until then.
	 */
	public class PermissionsRequest {
		String[] permissions;
		OnPermissionsGrantedListener onPermissionsGrantedListener;

		public PermissionsRequest(String[] permissions, OnPermissionsGrantedListener onPermissionsGrantedListener) {
			this.permissions = permissions;
			this.onPermissionsGrantedListener = onPermissionsGrantedListener;
		}
	}
}
