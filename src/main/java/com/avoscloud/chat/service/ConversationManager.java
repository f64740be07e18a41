package com.avoscloud.chat.service;

import com.avos.avoscloud.im.v2.AVIMConversationEventHandler;

/**
 * 会话事件处理
 */
public class ConversationManager {
	private static AVIMConversationEventHandler conversationHandler = new AVIMConversationEventHandler() {
	};

	public static AVIMConversationEventHandler getConversationHandler() {
		return conversationHandler;
	}
}
