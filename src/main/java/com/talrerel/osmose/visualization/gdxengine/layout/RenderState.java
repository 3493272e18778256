/*
 * Holds the current render mode, which other components read directly; the camera consults it on
 * resize. It also keeps a list of mode listeners: addListener ignores null and duplicates, and
 * dispose empties the list.
 */
package com.talrerel.osmose.visualization.gdxengine.layout;

import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;

public final class RenderState implements Disposable {

    public enum RenderMode {
        RENDER_MODE_VIEWER,
        RENDER_MODE_AR,
        RENDER_MODE_FREEZE,
        RENDER_MODE_EDITOR,
        RENDER_MODE_WHITE_PAGE,
        RENDER_MODE_Y_UP_EDITION
    }

    public RenderMode mode;

    public final ArrayList<RenderModeListener> listeners;

    public RenderState(RenderMode defaultMode) {
        mode = defaultMode;
        listeners = new ArrayList<>();
    }

    public void addListener(RenderModeListener listener) {
        // contains uses equals, so a listener added twice is kept once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void dispose() {
        listeners.clear();
    }
}
