package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.bumptech.glide.RequestBuilder;
import com.talrerel.osmose.android.util.ViewUtils;

/**
 * The app's image view.
 */
public class TalrerelImageView extends AppCompatImageView implements TintableInput {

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

	@Override
	public void setBackgroundTint(final ColorStateList tint) {
		ViewCompat.setBackgroundTintList(this, tint);
	}

	/** The image takes the tint; an image has no text above it, so the top colour tints it too. */
	@Override
	public void setDrawableTint(final ColorStateList tint) {
		ImageViewCompat.setImageTintList(this, tint);
	}

	@Override
	public boolean isTintEnabled() {
		return ViewUtils.isTintEnabled(this);
	}

	@Override
	public void setTopColor(final ColorStateList color) {
		setDrawableTint(color);
	}
}
