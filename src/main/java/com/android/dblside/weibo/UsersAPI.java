/*
 * Builds a GET request to the users/show endpoint from the app key, the uid and the held token's
 * string, and runs it through the SDK's asynchronous runner, which reports the JSON or an error to
 * the listener.
 */
package com.android.dblside.weibo;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * 微博用户接口：show 异步读取一个用户的信息（JSON）。
 */
public class UsersAPI {
	private static final String URL_USERS_SHOW = "https://api.weibo.com/2/users/show.json";

	private Context mContext;
	private String mAppKey;
	private Oauth2AccessToken mAccessToken;

	public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		mContext = context;
		mAppKey = appKey;
		mAccessToken = accessToken;
	}

	/**
	 * 根据用户ID获取用户信息
	 */
	public void show(String uid, RequestListener listener) {
		WeiboParameters params = new WeiboParameters(mAppKey);
		params.put("uid", uid);
		// mAccessToken is dereferenced on every call, so the constructor must be given a non-null
		// token.
		params.put("access_token", mAccessToken.getToken());
		new AsyncWeiboRunner(mContext).requestAsync(URL_USERS_SHOW, params, "GET", listener);
	}
}
