/*
 * Writes the uid, token string and expiry time of an Oauth2AccessToken under three keys in one
 * private preferences file, overwriting what an earlier sign-in stored there.
 */
package com.android.dblside.weibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token of the last sign-in in SharedPreferences.
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_IN = "expires_in";

	/**
	 * 保存 Token 对象到 SharedPreferences
	 */
	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		// A null context or token writes nothing and leaves any stored token in place.
		if (null == context || null == token) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// commit writes to disk synchronously; its success result is not checked.
		pref.edit()
				.putString(KEY_UID, token.getUid())
				.putString(KEY_ACCESS_TOKEN, token.getToken())
				.putLong(KEY_EXPIRES_IN, token.getExpiresTime())
				.commit();
	}
}
