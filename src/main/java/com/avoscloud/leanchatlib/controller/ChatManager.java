package com.avoscloud.leanchatlib.controller;

import android.content.Context;

import com.avos.avoscloud.im.v2.AVIMConversationEventHandler;

/**
 * 聊天管理
 */
public class ChatManager {
	private static ChatManager chatManager;
	private Context context;
	private String selfId;
	private AVIMConversationEventHandler conversationEventHandler;
	private UserInfoFactory userInfoFactory;

	public static synchronized ChatManager getInstance() {
		if (chatManager == null) {
			chatManager = new ChatManager();
		}
		return chatManager;
	}

	public void init(Context context) {
		this.context = context;
	}

	public void setupDatabaseWithSelfId(String selfId) {
		this.selfId = selfId;
	}

	public void setConversationEventHandler(AVIMConversationEventHandler eventHandler) {
		this.conversationEventHandler = eventHandler;
	}

	public void setUserInfoFactory(UserInfoFactory userInfoFactory) {
		this.userInfoFactory = userInfoFactory;
	}
}
