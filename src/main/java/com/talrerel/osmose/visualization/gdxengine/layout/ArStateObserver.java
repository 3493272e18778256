package com.talrerel.osmose.visualization.gdxengine.layout;

import com.talrerel.common.observer.Observer;
import com.talrerel.osmose.ar.session.ArSession;

/**
 * Receives AR state changes and stores them on the engine. update() acts on them in the next
 * frame.
 */
public final class ArStateObserver implements Observer {
    final SceneEngine engine;

    public ArStateObserver(final SceneEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void update(final Object data) {
        // Any payload other than an ArState throws ClassCastException.
        ArSession.ArState mode = (ArSession.ArState) data;
        engine.arState = mode;
    }
}
