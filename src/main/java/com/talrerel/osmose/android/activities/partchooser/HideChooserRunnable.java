/*
 * Wraps a call to hideChooser on one chooser fragment as a Runnable, so hiding can be posted or
 * scheduled, and builds it only through create.
 */
package com.talrerel.osmose.android.activities.partchooser;

final class HideChooserRunnable implements Runnable {
    public static Runnable create(PartChooserFragment2 fragment) {
        return new HideChooserRunnable(fragment);
    }

    private final PartChooserFragment2 fragment;

    private HideChooserRunnable(PartChooserFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override public final void run() {
        fragment.hideChooser();
    }
}
