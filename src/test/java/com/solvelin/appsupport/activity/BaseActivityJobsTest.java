/*
 * Robolectric tests that drive MainActivity through its base activity's work: applying saved
 * settings at start, the what's-new dialog, the drawer, the rating dialog, error reporting,
 * permission requests and result callbacks. Most tests start from launch(), which runs the full
 * create-to-visible lifecycle and then one second of main-looper time, so the start-up dialogs are
 * up before anything is asserted. Input passes through the default SharedPreferences, written with
 * commit() before a launch or between pause and resume, so the activity reads it at its next
 * check. BaseActivityRulesTest imports the static helpers defined here.
 */
package com.solvelin.appsupport.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.exceptions.BaseActivityUncaughtExceptionHandler;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.zalvotec.collections.MainActivity;
import com.zalvotec.collections.MainPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** The base activity's jobs, each through MainActivity as Android launches it. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityJobsTest {
	/**
	 * The tests expect the dialog only while the stored whatsnew_on value is below this one, and
	 * Accept stores exactly this value.
	 */
	static final int VERSION_CODE = 25006;// the manifest's

	/**
	 * The intent a home-screen launcher sends, so the activity starts as it would from the app
	 * icon.
	 */
	static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** Launches as Android does and lets the start (install-time interstitial, then what's new) run. */
	static ActivityController<MainActivity> launch() {
		// setup() runs create, start, postCreate, resume and visible in that order, so the
		// activity is fully on screen before started() advances the clock.
		return started(Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup());
	}

	static <A extends Activity> ActivityController<A> started(ActivityController<A> controller) {
		// Advancing the main looper's clock by one second runs every task posted for that span,
		// delayed ones included; the same controller is returned so calls chain.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return controller;
	}

	static SharedPreferences prefs() {
		// This is the preferences file the app reads its settings from; the tests write it with
		// commit(), which stores synchronously, so a value is in place before the next launch or
		// resume reads it.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Runs only the main-looper tasks already due, without moving the clock, for clicks and posts
	 * that need no delay.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Runs the drawer's slide: DrawerLayout moves its drawer while it draws. */
	static void slide(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// Drawing needs a real canvas sized to the decor view; each of the ten passes first
		// advances the clock 100 ms, giving the slide one second of animation time in all.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for(int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			decor.draw(canvas);
		}
	}

	static int themeColor(Activity activity, int attr) {
		// Resolves one attribute against the activity's current theme; getColor falls back to 0
		// when the theme does not set it, and recycle() comes after the read because the array may
		// be handed out again.
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** 6: the saved theme and language apply to the activity; state, toolbar, drawer, handler are set up. */
	@Test
	public void startUpAppliesTheSavedSettings() {
		// Written before launch, so start-up loads Teal and German instead of the defaults.
		prefs().edit().putString("sett_theme", "Material.Teal").putString("sett_language", "de").commit();
		MainActivity activity = launch().get();

		assertTrue(activity.getApplication() instanceof BaseApplication);
		assertEquals("Material.Teal", activity.app.settTheme);
		// Checks the style actually applied to this activity, not just the stored name.
		assertEquals(0xFF00796B, themeColor(activity, R.attr.colorPrimary));
		assertEquals("de", BaseApplication.getCurrentLanguage(activity));
		assertTrue(activity.menuToolbar instanceof MenuToolbar);
		assertTrue(activity.fragDrawer.getView() != null);
		assertEquals(activity.getResources().getConfiguration().orientation, activity.state.screenOrientation);
		// Start-up replaces the process-wide default handler, so errors from any thread reach the
		// base activity.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof BaseActivityUncaughtExceptionHandler);
	}

	/** 7: what's new shows on the first start of the version; Accept stores the version. */
	@Test
	public void whatsNewShowsOnceAndAcceptStoresTheVersion() {
		// The what's-new dialog is recognised among all dialogs shown so far by its Accept button,
		// so the count grows across launches within one test.
		launch();
		assertEquals(1, whatsNewShown());
		Dialog whatsNew = ShadowDialog.getLatestDialog();
		assertTrue(whatsNew.isShowing());
		// Accept both closes the dialog and writes the running version to whatsnew_on.
		whatsNew.findViewById(R.id.acceptButton).performClick();
		assertFalse(whatsNew.isShowing());
		assertEquals(VERSION_CODE, prefs().getInt("whatsnew_on", 0));

		// The second launch sees whatsnew_on equal to the version; the count staying at 1 means it
		// showed no new dialog.
		launch();
		assertEquals(1, whatsNewShown());
	}

	/** DialogWhatsNew's dialogs shown so far. */
	static int whatsNewShown() {
		int n = 0;
		// getShownDialogs keeps every dialog shown during the test, dismissed ones too, so earlier
		// launches are counted as well.
		for(Dialog dialog : ShadowDialog.getShownDialogs())
			if(dialog.findViewById(R.id.acceptButton) != null) n++;
		return n;
	}

	/** 8: the toolbar's menu button opens the drawer; its items reach onDrawerItemSelected. */
	@Test
	public void drawerOpensAndItsItemsRun() {
		MainActivity activity = launch().get();
		BaseDrawerFragment<?> drawer = activity.fragDrawer;
		assertTrue(drawer.isDrawerOpen());// on the first start
		// closeDrawer only starts the animation; slide() lets DrawerLayout finish it before the
		// state is read.
		drawer.closeDrawer();
		slide(activity);
		assertFalse(drawer.isDrawerOpen());
		// Once closed, the drawer no longer reports that it should open on start.
		assertFalse(drawer.canOpenDrawerOnAppStart());
		// The toolbar's navigation button must bring the drawer back.
		navigationButton(activity).performClick();
		slide(activity);
		assertTrue(drawer.isDrawerOpen());

		// getNextStartedActivity removes the intent it returns, so each click below is checked
		// only against the activity it started itself.
		ShadowActivity shadow = shadowOf(activity);
		drawer.getView().findViewById(R.id.actionSettings).performClick();
		assertEquals(MainPreferenceActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		drawer.getView().findViewById(R.id.more_apps).performClick();
		assertEquals("market://search?q=pub:Zalvotec", shadow.getNextStartedActivity().getDataString());
		// The rating entry opens the rate dialog instead of starting an activity, and the drawer
		// closes behind it.
		drawer.getView().findViewById(R.id.rating_stars_container).performClick();
		assertEquals(activity.getString(R.string.t_Rate_this_app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		slide(activity);
		assertFalse(drawer.isDrawerOpen());
	}

	static View navigationButton(MainActivity activity) {
		// Toolbar holds its navigation button as an ImageButton child; the first one found is
		// taken, and the test fails if there is none.
		for(int i = 0; i < activity.menuToolbar.getChildCount(); i++)
			if(activity.menuToolbar.getChildAt(i) instanceof ImageButton) return activity.menuToolbar.getChildAt(i);
		throw new AssertionError("no navigation button");
	}

	/** 9: stars and a comment go out as an e-mail; five stars open the market page. */
	@Test
	public void rateSendsTheReviewAndFiveStarsOpenTheMarket() {
		MainActivity activity = launch().get();
		// Calls the drawer's handler directly to open the rate dialog without going through the
		// drawer.
		activity.onDrawerItemSelected(R.id.rating_stars_container);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		RatingBar stars = dialog.findViewById(R.id.rating);
		// Three stars give the description shown under the bar and, on the positive button, an
		// e-mail rather than the market.
		rateByUser(stars, 3);
		assertEquals("Good", ((TextView) dialog.findViewById(R.id.rating_description)).getText().toString());
		((EditText) dialog.findViewById(R.id.comment)).setText("Lovely frames");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted before the started activity is read.
		idle();

		// The started intent carries the mail in EXTRA_INTENT, the form a chooser intent takes;
		// the subject holds the stars out of five and the text holds the comment.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Review: Hearts Frames (3/5)", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Lovely frames", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(3, prefs().getInt("store_user_rating", 0));

		// A second round with five stars needs no button: the rating change alone starts this
		// package's market details page and dismisses the dialog.
		activity.onDrawerItemSelected(R.id.rating_stars_container);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		rateByUser((RatingBar) dialog.findViewById(R.id.rating), 5);
		assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(dialog.isShowing());
	}

	static void rateByUser(RatingBar stars, int rating) {
		// setRating only moves the bar; the listener is then called by hand with fromUser true, as
		// a touch reports it, so code that acts only on user changes runs.
		stars.setRating(rating);
		stars.getOnRatingBarChangeListener().onRatingChanged(stars, rating, true);
	}

	/** 10: handled errors toast; an uncaught error of a worker thread shows the exception dialog. */
	@Test
	public void errorsReachTheUser() throws Exception {
		MainActivity activity = launch().get();
		// A handled error surfaces as a toast of "Error: " plus its message once the main looper
		// runs.
		activity.handleException(new IllegalStateException("disk full"), false);
		idle();
		assertEquals("Error: disk full", ShadowToast.getTextOfLatestToast());

		// The worker's exception goes to the default handler installed at start-up.
		Thread worker = new Thread(() -> { throw new IllegalStateException("boom"); });
		worker.start();
		// join() returns only after the dying thread has run its uncaught-exception handler, so
		// whatever that handler posts is queued before idle().
		worker.join();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("IllegalStateException: boom", ((TextView) dialog.findViewById(R.id.error)).getText().toString());
		assertEquals("Ignore", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		// Report bug opens a second dialog on top, while the exception dialog stays the one held
		// in dialog.
		dialog.findViewById(R.id.report_bug).performClick();
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(dialog, report);
		// Its positive button sends a mail whose text names the app's package.
		report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("App: " + activity.getPackageName()));

		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();// Reload work
		idle();
		// Reload finishes this activity and starts it again with ACTION_RELOAD.
		assertTrue(activity.isFinishing());
		assertEquals(BaseActivity.ACTION_RELOAD, shadowOf(activity).getNextStartedActivity().getAction());
	}

	/** 11: a missing permission is asked for, and the grant reaches the listener. */
	@Test
	public void permissionsAreAskedAndTheGrantReported() {
		MainActivity activity = launch().get();
		// A one-element array lets the lambda record the answer; null means the listener has not
		// run yet.
		Boolean[] granted = {null};
		activity.runWithPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, (ok, results) -> granted[0] = ok);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// Asking does not call the listener; it waits for the system's answer.
		assertEquals(null, granted[0]);

		// Granted first, so any check of the permission made after the answer also finds it held.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		answer(activity, request, PackageManager.PERMISSION_GRANTED);
		assertEquals(Boolean.TRUE, granted[0]);
	}

	/** The user's answer to a permission request, as the system hands it to the activity. */
	static void answer(Activity activity, ShadowActivity.PermissionsRequest request, int result) {
		// One result per requested permission, all with the same value.
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, result);
		// Names and results go in the extras the platform uses to deliver a permission answer.
		Intent data = new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		// dispatchRequestPermissionsResult is not public, so reflection calls it; it passes the
		// answer on to the activity as the system would.
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
				ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
				ReflectionHelpers.ClassParameter.from(Intent.class, data));
	}

	/** Records where a result arrived; static, so it survives in the state. */
	public static class RecordingCallback extends BaseActivity.StaticRequestCallback<BaseActivity<?, ?, ?>> {
		/**
		 * Each onSuccess overwrites these, and the tests read them once the result has been
		 * delivered.
		 */
		static BaseActivity<?, ?, ?> activity;
		static Intent data;

		/**
		 * Receives the activity that is current when the result arrives, which after a recreation
		 * is the new instance.
		 */
		@Override public void onSuccess(BaseActivity activity, Intent data) {
			RecordingCallback.activity = activity;
			RecordingCallback.data = data;
		}
	}

	/** 12: the result of an activity started with a callback reaches it, also after a recreation; a new request takes a code of its own. */
	@Test
	public void resultReachesTheCallbackAfterRecreation() {
		ActivityController<MainActivity> controller = launch();
		MainActivity first = controller.get();
		Intent request = new Intent(first, MainPreferenceActivity.class);
		first.startActivityForResult(request, new RecordingCallback());
		// Request code and intent are captured before recreation so the result can be delivered
		// later.
		ShadowActivity.IntentForResult started = shadowOf(first).getNextStartedActivityForResult();

		// recreate() destroys this instance and builds a new one from its saved state.
		controller.recreate();
		MainActivity second = controller.get();
		assertNotSame(first, second);
		second.startActivityForResult(new Intent(Intent.ACTION_PICK), new RecordingCallback());
		// The new request must not reuse the code still waiting for the first result.
		assertNotEquals(started.requestCode, shadowOf(second).getNextStartedActivityForResult().requestCode);
		// receiveResult finds the request by its original intent and delivers the result to the
		// new instance.
		shadowOf(second).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("picked", "red"));
		// The callback gets the recreated activity, not the destroyed one.
		assertSame(second, RecordingCallback.activity);
		assertEquals("red", RecordingCallback.data.getStringExtra("picked"));
	}

	/** 13: a theme saved while paused reloads the activity with its state; the reload shows no what's new. */
	@Test
	public void themeChangeWhilePausedReloads() {
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		// A waiting callback lets the test check that the reload carries it forward.
		activity.startActivityForResult(new Intent(activity, MainPreferenceActivity.class), new RecordingCallback());
		// Preferences changed while paused are picked up when the activity resumes.
		controller.pause();
		prefs().edit().putString("sett_theme", "Material.Teal").commit();
		controller.resume();

		assertTrue(activity.isFinishing());
		Intent reload = shadowOf(activity).getNextStartedActivity();
		assertEquals(BaseActivity.ACTION_RELOAD, reload.getAction());
		// Counted before the reloaded activity starts, so the equality below shows the reload
		// added no what's-new dialog.
		int whatsNew = whatsNewShown();

		// The reload intent starts a new activity, as the system would start it.
		MainActivity reloaded = started(Robolectric.buildActivity(MainActivity.class, reload).setup()).get();
		assertEquals(0xFF00796B, themeColor(reloaded, R.attr.colorPrimary));
		// The callback that was waiting before the reload is in the new state.
		assertTrue(reloaded.state.requestCallbacks.valueAt(0) instanceof RecordingCallback);
		assertEquals(whatsNew, whatsNewShown());
	}
}
