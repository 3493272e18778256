/*
 * Scrolls the fragment's list to its first selected position and then clears pendingScroll, so the
 * scroll runs once per fill.
 */
package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.android.util.ViewUtils;

import java.util.List;

final class ScrollToFirstItemRunnable implements Runnable {

    private final PartChooserFragment2 fragment;

    private ScrollToFirstItemRunnable(final PartChooserFragment2 fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(final PartChooserFragment2 fragment) {
        return new ScrollToFirstItemRunnable(fragment);
    }

    @Override
    public final void run() {
        // Skipped when the view is gone, and pendingScroll then stays set.
        if (fragment.listHolder.attached) {
            final List<Integer> positions = fragment.adapter.getSelectedPositions();
            // getSelectedPositions returns positions in list order; for selected positions 7 and
            // 12 the list scrolls to 7, and pendingScroll is cleared only when that scroll
            // finishes.
            if (!positions.isEmpty()) {
                ViewUtils.scrollToPosition(
                        fragment.listHolder,
                        fragment.listHolder.recyclerView,
                        positions.get(0),
                        () ->
                                fragment.pendingScroll = false
                );
            } else {
                // With nothing selected there is nothing to scroll to, so pendingScroll is cleared
                // at once.
                fragment.pendingScroll = false;
            }
        }
    }
}
