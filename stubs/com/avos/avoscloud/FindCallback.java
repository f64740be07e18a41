/* Replacement for the cloud SDK: part of its in-process stand-in for the cloud data server. */
package com.avos.avoscloud;

import java.util.List;

/**
 * Result of a find (list null on error); called on the main thread.
 */
public abstract class FindCallback<T extends AVObject> {
	public abstract void done(List<T> list, AVException e);
}
