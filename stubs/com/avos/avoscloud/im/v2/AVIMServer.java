/* Replacement for the cloud SDK's IM service: the in-process IM server behind AVIMClient. */
package com.avos.avoscloud.im.v2;

import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.AVException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the one-to-one conversations (found by their member pair), each conversation's message
 * history, and the open clients; a message reaches a member's client when it is open, or when it
 * opens later.
 */
class AVIMServer {
	static final int NOT_OPEN = 100;

	private static final Map<String, List<String>> members = new HashMap<String, List<String>>();
	private static final Map<String, String> pairs = new HashMap<String, String>();
	private static final Map<String, List<AVIMTypedMessage>> histories = new HashMap<String, List<AVIMTypedMessage>>();
	private static final Map<String, AVIMClient> openClients = new HashMap<String, AVIMClient>();
	/** Per client and conversation: how many messages of the history it has been given. */
	private static final Map<String, Map<String, Integer>> delivered = new HashMap<String, Map<String, Integer>>();

	static AVIMConversationEventHandler eventHandler;
	static AVIMMessageHandler messageHandler;

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	static AVException notOpen() {
		return new AVException(NOT_OPEN, "聊天服务未连接");
	}

	static synchronized boolean isOpen(AVIMClient client) {
		return openClients.get(client.getClientId()) == client;
	}

	static synchronized void open(AVIMClient client) {
		openClients.put(client.getClientId(), client);
		deliver(client);
	}

	static synchronized void close(AVIMClient client) {
		if (isOpen(client)) {
			openClients.remove(client.getClientId());
		}
	}

	/**
	 * The conversation of the two members, made on first use; returns its id, and tells the other
	 * member's open client it was invited when the conversation is new.
	 */
	static synchronized String findOrCreate(String self, String other) {
		String key = self.compareTo(other) < 0 ? self + "," + other : other + "," + self;
		String id = pairs.get(key);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			List<String> pair = new ArrayList<String>();
			pair.add(self);
			pair.add(other);
			pairs.put(key, id);
			members.put(id, pair);
			histories.put(id, new ArrayList<AVIMTypedMessage>());
			final AVIMClient invited = openClients.get(other);
			if (invited != null && eventHandler != null) {
				final AVIMConversation conversation = new AVIMConversation(invited, id, pair);
				final AVIMConversationEventHandler handler = eventHandler;
				post(new Runnable() {
					@Override
					public void run() {
						handler.onInvited(invited, conversation, self);
					}
				});
			}
		}
		return id;
	}

	/** The members of a conversation, or null when there is no such conversation. */
	static synchronized List<String> members(String conversationId) {
		return members.get(conversationId);
	}

	/** Stores the message in its conversation's history and hands it to the open members. */
	static synchronized void store(AVIMTypedMessage message) {
		message.setMessageId(UUID.randomUUID().toString().replace("-", ""));
		message.setTimestamp(System.currentTimeMillis());
		histories.get(message.getConversationId()).add(message);
		for (String member : members.get(message.getConversationId())) {
			AVIMClient client = openClients.get(member);
			if (client != null) {
				deliver(client);
			}
		}
	}

	private static void deliver(final AVIMClient client) {
		Map<String, Integer> marks = delivered.get(client.getClientId());
		if (marks == null) {
			marks = new HashMap<String, Integer>();
			delivered.put(client.getClientId(), marks);
		}
		for (Map.Entry<String, List<String>> entry : members.entrySet()) {
			if (!entry.getValue().contains(client.getClientId())) {
				continue;
			}
			List<AVIMTypedMessage> history = histories.get(entry.getKey());
			Integer mark = marks.get(entry.getKey());
			final AVIMConversation conversation = new AVIMConversation(client, entry.getKey(), entry.getValue());
			for (int i = mark == null ? 0 : mark; i < history.size(); i++) {
				final AVIMTypedMessage message = history.get(i);
				if (!message.getFrom().equals(client.getClientId()) && messageHandler != null) {
					final AVIMMessageHandler handler = messageHandler;
					post(new Runnable() {
						@Override
						public void run() {
							handler.onMessage(message, conversation, client);
						}
					});
				}
			}
			marks.put(entry.getKey(), history.size());
		}
	}
}
