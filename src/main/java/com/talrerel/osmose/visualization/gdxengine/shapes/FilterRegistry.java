package com.talrerel.osmose.visualization.gdxengine.shapes;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderModeListener;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState;
import com.talrerel.osmose.visualization.gdxengine.shaders.LightingListener;
import com.talrerel.osmose.ar.session.ArData;

/**
 * Process-wide registry of the render passes: the render items of the scene pass, the lighting
 * listeners the light commands reach, the scene quality and the shared cameras.
 */
public final class FilterRegistry implements RenderModeListener {

  public enum Pass {SCENE, OVERLAY}

  /** Shader levels; the scene levels follow the quality setting (1 low, 2 medium, 3 high). */
  public enum QualityLevel {GRADIENT_SHADER, SCENE_LOW, SCENE_MEDIUM, SCENE_HIGH}

  /** The quality level used when the host's setting is out of range: the high scene level. */
  public static final int PRIMARY_COLOR = QualityLevel.SCENE_HIGH.ordinal();

  /** The quality levels the host's renderer quality setting picks from, by index. */
  public static final class GdxColors {
    public static int[] getColorResources() {
      return new int[] {QualityLevel.SCENE_LOW.ordinal(), QualityLevel.SCENE_MEDIUM.ordinal(),
          QualityLevel.SCENE_HIGH.ordinal()};
    }

    private GdxColors() {
    }
  }

  private static FilterRegistry instance;
  /** Projection of the overlay pass, in view pixels. */
  public static Matrix4 camera;
  public static Matrix4 ortho2D;

  public final Array<Object> entries = new Array<>();
  public final Array<LightingListener> filters = new Array<>();
  public final Array<RenderItem> items = new Array<>();
  public int quality = 3;
  public boolean legacyCamera = true;
  public PerspectiveCamera perspectiveCamera;
  public OrthographicCamera orthographicCamera;
  /** The batch the scene pass draws with, and how many frames each pass drew. */
  public ModelBatch batch;
  public final int[] drawnFrames = new int[Pass.values().length];
  private boolean dirty = true;

  public static FilterRegistry getInstance() {
    if (instance == null) {
      instance = new FilterRegistry();
    }
    return instance;
  }

  public static FilterRegistry instance() {
    return getInstance();
  }

  public static FilterRegistry shared() {
    return getInstance();
  }

  /**
   * Forgets the registry; the next call makes a new one. (Named release: reset is the
   * RenderModeListener call on the instance.)
   */
  public static void release() {
    instance = null;
  }

  /** Marks the scene pass for a redraw when a render item changed. */
  public static void update() {
    final FilterRegistry registry = getInstance();
    for (final RenderItem item : registry.items) {
      registry.dirty |= item.dirty;
      item.dirty = false;
    }
  }

  /** Draws the pass's items; the scene pass only when forced or something changed. */
  public static void renderPass(final Pass pass, final boolean force) {
    final FilterRegistry registry = getInstance();
    if (pass == Pass.SCENE && !force && !registry.dirty) {
      return;
    }
    if (pass == Pass.SCENE) {
      registry.dirty = false;
      if (registry.batch != null && registry.perspectiveCamera != null) {
        registry.batch.begin(registry.perspectiveCamera);
        for (final RenderItem item : registry.items) {
          final ModelInstance node = item.getNode();
          if (node != null) {
            registry.batch.render(node);
          }
        }
        registry.batch.end();
      }
    }
    registry.drawnFrames[pass.ordinal()]++;
  }

  @Override
  public void onModeChanged(final RenderState.RenderMode oldMode, final RenderState.RenderMode newMode) {
    dirty = true;
  }

  @Override
  public void onModeChangedWithOptions(final RenderState.RenderMode oldMode, final RenderState.RenderMode newMode, final ArData arData) {
    dirty = true;
  }

  @Override
  public void reset() {
    dirty = true;
  }
}
