/*
 * Draws the background quad of the 3D view and swaps its scene as the render mode changes.
 * Mode-change events release the AR resources or the current scene, then build either a two-colour
 * viewer scene or an editor scene on a blank pixmap, and sceneReady gates drawing. applyCapture
 * turns a captured screenshot into a texture, and the next render in freeze mode crops that
 * texture to the screen's aspect and adjusts the perspective camera's field of view.
 * setPendingCapture makes the next render take a screenshot and pass it to the observers.
 */
package com.talrerel.osmose.visualization.gdxengine.background;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.common.observable.Observable;
import com.talrerel.osmose.ar.session.ArData;
import com.talrerel.osmose.visualization.gdxengine.interfaces.SceneObserver;
import com.talrerel.osmose.visualization.gdxengine.layout.CameraController;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderModeListener;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.layout.ViewListener;
import com.talrerel.osmose.visualization.gdxengine.shaders.LoadedModel;
import com.talrerel.osmose.visualization.gdxengine.utils.Screenshots;

import java.util.ArrayList;

public final class SceneRenderer
  implements CaptureHandler, RenderModeListener, ViewListener {

  public static final Color BACKGROUND_COLOR = new Color(555819519);
  private static final Color PRIMARY_COLOR = new Color(-84215041);
  private static final Color SECONDARY_COLOR = new Color(-589505281);
  public final Pixmap.Format format;
  public final int sampleCount;
  public final SceneEngine context;
  private final CameraController cameraProvider;
  /**
   * Shared list supplied by the caller; each switch into viewer, freeze, editor, white page or
   * Y-up mode appends that switch's options.
   */
  public final ArrayList<ArData> stateHistory;
  /**
   * Gates drawing in render. It is set when a scene is built and cleared by both release methods.
   */
  public boolean sceneReady;
  public boolean arPending;
  public SceneBuilder scene;
  /** The background being replaced, released with the renderer. */
  public SceneBuilder previousScene;
  public ModelBatch modelBatch;
  public RenderContext renderContext;
  public Renderable renderable;
  public LoadedModel loadedModel;
  public Observable<SceneObserver> callbacks;
  public ArData arData;
  public Texture texture;
  public OrthographicCamera camera;
  private float fovDegrees;
  private RenderMode renderMode;
  public SceneObserver pendingCapture;
  private boolean callbackPending;
  /**
   * Set when a capture arrives or an editor scene is built; render consumes it only in freeze mode
   * with a texture present.
   */
  private boolean textureDirty;
  private int textureWidth;
  private int textureHeight;
  private float width = Gdx.graphics.getWidth();
  private float height = Gdx.graphics.getHeight();

  public SceneRenderer(
    final Pixmap.Format format,
    final SceneEngine sceneEngine,
    final CameraController camera,
    final ArrayList<ArData> history
  ) {
    this.format = format;
    this.sampleCount = 7;
    this.context = sceneEngine;
    this.cameraProvider = camera;
    this.renderMode = sceneEngine.renderState.mode;
    this.stateHistory = history;
    this.callbacks = new Observable<>();
    // The engine receives this observer set and this renderer as its capture handler.
    sceneEngine.interfaceListeners = this.callbacks;
    sceneEngine.captureHandler = this;
  }

  @Override
  public void reset() {}

  @Override
  public void onModeChangedWithOptions(
    final RenderMode previousRenderMode,
    final RenderMode newRenderMode,
    final ArData options
  ) {
    switch (newRenderMode) {
      case RENDER_MODE_AR:
        // Re-entering AR keeps the current state. Otherwise the scene is released and AR setup is
        // left pending with the new options.
        if (RenderMode.RENDER_MODE_AR.equals(previousRenderMode)) {
          break;
        }
        this.releaseScene();
        this.arPending = true;
        this.arData = options;
        break;

      case RENDER_MODE_VIEWER:
        if (RenderMode.RENDER_MODE_AR.equals(previousRenderMode)) {
          this.releaseArResources();
        }
        if (
          RenderMode.RENDER_MODE_FREEZE.equals(previousRenderMode) ||
            RenderMode.RENDER_MODE_EDITOR.equals(previousRenderMode) ||
            RenderMode.RENDER_MODE_WHITE_PAGE.equals(previousRenderMode) ||
            RenderMode.RENDER_MODE_Y_UP_EDITION.equals(previousRenderMode)
        ) {
          this.releaseScene();
        }
        // From AR, the AR resources are released; from freeze, editor, white page or Y-up, the
        // old scene is released. A new viewer scene is then built.
        this.createViewerScene();
        this.stateHistory.add(options);
        break;
      case RENDER_MODE_FREEZE:
      case RENDER_MODE_EDITOR:
      case RENDER_MODE_WHITE_PAGE:
      case RENDER_MODE_Y_UP_EDITION:
        if (RenderMode.RENDER_MODE_AR.equals(previousRenderMode)) {
          this.releaseArResources();
        }
        // Viewer and white page scenes are released here, so the branch below builds a fresh
        // editor scene.
        if (RenderMode.RENDER_MODE_VIEWER.equals(previousRenderMode)
            || RenderMode.RENDER_MODE_WHITE_PAGE.equals(previousRenderMode)) {
          this.releaseScene();
        }
        // Coming from freeze, editor or Y-up, the existing editor scene is reused. It is drawable
        // only when the new mode is freeze or Y-up, so freeze to editor leaves sceneReady false.
        if (
          RenderMode.RENDER_MODE_FREEZE.equals(previousRenderMode) ||
            RenderMode.RENDER_MODE_EDITOR.equals(previousRenderMode) ||
            RenderMode.RENDER_MODE_Y_UP_EDITION.equals(previousRenderMode)
        ) {
          this.sceneReady =
            newRenderMode.equals(RenderMode.RENDER_MODE_FREEZE) ||
              newRenderMode.equals(RenderMode.RENDER_MODE_Y_UP_EDITION);
        } else {
          this.createEditorScene();
        }
        this.stateHistory.add(options);
    }

    // The stored mode is what render checks, so it changes only after the transition work is done.
    this.renderMode = newRenderMode;
  }

  @Override
  public void onModeChanged(
    final RenderMode previousRenderMode,
    final RenderMode newRenderMode
  ) {}

  private void createViewerScene() {
    this.scene =
      new SceneBuilder(
        this.width,
        this.height,
        PRIMARY_COLOR,
        SECONDARY_COLOR
      );
    this.modelBatch = new ModelBatch();
    this.renderable = new Renderable();
    // The model's first part fills the renderable that render draws, so the model needs at least
    // one node with one part.
    this.scene.model.nodes
      .get(0)
      .parts.get(0)
      .setRenderable(this.renderable);
    this.context.scene.refresh();
    this.sceneReady = true;
  }

  private void createEditorScene() {
    final Pixmap blank = new Pixmap((int) this.width, (int) this.height, Pixmap.Format.RGB888);
    this.scene = new SceneBuilder(this.width, this.height, blank);
    blank.dispose();

    this.modelBatch = new ModelBatch();
    this.renderable = new Renderable();
    // Makes the next freeze-mode render apply the captured texture to this new renderable.
    this.textureDirty = true;
    this.scene.model.nodes
      .get(0)
      .parts.get(0)
      .setRenderable(this.renderable);
    this.sceneReady = true;
  }

  private void releaseArResources() {
    // Disposal happens only when the scene is ready and a loaded model exists; both flags are
    // cleared either way.
    if (this.sceneReady && this.loadedModel != null) {
      this.loadedModel.dispose();
      this.loadedModel = null;
      this.renderable = null;
      if (this.scene != null) {
        this.scene.dispose();
      }
      if (this.modelBatch != null) {
        this.modelBatch.dispose();
      }
      this.renderContext = null;
    }
    this.arPending = false;

    this.sceneReady = false;
  }

  private void releaseScene() {
    // References are cleared after disposal, so a second call does not dispose the same objects again.
    if (this.scene != null) {
      this.scene.dispose();
      this.scene = null;
    }
    if (this.modelBatch != null) {
      this.modelBatch.dispose();
      this.modelBatch = null;
    }
    this.sceneReady = false;
  }

  /**
   * Scales the vertical field of view by the ratio of screen height to a reference height: fov =
   * 2·atan(tan(default/2)·height/refHeight). Example: a default of 60°, height 1000 and reference
   * 2000 give 2·atan(0.577·0.5) ≈ 32.2°.
   */
  public final void updateFieldOfView(
    final int defaultHeight,
    final float defaultFieldOfView
  ) {
    // The constants 57.295776 and 0.017453292 convert radians to degrees and degrees to radians.
    float computedFOV =
      2.0F *
        57.295776F *
        (float) Math.atan(
          (float) Math.tan(
            0.017453292F * defaultFieldOfView /
              2.0F
          ) *
            (this.height / 2.0F) /
            ((float) defaultHeight / 2.0F)
        );
    this.cameraProvider.perspectiveCamera.fieldOfView = computedFOV;
    this.cameraProvider.perspectiveCamera.update();
  }

  @Override
  public void resetCamera() {
    // The camera spans the screen in pixels; after the half-size shift, the world origin sits at
    // the screen centre.
    this.camera = new OrthographicCamera(this.width, this.height);
    this.camera.setToOrtho(false, this.width, this.height);
    this.camera.translate(-(this.width / 2.0F), -(this.height / 2.0F));
    this.camera.update();

    // Viewer and freeze scenes are rebuilt at the new size, AR is only marked pending, and other
    // modes are left alone.
    RenderMode renderMode = this.context.renderState.mode;
    switch (renderMode) {
      case RENDER_MODE_AR:
        this.arPending = true;
        break;

      case RENDER_MODE_FREEZE:
        this.releaseScene();
        this.createEditorScene();
        break;

      case RENDER_MODE_VIEWER:
        this.releaseScene();
        this.createViewerScene();
    }
  }

  @Override
  public void onResize(
    final int width,
    final int height
  ) {
    // The size must be stored before resetCamera, which builds the camera and scenes from it.
    this.width = width;
    this.height = height;
    this.resetCamera();
  }

  @Override
  public void render() {
    if (
      this.textureDirty &&
        this.texture != null &&
        this.renderMode == RenderMode.RENDER_MODE_FREEZE
    ) {
      final Vector2 min = new Vector2();
      final Vector2 max = new Vector2();

      final int defaultWidth = this.textureWidth, defaultHeight = this.textureHeight;
      final float defaultFieldOfView = this.fovDegrees;
      // These values are used unchanged when the texture size already matches the screen.
      min.set(0f, 1f);
      max.set(0f, 1f);
      if (
        defaultWidth != (int) this.width || defaultHeight != (int) this.height
      ) {
        // The texture is scaled to cover the screen: it is fitted to width first, and if that
        // leaves it shorter than the screen, fitted to height. Example: a 1000×500 texture on an
        // 800×600 screen gives 800×400, which is too short, so 1200×600.
        float computedWidth = this.width,
          computedHeight = defaultHeight * (this.width / defaultWidth);
        if (computedHeight < this.height) {
          computedWidth = ((float) defaultWidth / defaultHeight) * this.height;
          computedHeight = this.height;
        }
        if ((int) computedWidth == (int) this.width) {
          // Width fits, so the overflow is vertical. Example: a 500×1000 texture on 800×600 scales
          // to 800×1600, giving an offset of (1−600/1600)/2 = 0.3125 and max = (0.3125, 0.6875).
          // The field of view is recomputed for the scaled height.
          float offset =
            (1f - (this.height / computedHeight)) /
              2f;
          max.set(offset, 1f - offset);
          this.updateFieldOfView(
              (int) computedHeight,
              defaultFieldOfView
            );
        } else if ((int) computedHeight == (int) this.height) {
          // Height fits, so the overflow is horizontal. In the 1200×600 example the offset is
          // (1−800/1200)/2 ≈ 0.167, giving min = (0.167, 0.833), and the field of view is
          // unchanged.
          float uvOffset =
            (1f - (this.width / computedWidth)) /
              2f;
          min.set(uvOffset, 1f - uvOffset);
        }
      }
      SceneBuilder builder = this.scene;
      if (builder.model != null) {
        Mesh mesh = builder.model.nodes
          .get(0)
          .parts.get(0)
          .meshPart.mesh;
        // Crop the texture by rewriting the texture coordinates of the quad's four vertices
        if (mesh.getVertexSize() / 4 == 9) {
          // Only a layout of nine floats per vertex is rewritten: the last two floats of each of
          // the first four vertices.
          float[] vertices = new float[mesh.getNumVertices() * (mesh.getVertexSize() /
            4)];
          mesh.getVertices(vertices);
          vertices[((mesh.getVertexSize() / 4) * 1) - 2] = min.x;
          vertices[((mesh.getVertexSize() / 4) * 1) - 1] = max.y;
          vertices[((mesh.getVertexSize() / 4) * 2) - 2] = min.y;
          vertices[((mesh.getVertexSize() / 4) * 2) - 1] = max.y;
          vertices[((mesh.getVertexSize() / 4) * 3) - 2] = min.y;
          vertices[((mesh.getVertexSize() / 4) * 3) - 1] = max.x;
          vertices[((mesh.getVertexSize() / 4) * 4) - 2] = min.x;
          vertices[((mesh.getVertexSize() / 4) * 4) - 1] = max.x;
          mesh.setVertices(vertices);
        }
      }
      // A depth function of 0 is what libGDX treats as depth testing disabled, so the quad stays
      // behind whatever else is drawn.
      this.renderable.material.clear();
      this.renderable.material.set(
          new DepthTestAttribute(0),
          TextureAttribute.createDiffuse(this.texture)
        );

      // Cleared so that the crop and material update run once per capture, not every frame.
      this.textureDirty = false;
    }
    this.camera.update();

    if (this.sceneReady) {
      // In AR mode the draw is wrapped in the render context, if one exists.
      if (
        this.renderMode == RenderMode.RENDER_MODE_AR &&
          this.renderContext != null
      ) {
        this.renderContext.begin();
      }

      this.modelBatch.begin(this.camera);
      this.modelBatch.render(this.renderable);
      this.modelBatch.end();

      if (
        this.renderMode == RenderMode.RENDER_MODE_AR &&
          this.renderContext != null
      ) {
        this.renderContext.end();
      }
    }
    // The screenshot is taken after this frame's draw, and the flag is cleared so each request
    // captures once.
    if (this.callbackPending) {
      this.pendingCapture.screenshot = Screenshots.capture();
      this.callbacks.notifyObservers(this.pendingCapture);
      this.callbackPending = false;
    }
  }

  @Override
  public void onShow() {}

  @Override
  public void onHide() {}

  @Override
  public void onDestroy() {}

  @Override
  public void onResume() {}

  @Override
  public void setPendingCapture(SceneObserver element) {
    this.pendingCapture = element;
    // The next render fills this observer's screenshot and notifies all observers.
    this.callbackPending = true;
  }

  @Override
  public void applyCapture(SceneObserver data) {
    // A capture replaces the stored one when nothing is pending or when it carries a screenshot.
    // Otherwise only the camera pose and field of view are copied onto the pending capture.
    if (this.pendingCapture == null || data.screenshot != null) {
      this.pendingCapture = data;
      this.textureDirty = true;
      this.fovDegrees = data.fieldOfView;
      // The texture is created from the pixmap, which is then disposed.
      if (data.screenshot != null) {
        // The size is kept for the crop in render, and the previous texture is disposed before
        // being replaced.
        this.textureWidth = data.screenshot.getWidth();
        this.textureHeight = data.screenshot.getHeight();
        if (this.texture != null) {
          this.texture.dispose();
        }
        this.texture = new Texture(data.screenshot);
        data.screenshot.dispose();
      }
      return;
    }

    this.pendingCapture.position = data.position;
    this.pendingCapture.direction = data.direction;
    this.pendingCapture.up = data.up;
    this.pendingCapture.fieldOfView = data.fieldOfView;
  }
}
