/*
 * Creates the Weibo share API with the app id in the constructor and registers the app there.
 * sendMessage packs the text, and an image path when one is given, into one multi-message and
 * sends it from the held activity.
 */
package com.android.dblside.weibo;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.avoscloud.leanchatlib.config.Constants;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

/**
 * 微博分享：把文字（和图片）发到微博客户端，结果由客户端以新的 Intent 送回发起分享的 Activity，
 * 在其 onNewIntent 中交给 handleWeiboResponse。
 */
public class WeiboApi {
	private Activity mActivity;
	private IWeiboShareAPI mWeiboShareAPI;

	public WeiboApi(Activity activity) {
		mActivity = activity;
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, Constants.WB_APP_ID);
		// Registration happens once, at construction, before any share request is sent.
		mWeiboShareAPI.registerApp();
	}

	/**
	 * Lets a caller check whether the installed Weibo client supports this API before calling
	 * sendMessage.
	 */
	public boolean isWeiboAppSupportAPI() {
		return mWeiboShareAPI.isWeiboAppSupportAPI();
	}

	/**
	 * 分享文字，imagePath 不为空时附带该图片
	 */
	public void sendMessage(String text, String imagePath) {
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		TextObject textObject = new TextObject();
		textObject.text = text;
		weiboMessage.textObject = textObject;
		// A null or empty path sends text only.
		if (!TextUtils.isEmpty(imagePath)) {
			ImageObject imageObject = new ImageObject();
			imageObject.imagePath = imagePath;
			weiboMessage.imageObject = imageObject;
		}

		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		// Uses the held activity, so sendMessage must not be called after destory has cleared it.
		mWeiboShareAPI.sendRequest(mActivity, request);
	}

	public void handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
		mWeiboShareAPI.handleWeiboResponse(intent, response);
	}

	/**
	 * 释放对Activity的引用
	 */
	public void destory() {
		// Only the activity reference is dropped; the share API object stays in place.
		mActivity = null;
	}
}
