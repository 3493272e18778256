/*
 * Declares the hooks a component exposes: parameter and state input, start, pause, resume, stop
 * and dispose, plus a query for whether it is started.
 */
package com.talrerel.osmose.core.lifecycle;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.util.Map;

public interface Lifecycle {
  void dispose();

  void setOptionalParameters(Optional<Map<Enum, Serializable>> parameters);

  void setParameters(Map<Enum, Serializable> parameters);

  void start();

  void restoreState(Map<Enum, Serializable> state);

  void onPause();

  void onResume();

  void stop();

  boolean isStarted();
}
