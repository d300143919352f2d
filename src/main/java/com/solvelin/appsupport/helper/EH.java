package com.solvelin.appsupport.helper;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

/**
 * Storage helpers.
 */
public class EH {
	// The app's cache folders: the external one(s) first, then the internal one.
	public static File[] getPossibleCacheDirs(Context context) {
		ArrayList<File> dirs = new ArrayList<>();
		// Entries are null for unavailable storage, so they are skipped.
		for (File dir : ContextCompat.getExternalCacheDirs(context))
			if (dir != null)
				dirs.add(dir);
		// The internal cache comes last, as the fallback when no external one works.
		dirs.add(context.getCacheDir());
		return dirs.toArray(new File[0]);
	}

	/**
	 * The first of dirs (or of their subdirectory subDirName, when given) that exists or can be
	 * made and can be written to; null if none.
	 */
	public static File findFirstWritableDirectory(String subDirName, File[] dirs) {
		for (File dir : dirs) {
			File d = subDirName != null ? new File(dir, subDirName) : dir;
			// mkdirs also makes missing parents; a folder that can't be written to is passed over.
			if ((d.isDirectory() || d.mkdirs()) && d.canWrite())
				return d;
		}
		return null;
	}
}
