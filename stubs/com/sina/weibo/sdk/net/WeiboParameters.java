/* Stand-in for the Weibo SDK's WeiboParameters (com.sina.weibo.sdk.net.WeiboParameters): the
 * parameters of an open API request. */
package com.sina.weibo.sdk.net;

import java.util.HashMap;
import java.util.Map;

public class WeiboParameters {

	private final Map<String, String> mParams = new HashMap<String, String>();

	public WeiboParameters(String appKey) {
	}

	public void put(String key, String value) {
		mParams.put(key, value);
	}

	String get(String key) {
		return mParams.get(key);
	}
}
