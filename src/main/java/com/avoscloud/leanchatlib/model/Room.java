package com.avoscloud.leanchatlib.model;

import com.avos.avoscloud.im.v2.AVIMTypedMessage;

/**
 * A conversation as the recent list shows it.
 */
public class Room {
	private String conversationId;
	private String otherId;
	private int unreadCount;
	private AVIMTypedMessage lastMsg;

	public Room(String conversationId, String otherId, int unreadCount, AVIMTypedMessage lastMsg) {
		this.conversationId = conversationId;
		this.otherId = otherId;
		this.unreadCount = unreadCount;
		this.lastMsg = lastMsg;
	}

	public String getConversationId() {
		return conversationId;
	}

	public String getOtherId() {
		return otherId;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	/** The newest message, or null when the room has none left. */
	public AVIMTypedMessage getLastMsg() {
		return lastMsg;
	}

	public long getLastTime() {
		return lastMsg == null ? 0 : lastMsg.getTimestamp();
	}
}
