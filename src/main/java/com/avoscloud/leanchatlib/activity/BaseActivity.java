package com.avoscloud.leanchatlib.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.LoadingDialog;

/**
 * Base of the app's screens: ctx is the activity itself, and dialog is the one spinner the screen
 * shows at a time.
 */
public class BaseActivity extends FragmentActivity {
	protected Context ctx;
	protected LoadingDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
	}

	public LoadingDialog showSpinnerDialog() {
		hideSpinnerDialog();
		dialog = Utils.showSpinnerDialog(this);
		return dialog;
	}

	public LoadingDialog showSpinnerDialog(String msg) {
		hideSpinnerDialog();
		dialog = Utils.showSpinnerDialog(this, msg);
		return dialog;
	}

	public void hideSpinnerDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public boolean spinnerIsShow() {
		return dialog != null && dialog.isShowing();
	}

	public boolean filterException(Exception e) {
		return Utils.filterException(this, e);
	}
}
