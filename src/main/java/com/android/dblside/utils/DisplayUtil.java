package com.android.dblside.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class DisplayUtil {

	/**
	 * Screen size in px: x is the width, y the height.
	 */
	public static Point getScreenMetrics(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}
}
