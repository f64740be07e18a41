/*
 * Common fragment base that gives subclasses a Context and a way to close the soft keyboard.
 */
package com.avoscloud.chat.ui.base_activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Base of the app's fragments: ctx is the host activity once onActivityCreated has run.
 */
public class BaseFragment extends Fragment {
	protected Context ctx;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Subclasses must call super first, because ctx stays null until this line runs.
		ctx = getActivity();
	}

	protected void hideSoftInputView() {
		Activity activity = getActivity();
		View focus = activity.getCurrentFocus();
		// With no focused view there is no window token to pass, so nothing is done.
		if (focus != null) {
			InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
