/* Replacement for the cloud SDK: part of its in-process stand-in for the cloud data server. */
package com.avos.avoscloud;

/**
 * Result of a CQL statement; called on the main thread.
 */
public abstract class CloudQueryCallback<T extends AVCloudQueryResult> {
	public abstract void done(T result, AVException e);
}
