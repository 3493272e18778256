package com.talrerel.osmose.android.bridge;

import android.content.Intent;

import com.talrerel.osmose.android.activities.LinkActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.core.controller.ui.configurator.state.StateKey;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/** Launches the configurator with the given configuration values. */
final class ConfiguratorLaunchTask implements Runnable {
  /** Create a task to launch the configurator, with the given arguments. */
  public static Runnable create(AndroidController controller, Map configuration) {
    // The map is raw; run expects StateKey keys and Serializable values.
    return new ConfiguratorLaunchTask(controller, configuration);
  }

  /** Launches the configurator along with the stored parameters. */
  @Override
  public final void run() {
    // A current activity must be present when this runs, which may be later than creation if a
    // permission prompt came first.
    final Intent intent = new Intent(controller.currentActivity.get(), VisualizationActivity.class);

    // Link extras are added first, so configuration values put afterwards replace any extra of the
    // same name.
    LinkActivity.forwardLinkExtras(controller.currentActivity.get(), intent);

    for (Map.Entry<StateKey, Serializable> entry : ((Set<Map.Entry<StateKey, Serializable>>) configuration
            .entrySet())) {
      // The enum name becomes the extra key, so renaming a constant changes what the configurator
      // reads.
      intent.putExtra(entry.getKey().name(), entry.getValue());
    }

    controller.currentActivity.get().startActivity(intent);
  }

  /** The configuration values to pass to the configurator. */
  private final Map configuration;

  /** Gives access to the current activity. */
  private final AndroidController controller;

  /** Constructed via the static factory. */
  private ConfiguratorLaunchTask(
          final AndroidController controller, final Map configuration
  ) {
    this.controller = controller;
    this.configuration = configuration;
  }
}
