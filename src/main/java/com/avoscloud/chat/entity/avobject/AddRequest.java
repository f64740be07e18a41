/*
 * Friend request stored in the AddRequest cloud class, linking fromUser to toUser with a status
 * that moves from STATUS_WAIT to STATUS_DONE once the request is accepted.
 */
package com.avoscloud.chat.entity.avobject;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

/**
 * 好友请求实体
 */
@AVClassName("AddRequest")
public class AddRequest extends AVObject {
	public static final String FROM_USER = "fromUser";
	public static final String TO_USER = "toUser";
	public static final String STATUS = "status";
	/** 等待对方同意 */
	public static final int STATUS_WAIT = 0;
	/** 对方已同意 */
	public static final int STATUS_DONE = 1;

	public AVUser getFromUser() {
		return getAVUser(FROM_USER, AVUser.class);
	}
}
