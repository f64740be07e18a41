/*
 * Returns the screen width and height in pixels from the context's current display metrics, which
 * follow the current orientation.
 */
package com.android.dblside.utils;

import android.content.Context;

public class ScreenUtils {

	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context ctx) {
		return ctx.getResources().getDisplayMetrics().heightPixels;
	}
}
