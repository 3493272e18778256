/*
 * Runnable that, when run, starts the fade of one bar button. It picks the animation by whether
 * that button's holder is the group's first.
 */
package com.talrerel.osmose.android.util.views.layouts;

import com.talrerel.osmose.android.util.ViewUtils;

/** Once laid out, fades a new button of the bar in; the first of its group comes in from the side. */
public final class ShowButtonCallback implements Runnable {
    private final TalrerelButtonLayout layout;
    private final TalrerelButtonLayout.ButtonHolder holder;
    private final TalrerelButtonLayout.ButtonHolder first;

    private ShowButtonCallback(final TalrerelButtonLayout layout, final TalrerelButtonLayout.ButtonHolder holder,
            final TalrerelButtonLayout.ButtonHolder first) {
        this.layout = layout;
        this.holder = holder;
        this.first = first;
    }

    public static Runnable create(final TalrerelButtonLayout layout, final TalrerelButtonLayout.ButtonHolder holder,
            final TalrerelButtonLayout.ButtonHolder first) {
        return new ShowButtonCallback(layout, holder, first);
    }

    @Override
    public void run() {
        // Skips the animation if the button left the bar before this ran, so a late call never
        // animates a view outside it.
        if (holder.view.getParent() == layout) {
            // Holders compare by identity: the very object passed as first gets ALPHA_IN, and
            // every other holder gets FROM_SIDE_VERTICAL.
            ViewUtils.AlphaTransition.create(holder.view, holder == first
                    ? ViewUtils.AnimationType.ALPHA_IN : ViewUtils.AnimationType.FROM_SIDE_VERTICAL).start();
        }
    }
}
