package com.talrerel.osmose.visualization.gdxengine.util;

import com.badlogic.gdx.InputAdapter;
import com.talrerel.osmose.ar.session.ArSession;

/**
 * Tracking diagnostics (launch flag 0x2): counts the camera poses received and keeps the AR
 * session's last tracking information; with flag 0x4 it is also an input processor (it consumes
 * no event).
 */
public final class GestureProcessor extends InputAdapter {
  public final ArSession session;
  public int cameraUpdates;
  public String trackingInfo = "";

  public GestureProcessor(final ArSession session) {
    this.session = session;
  }

  public void release() {
    cameraUpdates = 0;
    trackingInfo = "";
  }
}
