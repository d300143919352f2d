/*
 * Runs the app's ad, billing, analytics and debug-log helpers under Robolectric, with setUp
 * resetting their static state by reflection before each test. The job tests launch MainActivity
 * or small activities and follow a banner, interstitial loaders and the no-ads purchase through
 * the main looper. waitFor and shownAd poll while loading happens in the background. The rule
 * tests call AdHelper, AdManager, InAppBillingHelper, A and D directly on preferences they
 * prepare. Outcomes are read from SharedPreferences, shown dialogs, activity state and ShadowLog
 * lines, including analytics hits under the GAv4 tag.
 */
package com.zalvotec.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseContentFragment;
import com.solvelin.appsupport.activity.BaseDrawerFragment;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.payment.AdManager;
import com.solvelin.appsupport.runnables.Event;
import com.zalvotec.ads.InterstitialAdLoader.State;
import com.zalvotec.analytics.A;
import com.zalvotec.collections.MainActivity;
import com.zalvotec.collections.R;
import com.zalvotec.debug.D;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/** The banner, interstitials, remove ads, analytics and the debug log against the stand-ins, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AdsBillingAnalyticsTest {
	/**
	 * Ad unit code for the loaders the tests build directly; the invalid-id case below
	 * deliberately uses another code.
	 */
	static final String AD_CODE = "ca-app-pub-0000000000000000/0000000009";
	/**
	 * The request code handleActivityResult must recognise as the no-ads purchase; it returns true
	 * for it below.
	 */
	static final int RC_IAB_REQUEST = 13701;

	/**
	 * The Robolectric application, fetched again in setUp for every test.
	 */
	Application app;

	/** Listener that records what an interstitial reports. */
	static class Events implements InterstitialAdLoader.InterstitialAdEventsListener {
		/**
		 * Holds every status code passed to onInterstitialAdFinished. It is synchronized because
		 * the timeout test polls it from the test thread without running the main looper.
		 */
		final List<Integer> finished = Collections.synchronizedList(new ArrayList<Integer>());
		boolean opened;
		Runnable next; // what the caller starts when it is finished
		@Override public boolean onInterstitialAdBeforeOpened() { return true; }
		@Override public void onInterstitialAdOpened() { opened = true; }
		@Override public void onInterstitialAdLeftApplication() { }
		/**
		 * Runs next after recording the code, so a listener can ask for the following show from
		 * inside its own finish callback.
		 */
		@Override public void onInterstitialAdFinished(int statusCode) { finished.add(statusCode); if (next != null) next.run(); }
	}

	/** An activity of the app's "Pro" release. */
	public static class ProActivity extends Activity {
		/**
		 * Wraps the real resources so that only app_release reads as "Pro" and every other string
		 * comes from the real table. canShowAdsAnswers shows that canShowAds then returns FALSE.
		 */
		@Override public Resources getResources() {
			Resources r = super.getResources();
			return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override public String getString(int id) {
					return id == com.solvelin.appsupport.R.string.app_release ? "Pro" : super.getString(id);
				}
			};
		}
	}

	/**
	 * Runs before each test and is also called inside canShowAdsAnswers to start a new case from a
	 * clean state.
	 */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the helpers keep process-wide state, which outlives a test here
		setStatic(InAppBillingHelper.class, "mIabHelper", null);
		setStatic(InAppBillingHelper.class, "mInventory", null);
		setStatic(InAppBillingHelper.class, "mNoAdsPrice", null);
		setStatic(InAppBillingHelper.class, "mNoAdsPurchased", null);
		// A new Event replaces the one earlier tests may have attached callbacks to, so their
		// callbacks do not run here.
		setStatic(InAppBillingHelper.class, "mOnQueryFinished", new Event());
		// With the setup state PENDING, canShowAds returns null until a billing query answers.
		setSetupState("PENDING");
		((Map<?, ?>) getStatic(AdHelper.class, "interstitialAds")).clear();
		// Clears the cached interstitial loaders and the progress dialog, so each test gets
		// loaders built for its own activity.
		setStatic(AdHelper.class, "progressDialog", null);
		((Map<?, ?>) getStatic(A.class, "viewSuffixes")).clear();
		// Every test starts as a release build; tests that need a tester's build set the
		// debuggable flag again.
		app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		D.on = false; // as D.activate leaves it on a release build
	}

	// ---- jobs ------------------------------------------------------------------------------------

	@Test
	public void bannerInTheAdHolderFollowsTheActivity() throws Exception {
		// Registers a package under the Play services name with the package manager; the tests
		// that expect a banner call this first.
		installPlayServices();
		// show_ads is not set yet, so the holder must stay hidden and empty.
		ActivityController<MainActivity> off = launch();
		LinearLayout holder = (LinearLayout) off.get().findViewById(R.id.ad_holder);
		assertEquals("ads off", View.GONE, holder.getVisibility());
		assertEquals(0, holder.getChildCount());
		off.pause().stop().destroy();

		// With show_ads on, a new activity's holder must receive an AdView, and the AdView gets
		// one child once loading ends.
		prefs().edit().putBoolean("show_ads", true).commit();
		ActivityController<MainActivity> c = launch();
		final LinearLayout bannerHolder = (LinearLayout) c.get().findViewById(R.id.ad_holder);
		waitFor(() -> bannerHolder.getChildAt(0) instanceof AdView && ((AdView) bannerHolder.getChildAt(0)).getChildCount() == 1);
		assertEquals(View.VISIBLE, bannerHolder.getVisibility());
		AdView banner = (AdView) bannerHolder.getChildAt(0);
		// Each lifecycle step must reach the banner, as the last Ads log line shows. After destroy
		// the AdView has no children left.
		c.pause();
		assertEquals("banner pause", lastLog("Ads"));
		c.resume();
		assertEquals("banner resume", lastLog("Ads"));
		c.pause().stop().destroy();
		assertEquals("banner destroy", lastLog("Ads"));
		assertEquals(0, banner.getChildCount());
	}

	@Test
	public void installTimeInterstitialThenOneOnBack() throws Exception {
		prefs().edit().putBoolean("show_ads", true).putString("sett_ad_type", "interstitial").commit();
		MainActivity a = launch().get();
		// the first start shows the install-time interstitial
		shownAd().dismiss();
		// idle processes the dismissal, so the shown count is updated and the next ad starts
		// loading.
		idle();
		assertEquals(1, AdHelper.getInterstitialAdsShown(a));
		// The loader is cached in AdHelper by ad code, so this is the same one that just showed
		// and is now preloading.
		InterstitialAdLoader loader = AdHelper.getInterstitial(a, a.getAdCodeString(true));
		waitFor(() -> loader.getState() == State.LOADED); // preloaded again

		// no click on it: the reshow interval is the longest, 6 hours
		prefs().edit().putString(AdHelper.SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY, lastShow(Calendar.MINUTE, -361)).commit();
		// A last show 361 minutes ago is one minute past the 360-minute maximum interval, so back
		// shows the ad instead of finishing.
		a.onBackPressed();
		assertEquals(State.SHOWING, loader.getState());
		assertFalse(a.isFinishing());
		shownAd().dismiss();
		waitFor(a::isFinishing); // back goes on once the ad is closed
		// The back-press show brings the count from 1 to 2.
		assertEquals(2, AdHelper.getInterstitialAdsShown(a));
	}

	@Test
	public void removeAdsPurchaseAgainstTheUnpaidStandIn() throws Exception {
		installPlayServices();
		prefs().edit().putBoolean("show_ads", true).commit();
		MainActivity a = launch().get();
		LinearLayout holder = (LinearLayout) a.findViewById(R.id.ad_holder);
		// canShowAds returns null while the billing query is pending, so this waits for the answer
		// and for the banner's ad view.
		waitFor(() -> InAppBillingHelper.canShowAds(a) != null && holder.getChildCount() == 1);
		assertEquals(Boolean.TRUE, InAppBillingHelper.canShowAds(a));

		int[] purchased = {0};
		// The callback counts completed purchases; it must not run when the flow ends unpaid.
		InAppBillingHelper.launchNoAdsPurchaseFlow(a, () -> purchased[0]++);
		ShadowDialog.getLatestDialog().dismiss(); // the user closes the store's notice
		idle();
		assertEquals("ends unpaid", 0, purchased[0]);
		assertEquals(Boolean.TRUE, InAppBillingHelper.canShowAds(a));

		InAppBillingHelper.launchNoAdsPurchaseFlow(a, () -> purchased[0]++);
		// A result carrying the no_ads product in INAPP_PURCHASE_DATA completes the flow.
		// handleActivityResult accepts it, runs the callback once and turns ads off.
		Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"no_ads\"}");
		assertTrue(InAppBillingHelper.handleActivityResult(RC_IAB_REQUEST, Activity.RESULT_OK, paid));
		assertEquals(1, purchased[0]);
		assertEquals(Boolean.FALSE, InAppBillingHelper.canShowAds(a));
		assertTrue(InAppBillingHelper.knownPurchasedNoAds());
		// The purchase is stored under nakey, which canShowAdsAnswers relies on to know about a
		// purchase before the store answers.
		assertTrue(prefs().contains("nakey"));
		// Rechecking the banner after the purchase must hide its holder.
		a.adManager.updateBannerAdWithIAPCheck();
		assertEquals(View.GONE, holder.getVisibility());
	}

	/** After the no-ads purchase no full-screen ad shows: not while the install-time one loads, nor at a start with none shown yet. */
	@Test
	public void removeAdsStopsFullScreenAds() throws Exception {
		// Sets up billing with a plain activity and idles so the store's answer, no purchase,
		// arrives before MainActivity starts.
		InAppBillingHelper.startSetup(Robolectric.buildActivity(Activity.class).setup().get());
		idle(); // the store answered: unpaid
		// Only create and start run here, so the install-time interstitial is still loading when
		// the purchase completes.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launchIntent()).create().start();
		MainActivity a = c.get();
		InterstitialAdLoader loader = AdHelper.getInterstitial(a, a.adManager.getInterstitialAdCode());
		assertEquals(State.LOADING, loader.getState()); // the install-time interstitial
		InAppBillingHelper.launchNoAdsPurchaseFlow(a, null);
		assertTrue(InAppBillingHelper.handleActivityResult(RC_IAB_REQUEST, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"no_ads\"}")));
		// After the purchase the lifecycle completes; the loaded ad stays unshown, and the latest
		// dialog is the what's-new one with its accept button.
		c.postCreate(null).resume().visible();
		assertEquals(State.LOADED, loader.getState()); // not shown
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.acceptButton) != null); // what's new

		launch(); // a start with no interstitial shown yet
		assertEquals(State.LOADED, loader.getState());
	}

	/** The install-time interstitial whose first load fails shows when the retry loads. */
	@Test
	public void interstitialRetryOfAShowShows() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Going offline makes the first load fail. Below, runOneTask steps the looper one task at
		// a time until the loader records an error, so the retry has not run yet.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launchIntent()).create();
		InterstitialAdLoader loader = AdHelper.getInterstitial(c.get(), c.get().adManager.getInterstitialAdCode());
		while (loader._lastErrorDesc == null) shadowOf(Looper.getMainLooper()).runOneTask(); // the first load fails
		// Back online before the activity resumes, so the retry loads and the waiting install-time
		// show goes ahead.
		shadowOf(cm).setActiveNetworkInfo(online);
		c.start().postCreate(null).resume().visible();
		shownAd().dismiss();
		idle();
		// The shown count is kept in the default preferences (interstitial_ads_shown), so it can
		// be read through the application.
		assertEquals(1, AdHelper.getInterstitialAdsShown(app));
	}

	/** With the reshow interval not passed, one back press on a launched content screen goes back once. */
	@Test
	public void oneBackPressGoesBackOnce() {
		prefs().edit().putBoolean("show_ads", true).putString("sett_ad_type", "interstitial").commit();
		putLastShow(Calendar.MINUTE, -1); // the reshow interval has not passed
		// Screen has no preference class and is started with a plain MAIN intent rather than as
		// the launcher.
		Screen s = Robolectric.buildActivity(Screen.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Puts one fragment on the back stack; a single back press must pop it and leave the
		// activity running.
		s.getSupportFragmentManager().beginTransaction().add(new Fragment(), "page").addToBackStack(null).commit();
		idle();
		s.onBackPressed();
		assertEquals(0, s.getSupportFragmentManager().getBackStackEntryCount());
		assertFalse(s.isFinishing());
	}

	/**
	 * The smallest ContentBaseActivity the back-handling test needs: each type parameter is a
	 * library base type and getPreferenceClass returns null.
	 */
	public static class Screen extends ContentBaseActivity<BaseApplication<?>, BaseContentFragment<BaseApplication<?>, Screen>, BaseDrawerFragment<?>, BaseActivityState> {
		@Override public Class<?> getPreferenceClass() { return null; }
	}

	/** The install event goes out once, not again on the resumes after it. */
	@Test
	public void installEventOncePerInstall() {
		hits(true); // what earlier tests left in the tracker
		ShadowLog.clear();
		launch().pause().resume(); // a visit to the settings
		// Across create, pause and resume exactly one hit carries action=install. hits(true)
		// dispatches first so that queued hits reach the log.
		assertEquals(1, hits(true).stream().filter(h -> h.contains("action=install,")).count());
	}

	@Test
	public void screensEventsAndErrorReportsReachTheTracker() throws Exception {
		// a tester's build: screens are prefixed and every screen and exception goes out at once
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		// null makes D decide again from the debuggable flag at its next activation, which here is
		// the launch.
		D.on = null;
		ActivityController<MainActivity> c = launch();
		A.sendScreen("Frames");
		c.pause();
		// Calls the default handler directly as if a thread named worker had died, so the report
		// goes out without ending the test thread.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
		// No dispatch is forced: in a tester's build the hits must already be in the log.
		List<String> hits = hits(false);
		assertTrue(hits.toString(), hits.stream().anyMatch(h -> h.contains("screen=[TESTER] Frames,") && h.contains("type=screenview")));
		assertTrue(hits.toString(), hits.stream().anyMatch(h -> h.contains("screen=[TESTER] Frames (paused),")));
		assertTrue(hits.toString(), hits.stream().anyMatch(h -> h.contains("description=java.lang.IllegalStateException \"boom\" at ")
				&& h.contains(" [extra=uncaught in thread worker, device=") && h.contains("fatal=0") && h.contains("type=exception")));
		// the error stays on the later screens
		assertTrue(hits.toString(), hits.get(hits.size() - 1).matches(".*screen=\\[TESTER] Frames java.lang.IllegalStateException \"boom\" at .* @.* \\(paused\\),.*"));
		// a cause comes first in the bracketed list
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("bad", new RuntimeException("root")));
		// In a second report with a cause, the cause's description opens the bracket ahead of
		// extra and device.
		assertTrue(hits(false).stream().anyMatch(h -> h.matches(".* \\[cause=\\(java.lang.RuntimeException \"root\" at .*\\), extra=uncaught in thread worker, device=.*")));
	}

	/** With tracking off, or with an analytics type that has no tracker, no tracker is made and nothing crashes. */
	@Test
	public void noTrackerWhileTrackingIsOff() throws Exception {
		// Drops any tracker left by earlier tests, so a null from getAnalytics means none was made
		// here.
		setStatic(A.class, "analytics", null);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With tracking off, starting the context and the activity must not make a tracker.
		A.contextStart(activity, false, false);
		A.activityStart(activity);
		assertNull(A.getAnalytics());
		// With FIREBASE_ANALYTICS requested and tracking on, isOn still reads false and no tracker
		// exists.
		A.contextStart(activity, A.Type.FIREBASE_ANALYTICS, true, false);
		assertFalse(A.isOn());
		assertNull(A.getAnalytics());
	}

	@Test
	public void debugLogFollowsTheDebuggableFlag() throws Exception {
		// In a release build, activation by the launch leaves D off, and D.w writes nothing under
		// D.TAG.
		D.on = null;
		launch();
		assertFalse(D.on);
		D.w("hidden");
		assertTrue(ShadowLog.getLogsForTag(D.TAG).stream().noneMatch(l -> l.msg.contains("hidden")));

		D.on = null;
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		launch();
		assertTrue(D.on);
		assertTrue(D.isPrefixCallLocation()); // debug_call_location is "prefix"
		// The line number is taken on the same line as D.w so it matches the logged call location.
		// The expected text also shows "(1)" in the message turned into "[1]".
		int line = new Throwable().getStackTrace()[0].getLineNumber(); D.w("shown (1)");
		assertTrue(lastLog(D.TAG), lastLog(D.TAG).endsWith(".debugLogFollowsTheDebuggableFlag(AdsBillingAnalyticsTest.java:" + line + ") shown [1]"));

		// activated with the application: a message from a worker thread is only logged
		setStatic(D.class, "activity", null);
		// The message comes from a plain thread with no looper; it must be logged, and nothing may
		// reach the thread's exception handler.
		D.activate(app);
		Throwable[] failed = {null};
		Thread worker = new Thread(() -> D.msg("from worker"));
		worker.setUncaughtExceptionHandler((t, e) -> failed[0] = e);
		worker.start();
		worker.join();
		assertNull(failed[0]);
		assertTrue(lastLog(D.TAG), lastLog(D.TAG).endsWith("from worker"));
	}

	// ---- rules -----------------------------------------------------------------------------------

	@Test
	public void reshowIntervalFollowsTheClickThroughRate() {
		// With nothing shown the interval is the average one, 60 minutes, which the average rate
		// below also gives.
		assertEquals("no shows: average", 60.0, AdHelper.getInterstitialAdReshowInterval(app), 1e-9);
		setShownAndLeftApp(2000, 41); // the average 2.05 %
		assertEquals(60.0, AdHelper.getInterstitialAdReshowInterval(app), 1e-9);
		// 10 clicks in 10 shows, far above average, halves the interval to 30 minutes; no clicks
		// at all gives the maximum, 360.
		setShownAndLeftApp(10, 10);
		assertEquals(30.0, AdHelper.getInterstitialAdReshowInterval(app), 1e-9);
		setShownAndLeftApp(10, 0);
		assertEquals(360.0, AdHelper.getInterstitialAdReshowInterval(app), 1e-9);
	}

	@Test
	public void timeSinceLastInterstitialShown() {
		// Never shown gives null. The reshow check treats that as passed, and initialiseShowAds
		// does not turn ads on.
		assertNull("never shown", AdHelper.isTimeSinceLastInterstitialShown(app, Calendar.SECOND, 60));
		assertTrue(AdHelper.interstitialAdReshowIntervalPassed(app));
		assertFalse(AdManager.initialiseShowAds(app));

		// 30 seconds ago is under 60 seconds but over 10, so the two checks below disagree.
		putLastShow(Calendar.SECOND, -30);
		assertEquals(Boolean.FALSE, AdHelper.isTimeSinceLastInterstitialShown(app, Calendar.SECOND, 60));
		assertEquals(Boolean.TRUE, AdHelper.isTimeSinceLastInterstitialShown(app, Calendar.SECOND, 10));
		assertFalse(AdHelper.interstitialAdReshowIntervalPassed(app));

		// a week after the last interstitial the ads are turned on
		putLastShow(Calendar.HOUR, -7 * 24 - 1);
		// initialiseShowAds returns true and also stores show_ads as true.
		assertTrue(AdManager.initialiseShowAds(app));
		assertTrue(prefs().getBoolean("show_ads", false));

		// A time that does not parse in the stored format counts as unknown and gives null.
		prefs().edit().putString(AdHelper.SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY, "yesterday").commit();
		assertNull("unreadable", AdHelper.isTimeSinceLastInterstitialShown(app, Calendar.SECOND, 60));
	}

	@Test
	public void loaderStatesOnLoadShowAndClose() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The loader starts loading as soon as it is built; idle delivers the loaded ad.
		InterstitialAdLoader loader = new InterstitialAdLoader(activity, AD_CODE);
		assertEquals(State.LOADING, loader.getState());
		idle();
		assertEquals(State.LOADED, loader.getState());
		Events events = new Events();
		// An ad is loaded, so showIfPreloaded shows it at once and the listener's opened callback
		// has already run.
		assertTrue(loader.showIfPreloaded(events));
		assertEquals(State.SHOWING, loader.getState());
		assertTrue(events.opened);
		shownAd().dismiss();
		idle();
		// On close the listener gets the shown-and-closed code exactly once, and the loader
		// preloads the next ad.
		assertEquals(Arrays.asList(InterstitialAdLoader.STATUS_CODE_SHOWN_AND_CLOSED), events.finished);
		assertEquals("the next one preloaded", State.LOADED, loader.getState());
	}

	/** A show asked for shows the loaded ad, one asked for while it shows is refused, one asked for as it closes shows the next. */
	@Test
	public void loaderShowsTheLoadedAdAndKeepsTheShowingOnesListener() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		InterstitialAdLoader loader = new InterstitialAdLoader(activity, AD_CODE);
		idle();
		Events first = new Events(), meanwhile = new Events(), next = new Events();
		// first.next asks for another show from inside first's finish callback. -1 sets no
		// timeout, unlike the 50 used in the timeout test.
		first.next = () -> loader.tryToShow(-1, next);
		loader.tryToShow(-1, first);
		assertEquals(State.SHOWING, loader.getState());
		// A request made while an ad shows is refused at once with the already-showing code, and
		// the showing ad keeps first as its listener.
		loader.tryToShow(-1, meanwhile);
		assertEquals(Arrays.asList(InterstitialAdLoader.STATUS_CODE_ERROR_ALREADY_SHOWING), meanwhile.finished);
		shownAd().dismiss();
		idle();
		assertEquals(Arrays.asList(InterstitialAdLoader.STATUS_CODE_SHOWN_AND_CLOSED), first.finished);
		// The show requested by next happens once the reloaded ad arrives.
		waitFor(() -> next.opened);
		assertEquals(State.SHOWING, loader.getState());
	}

	@Test
	public void loaderFailuresRetriesAndTimeout() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// an invalid ad unit id is not retried
		InterstitialAdLoader invalid = new InterstitialAdLoader(activity, "ad-unit");
		Events events = new Events();
		// Loading ends in ERROR and the listener gets the invalid-request code from AdRequest,
		// with no retry.
		invalid.tryToShow(-1, events);
		idle();
		assertEquals(State.ERROR, invalid.getState());
		assertEquals(Arrays.asList(com.google.android.gms.ads.AdRequest.ERROR_CODE_INVALID_REQUEST), events.finished);

		// offline: retried until MAX_CONSECUTIVE_FAILED_LOADS failures in a row
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		InterstitialAdLoader offline = new InterstitialAdLoader(activity, AD_CODE);
		Events offlineEvents = new Events();
		offline.tryToShow(-1, offlineEvents);
		// One looper task runs the first failed load: the loader is still LOADING for its retry
		// and has reported nothing.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("retrying", State.LOADING, offline.getState());
		assertTrue(offlineEvents.finished.isEmpty());
		// idle runs the remaining retries; after the last one the loader is in ERROR and has
		// reported the failure exactly once.
		idle();
		assertEquals(State.ERROR, offline.getState());
		assertEquals(Arrays.asList(2), offlineEvents.finished); // the network error

		// online again, but the ad comes later than the timeout
		shadowOf(cm).setActiveNetworkInfo(online);
		InterstitialAdLoader slow = new InterstitialAdLoader(activity, AD_CODE);
		Events slowEvents = new Events();
		// Requests a show with a 50 ms timeout. The test thread then sleeps without running the
		// looper, so only the timeout can end the wait, and it must come within 5 seconds.
		slow.tryToShow(50, slowEvents);
		long end = System.currentTimeMillis() + 5000;
		while (slowEvents.finished.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
		assertEquals(Arrays.asList(InterstitialAdLoader.STATUS_CODE_ERROR_TIMEOUT), slowEvents.finished);
		assertEquals(State.ERROR, slow.getState());
		// Running the looper afterwards completes the load: the ad is LOADED but not shown, and
		// the listener gets no second code.
		idle();
		assertEquals("loaded, not shown", State.LOADED, slow.getState());
		assertEquals(1, slowEvents.finished.size());
	}

	@Test
	public void canShowAdsAnswers() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// ProActivity is only built, not set up; its "Pro" release string alone is enough for
		// FALSE.
		assertEquals("Pro", Boolean.FALSE, InAppBillingHelper.canShowAds(Robolectric.buildActivity(ProActivity.class).get()));

		// pending until the billing query answers; the callback runs then
		assertNull(InAppBillingHelper.canShowAds(activity));
		boolean[] called = {false};
		// A callback given while the query is pending is kept and runs when the query answers, not
		// at once.
		assertNull(InAppBillingHelper.canShowAds(activity, () -> called[0] = true));
		assertFalse(called[0]);
		idle();
		assertTrue(called[0]);
		assertEquals("known: not bought", Boolean.TRUE, InAppBillingHelper.canShowAds(activity));

		// a purchase known from the last hours' answer holds until the query answers again
		setUp();
		// The private generator produces the value a purchase stores under nakey. Together with a
		// price and an iablu time one hour ago, this reads as a known purchase.
		Method key = InAppBillingHelper.class.getDeclaredMethod("_generateNAKey");
		key.setAccessible(true);
		prefs().edit().putString("nakey", (String) key.invoke(null)).putString("naprice", "1.00")
				.putLong("iablu", System.currentTimeMillis() - 3600000).commit();
		InAppBillingHelper.startSetup(activity);
		assertEquals("known: bought", Boolean.FALSE, InAppBillingHelper.canShowAds(activity));
		// Once the store answers with no purchase, ads are allowed again.
		idle();
		assertEquals(Boolean.TRUE, InAppBillingHelper.canShowAds(activity));

		setUp();
		// A billing setup error allows ads instead of leaving the answer pending.
		setSetupState("ERROR_BILLING_UNAVAILABLE");
		assertEquals("setup error", Boolean.TRUE, InAppBillingHelper.canShowAds(activity));
	}

	@Test
	public void readableRangesAndSamplingSuffix() {
		// Buckets widen as values grow: 0 and negatives give [0..1), 7 stays a unit range, 15
		// falls in a range of 2, 250 in one of 50 and 1999 in one of 200.
		assertEquals("[0..1)", A.getHumanReadableRange(0));
		assertEquals("[0..1)", A.getHumanReadableRange(-3));
		assertEquals("[7..8)", A.getHumanReadableRange(7));
		assertEquals("[14..16)", A.getHumanReadableRange(15));
		assertEquals("[250..300)", A.getHumanReadableRange(250));
		assertEquals("[1800..2000)", A.getHumanReadableRange(1999));

		A.contextStart(app, true, false);
		// The last argument is the sampling rate. 1 sends every event unmarked, while lower rates
		// send a share of events and tag the action with the percentage.
		A.sendBehaviorEvent("always", "", 0, 1f);
		for (int i = 0; i < 200; i++) A.sendBehaviorEvent("half", "", 0, 0.5f);
		for (int i = 0; i < 10000; i++) A.sendBehaviorEvent("rare", "", 0, 0.005f);
		List<String> hits = hits(true);
		assertTrue(hits.toString(), hits.stream().anyMatch(h -> h.contains("action=always,")));
		assertTrue(hits.stream().anyMatch(h -> h.contains("action=half [sampling 50%],")));
		assertTrue(hits.stream().anyMatch(h -> h.contains("action=rare [sampling 0.5%],")));
		long halves = hits.stream().filter(h -> h.contains("action=half")).count();
		// 200 events at 50 % should give about 100 hits; the bounds of 50 to 150 leave room for
		// chance.
		assertTrue(halves + " of 200", halves > 50 && halves < 150);
	}

	@Test
	public void traceAndExceptionInfo() {
		// App frames under com.zalvotec.x. alternate with framework frames, and the outermost two
		// frames are both framework frames.
		StackTraceElement[] trace = {
			new StackTraceElement("com.zalvotec.x.Outer", "run", "Outer.java", 10),
			new StackTraceElement("android.os.Handler", "dispatchMessage", "Handler.java", 20),
			new StackTraceElement("com.zalvotec.x.Inner$1", "call", "Inner.java", 30),
			new StackTraceElement("java.lang.reflect.Method", "invoke", "Method.java", 40),
			new StackTraceElement("android.app.ActivityThread", "main", "ActivityThread.java", 50)};
		// framework frames at the outer end are dropped, those between the app's are kept
		assertEquals("Outer.run():10, android.os.Handler.dispatchMessage():20, Inner$1.call():30", D.getTrace(trace, 0, "com.zalvotec.x."));
		// Starting at index 1 skips Outer, and with no prefix given the class names stay in full.
		assertEquals("android.os.Handler.dispatchMessage():20, com.zalvotec.x.Inner$1.call():30", D.getTrace(trace, 1, null));

		Exception e = new IllegalStateException("bad");
		e.setStackTrace(trace);
		String plain = "java.lang.IllegalStateException \"bad\" at " + D.getTrace(trace);
		// false gives the plain form: class name, quoted message and trace, with no device
		// bracket.
		assertEquals(plain, D.getExceptionInfo(e, false));
		// A string extra adds a device bracket that ends with a bar followed by the extra.
		String info = D.getExceptionInfo(e, "in test");
		assertTrue(info, info.startsWith(plain + " [device=") && info.endsWith(" | in test]"));
		Exception noMessage = new RuntimeException();
		noMessage.setStackTrace(trace);
		// Without a message the quoted part is left out.
		assertEquals("java.lang.RuntimeException at " + D.getTrace(trace), D.getExceptionInfo(noMessage, false));
		// A null throwable gives the text "[null]".
		assertEquals("[null]", D.getExceptionInfo(null));
	}

	// ---- helpers ---------------------------------------------------------------------------------

	static ActivityController<MainActivity> launch() {
		// setup() runs create, start, postCreate, resume and visible; the controller is returned
		// so tests can drive later lifecycle steps.
		return Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
	}

	static Intent launchIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	void installPlayServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
	}

	void setShownAndLeftApp(int shown, int leftApp) {
		// interstitial_ads_opened holds the left-app count, which serves as the clicks in the
		// click-through rate.
		prefs().edit().putInt("interstitial_ads_shown", shown).putInt("interstitial_ads_opened", leftApp).commit();
	}

	static String lastShow(int unit, int amount) {
		Calendar t = Calendar.getInstance();
		t.add(unit, amount);
		// Formats the current time plus the offset in the pattern the last-show key is read in.
		// For example, (Calendar.MINUTE, -361) gives the time 361 minutes ago with its zone
		// offset.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(t.getTime());
	}

	void putLastShow(int unit, int amount) {
		prefs().edit().putString(AdHelper.SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY, lastShow(unit, amount)).commit();
	}

	static void idle() {
		// Runs every task now due on the main looper; work on other threads is not waited for.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while background work goes on, until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Fails with an assertion after 10 seconds. The sleep gives background threads time before
		// the looper runs again.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle();
		}
	}

	/** The full-screen placeholder of the interstitial stand-in, once it shows. */
	static Dialog shownAd() throws Exception {
		Dialog[] ad = {null};
		waitFor(() -> {
			// Scans every dialog shown so far for one that is still showing and contains the
			// placeholder text, keeping the last match.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && hasText(d.getWindow().getDecorView(), "Test ad (full screen)")) ad[0] = d;
			return ad[0] != null;
		});
		return ad[0];
	}

	static boolean hasText(View v, String text) {
		// Depth-first search of the view tree for a TextView whose text equals the given text
		// exactly.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	static String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		// Returns null when nothing was logged under the tag.
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	/** The hits the analytics stand-in handed to the log. */
	static List<String> hits(boolean dispatch) {
		// Dispatching first turns queued hits into log lines; only lines starting with "hit " are
		// collected.
		if (dispatch) A.dispatch();
		List<String> hits = new ArrayList<>();
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("GAv4"))
			if (l.msg.startsWith("hit ")) hits.add(l.msg);
		return hits;
	}

	/**
	 * Reads a private static field by name; a name the class lacks throws NoSuchFieldException.
	 */
	static Object getStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/**
	 * Overwrites a private static field, passing null as the instance because the field is static.
	 */
	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	static void setSetupState(String state) throws Exception {
		// SetupState is an enum nested in InAppBillingHelper, found by its binary name; valueOf
		// throws for a constant it lacks.
		Class states = Class.forName(InAppBillingHelper.class.getName() + "$SetupState");
		setStatic(InAppBillingHelper.class, "mSetupState", Enum.valueOf(states, state));
	}
}
