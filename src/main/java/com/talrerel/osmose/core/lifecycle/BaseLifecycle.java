/*
 * Supplies default Lifecycle behaviour: most hooks do nothing. Start and stop set and clear the
 * started flag that the final isStarted reads, and dispose disposes everything tracked in the
 * shared subscription registry.
 */
package com.talrerel.osmose.core.lifecycle;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;

import java.io.Serializable;
import java.util.Map;

public abstract class BaseLifecycle implements Lifecycle {
  public final SubscriptionRegistry subscriptions = new SubscriptionRegistry();
  public boolean started;

  @Override
  public void setParameters(Map<Enum, Serializable> parameters) {}

  @Override
  public void dispose() {
    subscriptions.disposeAll();
  }

  @Override
  public void restoreState(Map<Enum, Serializable> state) {}

  @Override
  public void setOptionalParameters(Optional<Map<Enum, Serializable>> parameters) {}

  /**
   * Subclasses that override start or stop must call super, or isStarted reports a stale value.
   */
  @Override
  public void start() {
    started = true;
  }

  @Override
  public void onPause() {}

  @Override
  public void onResume() {}

  @Override
  public void stop() {
    started = false;
  }

  @Override
  public final boolean isStarted() {
    return started;
  }
}
