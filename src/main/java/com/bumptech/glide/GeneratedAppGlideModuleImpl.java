package com.bumptech.glide;

import com.talrerel.osmose.android.util.ScaleRequestManager;
import com.bumptech.glide.manager.RequestManagerRetriever;

import java.util.Collections;
import java.util.Set;

/**
 * The app's Glide module. Glide looks it up under this name when it starts and builds every
 * RequestManager with its factory, so requests go through ScaleRequestManager (options kept as
 * ScaleRequestOptions, builders as TypedRequestBuilder).
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return ScaleRequestManager::new;
    }
}
