/* Replacement for the cloud SDK's IM callback: the result of sending a message. */
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.AVException;

public abstract class AVIMConversationCallback {
	public abstract void done(AVException e);
}
