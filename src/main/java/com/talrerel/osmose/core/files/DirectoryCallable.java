package com.talrerel.osmose.core.files;

import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Loader for FileCache's directory cache. It returns a raw Object, which callers cast to File. The
 * path comes from Model.files() at load time.
 */
final class DirectoryCallable implements Callable {
    private final DirectoryType type;

    private DirectoryCallable(final DirectoryType type) {
        this.type = type;
    }

    /**
     * @param type The {@link DirectoryType} to resolve.
     * @return A {@link Callable} returning the directory {@link File} of the {@code type} value.
     */
    public static Callable forType(final DirectoryType type) {
        return new DirectoryCallable(type);
    }

    @Override
    public final Object call() {
        return new File(Model.files().directoryFor(this.type));
    }
}
