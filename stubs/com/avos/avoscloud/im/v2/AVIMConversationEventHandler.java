/* Replacement for the cloud SDK's IM conversation events: a client learns it was invited to a new conversation. */
package com.avos.avoscloud.im.v2;

public abstract class AVIMConversationEventHandler {
	public abstract void onInvited(AVIMClient client, AVIMConversation conversation, String operator);
}
