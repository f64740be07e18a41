/*
 * Runs a three-second countdown on the main looper. onStart resets the count and posts the first
 * tick, and each tick lowers the count and reposts itself until it reaches zero. With SECONDS = 3,
 * the dialog shows 3 at start, 2 after one second and 1 after two. At three seconds the beep
 * plays, the dialog dismisses and onOK runs.
 */
package com.avoscloud.leanchatlib.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.dblside.R;
import com.avoscloud.leanchatlib.utils.AudioUtils;

/**
 * Self-timer: shows the seconds left with a tick each second and a beep at the end, then closes
 * and calls onOK. Cancel or Back closes it early and calls onCancel.
 */
public abstract class CountdownDialog extends Dialog {
	private static final int SECONDS = 3;

	private TextView mCountText;
	private int mLeft = SECONDS;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Runnable mTick = new Runnable() {
		@Override
		public void run() {
			mLeft--;
			if (mLeft > 0) {
				showLeft();
				mHandler.postDelayed(this, 1000);
			} else {
				AudioUtils.getInstance(getContext().getApplicationContext()).play(R.raw.beep);
				// dismiss does not fire the cancel listener, so onCancel is not called when the
				// countdown finishes.
				dismiss();
				onOK();
			}
		}
	};

	public CountdownDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.countdowndialog);
		mCountText = (TextView) findViewById(R.id.tv_countdown);
		findViewById(R.id.btn_countdown_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Removing the pending tick keeps onOK from running after a cancel.
				mHandler.removeCallbacks(mTick);
				CountdownDialog.this.onCancel();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Resetting here makes a reshown dialog count from the start again.
		mLeft = SECONDS;
		showLeft();
		mHandler.postDelayed(mTick, 1000);
	}

	private void showLeft() {
		mCountText.setText(String.valueOf(mLeft));
		AudioUtils.getInstance(getContext().getApplicationContext()).play(R.raw.countdown);
	}

	protected abstract void onOK();

	protected abstract void onCancel();
}
