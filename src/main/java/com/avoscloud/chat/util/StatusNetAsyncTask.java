package com.avoscloud.chat.util;

import android.content.Context;

import com.avoscloud.leanchatlib.utils.NetAsyncTask;

/**
 * NetAsyncTask without its own spinner and without task ids; the caller shows the spinner.
 */
public abstract class StatusNetAsyncTask extends NetAsyncTask {

	protected StatusNetAsyncTask(Context ctx) {
		super(ctx, false);
	}

	protected abstract void doInBack() throws Exception;

	protected abstract void onPost(Exception e);

	@Override
	protected void doInBack(String taskId) throws Exception {
		doInBack();
	}

	@Override
	protected void onPost(String taskId, Exception e) {
		onPost(e);
	}
}
