/*
 * A RequestOptions subtype whose apply and clone return ScaleRequestOptions, so merging and
 * copying keep the subtype that ScaleRequestManager stores.
 */
package com.talrerel.osmose.android.util;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class ScaleRequestOptions extends RequestOptions {
    public final ScaleRequestOptions applyOptions(final BaseRequestOptions<?> other) {
        return (ScaleRequestOptions)super.apply(other);
    }
    
    @Override
    public final ScaleRequestOptions clone() {
        return (ScaleRequestOptions) super.clone();
    }
	@Override
	public final RequestOptions apply(BaseRequestOptions<?> options) {
		return this.applyOptions(options);
	}
}
