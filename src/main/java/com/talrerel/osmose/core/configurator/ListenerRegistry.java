/*
 * Keeps one insertion-ordered set per listener kind. The fields are public and final, so callers
 * add listeners to the sets and iterate them directly. Each set keeps the same identity, and only
 * its contents change. An object registered under several interfaces sits in several sets, and one
 * removeListener call drops it from every set.
 */
package com.talrerel.osmose.core.configurator;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.app.listeners.AccessoryListener;
import com.talrerel.osmose.core.app.listeners.ActionSource;
import com.talrerel.osmose.core.app.listeners.ConfigurationListener;
import com.talrerel.osmose.core.app.listeners.DataListener;
import com.talrerel.osmose.core.app.listeners.DisplayListener;
import com.talrerel.osmose.core.app.listeners.DrawListener;
import com.talrerel.osmose.core.app.listeners.ExportListener;
import com.talrerel.osmose.core.app.listeners.ExposurePreviewListener;
import com.talrerel.osmose.core.app.listeners.FrameListener;
import com.talrerel.osmose.core.app.listeners.InteractionListener;
import com.talrerel.osmose.core.app.listeners.Listener;
import com.talrerel.osmose.core.app.listeners.ModelViewListener;
import com.talrerel.osmose.core.app.listeners.ErrorListener;
import com.talrerel.osmose.core.app.listeners.InputListener;
import com.talrerel.osmose.core.app.listeners.ProjectListener;
import com.talrerel.osmose.core.app.listeners.SceneChangeListener;
import com.talrerel.osmose.core.app.listeners.SceneListener;
import com.talrerel.osmose.core.app.listeners.ScreenshotListener;
import com.talrerel.osmose.core.app.listeners.StateListener;
import com.talrerel.osmose.core.app.listeners.ToolboxListener;
import com.talrerel.osmose.core.app.listeners.ViewListener;

import java.util.Set;

/** Holds the registered listeners, by type. */
public final class ListenerRegistry {

  /**
   * LinkedHashSet ignores a second add of an equal listener and keeps the order of first
   * registration for notification loops.
   */
  public final Set<ViewListener> viewListeners = Sets.newLinkedHashSet();

  public final Set<DataListener> dataListeners = Sets.newLinkedHashSet();

  public final Set<ConfigurationListener> configurationListeners = Sets.newLinkedHashSet();

  public final Set<ProjectListener> projectListeners = Sets.newLinkedHashSet();

  public final Set<ActionSource> actionListeners = Sets.newLinkedHashSet();

  public final Set<SceneListener> sceneListeners = Sets.newLinkedHashSet();

  public final Set<ToolboxListener> toolboxListeners = Sets.newLinkedHashSet();

  /**
   * The element types differ from the field names: touchListeners holds SceneChangeListener and
   * sceneObservers holds DisplayListener.
   */
  public final Set<SceneChangeListener> touchListeners = Sets.newLinkedHashSet();

  public final Set<InputListener> inputListeners = Sets.newLinkedHashSet();

  public final Set<DisplayListener> sceneObservers = Sets.newLinkedHashSet();

  public final Set<ErrorListener> errorListeners = Sets.newLinkedHashSet();

  public final Set<DrawListener> drawListeners = Sets.newLinkedHashSet();

  public final Set<StateListener> stateListeners = Sets.newLinkedHashSet();

  public final Set<AccessoryListener> accessoryListeners = Sets.newLinkedHashSet();

  public final Set<InteractionListener> interactionListeners = Sets.newLinkedHashSet();

  public final Set<ModelViewListener> modelViewListeners = Sets.newLinkedHashSet();

  public final Set<FrameListener> frameListeners = Sets.newLinkedHashSet();

  public final Set<ExportListener> exportListeners = Sets.newLinkedHashSet();

  /**
   * Has the same element type as viewListeners but is a distinct set, so a listener is only in the
   * sets it was added to.
   */
  public final Set<ViewListener> captureListeners = Sets.newLinkedHashSet();

  public final Set<ExposurePreviewListener> exposureListeners = Sets.newLinkedHashSet();

  /**
   * Typed with the base Listener interface, unlike every other set here.
   */
  public final Set<Listener> registered = Sets.newLinkedHashSet();

  public final Set<ScreenshotListener> screenshotListeners = Sets.newLinkedHashSet();

  /**
   * Removes one object from listeners, or all listeners if the argument is absent.
   *
   * @param listener the object to remove, or absent to remove all elements.
   */
  public final void removeListener(final Optional<Object> listener) {
    // Guava Optional cannot hold null, so a present argument is always a non-null object.
    if (listener.isPresent()) {
      final Object toRemove = listener.get();
      // Set.remove is a no-op when the object is absent. For example, a listener held only in
      // viewListeners and errorListeners leaves both sets, and the other 20 calls change nothing.
      viewListeners.remove(toRemove);
      dataListeners.remove(toRemove);
      configurationListeners.remove(toRemove);
      projectListeners.remove(toRemove);
      actionListeners.remove(toRemove);
      toolboxListeners.remove(toRemove);
      sceneListeners.remove(toRemove);
      touchListeners.remove(toRemove);
      inputListeners.remove(toRemove);
      sceneObservers.remove(toRemove);
      errorListeners.remove(toRemove);
      drawListeners.remove(toRemove);
      stateListeners.remove(toRemove);
      accessoryListeners.remove(toRemove);
      interactionListeners.remove(toRemove);
      modelViewListeners.remove(toRemove);
      frameListeners.remove(toRemove);
      exportListeners.remove(toRemove);
      captureListeners.remove(toRemove);
      exposureListeners.remove(toRemove);
      registered.remove(toRemove);
      screenshotListeners.remove(toRemove);
    } else {
      // An absent argument empties the same 22 sets that the removal branch edits.
      viewListeners.clear();
      dataListeners.clear();
      configurationListeners.clear();
      projectListeners.clear();
      actionListeners.clear();
      toolboxListeners.clear();
      sceneListeners.clear();
      touchListeners.clear();
      inputListeners.clear();
      sceneObservers.clear();
      errorListeners.clear();
      drawListeners.clear();
      stateListeners.clear();
      accessoryListeners.clear();
      interactionListeners.clear();
      modelViewListeners.clear();
      frameListeners.clear();
      exportListeners.clear();
      captureListeners.clear();
      exposureListeners.clear();
      registered.clear();
      screenshotListeners.clear();
    }
  }
}
