package com.avoscloud.chat.util;

import android.content.Context;

import com.avoscloud.leanchatlib.utils.NetAsyncTask;
import com.avoscloud.leanchatlib.utils.Utils;

/**
 * Runs doInBack behind a spinner, then refreshes the screen; an error is shown instead.
 */
public abstract class RefreshTask extends NetAsyncTask {
	private Refreshable refreshable;

	protected RefreshTask(Context ctx, Refreshable refreshable) {
		super(ctx);
		this.refreshable = refreshable;
	}

	@Override
	protected void onPost(String taskId, Exception e) {
		if (Utils.filterException(ctx, e)) {
			refreshable.refresh();
		}
	}
}
