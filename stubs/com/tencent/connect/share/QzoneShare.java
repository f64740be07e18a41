/* Stand-in for the QQ open SDK's QzoneShare (com.tencent.connect.share.QzoneShare): the share parameter keys. */
package com.tencent.connect.share;

public class QzoneShare {
	public static final String SHARE_TO_QZONE_KEY_TYPE = "req_type";
	public static final String SHARE_TO_QZONE_KEY_TITLE = "title";
	public static final String SHARE_TO_QZONE_KEY_SUMMARY = "summary";
	public static final String SHARE_TO_QZONE_KEY_TARGET_URL = "targetUrl";
	public static final String SHARE_TO_QZONE_KEY_IMAGE_URL = "imageUrl";
}
