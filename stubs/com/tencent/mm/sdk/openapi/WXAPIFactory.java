/* Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi.WXAPIFactory). There is no
 * WeChat on the host, so by default the API reports it as not installed and sends nothing. Only a
 * test may install it, with setTestIdentity: then a request is answered as WeChat answers, by starting
 * the app's <package>.wxapi.WXEntryActivity with the response, which handleIntent hands to onResp. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	static boolean sInstalled;
	static String sAuthCode;

	/** For tests only: whether WeChat is installed, and the auth code its signed-in user grants;
	 * with WeChat installed and a null code, the user cancels every request. */
	public static void setTestIdentity(boolean installed, String authCode) {
		sInstalled = installed;
		sAuthCode = authCode;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApiImpl(context);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApiImpl(context);
	}
}
