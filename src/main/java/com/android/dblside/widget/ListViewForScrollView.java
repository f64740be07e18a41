package com.android.dblside.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.avoscloud.chat.ui.view.BaseListView;

/**
 * BaseListView placed inside a ScrollView: it measures itself tall enough to show every row, so
 * the ScrollView does the scrolling.
 */
public class ListViewForScrollView<T> extends BaseListView<T> {

	public ListViewForScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
