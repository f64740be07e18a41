/* Replacement for the cloud SDK's IM image message: the image file, with attributes in its text. */
package com.avos.avoscloud.im.v2;

public class AVIMImageMessage extends AVIMTypedMessage {
	private final String localFilePath;

	public AVIMImageMessage(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	public String getLocalFilePath() {
		return localFilePath;
	}
}
