/*
 * Plain holder of a user's display name and avatar url, filled through its setters; both start
 * null.
 */
package com.avoscloud.leanchatlib.model;

/**
 * 聊天界面显示的用户信息
 */
public class UserInfo {
	private String username;
	private String avatarUrl;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
}
