package com.talrerel.osmose.android.activities.screenshotator;

import android.view.View;

import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.listeners.ActionSource.ActionType;

/** Click listener for the screenshotator report of all possibilities. */
final class ReportAllClickListener implements View.OnClickListener {

  /**
   * Shared instance.
   */
  private static final ReportAllClickListener instance = new ReportAllClickListener();

  /**
   * Constructor.
   */
  private ReportAllClickListener() {
  }

  /**
   * Return the shared instance.
   */
  public static View.OnClickListener getInstance() {
    // A single shared instance is enough, since the listener holds no per-view state.
    return instance;
  }

  @Override
  public final void onClick(final View view) {
    // Only records the report-all action. The clicked view is not used.
    ApplicationController.getConfigurationService().onAction(ActionType.SCREENSHOTATOR_REPORT_POSSIBILITIES_ALL);
  }
}
