/*
 * A Glide request manager that makes every options object it stores a ScaleRequestOptions and
 * builds its requests as TypedRequestBuilder.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public final class ScaleRequestManager extends RequestManager {
    public ScaleRequestManager(final Glide glide, final Lifecycle lifecycle, final RequestManagerTreeNode treeNode, final Context context) {
        super(glide, lifecycle, treeNode, context);
    }
    
    @Override
    protected final void setRequestOptions(final RequestOptions toSet) {
        // Options already of that type are stored as they are. Any other object, such as a plain
        // RequestOptions from toGlideScale, is merged into a new ScaleRequestOptions with the same
        // settings.
        if (toSet instanceof ScaleRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new ScaleRequestOptions().applyOptions(toSet));
        }
    }
    
    @Override
    public final <ResourceType> RequestBuilder<ResourceType> as(final Class<ResourceType> resourceClass) {
        // Replaces Glide's default builder, so each as(...) call returns a TypedRequestBuilder.
        return new TypedRequestBuilder<ResourceType>(this.glide, this, resourceClass, this.context);
    }
}
