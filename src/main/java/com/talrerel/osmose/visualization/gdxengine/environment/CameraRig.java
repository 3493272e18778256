/*
 * Keeps the photo editor's UiInput: its result is dropped on each real render-mode change, and the
 * input is disposed and released on dispose.
 */
package com.talrerel.osmose.visualization.gdxengine.environment;

import com.talrerel.osmose.ar.session.ArData;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderModeListener;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState;
import com.talrerel.osmose.visualization.gdxengine.layout.ViewListener;
import com.talrerel.osmose.visualization.gdxengine.ui.UiInput;

/**
 * Holds the photo editor's input; the editor's pose is dropped when the render mode changes.
 */
public class CameraRig implements ViewListener, RenderModeListener {
  public UiInput input;

  @Override
  public void onModeChanged(final RenderState.RenderMode oldMode, final RenderState.RenderMode newMode) {
    // Reporting the same mode again keeps the result.
    if (input != null && oldMode != newMode) {
      input.result = null;
    }
  }

  @Override
  public void onModeChangedWithOptions(final RenderState.RenderMode oldMode, final RenderState.RenderMode newMode, final ArData arData) {}

  @Override
  public void reset() {}

  @Override
  public void dispose() {
    if (input != null) {
      input.dispose();
    }
    // The field is nulled after disposing, so a second dispose finds nothing to dispose.
    input = null;
  }
}
