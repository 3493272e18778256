package com.talrerel.osmose.android.util;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Request builder whose clones keep this subclass type.
 */
public final class TypedRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    @Override
    public final Object clone() {
        // The cast keeps a clone of this subclass type.
        return (TypedRequestBuilder) super.a();
    }
    
    TypedRequestBuilder(final Glide glide, final RequestManager requestManager, final Class<TranscodeType> transcodeClass) {
        super(glide, requestManager, transcodeClass);
    }
}
