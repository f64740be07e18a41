/* Replacement for the BitmapFun sample's ImageFetcher (com.example.android.bitmapfun.util.ImageFetcher),
 * with the settings the adapters make: the target image size, the loading placeholder and whether
 * pending work stops early. The adapters display images through Universal Image Loader instead. */
package com.example.android.bitmapfun.util;

import android.content.Context;

public class ImageFetcher {

	private final Context mContext;
	private final int mImageSize;
	private int mLoadingImageResId;
	private boolean mExitTasksEarly;

	public ImageFetcher(Context context, int imageSize) {
		mContext = context;
		mImageSize = imageSize;
	}

	public void setLoadingImage(int resId) {
		mLoadingImageResId = resId;
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}
}
