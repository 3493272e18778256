/*
 * A Glide request builder created by ScaleRequestManager.as. The package-private constructor
 * limits creation to this package, and clone is narrowed so copies keep this subtype.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

public final class TypedRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    @Override
    public final TypedRequestBuilder<TranscodeType> clone() {
        return (TypedRequestBuilder<TranscodeType>) super.clone();
    }
    
    TypedRequestBuilder(final Glide glide, final RequestManager requestManager, final Class<TranscodeType> transcodeClass, final Context context) {
        super(glide, requestManager, transcodeClass, context);
    }
}
