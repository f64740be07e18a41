/* Replacement for the cloud SDK: part of its in-process stand-in for the cloud data server. */
package com.avos.avoscloud;

import java.util.List;

/**
 * The objects a CQL select returns, as their registered subclasses (empty for update and delete).
 */
public class AVCloudQueryResult {
	private final List<? extends AVObject> results;

	AVCloudQueryResult(List<? extends AVObject> results) {
		this.results = results;
	}

	public List<? extends AVObject> getResults() {
		return results;
	}
}
