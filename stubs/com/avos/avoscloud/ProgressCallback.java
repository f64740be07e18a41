/* Replacement for the cloud SDK: part of its in-process stand-in for the cloud data server. */
package com.avos.avoscloud;

/**
 * Result of upload progress; called on the main thread.
 */
public abstract class ProgressCallback {
	public abstract void done(Integer percentDone);
}
