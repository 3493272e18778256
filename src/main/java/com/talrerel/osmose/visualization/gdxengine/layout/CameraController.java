/*
 * Builds and maintains the two cameras of the scene: an orthographic one for 2D work and a
 * perspective one looking at the origin from a fixed corner point. The constructor publishes the
 * controller through ContextStore, and resize keeps both viewports in step with the screen.
 * saveCameraState and restoreCameraState copy the perspective pose to and from a SceneObserver.
 * applyToRenderer hands both cameras to the shared FilterRegistry.
 */
package com.talrerel.osmose.visualization.gdxengine.layout;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.background.OverlayItem;
import com.talrerel.osmose.visualization.gdxengine.camera.EngineContext;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;
import com.talrerel.osmose.visualization.gdxengine.interfaces.SceneObserver;
import com.talrerel.osmose.visualization.gdxengine.shapes.FilterRegistry;

public final class CameraController implements OverlayItem, ViewListener {

    private final RenderState renderState;

    /**
     * Starting eye point, aimed at the origin, so the scene is first seen along the diagonal.
     */
    private final Vector3 defaultPosition = new Vector3(2000f, 2000f, 2000f);

    public PerspectiveCamera perspectiveCamera;

    public OrthographicCamera orthoCamera;

    public final Vector3 lookTarget = new Vector3(0f, 0f, 0f);

    public CameraController(RenderState renderState) {
        orthoCamera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        orthoCamera.setToOrtho(false);
        // After setToOrtho the camera sits at (width/2, height/2), and translating by minus half
        // the screen moves it to (0, 0), which puts the world origin at the screen centre; on a
        // 1920x1080 screen it goes from (960, 540) to (0, 0).
        orthoCamera.translate(-Gdx.graphics.getWidth() / 2f, -Gdx.graphics.getHeight() / 2f);
        orthoCamera.update();
        // The field of view is derived from the screen width and height, and resize derives it
        // again from the new size.
        double fieldOfView = EngineContext.computeFieldOfView(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        perspectiveCamera = new PerspectiveCamera((float) fieldOfView, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        perspectiveCamera.position.set(defaultPosition);
        perspectiveCamera.lookAt(0f, 0f, 0f);
        // Geometry closer than 250 or farther than 50000 units from the eye is clipped.
        perspectiveCamera.near = 250f;
        perspectiveCamera.far = 50000f;
        perspectiveCamera.update();
        // Stores this controller as the camera of the shared ContextStore instance, replacing
        // whatever was stored there.
        ContextStore.instance().camera = this;
        this.renderState = renderState;
    }

    @Override
    public void resize(int sx, int sy) {
        // Sizes are compared as ints, so a call with the current width and height leaves the
        // perspective camera untouched.
        if (perspectiveCamera != null && sx != (int) perspectiveCamera.viewportWidth
                || sy != (int) perspectiveCamera.viewportHeight) {
            perspectiveCamera.viewportWidth = sx;
            perspectiveCamera.viewportHeight = sy;
            // In AR and freeze modes the field of view is kept, so only the viewport changes;
            // every other mode recomputes it for the new size.
            if (renderState.mode != RenderState.RenderMode.RENDER_MODE_AR &&
                    renderState.mode != RenderState.RenderMode.RENDER_MODE_FREEZE) {
                perspectiveCamera.fieldOfView = (float) EngineContext.computeFieldOfView(sx, sy);
            }
            perspectiveCamera.update();
        }
        if (orthoCamera != null) {
            // setToOrtho places the camera at (sx/2, sy/2), so after a resize screen pixels map
            // directly, without the centring translation done in the constructor.
            orthoCamera.setToOrtho(false, sx, sy);
            orthoCamera.update();
        }
    }

    @Override
    public void refresh() {
        orthoCamera.update();
        perspectiveCamera.update();
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void saveCameraState(SceneObserver position) {
        if (perspectiveCamera != null) {
            position.position = perspectiveCamera.position.cpy();
            position.direction = perspectiveCamera.direction.cpy();
            position.up = perspectiveCamera.up.cpy();
            position.fieldOfView = perspectiveCamera.fieldOfView;
        }
    }

    @Override
    public void restoreCameraState(SceneObserver position) {
        if (perspectiveCamera != null) {
            perspectiveCamera.position.set(position.position);
            perspectiveCamera.direction.set(position.direction);
            perspectiveCamera.up.set(position.up);
            perspectiveCamera.fieldOfView = position.fieldOfView;
        }
    }

    @Override
    public void applyToRenderer() {
        // Takes the registry off the legacy camera path and points it at this controller's two
        // cameras.
        FilterRegistry.shared().legacyCamera = false;
        FilterRegistry.shared().perspectiveCamera = perspectiveCamera;
        FilterRegistry.shared().orthographicCamera = orthoCamera;

        // The 2D projection matrix is built once, from the screen size at the first call; later
        // calls and resizes keep it.
        if (FilterRegistry.ortho2D == null) {
            FilterRegistry.ortho2D = new Matrix4();
            FilterRegistry.ortho2D
                    .setToOrtho2D(0, 0,
                            Gdx.graphics.getWidth(),
                            Gdx.graphics.getHeight());
        }
    }
}
