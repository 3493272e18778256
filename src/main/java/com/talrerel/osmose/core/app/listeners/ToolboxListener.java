package com.talrerel.osmose.core.app.listeners;

/**
 * Told when the 3D labels or the selection glow are shown or hidden.
 */
public interface ToolboxListener {

    void setLabels(boolean visible);

    void setGlow(boolean visible);
}
