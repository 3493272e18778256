/*
 * Shared ActionCallback whose execute does nothing. PartChooserFragment2.prepareItems returns it
 * when the list is not attached, so callers can always invoke the result without a null check.
 */
package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.core.e.function.ActionCallback;

final class NoOpCompletionCallback implements ActionCallback {

    private static final NoOpCompletionCallback INSTANCE =
            new NoOpCompletionCallback();

    private NoOpCompletionCallback() {
        // empty constructor
    }

    public static ActionCallback getInstance() {
        return INSTANCE;
    }

    @Override
    public final void execute() {
        // empty method
    }
}
