/* Stand-in for the Weibo SDK's AuthInfo (com.sina.weibo.sdk.auth.AuthInfo): the app key, redirect
 * address and scope of a sign-in, which the stand-in's sign-in does not need. */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
