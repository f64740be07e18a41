/* Replacement for the cloud SDK: part of its in-process stand-in for the cloud data server. */
package com.avos.avoscloud;

/**
 * Result of SMS code requests; called on the main thread.
 */
public abstract class RequestMobileCodeCallback {
	public abstract void done(AVException e);
}
