/*
 * Pairs a contact's AVUser with the letters it is grouped under in the contact list; both fields
 * stay null until set.
 */
package com.avoscloud.chat.entity;

import com.avos.avoscloud.AVUser;

/**
 * 通讯录中的好友及其分组字母
 */
public class SortUser {
	private AVUser innerUser;
	private String sortLetters;

	public AVUser getInnerUser() {
		return innerUser;
	}

	public void setInnerUser(AVUser innerUser) {
		this.innerUser = innerUser;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
