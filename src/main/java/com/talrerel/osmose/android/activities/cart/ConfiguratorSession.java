package com.talrerel.osmose.android.activities.cart;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Matrix4;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.api.engine.Session;
import com.talrerel.osmose.api.engine.SessionState;
import com.talrerel.osmose.ar.core.tracking.ArState;
import com.talrerel.osmose.ar.session.ArSession;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.services.toolbox.ConfigurationService;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.scene.SceneLoader;

/**
 * What the 3D engine runs with: the AR session (its tracker runs while the configurator is in AR
 * mode) and the tracking state the engine reads each frame. Each frame is handed on to the
 * configurator on the main thread: the scene once the engine is ready and again after each switch
 * of mode (the white page editor, the frozen capture, ...), after the engine is told the render
 * mode of the new one, the tracker's state when it changes, then the frame; a tracker error is
 * shown once per entry into AR.
 */
final class ConfiguratorSession implements Session, SessionState {
    private final BaseActivity activity;
    private final ArSession bridge;
    private final Matrix4 projection = new Matrix4();
    /** The mode the scene was last loaded in; null before the first load. */
    private Mode3d sceneMode;
    /** The engine's render mode: the 3D view starts in the viewer's. */
    private RenderMode renderMode = RenderMode.RENDER_MODE_VIEWER;
    private boolean arStarted;
    private boolean errorShown;
    private boolean tracking;

    /** No licence key is written anywhere: the tracker's licence check gets none. */
    ConfiguratorSession(final BaseActivity activity) {
        this.activity = activity;
        this.bridge = new ArSession(activity, "");
    }

    @Override
    public ArSession getBridge() {
        return bridge;
    }

    @Override
    public SessionState getArState() {
        return this;
    }

    /** Called by the engine on its thread, once a frame. */
    @Override
    public void update() {
        bridge.getEventQueue().post(this::onFrame);
    }

    private void onFrame() {
        final ConfigurationService presenter = ApplicationController.getConfigurationService();
        if (!presenter.isStarted()) {
            return;
        }
        final Mode3d mode = presenter.getProjectState().mode;
        if (mode != sceneMode && SceneLoader.isReady()) {
            // The scene settings are pushed once; a later mode only takes its own subscriptions.
            final boolean first = sceneMode == null;
            sceneMode = mode;
            final RenderMode next = renderMode(mode);
            if (next != null && next != renderMode) {
                renderMode = next;
                EngineCommands.loadTexture(null, null, next, null);
            }
            presenter.onSceneLoaded(first);
        }
        final boolean arMode = mode == Mode3d.AR;
        if (arMode != arStarted) {
            arStarted = arMode;
            if (arMode) {
                // Each entry checks the licence again: its refusal is told again.
                errorShown = false;
                bridge.start();
            } else {
                bridge.stop();
            }
        }
        // The tracker's state is reported when it changes: following once its camera runs, searching
        // when it stops.
        if (arMode && bridge.isTrackingActive() != tracking) {
            tracking = bridge.isTrackingActive();
            final ArState arState = tracking ? ArState.AR_FOLLOWING : ArState.AR_SEARCHING;
            // The view state is set first: the screens told by setArState read it.
            presenter.onArStateChanged(arState);
            presenter.getSelf().setArState(arState);
        }
        if (bridge.error != null && !errorShown) {
            errorShown = true;
            activity.showError(activity.getString(R.string.error_ar_tracking, bridge.error.getMessage()));
        }
        presenter.onFrame();
    }

    /** The engine's mode for the configurator's: null where the engine keeps the one it is in. */
    private static RenderMode renderMode(final Mode3d mode) {
        switch (mode) {
            case VIEWER:
                return RenderMode.RENDER_MODE_VIEWER;
            case AR:
                return RenderMode.RENDER_MODE_AR;
            case MASK_EDITOR:
                return RenderMode.RENDER_MODE_EDITOR;
            case VERTICALITY:
                return RenderMode.RENDER_MODE_Y_UP_EDITION;
            case WHITEPAGE_EDITOR:
                return RenderMode.RENDER_MODE_WHITE_PAGE;
            default:
                return mode.displayCapture() ? RenderMode.RENDER_MODE_FREEZE : null;
        }
    }

    @Override
    public Status getStatus() {
        return bridge.isTrackingActive() ? Status.TRACKING : Status.NOT_TRACKING;
    }

    @Override
    public String getTrackingInfo() {
        return bridge.error == null ? "" : bridge.error.getMessage();
    }

    /** The camera's image is not drawn by the engine here: it has no size, texture or turn. */
    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public Texture getCameraTexture() {
        return null;
    }

    @Override
    public Matrix4 getProjection() {
        return projection;
    }

    @Override
    public int getOrientation() {
        return 0;
    }
}
