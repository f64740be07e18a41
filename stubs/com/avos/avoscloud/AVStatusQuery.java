/* Replacement for the cloud SDK: part of its in-process stand-in for the cloud data server. */
package com.avos.avoscloud;

import java.util.Collections;
import java.util.List;

/**
 * A query for statuses: those a user sent, or those in a user's inbox. Finding in an inbox marks
 * its entries read.
 */
public class AVStatusQuery extends AVQuery<AVStatus> {
	AVStatusQuery(String className) {
		super(className, AVStatus.class);
	}

	@Override
	public List<AVStatus> find() throws AVException {
		List<AVStatus> found = super.find();
		if (relKey != null) {
			Store.update(className, where, Collections.<String, Object>singletonMap("read", true));
		}
		return found;
	}
}
