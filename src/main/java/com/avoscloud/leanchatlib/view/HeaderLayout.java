/*
 * Title bar view that inflates its own layout into itself and keeps the three child views found
 * there for later calls. Callers set the title by text or resource id and reveal each button
 * through its show method, which also attaches that button's click behaviour; a button stays as
 * the layout defines it until that method is called.
 */
package com.avoscloud.leanchatlib.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.dblside.R;

/**
 * Title bar: a back button on the left, the title, and an optional image button on the right.
 */
public class HeaderLayout extends LinearLayout {
	private Button backBtn;
	private TextView titleView;
	private ImageButton imageBtn;

	public HeaderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with attachToRoot true makes this LinearLayout the parent, which is why the
		// findViewById calls below can find the children on this view.
		LayoutInflater.from(context).inflate(R.layout.chat_common_base_header, this, true);
		backBtn = (Button) findViewById(R.id.backBtn);
		titleView = (TextView) findViewById(R.id.titleView);
		imageBtn = (ImageButton) findViewById(R.id.imageBtn);
	}

	public void showTitle(String title) {
		titleView.setText(title);
	}

	public void showTitle(int resId) {
		titleView.setText(resId);
	}

	/**
	 * The back button finishes the activity that hosts this header.
	 */
	public void showLeftBackButton() {
		backBtn.setVisibility(View.VISIBLE);
		// The listener casts the view's context to Activity, so this header must be inflated with
		// an Activity context or a click throws ClassCastException.
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) getContext()).finish();
			}
		});
	}

	public void showRightImageButton(int drawableId, OnClickListener listener) {
		// Setting the listener replaces any earlier one, so calling this twice leaves only the
		// last drawable and listener.
		imageBtn.setImageResource(drawableId);
		imageBtn.setOnClickListener(listener);
		imageBtn.setVisibility(View.VISIBLE);
	}
}
