/*
 * Lets a chooser item holder act as a View.OnClickListener: every click is passed unchanged, with
 * the clicked view, to the holder's own onClick.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.android.util.recycler.items.PartChooserScreen;

final class ForwardingClickListener implements View.OnClickListener {
    private final PartChooserScreen.ChooserItemHolder item;

    private ForwardingClickListener(final PartChooserScreen.ChooserItemHolder item) {
        this.item = item;
    }

    public static View.OnClickListener create(final PartChooserScreen.ChooserItemHolder item) {
        return new ForwardingClickListener(item);
    }

    @Override
    public final void onClick(final View clicked) {
        item.onClick(clicked);
    }
}
