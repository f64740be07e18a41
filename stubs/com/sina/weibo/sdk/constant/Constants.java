/* Stand-in for the Weibo SDK's Constants (com.sina.weibo.sdk.constant.Constants): the share result
 * codes, as in WBConstants. */
package com.sina.weibo.sdk.constant;

public class Constants {

	public static final class ErrorCode {
		public static final int ERR_OK = WBConstants.ErrorCode.ERR_OK;
		public static final int ERR_CANCEL = WBConstants.ErrorCode.ERR_CANCEL;
		public static final int ERR_FAIL = WBConstants.ErrorCode.ERR_FAIL;
	}
}
