/*
 * Runnable holding a bar, a placeholder and a button holder. When run, it passes them to the bar's
 * removeButton. It makes no checks of its own, so running it twice calls removeButton twice.
 */
package com.talrerel.osmose.android.util.views.layouts;

/** Once a replaced button has faded out, takes it and its placeholder out of the bar. */
public final class RemoveButtonCallback implements Runnable {
    private final TalrerelButtonLayout layout;
    private final TalrerelButtonLayout.Placeholder placeholder;
    private final TalrerelButtonLayout.ButtonHolder holder;

    private RemoveButtonCallback(final TalrerelButtonLayout layout, final TalrerelButtonLayout.Placeholder placeholder,
            final TalrerelButtonLayout.ButtonHolder holder) {
        this.layout = layout;
        this.placeholder = placeholder;
        this.holder = holder;
    }

    /**
     * Returns the plain Runnable type, so callers rely on nothing but run().
     */
    public static Runnable create(final TalrerelButtonLayout layout, final TalrerelButtonLayout.Placeholder placeholder,
            final TalrerelButtonLayout.ButtonHolder holder) {
        return new RemoveButtonCallback(layout, placeholder, holder);
    }

    @Override
    public void run() {
        layout.removeButton(placeholder, holder);
    }
}
