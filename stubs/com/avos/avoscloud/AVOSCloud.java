/* Replacement for the cloud SDK: part of its in-process stand-in for the cloud data server. */
package com.avos.avoscloud;

import android.content.Context;

/**
 * Opens the app's data store, and sends and checks SMS codes (written to the log, tag "SMS").
 */
public class AVOSCloud {
	/** Opens the app's store (created from seed.json on first use); applicationId and clientKey are not needed. */
	public static void initialize(Context context, String applicationId, String clientKey) {
		Store.open(context);
		AVUser.reset();
		AVInstallation.current = null;
	}

	public static void setDebugLogEnabled(boolean enabled) {
	}

	/** Makes a new 6-digit code for the phone and logs it: "phone=<phone> code=<code>". */
	public static void requestSMSCodeInBackground(String phone, String name, String operation, int ttlMinutes,
			final RequestMobileCodeCallback callback) {
		Store.sendSmsCode(phone);
		Store.post(() -> callback.done(null));
	}

	/** Succeeds when the code is the last one sent to the phone, else fails with 603. */
	public static void verifyCodeInBackground(String code, String phone, final AVMobilePhoneVerifyCallback callback) {
		final AVException e = Store.checkSmsCode(phone, code) ? null : new AVException(603, "Invalid SMS code.");
		Store.post(() -> callback.done(e));
	}
}
