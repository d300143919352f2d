package com.zalvotec.collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.solvelin.appsupport.components.GalleryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The frames app's jobs, each through MainActivity as Android starts it, on a 1080 x 1920 px display. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MainActivityTest
{
	static final String EDIT_WITH_FRAME = "imageeditor.intent.action.EDIT_WITH_FRAME";
	static final String GET_FRAME = "imageeditor.intent.action.GET_FRAME";
	// the Image Editor as AppChooser's integrated apps list names it
	static final ComponentName EDITOR = new ComponentName("com.zalvotec.ImageEditor", "com.zalvotec.ImageEditor.ImageEditor_Activity");

	/**
	 * Builds MainActivity from the intent and takes it through create, start and resume to a
	 * visible window, as a real launch would.
	 */
	static MainActivity launch(Intent intent)
	{
		// BaseResources comes from the public Resources constructor, whose class loader is the system
		// one: on a device it loads the framework's drawable classes, under Robolectric it holds an
		// uninstrumented android-all, so ProgressDialog's spinner fails to inflate. Loading the spinner
		// once through the app's own resources caches its drawable class for every Resources.
		Resources res = RuntimeEnvironment.getApplication().getResources();
		res.getDrawable(res.getIdentifier("progress_medium_material", "drawable", "android"), null);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static Intent launcherIntent()
	{
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** Runs the main looper while background work (AsyncTask) goes on, until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Twenty seconds in all. The deadline is checked before each round, so a condition that
		// never holds fails the test instead of hanging it.
		long end = System.currentTimeMillis() + 20000;
		while(!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The sleep gives the background threads time to work; the idle then runs what they
			// posted back to the main looper.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static GalleryView gallery(Activity a)
	{
		return (GalleryView) a.findViewById(R.id.thumbs_gallery);
	}

	/** The .png files at the root of the app's assets. */
	static List<String> assetPngs()
	{
		List<String> pngs = new ArrayList<String>();
		// The path is relative, so the tests must run from the module folder. A missing folder
		// makes list() return null and this loop throw.
		for(String name : new File("src/main/assets").list())
			if(name.endsWith(".png"))
				pngs.add(name);
		// Sorted so that a pick by index, such as get(0) or get(1), names the same asset on every
		// run.
		Collections.sort(pngs);
		return pngs;
	}

	// Robolectric's asset manager lists the framework's asset files too, with their folder
	// ("images/..."), at the root, where a device lists only folder names: those are not the app's.
	static boolean isAppAsset(Object item)
	{
		return !((String) item).contains("/");
	}

	static void tap(Activity a, String asset)
	{
		GalleryView g = gallery(a);
		// Every matching position is clicked. The view passed is the child at that position's
		// place among the shown ones, and it is null when the position is scrolled out of view.
		for(int position = 0; position < g.getAdapter().getCount(); position++)
			if(asset.equals(g.getAdapter().getItem(position)))
				g.performItemClick(g.getChildAt(position - g.getFirstVisiblePosition()), position, position);
	}

	static Intent tapAndWaitForStart(Activity a, String asset) throws Exception
	{
		// Cleared first so that the intent found below comes from this tap, not from an earlier
		// start.
		shadowOf(a).clearNextStartedActivities();
		tap(a, asset);
		// A one-element array lets the anonymous Callable hand the started intent back out.
		final Intent[] started = new Intent[1];
		final Activity activity = a;
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return (started[0] = shadowOf(activity).getNextStartedActivity()) != null;
			}
		});
		return started[0];
	}

	static byte[] read(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for(int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	static void assertHoldsAsset(Activity a, String asset, Uri uri) throws Exception
	{
		assertEquals("file", uri.getScheme());
		// Byte for byte: the file behind the returned URI must be an exact copy of the asset.
		assertArrayEquals(read(a.getAssets().open(asset)), read(new FileInputStream(uri.getPath())));
	}

	@Test
	public void launcherStartShowsEveryAssetPngAsThumbnailsInColumnsFittingTheWidth() throws Exception
	{
		final MainActivity a = launch(launcherIntent());
		final GalleryView g = gallery(a);

		List<String> listed = new ArrayList<String>();
		for(int i = 0; i < g.getAdapter().getCount(); i++)
			if(isAppAsset(g.getAdapter().getItem(i)))
				listed.add((String) g.getAdapter().getItem(i));
		Collections.sort(listed);
		// Guards the picks by index made in the other tests.
		assertTrue(assetPngs().size() >= 4);
		assertEquals(assetPngs(), listed);

		// 360 dp at xxhdpi (3 px per dp) is 1080 px, so two columns of 540 px each fill it.
		assertEquals(1080, g.getWidth());
		assertEquals(2, g.getNumColumns());
		// the shown thumbnails arrive from the background loader at the worked-out size (square assets)
		for(Bitmap bitmap : loadedThumbs(g))
		{
			assertEquals(540, bitmap.getWidth());
			assertEquals(540, bitmap.getHeight());
		}
	}

	/** The bitmaps of the shown app thumbnails, once the background loader has set them all. */
	static List<Bitmap> loadedThumbs(GalleryView g) throws Exception
	{
		final List<ImageView> shown = new ArrayList<ImageView>();
		for(int i = 0; i < g.getChildCount(); i++)
			if(isAppAsset(g.getAdapter().getItem(g.getFirstVisiblePosition() + i)))
				shown.add((ImageView) g.getChildAt(i));
		assertTrue(shown.size() > 0);
		final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
		// a thumbnail has a drawable without a bitmap until its bitmap is loaded
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Refilled on every round, so the count never adds up across rounds.
				bitmaps.clear();
				for(ImageView thumb : shown)
					if(thumb.getDrawable() != null && ((BitmapDrawable) thumb.getDrawable()).getBitmap() != null)
						bitmaps.add(((BitmapDrawable) thumb.getDrawable()).getBitmap());
				return bitmaps.size() == shown.size();
			}
		});
		return bitmaps;
	}

	@Test
	public void afterARotationTheThumbnailsFillTheLandscapeCells() throws Exception
	{
		loadedThumbs(gallery(launch(launcherIntent())));
		// The portrait thumbnails are loaded before this, so a landscape one still 540 px wide
		// would mean the old cell size was kept. "+land" gives 640 x 360 dp: 1920 px wide, three
		// columns of 640 px.
		RuntimeEnvironment.setQualifiers("+land");
		// A fresh launch under the new qualifiers plays the rotation.
		GalleryView g = gallery(launch(launcherIntent()));
		assertEquals(1920, g.getWidth());
		assertEquals(3, g.getNumColumns());
		for(Bitmap bitmap : loadedThumbs(g))
			assertEquals(640, bitmap.getWidth());
	}

	@Test
	public void tapHandsTheFrameToTheImageEditorOrAsksForItsMarketPage() throws Exception
	{
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The editor gets a filter that the tap's intent matches: its action, the default category
		// that implicit starts need, and the image type.
		pm.addActivityIfNotPresent(EDITOR);
		IntentFilter filter = new IntentFilter(EDIT_WITH_FRAME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		pm.addIntentFilterForActivity(EDITOR, filter);
		MainActivity a = launch(launcherIntent());
		String asset = assetPngs().get(1);

		Intent sent = tapAndWaitForStart(a, asset);
		assertEquals(EDIT_WITH_FRAME, sent.getAction());
		assertEquals("image/*", sent.getType());
		assertEquals(EDITOR, sent.getComponent());
		assertHoldsAsset(a, asset, sent.getData());

		// Once the editor's package is gone, the tap must fall back to a view intent whose data
		// ends with the editor's package id.
		pm.removePackage(EDITOR.getPackageName());
		sent = tapAndWaitForStart(a, asset);
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertTrue(sent.getDataString(), sent.getDataString().endsWith("id=" + EDITOR.getPackageName()));
	}

	@Test
	public void getFrameTapReturnsTheCopiedFrameAndFinishes() throws Exception
	{
		final MainActivity a = launch(new Intent(GET_FRAME));
		String asset = assetPngs().get(0);
		tap(a, asset);
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Finishing is the sign that the result read below has been set.
				return a.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		assertEquals(GET_FRAME, result.getAction());
		assertHoldsAsset(a, asset, result.getData());
	}

	@Test
	public void backKeyFinishesCancelled()
	{
		MainActivity a = launch(new Intent(GET_FRAME));
		// Both events are sent: the back key acts on its up event, after a tracked down.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void settingsControlOpensThePreferences()
	{
		MainActivity a = launch(launcherIntent());
		// Cleared first so that the intent read below comes from the click.
		shadowOf(a).clearNextStartedActivities();
		// performClick returns true only when a click listener is set on the control.
		assertTrue(a.findViewById(R.id.actionSettings).performClick());
		Intent started = shadowOf(a).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(MainPreferenceActivity.class.getName(), started.getComponent().getClassName());
	}
}
