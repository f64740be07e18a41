/*
 * Holds shared image-loading options and forwards exception filtering to Utils.filterException.
 */
package com.avoscloud.chat.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.avoscloud.leanchatlib.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class StatusUtils {
	/**
	 * Images are cached in memory and on disk, scaled to the exact target size, and decoded as
	 * RGB_565, which uses two bytes per pixel and drops alpha.
	 */
	public static DisplayImageOptions normalImageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	public static boolean filterException(Context ctx, Exception e) {
		return Utils.filterException(ctx, e);
	}
}
