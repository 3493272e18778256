package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A texture view that keeps the ratio ratioWidth:ratioHeight (the camera preview's) inside the space
 * it is given; 0 in either leaves the given size.
 */
public class AutoFitTextureView extends TextureView {

	public int ratioWidth;
	public int ratioHeight;

	public AutoFitTextureView(final Context context) {
		super(context);
	}

	public AutoFitTextureView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		if (ratioWidth <= 0 || ratioHeight <= 0) {
			setMeasuredDimension(width, height);
		} else if (width * ratioHeight < height * ratioWidth) {
			setMeasuredDimension(width, width * ratioHeight / ratioWidth);
		} else {
			setMeasuredDimension(height * ratioWidth / ratioHeight, height);
		}
	}
}
