/* Replacement for the cloud SDK's IM callback: the result of opening or closing a client. */
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;

public abstract class AVIMClientCallback {
	public abstract void done(AVIMClient client, AVException e);
}
