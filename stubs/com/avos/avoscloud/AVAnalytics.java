/* Replacement for the cloud SDK: plain stand-in for its analytics (nothing is uploaded). */
package com.avos.avoscloud;

import android.content.Context;

public class AVAnalytics {
	public static void enableCrashReport(Context context, boolean enabled) {
	}
}
