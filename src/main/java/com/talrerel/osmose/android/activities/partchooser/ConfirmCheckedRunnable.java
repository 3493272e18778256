/*
 * Reveals the attached AR help layout and moves focus to its confirmation box; it does nothing
 * while the help is not attached.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;
import android.widget.CheckBox;

/** Asks the user to check the AR help's confirmation box before the AR view shows. */
public final class ConfirmCheckedRunnable implements Runnable {
    private final PartChooserScreen screen;

    private ConfirmCheckedRunnable(final PartChooserScreen screen) {
        this.screen = screen;
    }

    public static Runnable create(final PartChooserScreen screen) {
        return new ConfirmCheckedRunnable(screen);
    }

    @Override
    public void run() {
        final CheckBox box = PartChooserScreen.ViewHelper.getConfirmationCheckBox(screen.activity);
        // The box is null while no layout is attached, or if the layout lacks it. A non-null box
        // implies the content view exists, so getContentView below cannot return null.
        if (box != null) {
            PartChooserScreen.ViewHelper.getContentView(screen.activity).setVisibility(View.VISIBLE);
            box.requestFocus();
        }
    }
}
