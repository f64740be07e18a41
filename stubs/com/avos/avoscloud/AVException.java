/* Replacement for the cloud SDK: part of its in-process stand-in for the cloud data server. */
package com.avos.avoscloud;

/**
 * An error the server reports, with its code (e.g. 210 wrong password, 211 no such user).
 */
public class AVException extends Exception {
	private final int code;

	public AVException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
