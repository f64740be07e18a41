/*
 * Runs subclass work off the UI thread, can show a cancellable spinner dialog meanwhile, and
 * reports the outcome on the UI thread. onPreExecute shows the dialog, and doInBackground calls
 * doInBack with a new random task id, keeping any exception it throws. onPostExecute then
 * dismisses the dialog and passes that same id and exception to onPost. Cancelling the dialog
 * cancels the task, and a cancelled task skips onPost.
 */
package com.avoscloud.leanchatlib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.avoscloud.leanchatlib.view.LoadingDialog;

import java.util.UUID;

public abstract class NetAsyncTask extends AsyncTask<Void, Void, Void> {
    private LoadingDialog dialog;
    protected Context ctx;

    /**
     * Defaults to true, so the constructors without a flag show a dialog. In that case ctx must be
     * an Activity, because onPreExecute casts it.
     */
    private boolean openDialog = true;
    private String dialogMessage = null;
    private Exception exception;
    private String mTaskid = "";

    protected NetAsyncTask(Context ctx) {
        this.ctx = ctx;
    }

    protected NetAsyncTask(Context ctx, String dialogMessage) {
        this.ctx = ctx;
        this.dialogMessage = dialogMessage;
    }

    protected NetAsyncTask(Context ctx, boolean openDialog) {
        this.ctx = ctx;
        this.openDialog = openDialog;
    }

    /**
     * Runs on the background thread. Anything it throws is caught and handed to onPost instead of
     * escaping the task.
     */
    protected abstract void doInBack(String taskId) throws Exception;

    /**
     * Runs on the UI thread. e is null when doInBack finished normally.
     */
    protected abstract void onPost(String taskId, Exception e);

    public NetAsyncTask setOpenDialog(boolean openDialog, String dialogMessage) {
        this.openDialog = openDialog;
        this.dialogMessage = dialogMessage;
        return this;
    }

    public LoadingDialog getDialog() {
        return dialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (openDialog) {
            if (dialogMessage != null) {
                dialog = Utils.showSpinnerDialog((Activity) ctx, dialogMessage);
            } else {
                dialog = Utils.showSpinnerDialog((Activity) ctx);
            }
            if (dialog != null) {
                // Cancelling the dialog calls cancel(true), which may interrupt the worker thread
                // and causes onPost to be skipped.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel(true);
                    }
                });
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // A fresh UUID is drawn on each run, so the id passed to doInBack is the one onPost
            // later receives.
            this.mTaskid = UUID.randomUUID().toString();

            doInBack(mTaskid);
        } catch (Exception e) {
            e.printStackTrace();
            this.exception = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (openDialog && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (!isCancelled()) {
            onPost(mTaskid, exception);
        }
    }
}
