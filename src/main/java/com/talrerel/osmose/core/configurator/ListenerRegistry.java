package com.talrerel.osmose.core.configurator;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.app.listener.ActionSource;
import com.talrerel.osmose.core.app.listener.ConfigurationListener;
import com.talrerel.osmose.core.app.listener.DataListener;
import com.talrerel.osmose.core.app.listener.DisplayListener;
import com.talrerel.osmose.core.app.listener.DrawListener;
import com.talrerel.osmose.core.app.listener.ErrorListener;
import com.talrerel.osmose.core.app.listener.InputListener;
import com.talrerel.osmose.core.app.listener.ProjectListener;
import com.talrerel.osmose.core.app.listener.SceneChangeListener;
import com.talrerel.osmose.core.app.listener.SceneListener;
import com.talrerel.osmose.core.app.listener.ToolboxListener;
import com.talrerel.osmose.core.app.listener.ViewListener;

import java.util.Set;

/** Holds the registered listeners, by type. */
public final class ListenerRegistry {

  public final Set<DisplayListener> viewListeners = Sets.b();

  public final Set<DataListener> dataListeners = Sets.b();

  public final Set<ConfigurationListener> lifecycleListeners = Sets.b();

  public final Set<ProjectListener> fileListeners = Sets.b();

  public final Set<ActionSource> eventListeners = Sets.b();

  public final Set<SceneChangeListener> sceneListeners = Sets.b();

  public final Set<ToolboxListener> renderListeners = Sets.b();

  public final Set<SceneListener> touchListeners = Sets.b();

  public final Set<InputListener> inputListeners = Sets.b();

  public final Set<ViewListener> sceneObservers = Sets.b();

  public final Set<ErrorListener> errorListeners = Sets.b();

  public final Set<DrawListener> drawListeners = Sets.b();

  /**
   * Removes one object from listeners, or all listeners if the argument is absent.
   *
   * @param listener the object to remove, or absent to remove all elements.
   */
  public final void removeListener(final Optional<Object> listener) {
    // Each set is given the same object. Sets that do not hold it are left unchanged, so one call
    // detaches a listener registered under several types.
    if (listener.isPresent()) {
      final Object toRemove = listener.get();
      viewListeners.remove(toRemove);
      dataListeners.remove(toRemove);
      lifecycleListeners.remove(toRemove);
      fileListeners.remove(toRemove);
      eventListeners.remove(toRemove);
      renderListeners.remove(toRemove);
      sceneListeners.remove(toRemove);
      touchListeners.remove(toRemove);
      inputListeners.remove(toRemove);
      sceneObservers.remove(toRemove);
      errorListeners.remove(toRemove);
      drawListeners.remove(toRemove);
    } else {
      // A new listener set has to be added to both branches here, or it survives removal.
      viewListeners.clear();
      dataListeners.clear();
      lifecycleListeners.clear();
      fileListeners.clear();
      eventListeners.clear();
      renderListeners.clear();
      sceneListeners.clear();
      touchListeners.clear();
      inputListeners.clear();
      sceneObservers.clear();
      errorListeners.clear();
      drawListeners.clear();
    }
  }
}
