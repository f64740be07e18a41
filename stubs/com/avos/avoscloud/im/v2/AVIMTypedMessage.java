/* Replacement for the cloud SDK's IM message: the fields every message carries. */
package com.avos.avoscloud.im.v2;

/**
 * Holds a message's fields; AVIMConversation.sendMessage sets conversation and sender,
 * AVIMServer.store sets id and time.
 */
public class AVIMTypedMessage {
	private String messageId;
	private String conversationId;
	private String from;
	private long timestamp;
	private String text;

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
