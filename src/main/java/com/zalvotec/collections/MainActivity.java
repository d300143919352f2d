/*
 * Shows the app's PNG assets in a thumbnail grid and, when one is tapped, copies it to a cache
 * file and passes that file on. If the activity was started with the GET_BITMAP or GET_FRAME
 * action, mModal becomes "open" and the file goes back to the caller as the activity result.
 * Otherwise it is sent to an edit action through AppChooser, using the one app entry built in
 * _initIntegratedApps. Column count and thumbnail size are recalculated whenever the gallery
 * changes size, and the back key finishes the activity with RESULT_CANCELED.
 */
package com.zalvotec.collections;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseDrawerFragment;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.components.GalleryView;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.EH;
import com.solvelin.appsupport.helper.SH;
import com.zalvotec.appchooser.App;
import com.zalvotec.appchooser.AppChooser;
import com.zalvotec.appchooser.IFilter;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity<BaseApplication, BaseDrawerFragment<?>, BaseActivityState>
{
	/**
	 * Every chosen asset is copied to this one file name, so each pick overwrites the one before.
	 */
	static final String SHARE_FILENAME = "bitmap_collection_share.png";
	/**
	 * Fraction of the device's shorter side used as the ideal thumbnail width.
	 */
	protected static float THUMB_IDEAL_WIDTH_RATIO = 0.5f;

	final String INTENT_GET_BITMAP = "imageeditor.intent.action.GET_BITMAP";
	final String INTENT_GET_FRAME = "imageeditor.intent.action.GET_FRAME";
	final String INTENT_EDIT_WITH_STICKER = "imageeditor.intent.action.EDIT_WITH_STICKER";
	final String INTENT_EDIT_WITH_FRAME = "imageeditor.intent.action.EDIT_WITH_FRAME";
	/**
	 * Compared with the collection_type string resource to choose the frame actions over the
	 * sticker or bitmap ones.
	 */
	final String TYPE_FRAME = "frame";

	// data
	String mModal = "";
	/**
	 * Built in onCreate and passed to AppChooser when a result is not returned to a caller.
	 */
	ArrayList<App> mAppsList = null;
	boolean mExiting = false;

	// UI
	GalleryView mGallery;
	/**
	 * Shown while an asset is copied and cancelled when the copy task ends.
	 */
	ProgressDialog progressDialog;

	// data var
	ImageAdapter mGalleryAdapter;
	/**
	 * Set once by getTemporaryShareFile and reused afterwards.
	 */
	protected File temporaryShareFile = null;

	// ///////////////////// events
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		D.activate(this);

		super.onCreate(savedInstanceState);

		// App Chooser helper
		_initIntegratedApps();
		String action = null;
		if(getIntent() != null)
			action = getIntent().getAction();
		// A non-empty mModal means a caller is waiting for a result, which changes what
		// returnResult does.
		if(action != null
				&& (INTENT_GET_BITMAP.equals(action) || INTENT_GET_FRAME.equals(action)))
			mModal = "open";
		else
			mModal = "";
		_setupGallery();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// go to settings
		findViewById(R.id.actionSettings).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openSettings();
			}
		});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				exitApp();
				return false;
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
			// A long press on back also exits, and returning true marks the event as handled.
			case KeyEvent.KEYCODE_BACK:
				exitApp();
				return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	// /////////////////////// methods
	@Override
	public Class<?> getPreferenceClass()
	{
		return MainPreferenceActivity.class;
	}

	// ///// inherited
	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_main;
	}

	@Override
	protected LinearLayout getAdHolderView()
	{
		return (LinearLayout) findViewById(R.id.ad_holder);
	}

	protected File getTemporaryShareFile()
	{
		// The first writable directory among the possible cache directories is looked up once and
		// kept.
		if(temporaryShareFile == null)
		{
			File dir = EH.findFirstWritableDirectory(null, EH.getPossibleCacheDirs(this));
			temporaryShareFile = new File(dir, SHARE_FILENAME);
		}
		return temporaryShareFile;
	}

	public void copyAndReturnAsset(final String assetPath)
	{
		try
		{
			// An empty path shows an error toast instead of starting the copy.
			if(!Str.isEmpty(assetPath))
			{
				this.progressDialog = new ProgressDialog(this);
				this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				this.progressDialog.setMessage(getString(R.string.t_Please_wait));
				// The dialog cannot be dismissed, so no second pick can start while the copy runs.
				this.progressDialog.setCancelable(false);
				this.progressDialog.show();
				new AsyncTask<Void, Void, Boolean>()
				{
					@Override
					protected Boolean doInBackground(Void... params)
					{
						try
						{
							// The asset name is opened from the assets root and piped into the
							// share file, replacing its contents.
							InputStream in = getAssets().open(assetPath);
							OutputStream out = new FileOutputStream(getTemporaryShareFile());
							SH.pipeStreamAndClose(in, out);
						} catch(Throwable ex)
						{
							// A failed copy is reported, and onPostExecute then returns no result.
							handleException(ex, false);
							return false;
						}
						return true;
					}

					@Override
					protected void onPostExecute(Boolean copied)
					{
						// The dialog is closed on the UI thread whether or not the copy worked;
						// only a successful copy returns a result.
						MainActivity.this.progressDialog.cancel();
						if(copied)
							returnResult();
					}
				}.execute();
			}
			else
				toast("Error: invalid assetPath=" + assetPath);
		} catch(Throwable ex)
		{
			handleException(ex, false);
		}
	}

	protected void returnResult()
	{
		try
		{
			Intent intent = new Intent();
			// Only the non-modal path, which starts another activity, adds the NEW_TASK flag.
			if(Str.isEmpty(mModal))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String action;
			// Modal with collection type frame gives GET_FRAME, modal otherwise GET_BITMAP;
			// non-modal gives EDIT_WITH_FRAME or EDIT_WITH_STICKER the same way.
			if(mModal.length() > 0)
			{
				boolean isFrame = getString(R.string.collection_type).equals(TYPE_FRAME);
				action = isFrame ? INTENT_GET_FRAME : INTENT_GET_BITMAP;
			}
			else
			{
				boolean isFrame = getString(R.string.collection_type).equals(TYPE_FRAME);
				action = isFrame ? INTENT_EDIT_WITH_FRAME : INTENT_EDIT_WITH_STICKER;
			}
			intent.setAction(action);
			intent.setDataAndType(Uri.fromFile(getTemporaryShareFile()), "image/*");
			if(!Str.isEmpty(mModal))
			{
				// In modal use, the caller gets the intent as its result and this activity closes.
				setResult(RESULT_OK, intent);
				finish();
			}
			else
			{
				AppChooser.startActivity(this, mAppsList, intent, -1, false,
						false);
			}
		} catch(Throwable ex)
		{
			handleException(ex, false);
		}
	}

	// //////////////////// private methods
	private void _initIntegratedApps()
	{
		mAppsList = new ArrayList<App>();
		mAppsList.add(new App("Image Editor",
				"app_image_editor",
				"com.zalvotec.ImageEditor",
				"com.zalvotec.ImageEditor.ImageEditor_Activity",
				new IFilter[]
						{
								new IFilter("android.intent.action.EDIT",
										"android.intent.category.DEFAULT",
										"image/bmp"),
								new IFilter("android.intent.action.EDIT",
										"android.intent.category.DEFAULT",
										"image/gif"),
								new IFilter("android.intent.action.EDIT",
										"android.intent.category.DEFAULT",
										"image/jpeg"),
								new IFilter("android.intent.action.EDIT",
										"android.intent.category.DEFAULT",
										"image/png"),
								new IFilter("android.intent.action.EDIT",
										"android.intent.category.DEFAULT",
										"image/tiff"),
								new IFilter("android.intent.action.EDIT",
										"android.intent.category.DEFAULT",
										"image/webp"),
								new IFilter("android.intent.action.EDIT",
										"android.intent.category.DEFAULT",
										"image/x-targa"),
								new IFilter("android.intent.action.EDIT",
										"android.intent.category.DEFAULT",
										"image/x-dds"),
								new IFilter("android.intent.action.VIEW",
										"android.intent.category.DEFAULT",
										"image/bmp"),
								new IFilter("android.intent.action.VIEW",
										"android.intent.category.DEFAULT",
										"image/gif"),
								new IFilter("android.intent.action.VIEW",
										"android.intent.category.DEFAULT",
										"image/jpeg"),
								new IFilter("android.intent.action.VIEW",
										"android.intent.category.DEFAULT",
										"image/png"),
								new IFilter("android.intent.action.VIEW",
										"android.intent.category.DEFAULT",
										"image/tiff"),
								new IFilter("android.intent.action.VIEW",
										"android.intent.category.DEFAULT",
										"image/webp"),
								new IFilter("android.intent.action.VIEW",
										"android.intent.category.DEFAULT",
										"image/x-targa"),
								new IFilter("android.intent.action.VIEW",
										"android.intent.category.DEFAULT",
										"image/x-dds"),
								new IFilter(INTENT_EDIT_WITH_STICKER,
										"android.intent.category.DEFAULT",
										"image/*"),
								new IFilter(INTENT_EDIT_WITH_FRAME,
										"android.intent.category.DEFAULT",
										"image/*"), }));
	}

	private void exitApp()
	{
		mExiting = true;
		// When hosted inside a parent activity, the cancelled result is set on the parent instead.
		if(this.getParent() == null)
			this.setResult(Activity.RESULT_CANCELED, null);
		else
			this.getParent().setResult(Activity.RESULT_CANCELED, null);
		this.finish();
	}

	protected void _setupGallery()
	{
		try
		{
			// Lists the assets root, keeping only names that end in ".png".
			String[] list = getAssets().list("");
			List<String> filteredList = new ArrayList<String>();
			for (String name : list)
				if (name.endsWith(".png"))
					filteredList.add(name);
			mGallery = (GalleryView) findViewById(R.id.thumbs_gallery);
			// Each size change recalculates the grid from the gallery's measured width.
			mGallery.setOnSizeChangedListener(new GalleryView.OnSizeChangedListener()
			{
				@Override
				public void onSizeChanged(int w, int h, int oldw, int oldh)
				{
					_updateGalleryThumbSize(w);
				}
			});
			mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Each item is an asset file name, which copyAndReturnAsset copies and
					// returns.
					String assetPath = (String) mGalleryAdapter.getItem(position);
					if(assetPath != null)
					{
						copyAndReturnAsset(assetPath);
					}
				}
			});

			mGalleryAdapter = new ImageAdapter(this, filteredList);
			mGallery.setAdapter(mGalleryAdapter);

			// -1 stands for the device width, because the gallery may not have been measured yet.
			_updateGalleryThumbSize(-1);
		} catch(Throwable ex)
		{
			handleException(ex, false);
		}
	}

	protected void _updateGalleryThumbSize(int galleryWidth)
	{
		Size deviceSize = AH.getDeviceSize(this);
		// A negative width falls back to the device width.
		if(galleryWidth < 0)
			galleryWidth = deviceSize.width;
		// Using the shorter side keeps the ideal width the same in portrait and landscape.
		float thumbIdealWidth = Math.min(deviceSize.width, deviceSize.height) * THUMB_IDEAL_WIDTH_RATIO;
		int bonusX = 0;
		// Example with a 1080x1920 device: ideal width 1080*0.5=540, so 1080/540 gives 2 columns.
		// A gallery narrower than the ideal width gets 1 column.
		int columns = Math.max(1, (int) ((galleryWidth + bonusX) / (thumbIdealWidth + bonusX)));
		// Thumbnails widen to fill the row; 1000px over 3 columns gives ceil(333.3)=334.
		int thumbSize = (int) Math.ceil((float) (galleryWidth + bonusX) / columns) - bonusX;

		mGallery.setNumColumns(columns);
		// Square thumbnails; setThumbSize redraws the grid at the new size.
		mGalleryAdapter.setThumbSize(new Size(thumbSize, thumbSize));
	}

	private List<String> getItems() throws IOException
	{
		String[] list = getAssets().list("");
		List<String> filteredList = new ArrayList<String>();
		// This test accepts any name ending in "png", even one with no dot before it, unlike the
		// ".png" test in _setupGallery.
		for (String name : list)
			if (name.endsWith("png"))
				filteredList.add(name);

		return filteredList;
	}
}
