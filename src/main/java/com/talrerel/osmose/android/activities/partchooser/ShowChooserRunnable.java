/*
 * Wraps a call to showChooser on one chooser fragment as a Runnable, so showing can be posted or
 * scheduled, and builds it only through create.
 */
package com.talrerel.osmose.android.activities.partchooser;

final class ShowChooserRunnable implements Runnable {
    public static Runnable create(PartChooserFragment2 fragment) {
        return new ShowChooserRunnable(fragment);
    }

    private final PartChooserFragment2 fragment;

    private ShowChooserRunnable(PartChooserFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.showChooser();
    }
}
