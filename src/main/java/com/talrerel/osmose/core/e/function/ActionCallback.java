package com.talrerel.osmose.core.e.function;

/**
 * An action run once something is done; run and onComplete are other names for execute.
 */
public interface ActionCallback {
    void execute();

    default void run() {
        execute();
    }

    default void onComplete() {
        execute();
    }
}
