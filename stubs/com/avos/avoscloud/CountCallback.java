/* Replacement for the cloud SDK: part of its in-process stand-in for the cloud data server. */
package com.avos.avoscloud;

/**
 * Result of counts; called on the main thread.
 */
public abstract class CountCallback {
	public abstract void done(int count, AVException e);
}
