package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.bumptech.glide.RequestBuilder;

/**
 * The app's image view.
 */
public class TalrerelImageView extends AppCompatImageView {

	public TalrerelImageView(final Context context) {
		super(context);
	}

	public TalrerelImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public TalrerelImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Shows the result of the request.
	 */
	public final void set(final RequestBuilder<?> request) {
		request.into(this);
	}
}
