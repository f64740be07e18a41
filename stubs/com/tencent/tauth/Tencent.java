/* Stand-in for the QQ open SDK's Tencent (com.tencent.tauth.Tencent). There is no QQ on the host, so
 * by default a login and a share end as when the user cancels (listener.onCancel()). Only a test may
 * sign a QQ account in, with setTestIdentity; then login answers its openid and shares complete.
 * Answers come on the main thread, after the call returns, as the QQ app's do. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	private static String sOpenId;
	private static String sUserJson;

	private final QQToken mToken;

	/** For tests only: the QQ account signed in on the phone, as its openid and its get_user_info
	 * answer (JSON); null for none. */
	public static void setTestIdentity(String openid, String userJson) {
		sOpenId = openid;
		sUserJson = userJson;
	}

	/** Stand-in only, for UserInfo: the user JSON of the signed-in test account with this openid, or null. */
	public static String testUserJson(String openid) {
		return openid != null && openid.equals(sOpenId) ? sUserJson : null;
	}

	private Tencent() {
		mToken = new QQToken();
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public QQToken getQQToken() {
		return mToken;
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		final String openid = sOpenId;
		if (openid == null) {
			answer(listener, null);
			return 0;
		}
		mToken.setOpenId(openid);
		try {
			answer(listener, new JSONObject().put("ret", 0).put("openid", openid));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return 0;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share(listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share(listener);
	}

	private void share(IUiListener listener) {
		try {
			answer(listener, sOpenId == null ? null : new JSONObject().put("ret", 0));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// Posts onComplete(response) to the main thread, or onCancel() when response is null.
	private static void answer(final IUiListener listener, final Object response) {
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (response == null) {
					listener.onCancel();
				} else {
					listener.onComplete(response);
				}
			}
		});
	}
}
