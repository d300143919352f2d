package com.zalvotec.collections;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The start: not a test (its name keeps it out of the plain test run). Robolectric plays the host:
 * it launches MainActivity as Android does, lets the main looper run, prints the visible views of
 * the window on top and writes a PNG of it.
 * mvn -q test -Dtest=StartApp [-Dstart.action=imageeditor.intent.action.GET_FRAME] [-Dstart.png=start.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// An empty or absent property starts the app as the launcher does.
		String action = System.getProperty("start.action", "");
		Intent intent = action.isEmpty()
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(action);
		intent.setClassName("com.zalvotec.ImageEditor.frames.hearts", MainActivity.class.getName());
		Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Twenty rounds of a 100 ms sleep and idle give background loads about two seconds to post
		// back.
		for (int i = 0; i < 20; i++)
		{
			// thumbnails load on background threads and post back to the main looper
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		ShadowLooper.idleMainLooper();

		// Reads a private field of WindowManagerGlobal through reflection. The last root view
		// added is the window on top, such as a dialog over the activity.
		List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		View top = roots.get(roots.size() - 1);
		print(top, 0);

		// A window not yet laid out has zero width or height, and createBitmap throws for that.
		Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
		top.draw(new Canvas(bitmap));
		String png = System.getProperty("start.png", "target/start.png");
		try (OutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png + " (" + top.getWidth() + "x" + top.getHeight() + ")");
	}

	private static void print(View view, int depth)
	{
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		String id = view.getId() == View.NO_ID ? "" : " #" + idName(view);
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println("  ".repeat(depth) + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), depth + 1);
	}

	private static String idName(View view)
	{
		try
		{
			// An id with no resource entry throws here and is then printed as its number.
			return view.getResources().getResourceEntryName(view.getId());
		}
		catch (Exception e)
		{
			return Integer.toString(view.getId());
		}
	}
}
