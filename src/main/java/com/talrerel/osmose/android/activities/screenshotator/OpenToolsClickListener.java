/*
 * Turns any click on the view it is set on into a SCREENSHOTATOR_TOOLS_OPENING action sent to the
 * configuration service. It keeps no state, so one shared instance serves every view.
 */
package com.talrerel.osmose.android.activities.screenshotator;

import android.view.View;

import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.listeners.ActionSource.ActionType;

/** Click listener for the screenshotator tools opening. */
final class OpenToolsClickListener implements View.OnClickListener {

  /**
   * Shared instance.
   */
  private static final OpenToolsClickListener instance = new OpenToolsClickListener();

  /**
   * Constructor.
   */
  private OpenToolsClickListener() {}

  /**
   * Return the shared instance.
   */
  public static View.OnClickListener getInstance() {
    return instance;
  }

  /**
   * The clicked view is ignored, so every button using this listener sends the same action.
   */
  @Override
  public final void onClick(final View view) {
     ApplicationController.getConfigurationService().onAction(ActionType.SCREENSHOTATOR_TOOLS_OPENING);
  }
}
