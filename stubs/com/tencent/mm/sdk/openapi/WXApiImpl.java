/* Stand-in for the WeChat SDK's IWXAPI implementation: answers requests as WXAPIFactory's test
 * identity says (see there). */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

class WXApiImpl implements IWXAPI {

	private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
	private static final String EXTRA_AUTH_CODE = "_wxapi_sendauth_resp_token";
	private static final String EXTRA_AUTH_STATE = "_wxapi_sendauth_resp_state";

	private final Context mContext;

	WXApiImpl(Context context) {
		mContext = context;
	}

	@Override
	public boolean isWXAppInstalled() {
		return WXAPIFactory.sInstalled;
	}

	@Override
	public boolean registerApp(String appId) {
		return WXAPIFactory.sInstalled;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		// Unlike the WeChat SDK, which returns false when the request's checkArgs fails, this stub
		// sends any request, even one with no message or scope.
		if (!WXAPIFactory.sInstalled) {
			return false;
		}
		String code = WXAPIFactory.sAuthCode;
		String pkg = mContext.getPackageName();
		Intent intent = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
		intent.putExtra(EXTRA_ERR_CODE, code != null ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL);
		if (req instanceof SendAuth.Req) {
			intent.putExtra(EXTRA_AUTH_STATE, ((SendAuth.Req) req).state);
			intent.putExtra(EXTRA_AUTH_CODE, code);
		}
		if (!(mContext instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(intent);
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
			return false;
		}
		BaseResp resp;
		if (intent.hasExtra(EXTRA_AUTH_STATE)) {
			SendAuth.Resp auth = new SendAuth.Resp();
			auth.code = intent.getStringExtra(EXTRA_AUTH_CODE);
			auth.state = intent.getStringExtra(EXTRA_AUTH_STATE);
			resp = auth;
		} else {
			resp = new BaseResp();
		}
		resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
		handler.onResp(resp);
		return true;
	}
}
