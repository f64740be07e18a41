package com.android.dblside.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

/**
 * 微博授权登录：login() 通过 SSO 授权，结果（含 uid 和 token 的 Bundle）交给设置的监听器。
 * The context must be the Activity that forwards its onActivityResult here.
 */
public class LoginAPI {
	private Context mContext;
	private AuthInfo mAuthInfo;
	private WeiboAuthListener mAuthListener;
	private SsoHandler mSsoHandler;

	public LoginAPI(Context context) {
		mContext = context;
	}

	public void setWeiboAuthInfo(AuthInfo authInfo, WeiboAuthListener listener) {
		mAuthInfo = authInfo;
		mAuthListener = listener;
	}

	/**
	 * 授权登录
	 */
	public void login() {
		mSsoHandler = new SsoHandler((Activity) mContext, mAuthInfo);
		mSsoHandler.authorize(mAuthListener);
	}

	/**
	 * SSO 授权回调，在发起授权的 Activity 的 onActivityResult 中调用
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
