/* Stand-in for the QQ open SDK's QQToken (com.tencent.connect.auth.QQToken): the app id and, after
 * a login, the signed-in openid. */
package com.tencent.connect.auth;

public class QQToken {

	private final String mAppId;
	private String mOpenId;

	public QQToken(String appId) {
		mAppId = appId;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}
}
