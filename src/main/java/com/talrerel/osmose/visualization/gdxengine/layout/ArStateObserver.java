/*
 * Forwards each AR tracking state that the session pushes to the engine's arState field, where the
 * engine's per-frame update picks it up.
 */
package com.talrerel.osmose.visualization.gdxengine.layout;

import com.talrerel.osmose.ar.core.tracking.ArState;
import com.talrerel.common.observer.Observer;

public final class ArStateObserver implements Observer {
    final SceneEngine engine;

    public ArStateObserver(final SceneEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void update(final Object data) {
        ArState mode = (ArState) data;
        engine.arState = mode;
    }
}
