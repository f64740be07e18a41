/*
 * Lets a subclass handle the result in onCompleted. onPost forwards to it unchanged, with the task
 * id and the exception NetAsyncTask passes.
 */
package com.avoscloud.chat.util;

import android.content.Context;

import com.avoscloud.leanchatlib.utils.NetAsyncTask;

/**
 * NetAsyncTask whose result goes to onCompleted.
 */
public abstract class SimpleNetTask extends NetAsyncTask {

	protected SimpleNetTask(Context ctx, boolean openDialog) {
		super(ctx, openDialog);
	}

	protected abstract void onCompleted(String taskid, Exception e);

	@Override
	protected void onPost(String taskId, Exception e) {
		onCompleted(taskId, e);
	}
}
