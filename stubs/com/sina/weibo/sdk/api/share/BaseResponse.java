/* Stand-in for the Weibo SDK's BaseResponse (com.sina.weibo.sdk.api.share.BaseResponse): a share
 * result (see WBConstants.ErrorCode). */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public int errCode;
	public String errMsg;
}
