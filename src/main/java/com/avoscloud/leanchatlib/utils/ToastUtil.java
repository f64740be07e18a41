/*
 * Thin static wrappers that pass their arguments straight to Toast.makeText; the returned toast is
 * not shown until show() is called.
 */
package com.avoscloud.leanchatlib.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static Toast makeText(Context ctx, CharSequence text, int duration) {
		return Toast.makeText(ctx, text, duration);
	}

	public static Toast makeText(Context ctx, int resId, int duration) {
		return Toast.makeText(ctx, resId, duration);
	}
}
