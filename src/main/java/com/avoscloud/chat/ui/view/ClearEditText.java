/*
 * Adds a clear button to a text field: a TextWatcher shows the right-hand drawable whenever the
 * text is non-empty, and onTouchEvent empties the text when a touch is released over that
 * drawable. Emptying the text fires the watcher again, which hides the button.
 */
package com.avoscloud.chat.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.android.dblside.R;

/**
 * An EditText with a clear button at its right end while it holds text; touching the button
 * empties it.
 */
public class ClearEditText extends EditText {
	private Drawable clearDrawable;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearDrawable = getResources().getDrawable(R.drawable.clear_edittext_search_clear);
		// setCompoundDrawables draws with the drawable's own bounds, so they must be set here or
		// the button would have zero size.
		clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
		showClear(false);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				showClear(s.length() > 0);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void showClear(boolean show) {
		Drawable[] drawables = getCompoundDrawables();
		// Index 2 is the right slot; the other three compound drawables are passed back unchanged
		// so any set in the layout survive.
		setCompoundDrawables(drawables[0], drawables[1], show ? clearDrawable : null, drawables[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The right drawable is present only while text exists. The hit area is everything right
		// of the width minus the total right padding: with width 400 and padding 60, x above 340
		// clears the text.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()) {
			setText("");
		}
		// The event still goes to the EditText, so focus and cursor handling happen as usual.
		return super.onTouchEvent(event);
	}
}
