/* Replacement for the cloud SDK's IM client: a user's session with the in-process IM server (AVIMServer). */
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One client per user id. Callbacks come on the main thread.
 */
public class AVIMClient {
	private static final Map<String, AVIMClient> clients = new HashMap<String, AVIMClient>();
	private final String clientId;

	private AVIMClient(String clientId) {
		this.clientId = clientId;
	}

	public static synchronized AVIMClient getInstance(String clientId) {
		AVIMClient client = clients.get(clientId);
		if (client == null) {
			client = new AVIMClient(clientId);
			clients.put(clientId, client);
		}
		return client;
	}

	/** Receives the messages that reach any open client. */
	public static void setMessageHandler(AVIMMessageHandler handler) {
		AVIMServer.messageHandler = handler;
	}

	public static void setConversationEventHandler(AVIMConversationEventHandler handler) {
		AVIMServer.eventHandler = handler;
	}

	public String getClientId() {
		return clientId;
	}

	/** Opening hands over the messages that came while the client was closed. */
	public void open(final AVIMClientCallback callback) {
		AVIMServer.open(this);
		AVIMServer.post(new Runnable() {
			@Override
			public void run() {
				callback.done(AVIMClient.this, null);
			}
		});
	}

	public void close(final AVIMClientCallback callback) {
		AVIMServer.close(this);
		AVIMServer.post(new Runnable() {
			@Override
			public void run() {
				callback.done(AVIMClient.this, null);
			}
		});
	}

	/**
	 * Finds the one-to-one conversation of this client and the other member of members, or creates
	 * it.
	 */
	public void createConversation(List<String> members, final AVIMConversationCreatedCallback callback) {
		if (!AVIMServer.isOpen(this)) {
			AVIMServer.post(new Runnable() {
				@Override
				public void run() {
					callback.done(null, AVIMServer.notOpen());
				}
			});
			return;
		}
		String other = members.get(0).equals(clientId) ? members.get(1) : members.get(0);
		String id = AVIMServer.findOrCreate(clientId, other);
		final AVIMConversation conversation = new AVIMConversation(this, id, AVIMServer.members(id));
		AVIMServer.post(new Runnable() {
			@Override
			public void run() {
				callback.done(conversation, null);
			}
		});
	}

	/** The conversation with this id that this client belongs to, or null. */
	public AVIMConversation getConversation(String conversationId) {
		List<String> members = AVIMServer.members(conversationId);
		if (members == null || !members.contains(clientId)) {
			return null;
		}
		return new AVIMConversation(this, conversationId, members);
	}
}
