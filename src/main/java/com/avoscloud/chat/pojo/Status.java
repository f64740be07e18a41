/*
 * Wraps an AVStatus with two flags for whether the current user has praised or collected it; the
 * flags are set from outside and default to false.
 */
package com.avoscloud.chat.pojo;

import com.avos.avoscloud.AVStatus;

/**
 * 一条状态及当前用户是否已点赞、已收藏
 */
public class Status {
	private AVStatus innerStatus;
	private boolean praised;
	private boolean collected;

	public AVStatus getInnerStatus() {
		return innerStatus;
	}

	public void setInnerStatus(AVStatus innerStatus) {
		this.innerStatus = innerStatus;
	}

	public void setPraised(boolean praised) {
		this.praised = praised;
	}

	public void setCollected(boolean collected) {
		this.collected = collected;
	}
}
