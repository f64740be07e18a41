/* Replacement for the cloud SDK's IM conversation: a one-to-one conversation seen through one client. */
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;

import java.util.List;

public class AVIMConversation {
	private final AVIMClient client;
	private final String conversationId;
	private final List<String> members;

	AVIMConversation(AVIMClient client, String conversationId, List<String> members) {
		this.client = client;
		this.conversationId = conversationId;
		this.members = members;
	}

	public String getConversationId() {
		return conversationId;
	}

	public List<String> getMembers() {
		return members;
	}

	/**
	 * Sends as this conversation's client; the message gets its id, sender and time when the
	 * server stores it.
	 */
	public void sendMessage(AVIMTypedMessage message, final AVIMConversationCallback callback) {
		final boolean open = AVIMServer.isOpen(client);
		if (open) {
			message.setConversationId(conversationId);
			message.setFrom(client.getClientId());
			AVIMServer.store(message);
		}
		AVIMServer.post(new Runnable() {
			@Override
			public void run() {
				callback.done(open ? null : AVIMServer.notOpen());
			}
		});
	}
}
