/* Stand-in only (the Weibo SDK has no such class): the Weibo account signed in on the phone, which
 * only a test may set. With none (the default) the Weibo app counts as not installed: sign-in ends as
 * when the user cancels and the share API is not supported. With one, SsoHandler signs it in,
 * AsyncWeiboRunner answers its users/show request with its user JSON and shares succeed. */
package com.sina.weibo.sdk;

public final class WeiboTestIdentity {

	private static String sUid;
	private static String sToken;
	private static String sUserJson;

	private WeiboTestIdentity() {
	}

	/** For tests only: the account's uid, its access token and its users/show answer; nulls for none. */
	public static void set(String uid, String token, String userJson) {
		sUid = uid;
		sToken = token;
		sUserJson = userJson;
	}

	public static String uid() {
		return sUid;
	}

	public static String token() {
		return sToken;
	}

	public static String userJson() {
		return sUserJson;
	}
}
