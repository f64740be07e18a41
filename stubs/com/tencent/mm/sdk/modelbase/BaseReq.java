/* Stand-in for the WeChat SDK's BaseReq (com.tencent.mm.sdk.modelbase.BaseReq). */
package com.tencent.mm.sdk.modelbase;

public class BaseReq {
	public String transaction;
}
