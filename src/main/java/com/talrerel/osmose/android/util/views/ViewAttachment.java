package com.talrerel.osmose.android.util.views;

import android.os.Bundle;
import android.view.View;

/**
 * Base for objects bound to a view. The attached flag is false inside both onAttach2 and
 * onDetach2, because attach sets it after the hook and detach clears it before.
 */
public abstract class ViewAttachment {
    /**
     * Whether this attachment is currently attached to a View.
     */
    public boolean attached;

    /**
     * Runs the attach hook, then marks this attachment as attached.
     *
     * @param savedState The saved state <code>Bundle</code>.
     */
    public final void attach(View view, Bundle savedState) {
        onAttach2(view, savedState);
        attached = true;
    }

    /**
     * subclass hook for what to do once attached.
     */
    public abstract void onAttach2(View view, Bundle savedState);

    /**
     * Marks this attachment as detached, then runs the detach hook.
     */
    public final void detach() {
        attached = false;
        onDetach2();
    }

    /**
     * subclass hook for what to do once detached.
     */
    public abstract void onDetach2();
}
