package com.talrerel.osmose.core.configurator2;

import com.talrerel.osmose.core.files.FileDescriptor;

import io.reactivex.functions.Function;

/**
 * Creates a preloader for each file.
 */
final class PreloaderFactory implements Function<FileDescriptor, ConfigurationPreloader> {
    private static final PreloaderFactory INSTANCE = new PreloaderFactory();

    /**
     * No way to create it.
     */
    private PreloaderFactory() {
    }

    /**
     * Provides a single instance.
     */
    public static Function<FileDescriptor, ConfigurationPreloader> getInstance() {
        return INSTANCE;
    }

    @Override
    public ConfigurationPreloader apply(final FileDescriptor dependencies) {
        // Each file descriptor gets its own new preloader, which the stream then turns into one
        // pool task.
        return new ConfigurationPreloader(dependencies);
    }
}
