package com.talrerel.osmose.core.configurator;

import com.talrerel.osmose.core.app.listeners.DataListener;

/**
 * Visibility of the configurator's overlay (the controls drawn over the 3D view).
 * ProjectPresenter owns one ({@code overlay}); ToolboxController shows, forces and refreshes it.
 */
public final class OverlayState {

  /** HIDDEN until the presenter starts; FORCE_DISPLAYED while a tool forces it. */
  public enum OverlayVisibility {
    HIDDEN,
    DISPLAYED,
    FORCE_DISPLAYED
  }

  /** The presenter's registry while it is started, null otherwise. */
  public ListenerRegistry listeners;

  public OverlayVisibility visibility = OverlayVisibility.HIDDEN;

  public void show() {
    setVisible(true);
  }

  public void hide() {
    setVisible(false);
  }

  /** A forced overlay stays forced when it is shown again. */
  public void setVisible(final boolean visible) {
    if (!visible) {
      visibility = OverlayVisibility.HIDDEN;
    } else if (visibility == OverlayVisibility.HIDDEN) {
      visibility = OverlayVisibility.DISPLAYED;
    }
  }

  /**
   * Called when the toolbox mode, the AR state or the view state changes. The overlay keeps its
   * visibility; the screens read it when they draw.
   */
  public void refresh() {
    setVisible(visibility != OverlayVisibility.HIDDEN);
  }

  public void onArStateChanged() {
    refresh();
  }

  /** The screens show the new view state's feedback (the white page steps, the gestures help). */
  public void onViewStateChanged() {
    refresh();
    if (listeners != null) {
      for (final DataListener listener : listeners.dataListeners) {
        listener.onTrackingChanged();
      }
    }
  }
}
