/*
 * Title-less dialog built from a layout with one message view; the back key can cancel it, but
 * touches outside it are ignored.
 */
package com.avoscloud.leanchatlib.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.android.dblside.R;

/**
 * Cancelable spinner dialog with one line of text.
 */
public class LoadingDialog extends Dialog {
	private TextView messageView;

	public LoadingDialog(Context context, String message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loadingdialog);
		messageView = (TextView) findViewById(R.id.message);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		// messageView is assigned above, so the first message can be set here and changed later.
		updateMessage(message);
	}

	public void updateMessage(String message) {
		messageView.setText(message);
	}
}
