/* Replacement for the waterfall demo's ScaleImageView (com.dodowaterfall.widget.ScaleImageView): an
 * ImageView told the size of its image, which keeps that aspect ratio at the width it is given. */
package com.dodowaterfall.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {

	private int mImageWidth;
	private int mImageHeight;

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public void setImageWidth(int width) {
		mImageWidth = width;
		requestLayout();
	}

	public void setImageHeight(int height) {
		mImageHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = mImageWidth;
		}
		int imageWidth = mImageWidth;
		int imageHeight = mImageHeight;
		// Without a given height, the drawable's own proportions are kept.
		Drawable d = getDrawable();
		if (imageHeight <= 0 && d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			imageWidth = d.getIntrinsicWidth();
			imageHeight = d.getIntrinsicHeight();
		}
		if (width > 0 && imageWidth > 0 && imageHeight > 0) {
			setMeasuredDimension(width, width * imageHeight / imageWidth);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
