/*
 * Runnable that fixes a TopViewHolder, a position and a checked flag at creation and, when run,
 * passes all three to TopViewHolder.sendClickEvent.
 */
package com.talrerel.osmose.android.activities.partchooser;

final class CheckedChangeRunnable implements Runnable {

    /**
     * The three fields are final, so a run that happens later still uses the values from when the
     * Runnable was built, even if the holder's state has changed since.
     */
    private final VisualizationControls.TopViewHolder owner;
    private final int position;
    private final boolean checked;

    private CheckedChangeRunnable(
            final VisualizationControls.TopViewHolder owner,
            final int position,
            final boolean checked
    ) {
        this.owner = owner;
        this.position = position;
        this.checked = checked;
    }

    public static Runnable create(
            final VisualizationControls.TopViewHolder owner,
            final int position,
            final boolean checked
    ) {
        return new CheckedChangeRunnable(owner, position, checked);
    }

    @Override
    public final void run() {
        VisualizationControls.TopViewHolder.sendClickEvent(owner, position, checked);
    }
}
