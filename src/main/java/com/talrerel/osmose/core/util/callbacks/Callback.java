package com.talrerel.osmose.core.util.callbacks;

/**
 * Something to run later, with no argument and no result.
 */
public interface Callback {

    void invoke();
}
