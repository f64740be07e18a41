package com.avoscloud.chat.service;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationEventHandler;

import java.util.Arrays;

/**
 * 会话事件处理
 */
public class ConversationManager {
	private static AVIMConversationEventHandler conversationHandler = new AVIMConversationEventHandler() {
		/**
		 * Someone opened a conversation with the current user: their user is fetched into the cache
		 * in the background, so the room and the notification of the first message can name them.
		 */
		@Override
		public void onInvited(AVIMClient client, AVIMConversation conversation, final String operator) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						CacheService.cacheUsers(Arrays.asList(operator));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	};

	public static AVIMConversationEventHandler getConversationHandler() {
		return conversationHandler;
	}
}
