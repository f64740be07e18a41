/* Stand-in for the QQ open SDK's QQToken (com.tencent.connect.auth.QQToken): after a login, the
 * signed-in openid. */
package com.tencent.connect.auth;

public class QQToken {

	private String mOpenId;

	public String getOpenId() {
		return mOpenId;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}
}
