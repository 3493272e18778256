/*
 * Stateless click handler that reports a direct-send-mail action to the configuration service. One
 * shared instance is reused by every button it is set on, and the clicked view is ignored.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.listeners.ActionSource;

final class SendMailClickListener implements View.OnClickListener {

    private static final SendMailClickListener INSTANCE = new SendMailClickListener();

    private SendMailClickListener() {
    }

    public static View.OnClickListener getInstance() {
        return INSTANCE;
    }

    @Override
    public final void onClick(final View v) {
        ApplicationController.getConfigurationService().onAction(ActionSource.ActionType.DIRECT_SEND_MAIL);
    }

}
