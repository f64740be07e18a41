/*
 * An activity that receives results sent back through IWXAPI. onCreate hands the launching intent
 * to the API, which calls onResp with the result. An auth response whose state is "login" goes to
 * App.mLoginHandle as message 0. Other responses go to that handler too when App.mLoginModeUI is
 * set; otherwise they show a toast for a denied, cancelled or successful share.
 */
package com.android.dblside.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.android.dblside.App;
import com.android.dblside.R;
import com.avoscloud.leanchatlib.utils.ToastUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.handleIntent(getIntent(), this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// finish() only schedules closing, so the code below still runs.
		finish();
		if (resp instanceof SendAuth.Resp) {
			String state=((SendAuth.Resp) resp).state;
			// The state match ignores case; returning here keeps a login result from also being
			// treated as a share result.
			if ("login".equalsIgnoreCase(state)) {
				Message msg = new Message();
				msg.obj = resp;
				msg.what = 0;
				App.mLoginHandle.sendMessage(msg);
				return;//返回清除分享结果回调
			}
		}
		
		if (App.mLoginModeUI) {
			Message msg = new Message();
			msg.obj = resp;
			msg.what = 0;
			App.mLoginHandle.sendMessage(msg);
		} else {
			// Error codes other than these three show nothing.
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				ToastUtil.makeText(this, getString(R.string.weibosdk_toast_share_errauth), Toast.LENGTH_LONG).show();
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				ToastUtil.makeText(this, getString(R.string.weibosdk_toast_share_canceled), Toast.LENGTH_LONG).show();
				break;
			case BaseResp.ErrCode.ERR_OK:
				ToastUtil.makeText(this, getString(R.string.weibosdk_toast_share_success), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	}
}
