/* Stand-in for the Weibo SDK's SsoHandler (com.sina.weibo.sdk.auth.sso.SsoHandler). authorize signs
 * in the account of WeiboTestIdentity: on the main thread, onComplete gets "uid", "access_token" and
 * "expires_in"; with no account it gets onCancel(), as when the user closes the sign-in page. */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.WeiboTestIdentity;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

	// Weibo tokens granted to apps in development last a day.
	private static final String EXPIRES_IN = "86400";

	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	public void authorize(final WeiboAuthListener listener) {
		final String uid = WeiboTestIdentity.uid();
		final String token = WeiboTestIdentity.token();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (uid == null) {
					listener.onCancel();
					return;
				}
				Bundle values = new Bundle();
				values.putString("uid", uid);
				values.putString("access_token", token);
				values.putString("expires_in", EXPIRES_IN);
				listener.onComplete(values);
			}
		});
	}

	// The sign-in is answered without starting the Weibo app for a result (as the SDK's web
	// sign-in does), so no activity result belongs to it.
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
