/*
 * Stateless shared Function that casts each input to FileDescriptor and wraps it in a new
 * ConfigurationPreloader; any other input type throws ClassCastException.
 */
package com.talrerel.osmose.core.configurator2;

import com.talrerel.osmose.core.files.FileDescriptor;

import io.reactivex.functions.Function;

final class ScreenshotMapper implements Function {
    private static final ScreenshotMapper instance = new ScreenshotMapper();

    private ScreenshotMapper() {
    }

    public static Function getInstance() {
        return instance;
    }

    @Override
    public final Object apply(final Object o) {
        return new ConfigurationPreloader((FileDescriptor) o);
    }
}
