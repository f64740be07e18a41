/* Stand-in for the Weibo SDK's AsyncWeiboRunner (com.sina.weibo.sdk.net.AsyncWeiboRunner): there is no
 * Weibo service on the host, so it serves the one open API the app uses, users/show.json, for the
 * account of WeiboTestIdentity: with that account's "uid" and "access_token" parameters the listener
 * gets its user JSON on the main thread, otherwise onWeiboException. */
package com.sina.weibo.sdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.WeiboTestIdentity;
import com.sina.weibo.sdk.exception.WeiboException;

public class AsyncWeiboRunner {

	public AsyncWeiboRunner(Context context) {
	}

	public void requestAsync(String url, WeiboParameters params, String httpMethod, final RequestListener listener) {
		String uid = WeiboTestIdentity.uid();
		final String answer;
		final String error;
		if (!url.endsWith("users/show.json")) {
			answer = null;
			error = "Not served: " + url;
		} else if (uid == null || !uid.equals(params.get("uid"))
				|| !TextUtils.equals(WeiboTestIdentity.token(), params.get("access_token"))) {
			answer = null;
			error = "invalid_access_token";
		} else {
			answer = WeiboTestIdentity.userJson();
			error = null;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (answer != null) {
					listener.onComplete(answer);
				} else {
					listener.onWeiboException(new WeiboException(error));
				}
			}
		});
	}
}
