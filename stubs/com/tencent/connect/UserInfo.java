/* Stand-in for the QQ open SDK's UserInfo (com.tencent.connect.UserInfo): getUserInfo answers the
 * signed-in test account's user JSON (see Tencent.setTestIdentity) on the main thread, or onError
 * when the token has no such signed-in account. */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private final QQToken mToken;

	public UserInfo(Context context, QQToken token) {
		mToken = token;
	}

	public void getUserInfo(final IUiListener listener) {
		final String json = Tencent.testUserJson(mToken.getOpenId());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (json == null) {
					listener.onError(new UiError(100030, "用户未登录", null));
					return;
				}
				try {
					listener.onComplete(new JSONObject(json));
				} catch (JSONException e) {
					listener.onError(new UiError(-4, e.getMessage(), json));
				}
			}
		});
	}
}
