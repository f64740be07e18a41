package com.android.dblside.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files. Callers recycle what they get, so every call decodes a fresh bitmap.
 */
public class BitmapCache {
	private static BitmapCache mInstance = null;

	public static synchronized BitmapCache getInstance() {
		if (mInstance == null) {
			mInstance = new BitmapCache();
		}
		return mInstance;
	}

	public Bitmap getBitmap(Context context, String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * With exact the bitmap is scaled to width x height. Otherwise it is only sampled down while
	 * it stays at least width x height, and keeps its shape.
	 */
	public Bitmap getBitmap(Context context, String path, int width, int height, boolean exact) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (exact && bitmap != null) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			return scaled;
		}
		return bitmap;
	}
}
