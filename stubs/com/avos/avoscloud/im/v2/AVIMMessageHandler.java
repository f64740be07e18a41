/* Replacement for the cloud SDK's IM message handler: receives the messages that reach an open client. */
package com.avos.avoscloud.im.v2;

public abstract class AVIMMessageHandler {
	public abstract void onMessage(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client);
}
