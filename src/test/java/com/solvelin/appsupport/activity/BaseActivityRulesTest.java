/*
 * Robolectric tests of the rules under the base activity's jobs: how settings load with their
 * defaults, which setting changes force a reload, how the state and its waiting callbacks survive
 * parcelling, how permission requests queue, when what's new appears and which uncaught errors are
 * passed on. They reuse the launch and preference helpers of BaseActivityJobsTest, so each launch
 * runs the full lifecycle plus one second of main-looper time. Settings change through the default
 * preferences and are picked up either by loadSettings() or by a pause and resume.
 */
package com.solvelin.appsupport.activity;

import static com.solvelin.appsupport.activity.BaseActivityJobsTest.VERSION_CODE;
import static com.solvelin.appsupport.activity.BaseActivityJobsTest.answer;
import static com.solvelin.appsupport.activity.BaseActivityJobsTest.launch;
import static com.solvelin.appsupport.activity.BaseActivityJobsTest.launcherIntent;
import static com.solvelin.appsupport.activity.BaseActivityJobsTest.prefs;
import static com.solvelin.appsupport.activity.BaseActivityJobsTest.started;
import static com.solvelin.appsupport.activity.BaseActivityJobsTest.whatsNewShown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivityJobsTest.RecordingCallback;
import com.zalvotec.collections.MainActivity;
import com.zalvotec.collections.MainPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the base activity's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityRulesTest {

	@Test
	public void settingsLoadFromThePreferencesWithDefaults() {
		// With empty preferences every setting takes its default.
		BaseApplication<?> app = launch().get().app;
		assertEquals("Material.Red", app.settTheme);
		assertEquals(R.style.Material_Red, app.settThemeResid);
		assertEquals("en", app.settLanguage);
		assertEquals("banner", app.settAdType);
		assertEquals(0, app.settWhatsNewOn);
		assertFalse(app.settTranslationTermsAccepted);
		assertTrue(app.settInAppPurchases);
		// No ut_ keys exist yet, so no language counts as translated by the user.
		assertEquals(0, app.userTranslatedLanguageCodes.length);

		// User translations are stored under keys of the form ut_, language code, underscore,
		// string name.
		prefs().edit().putString("sett_theme", "Material.Indigo").putString("sett_language", "fr")
				.putBoolean("show_ads", true).putString("sett_ad_type", "interstitial").putInt("whatsnew_on", 7)
				.putBoolean("translation_terms_accepted", true)
				.putString("ut_fr_Accept", "Accepter").putString("ut_it_Ok", "Va bene").putString("ut_fr_Ok", "D'accord").commit();
		// loadSettings reads the preferences again without a new launch.
		app.loadSettings();
		assertEquals(R.style.Material_Indigo, app.settThemeResid);
		assertEquals("fr", app.settLanguage);
		assertTrue(app.settShowAds);
		assertEquals("interstitial", app.settAdType);
		assertEquals(7, app.settWhatsNewOn);
		assertTrue(app.settTranslationTermsAccepted);
		// The codes come from the ut_ keys: ut_fr_Accept, ut_it_Ok and ut_fr_Ok give fr and it,
		// each once. Their order is not fixed, so a clone is sorted, which leaves the
		// application's own array untouched.
		String[] codes = app.userTranslatedLanguageCodes.clone();
		Arrays.sort(codes);
		assertArrayEquals(new String[]{"fr", "it"}, codes);
	}

	/** Ad settings apply in place; a new theme, language or translation version reloads. */
	@Test
	public void onlyThemeLanguageOrTranslationChangesReload() {
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		controller.pause();
		// Ad type and show_ads changed while paused apply on resume, and the activity keeps
		// running.
		prefs().edit().putString("sett_ad_type", "interstitial").putBoolean("show_ads", true).commit();
		controller.resume();
		assertFalse(activity.isFinishing());
		assertEquals("interstitial", activity.app.settAdType);

		controller.pause();
		// A language change finishes the activity on resume and starts the reload.
		prefs().edit().putString("sett_language", "fr").commit();
		controller.resume();
		assertTrue(activity.isFinishing());
		assertEquals(BaseActivity.ACTION_RELOAD, shadowOf(activity).getNextStartedActivity().getAction());

		// A fresh launch is needed because the previous activity is finishing; raising
		// user_translation_version alone must also reload.
		controller = launch();
		activity = controller.get();
		controller.pause();
		prefs().edit().putInt("user_translation_version", 1).commit();
		controller.resume();
		assertTrue(activity.isFinishing());
	}

	/** The state with a waiting request callback survives a parcelled bundle and a parcelled reload intent. */
	@Test
	public void stateRoundTripsThroughBundleAndIntent() {
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		activity.startActivityForResult(new Intent(activity, MainPreferenceActivity.class), new RecordingCallback());
		// keyAt(0) is the code of the only waiting callback, and each round trip must keep it
		// under that same key.
		int requestCode = activity.state.requestCallbacks.keyAt(0);
		Bundle saved = new Bundle();
		// saveInstanceState fills the bundle as the system does before the activity goes away.
		controller.saveInstanceState(saved);

		// The bundle goes through a Parcel first, so only what really marshals comes back.
		MainActivity restored = started(Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup(parcelled(saved))).get();
		assertNotSame(activity.state, restored.state);
		// A state restored from a bundle is marked as recreated.
		assertTrue(restored.state.recreated);
		assertEquals(activity.state.screenOrientation, restored.state.screenOrientation);
		assertTrue(restored.state.requestCallbacks.get(requestCode) instanceof RecordingCallback);

		// reload() starts the ACTION_RELOAD intent, which is parcelled too before the next launch
		// reads it.
		restored.reload();
		Intent reload = parcelled(shadowOf(restored).getNextStartedActivity());
		MainActivity reloaded = started(Robolectric.buildActivity(MainActivity.class, reload).setup()).get();
		assertNotSame(restored.state, reloaded.state);
		assertTrue(reloaded.state.requestCallbacks.get(requestCode) instanceof RecordingCallback);
	}

	static Bundle parcelled(Bundle bundle) {
		// The write position has to be reset to 0 before reading back; readBundle gets the app's
		// class loader so the activity's own Parcelable classes inside can be created.
		Parcel parcel = Parcel.obtain();
		bundle.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle copy = parcel.readBundle(MainActivity.class.getClassLoader());
		parcel.recycle();
		return copy;
	}

	static Intent parcelled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		// Extras are unmarshalled lazily on first access, so this is the loader used when the
		// state's classes are created.
		copy.setExtrasClassLoader(MainActivity.class.getClassLoader());
		parcel.recycle();
		return copy;
	}

	/** Granted permissions run at once; one system request at a time, the next waits for the answer. */
	@Test
	public void permissionRequestsQueue() {
		MainActivity activity = launch().get();
		List<String> answers = new ArrayList<>();
		// Already granted, so the listener runs at once with true and no system request is made.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		activity.runWithPermission(Manifest.permission.READ_EXTERNAL_STORAGE, (granted, results) -> answers.add("read " + granted));
		assertEquals(Arrays.asList("read true"), answers);
		assertNull(shadowOf(activity).getLastRequestedPermission());

		activity.runWithPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, (granted, results) -> answers.add("write " + granted));
		// The camera is asked for while the write request is still open.
		activity.runWithPermission(Manifest.permission.CAMERA, (granted, results) -> answers.add("camera " + granted));
		// The last request is still the write one, so the camera request is waiting in the queue.
		ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, first.requestedPermissions);

		// Denying write reports false to its listener, and only then does the queue send the
		// camera request.
		answer(activity, first, PackageManager.PERMISSION_DENIED);
		ShadowActivity.PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.CAMERA}, second.requestedPermissions);
		answer(activity, second, PackageManager.PERMISSION_GRANTED);
		// Listeners are called in the order the requests were made.
		assertEquals(Arrays.asList("read true", "write false", "camera true"), answers);
	}

	/** A request found granted meanwhile completes and the queue goes on to the next. */
	@Test
	public void permissionQueueGoesOnPastARequestGrantedMeanwhile() {
		MainActivity activity = launch().get();
		List<String> answers = new ArrayList<>();
		// Two identical write requests and one read request are queued; only the first reaches the
		// system.
		activity.runWithPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, (granted, results) -> answers.add("export " + granted));
		activity.runWithPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, (granted, results) -> answers.add("export " + granted));
		activity.runWithPermission(Manifest.permission.READ_EXTERNAL_STORAGE, (granted, results) -> answers.add("import " + granted));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Answering the first write also completes the second, which finds the permission granted
		// and reports true without a system request of its own.
		answer(activity, shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_GRANTED);
		// So the next system request is already the read one.
		ShadowActivity.PermissionsRequest read = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, read.requestedPermissions);
		answer(activity, read, PackageManager.PERMISSION_GRANTED);
		assertEquals(Arrays.asList("export true", "export true", "import true"), answers);
	}

	@Test
	public void whatsNewShowsOnlyBelowTheInstalledVersion() {
		// A stored value equal to the version leaves nothing new to show.
		prefs().edit().putInt("whatsnew_on", VERSION_CODE).commit();
		launch();
		assertEquals(0, whatsNewShown());

		// One below brings the dialog back; the count covers both launches, hence 1.
		prefs().edit().putInt("whatsnew_on", VERSION_CODE - 1).commit();
		launch();
		assertEquals(1, whatsNewShown());
	}

	/** Errors of the UI thread, or arriving once the activity is finishing, go on to the replaced handler. */
	@Test
	public void uncaughtErrorsTheUiCannotShowGoOn() {
		// Saved so the process-wide handler is restored even when an assertion fails.
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> passedOn = new ArrayList<>();
		// Installed before launch, so the activity's handler takes this one as the handler it
		// passes errors on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
		try {
			MainActivity activity = launch().get();
			// After launch the default handler is the activity's own.
			Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
			RuntimeException onUi = new RuntimeException("ui");
			// An error on the main thread cannot be shown in a dialog, so it is passed on.
			handler.uncaughtException(Looper.getMainLooper().getThread(), onUi);
			activity.finish();
			RuntimeException late = new RuntimeException("late");
			// After finish(), even a worker thread's error is passed on.
			handler.uncaughtException(new Thread(), late);
			// Runs anything posted, so the missing dialog below is not just a matter of timing.
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals(Arrays.asList(onUi, late), passedOn);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}
