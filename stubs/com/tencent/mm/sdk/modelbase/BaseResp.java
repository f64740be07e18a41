/* Stand-in for the WeChat SDK's BaseResp (com.tencent.mm.sdk.modelbase.BaseResp). */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
}
