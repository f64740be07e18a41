/* Stand-in for the Weibo SDK's IWeiboShareAPI (com.sina.weibo.sdk.api.share.IWeiboShareAPI). */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

/**
 * Implemented by the anonymous class in WeiboShareSDK.createWeiboAPI.
 */
public interface IWeiboShareAPI {
	boolean registerApp();

	boolean isWeiboAppSupportAPI();

	boolean sendRequest(Activity activity, BaseRequest request);

	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response);
}
