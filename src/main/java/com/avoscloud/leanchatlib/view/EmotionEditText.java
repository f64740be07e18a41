package com.avoscloud.leanchatlib.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.avoscloud.leanchatlib.controller.EmotionHelper;

/**
 * EditText that shows the emoji codes of the text it is given as images.
 */
public class EmotionEditText extends EditText {

	public EmotionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (!TextUtils.isEmpty(text)) {
			text = EmotionHelper.replace(getContext(), text.toString());
		}
		super.setText(text, type);
	}
}
