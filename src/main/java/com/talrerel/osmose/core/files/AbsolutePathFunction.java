/*
 * A stateless singleton Guava function that maps a File to its absolute path string; apply casts
 * its argument, so any non-File input throws ClassCastException.
 */
package com.talrerel.osmose.core.files;

import com.google.common.base.Function;

import java.io.File;

final class AbsolutePathFunction implements Function {
    private static final AbsolutePathFunction INSTANCE = new AbsolutePathFunction();

    private AbsolutePathFunction() {
        super();
    }

    /**
     * @return The singleton instance of this function.
     */
    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public final Object apply(final Object file) {
        return ((File) file).getAbsolutePath();
    }
}
