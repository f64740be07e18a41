/*
 * Runs the WeChat OAuth exchange on a new thread: the code is traded for a token JSON, and its
 * access_token and openid are URL-encoded into the userinfo request. Any exception ends in
 * what=-1, for example a network error, an HTTP error status, or a token reply lacking
 * access_token that makes getString throw. An errcode in the userinfo reply also ends in what=-1.
 */
package com.android.dblside.wxapi;

import android.os.Message;

import com.android.dblside.App;
import com.avoscloud.leanchatlib.config.Constants;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 微信登录：用授权 code 换取 access_token，再读取用户信息。结果发给 App.mLoginHandle：
 * what=1 带用户信息 JSON 字符串，失败时 what=-1。
 * The web API's base address is read from the system property "wx.api.base" (default below).
 */
public class WXUtils {
	private static final String API_BASE = "https://api.weixin.qq.com";

	private static WXUtils mInstance;

	/**
	 * Lazily creates one shared instance; synchronized so concurrent first calls cannot create
	 * two.
	 */
	public static synchronized WXUtils getInstance() {
		if (mInstance == null) {
			mInstance = new WXUtils();
		}
		return mInstance;
	}

	/**
	 * 获取微信用户信息，网络请求在后台线程进行
	 */
	public void getUserInfo(final String code) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					String base = System.getProperty("wx.api.base", API_BASE);
					// The code is URL-encoded; the app id and secret are appended as they are.
					JSONObject token = new JSONObject(get(base + "/sns/oauth2/access_token?appid=" + Constants.WX_APP_ID
							+ "&secret=" + Constants.WX_APP_SECRET + "&code=" + URLEncoder.encode(code, "UTF-8")
							+ "&grant_type=authorization_code"));
					String userInfo = get(base + "/sns/userinfo?access_token="
							+ URLEncoder.encode(token.getString("access_token"), "UTF-8")
							+ "&openid=" + URLEncoder.encode(token.getString("openid"), "UTF-8"));
					// 出错时返回 {"errcode":...,"errmsg":...}
					if (new JSONObject(userInfo).has("errcode")) {
						msg.what = -1;
					} else {
						msg.what = 1;
						msg.obj = userInfo;
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				// Sent after the try and catch, so each run that reaches this line sends exactly
				// one message, whichever branch it took.
				App.mLoginHandle.sendMessage(msg);
			}
		}).start();
	}

	private static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Ten-second connect and read limits make a stalled server end in an exception, and so
			// in what=-1.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			is.close();
			// The whole body is read into memory and decoded as UTF-8.
			return out.toString("UTF-8");
		} finally {
			// Disconnects in finally, so the connection is released on failure too.
			conn.disconnect();
		}
	}
}
