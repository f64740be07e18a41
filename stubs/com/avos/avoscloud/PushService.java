/* Replacement for the cloud SDK: plain stand-in for its push service (no pushes arrive here). */
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

public class PushService {
	public static void setDefaultPushCallback(Context context, Class<? extends Activity> activityClass) {
	}
}
