package com.zalvotec.Common;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes bitmaps scaled down to fit a given size.
 */
public class BitmapLoader
{
	/**
	 * Opens the same asset as often as asked, since the bounds and the pixels are read in two passes.
	 */
	public static class AssetStreamRetrieval
	{
		protected AssetManager mAssets;
		protected String mAssetPath;

		public AssetStreamRetrieval(AssetManager assets, String assetPath)
		{
			mAssets = assets;
			mAssetPath = assetPath;
		}

		public InputStream openStream() throws IOException
		{
			return mAssets.open(mAssetPath);
		}
	}

	public static class LoadOptions
	{
		public int maxWidth;
		public int maxHeight;

		public LoadOptions(int maxWidth, int maxHeight)
		{
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
		}
	}

	/**
	 * @return the image scaled to fit maxWidth x maxHeight (keeping its proportions), or null when it
	 * cannot be decoded
	 */
	public static Bitmap getNativeBitmapFromStream(AssetStreamRetrieval retrieval, LoadOptions options) throws IOException
	{
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// The first pass fills only outWidth and outHeight; no pixels are decoded.
		InputStream in = retrieval.openStream();
		try
		{
			BitmapFactory.decodeStream(in, null, bounds);
		} finally
		{
			in.close();
		}

		// Sub-sample by powers of two while the image stays at least as big as the target, then
		// scale the rest of the way (up too, for an image smaller than the target).
		BitmapFactory.Options decode = new BitmapFactory.Options();
		decode.inSampleSize = 1;
		// E.g. 4000x3000 into 1000x500: a sample of 2 gives 2000x1500 and 4 gives 1000x750, while
		// 8 would give 500x375, so 4 is kept. An unreadable header leaves the sample at 1.
		while(bounds.outWidth / (decode.inSampleSize * 2) >= options.maxWidth
				&& bounds.outHeight / (decode.inSampleSize * 2) >= options.maxHeight)
			decode.inSampleSize *= 2;
		Bitmap bmp;
		in = retrieval.openStream();
		try
		{
			bmp = BitmapFactory.decodeStream(in, null, decode);
		} finally
		{
			in.close();
		}
		if(bmp == null)
			return null;

		// The smaller ratio makes both sides fit: 1000x750 into 1000x500 gives 2/3, that is
		// 667x500.
		float scale = Math.min((float) options.maxWidth / bmp.getWidth(), (float) options.maxHeight / bmp.getHeight());
		if(scale == 1)
			return bmp;
		// At least 1 pixel per side, so a very thin image still gives a valid bitmap.
		Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
				Math.max(1, Math.round(bmp.getHeight() * scale)), true);
		// createScaledBitmap may return the source itself; only a new bitmap frees the old one.
		if(scaled != bmp)
			bmp.recycle();
		return scaled;
	}
}
