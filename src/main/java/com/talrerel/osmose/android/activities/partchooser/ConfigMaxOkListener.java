package com.talrerel.osmose.android.activities.partchooser;

import android.content.DialogInterface;

/** The OK button of the "maximum configurations reached" dialog: closes it, which cancels it. */
public final class ConfigMaxOkListener implements DialogInterface.OnClickListener {
    private static final ConfigMaxOkListener INSTANCE = new ConfigMaxOkListener();

    private ConfigMaxOkListener() {
    }

    public static DialogInterface.OnClickListener instance() {
        return INSTANCE;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.cancel();
    }
}
