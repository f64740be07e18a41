/* Replacement for the BitmapFun sample's ImageFetcher (com.example.android.bitmapfun.util.ImageFetcher),
 * with the settings calls the adapters make. The adapters display images through Universal Image
 * Loader instead and never ask this fetcher for an image, so the settings are not kept. */
package com.example.android.bitmapfun.util;

import android.content.Context;

public class ImageFetcher {

	public ImageFetcher(Context context, int imageSize) {
	}

	public void setLoadingImage(int resId) {
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
	}
}
