/* Replacement for the cloud SDK: part of its in-process stand-in for the cloud data server. */
package com.avos.avoscloud;

/**
 * Result of saves; called on the main thread.
 */
public abstract class SaveCallback {
	public abstract void done(AVException e);
}
