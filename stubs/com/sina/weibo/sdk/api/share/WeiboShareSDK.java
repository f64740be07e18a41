/* Stand-in for the Weibo SDK's WeiboShareSDK (com.sina.weibo.sdk.api.share.WeiboShareSDK). The share
 * API counts the Weibo app as installed only while WeiboTestIdentity has an account; without it
 * nothing is sent. With it a request is answered as the Weibo app answers: the sending activity is
 * started again (single top) with the result, ERR_OK, which handleWeiboResponse hands to onResponse. */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.WeiboTestIdentity;
import com.sina.weibo.sdk.constant.WBConstants;

public class WeiboShareSDK {

	private static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean registerApp() {
				return isWeiboAppSupportAPI();
			}

			@Override
			public boolean isWeiboAppSupportAPI() {
				return WeiboTestIdentity.uid() != null;
			}

			@Override
			public boolean sendRequest(Activity activity, BaseRequest request) {
				if (!isWeiboAppSupportAPI()) {
					return false;
				}
				Intent result = new Intent(activity, activity.getClass());
				result.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				result.putExtra(EXTRA_ERR_CODE, WBConstants.ErrorCode.ERR_OK);
				activity.startActivity(result);
				return true;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
				if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
					return false;
				}
				BaseResponse resp = new BaseResponse();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, WBConstants.ErrorCode.ERR_FAIL);
				response.onResponse(resp);
				return true;
			}
		};
	}
}
