/* Stand-in for the Weibo SDK's ImageObject (com.sina.weibo.sdk.api.ImageObject): a shared picture
 * given by its file path. */
package com.sina.weibo.sdk.api;

public class ImageObject {
	public String imagePath;
}
