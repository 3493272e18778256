package com.talrerel.osmose.core.app.listeners;

/**
 * Told after each rendered frame of the 3D scene.
 */
public interface FrameListener {

    void onFrame();
}
