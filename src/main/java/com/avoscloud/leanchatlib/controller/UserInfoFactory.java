/*
 * Callbacks the app provides so the chat library can look up user names and avatars, prefetch
 * users, and decide and style new-message notifications.
 */
package com.avoscloud.leanchatlib.controller;

import android.app.Notification;

import com.avoscloud.leanchatlib.model.UserInfo;

import java.util.List;

/**
 * 由应用提供的用户信息与通知设置
 */
public interface UserInfoFactory {
	UserInfo getUserInfoById(String userId);

	void cacheUserInfoByIdsInBackground(List<String> userIds) throws Exception;

	boolean showNotificationWhenNewMessageCome(String selfId);

	void configureNotification(Notification notification);
}
