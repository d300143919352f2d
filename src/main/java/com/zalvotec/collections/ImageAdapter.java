/*
 * Supplies a grid with one thumbnail ImageView per asset file name in the given list, decoding
 * each image off the UI thread. getView creates or reuses a view and hands it to loadImageAsync,
 * which cancels any decode task still stored in the view's tag, starts a new one and stores it
 * there. The task takes the bitmap from a static cache keyed by path and size, or decodes it and
 * adds it. setThumbSize should be called before views load, because the task reads mThumbSize and
 * otherwise fails and leaves the view blank.
 */
package com.zalvotec.collections;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solvelin.appsupport.graphics.Size;
import com.zalvotec.Common.BitmapLoader;

import java.util.HashMap;
import java.util.List;

public class ImageAdapter extends BaseAdapter
{
	/**
	 * Shared by every adapter instance and never cleared, keyed by file path and thumbnail size, so
	 * each decoded thumbnail stays in memory for the life of the process.
	 */
	protected static HashMap<String, Bitmap> mThumbsByFilepath = new HashMap<String, Bitmap>();
	protected Context mContext;
	protected List<String> mAssetFilenames;
	// size of each thumbnail, null until set
	protected Size mThumbSize;

	public ImageAdapter(Context c, List<String> assetFilenames)
	{
		mContext = c;
		mAssetFilenames = assetFilenames;
	}

	public int getCount()
	{
		return mAssetFilenames.size();
	}

	public Object getItem(int position)
	{
		return mAssetFilenames.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	// return an ImageView for each item referenced by the Adapter, reusing convertView when given

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView = null;
		try
		{
			// Only newly created views get the layout size and background; a recycled convertView
			// keeps the ones it already has.
			if(convertView == null) {
				convertView = new ImageView(mContext);
				if(mThumbSize != null)
					convertView.setLayoutParams(new AbsListView.LayoutParams(mThumbSize.width, mThumbSize.height));
				convertView.setBackgroundResource(R.drawable.gallery_item);
			}
			imageView = ((ImageView) convertView);

			final String filePath = mAssetFilenames.get(position);
			loadImageAsync(imageView, filePath);

			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} catch(Throwable ex) {}
		return imageView;
	}

	protected void loadImageAsync(final ImageView imageView, final String filePath)
	{
		// Clearing first stops a recycled view from showing the previous item's picture while this
		// item decodes.
		imageView.setImageBitmap(null);
		// A task still pending for the item this view showed before would otherwise finish later
		// and draw the wrong bitmap.
		if(imageView.getTag() != null)
			((AsyncTask)imageView.getTag()).cancel(true);
		AsyncTask<Void, Void, Bitmap> t = new AsyncTask<Void, Void, Bitmap>()
		{

			@Override
			protected Bitmap doInBackground(Void... params)
			{
				try
				{
					Bitmap bmp;
					// For example, "leaf.png" at a 540x540 size gives the key "leaf.png@540x540",
					// so each size is cached separately.
					String key = filePath + "@" + mThumbSize.width + "x" + mThumbSize.height;
					if(mThumbsByFilepath.containsKey(key))
						bmp = mThumbsByFilepath.get(key);
					else
					{
						bmp = BitmapLoader.getNativeBitmapFromStream(
								new BitmapLoader.AssetStreamRetrieval(mContext.getAssets(), filePath),
								new BitmapLoader.LoadOptions(mThumbSize.width, mThumbSize.height));
						mThumbsByFilepath.put(key, bmp);
					}
					return bmp;
				} catch (Throwable ex) {
					// A null result makes onPostExecute do nothing, so the view stays empty.
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap)
			{
				if(bitmap != null) {
					imageView.setImageBitmap(bitmap);
					// The tag is cleared once the bitmap is shown, so the next load has no
					// finished task to cancel.
					imageView.setTag(null);
				}
			}
		};
		// The tag is set before execute so that a later getView for this view can find and cancel
		// the task.
		imageView.setTag(t);
		t.execute();
	}

	public void setThumbSize(Size thumbSize)
	{
		mThumbSize = thumbSize;
		// Asks the grid to redraw its items, which starts new loads at the new size.
		notifyDataSetChanged();
	}

	public Size getThumbSize()
	{
		return mThumbSize;
	}
}
