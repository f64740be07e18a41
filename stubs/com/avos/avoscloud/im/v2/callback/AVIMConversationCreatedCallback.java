/* Replacement for the cloud SDK's IM callback: the conversation found or created. */
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMConversation;

public abstract class AVIMConversationCreatedCallback {
	public abstract void done(AVIMConversation conversation, AVException e);
}
