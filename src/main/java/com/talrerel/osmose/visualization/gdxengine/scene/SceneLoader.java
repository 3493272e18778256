package com.talrerel.osmose.visualization.gdxengine.scene;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.LongArray;
import com.talrerel.common.events.Listenable;
import com.talrerel.osmose.visualization.gdxengine.command2.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands.ErrorCallback;
import com.talrerel.osmose.visualization.gdxengine.editor.mask.MaskResult;
import com.talrerel.osmose.visualization.gdxengine.editor.state.EditorState;
import com.talrerel.osmose.visualization.gdxengine.events.poi.PoiClickEvent;
import com.talrerel.osmose.visualization.gdxengine.interfaces.SceneObserver;
import com.talrerel.osmose.visualization.gdxengine.interfaces.VerticalityResult;
import com.talrerel.osmose.visualization.gdxengine.layout.ModelScene;
import com.talrerel.osmose.visualization.gdxengine.layout.OverlayTracker;
import com.talrerel.osmose.visualization.gdxengine.pagetouch.PixelPoint;
import com.talrerel.osmose.visualization.gdxengine.rendering.shadows.ShadowSettings;
import com.talrerel.osmose.visualization.gdxengine.screen.PartChooserScreen;
import com.talrerel.osmose.visualization.gdxengine.shaders.FilterShader;
import com.talrerel.osmose.visualization.gdxengine.ui.UiInput;

import java.util.List;

/**
 * The scene as the configurator's presenter sees it: each setting goes to the engine command that
 * applies it, and each stream is the engine value that publishes it. The commands are named after
 * what they do (MagnetismCommand, DisablePOIMobilityCommand, ...); the EngineCommands methods that
 * queue them are not, so this facade names them once.
 */
public final class SceneLoader {

  private SceneLoader() {
  }

  public static boolean isReady() {
    return EngineCommands.isEngineReady();
  }

  // region settings

  /** DisablePOIMobilityCommand. */
  public static void setPoiMobilityDisabled(final ErrorCallback onFailure, final boolean disabled) {
    EngineCommands.setLabels(onFailure, disabled);
  }

  /** EnableFurnitureAdjustementCommand. */
  public static void setFurnitureAdjustmentEnabled(final ErrorCallback onFailure,
      final boolean enabled) {
    EngineCommands.setGlow(onFailure, enabled);
  }

  /** DisplaySceneScaleCommand. */
  public static void setSceneScaleEnabled(final ErrorCallback onFailure, final boolean enabled) {
    EngineCommands.setOutline(onFailure, enabled);
  }

  /** MagnetismCommand. */
  public static void setMagnetismEnabled(final ErrorCallback onFailure, final boolean enabled) {
    EngineCommands.setVisible(onFailure, enabled);
  }

  /** AlignmentBehindCommand. */
  public static void setAlignmentFromBehindEnabled(final ErrorCallback onFailure,
      final boolean enabled) {
    EngineCommands.setWireframe(onFailure, enabled);
  }

  /** MultiFurnitureCommand. */
  public static void setMultiFurnitureEnabled(final ErrorCallback onFailure,
      final boolean enabled) {
    EngineCommands.setHighlight(onFailure, enabled);
  }

  /** SetPhysicsCommand. */
  public static void setPhysicsSteps(final ErrorCallback onFailure, final int steps) {
    EngineCommands.setPhysicsMode(onFailure, steps);
  }

  /** SetSceneScaleCommand: the idle seconds before the camera starts turning on its own. */
  public static void setDemoRotationDelay(final ErrorCallback onFailure, final float seconds) {
    EngineCommands.setOpacity(onFailure, seconds);
  }

  /** SetViewerIndexCommand: the viewer's camera mode (a CameraController2.Mode). */
  public static void setSceneMode(final ErrorCallback onFailure, final int mode) {
    EngineCommands.setTextureQuality(onFailure, mode);
  }

  /** SetSceneIntensityCommand: the factor of the orbit camera's start position. */
  public static void setCameraInitialPositionFactor(final ErrorCallback onFailure,
      final float factor) {
    EngineCommands.setScale(onFailure, factor);
  }

  /** SetFlagCommand: labels of points of interest hidden where the furniture covers them. */
  public static void setPoiHidingEnabled(final ErrorCallback onFailure, final boolean enabled) {
    EngineCommands.setOcclusion(onFailure, enabled);
  }

  /** ScreenDimensionCommand: the screen, the viewport and the bounds the settings filled. */
  public static void setScreenAreas(final ErrorCallback onFailure, final Rectangle screen,
      final Rectangle viewport, final Rectangle bounds) {
    EngineCommands.setViewport(onFailure, screen, viewport, bounds);
  }

  /** SetLuminosityCommand. */
  public static void setExposure(final float exposure) {
    EngineCommands.setZoom(exposure);
  }

  /** PostFilterCommand: the antialiasing pass of the post filter (neutral tone), or no filter. */
  public static void setAntialiasing(final boolean enabled) {
    EngineCommands.setShading(null, enabled, enabled, FilterShader.ToneMode.NEUTRAL);
  }

  /** SetLightDirectionCommand. */
  public static void setLights(final Vector3 direction) {
    EngineCommands.setPosition(direction);
  }

  /** SetContrastCommand: the lighting contrast of the scene's filters. */
  public static void setEnvironmentMap(final float contrast) {
    EngineCommands.setContrast(contrast);
  }

  /** SetSceneQualityCommand: the render quality the host's setting gives. */
  public static void setBackground(final int quality) {
    EngineCommands.setSelectionMode(quality);
  }

  /** Shadows cast and received, and their quality; the renderer stand-in keeps them. */
  public static void setShadows(final ErrorCallback onFailure, final boolean cast,
      final boolean receive, final ShadowSettings.Quality quality) {
    ShadowSettings.current = new ShadowSettings(cast, receive, quality);
  }

  /** SetOpacityCommand: the accessories of a furniture shown or hidden. */
  public static void addMarker(final ErrorCallback onFailure, final boolean visible,
      final long furnitureId, final long accessoryId) {
    EngineCommands.setGrid(onFailure, visible, furnitureId, accessoryId);
  }

  /** RotateTextureCommand: the accessories of a furniture highlighted or not. */
  public static void removeMarker(final ErrorCallback onFailure, final boolean highlighted,
      final long furnitureId, final long accessoryId) {
    EngineCommands.setAxes(onFailure, highlighted, furnitureId, accessoryId);
  }

  /** SetBackgroundCommand: the photo behind the scene, or none. */
  public static void setMask(final Pixmap background) {
    EngineCommands.setMask(background);
  }

  // endregion

  // region mask editor

  /** EditorLoadCommand: the photo, and the saved mask the editor starts from (null for none). */
  public static void startMaskEditor(final Pixmap photo, final String mask) {
    EngineCommands.exportImage(photo, mask);
  }

  /** EditorClearCommand. */
  public static void clearDrawing() {
    EngineCommands.clearHighlights();
  }

  /** EditorUndoCommand. */
  public static void undoDrawing() {
    EngineCommands.clearSelection();
  }

  /** EditorRedoCommand. */
  public static void redoDrawing() {
    EngineCommands.editorRedo();
  }

  // endregion

  public static void resetCamera() {
    EngineCommands.resetCamera();
  }

  // region streams

  public static Listenable<Exception> exceptions() {
    return EngineCommands.observeErrors();
  }

  /** Taps that no model, point or handle took (the scene's last pick handler). */
  public static Listenable<Boolean> clicks() {
    return EngineCommands.observeFlag();
  }

  /** The ids of the selected models. */
  public static Listenable<LongArray> selections() {
    return EngineCommands.observeIds();
  }

  /** The configurator's screenshots (PartChooserScreen is their target). */
  public static Listenable<Pixmap> screenshots() {
    return PartChooserScreen.SCREENSHOTS;
  }

  /** The placements of the models after the user moved them, by furniture id. */
  public static Listenable<ModelScene.ModelSnapshot> transformations() {
    return EngineCommands.observeModelStates();
  }

  /** The camera pose and picture of each user capture (CapturePoseCommand). */
  public static Listenable<SceneObserver> userCaptures() {
    return EngineCommands.observeSceneState();
  }

  /** Clicks on a configuration's point of interest. */
  public static Listenable<OverlayTracker.Tooltip> poicClicks() {
    return EngineCommands.observeMeshStats();
  }

  /** Taps on a point of information (the labels of the points of interest). */
  public static Listenable<PoiClickEvent> poiiClicks() {
    return observer -> EngineCommands.observeMeshInfo().addObserver(
        label -> observer.onChanged(new PoiClickEvent(label.id, label.text)));
  }

  /** The photo editor's mask (EditorGetMaskCommand), with the outline of the strokes drawn. */
  public static Listenable<MaskResult> masks() {
    return observer -> EngineCommands.observePixmap().addObserver(
        mask -> observer.onChanged(
            new MaskResult(mask, CommandFactory.instance.context.gestureBuilder.outline())));
  }

  /**
   * The pose of the verticality editor each time it is validated (SendEditorResultCommand); the
   * editor hands its result to one callback, so the latest observer takes it.
   */
  public static Listenable<VerticalityResult> verticalities() {
    return observer -> {
      final UiInput input = CommandFactory.instance.context.cameraRig.input;
      input.callback = pose -> observer.onChanged(new VerticalityResult(pose));
      final Object mine = input.callback;
      return () -> {
        if (input.callback == mine) {
          input.callback = null;
        }
      };
    };
  }

  /** The steps the photo editor can take (undo, redo) after each change. */
  public static Listenable<EditorState.Step[]> editorStates() {
    return observer -> CommandFactory.instance.context.gestureBuilder.steps.addObserver(
        observer);
  }

  /** Whether the labels of the points of interest are on (ConfigPOICommand). */
  public static Listenable<Boolean> poicStatuses() {
    return EngineCommands.observeCameraFlag();
  }

  /** Whether the highlight of the points of information is on (InfoPOICommand). */
  public static Listenable<Boolean> poiiStatuses() {
    return EngineCommands.observeRenderFlag();
  }

  /** Taps on the white page photo. */
  public static Listenable<PixelPoint> whitePageClicks() {
    return EngineCommands.observeProgress();
  }

  /** The corners drawn on the white page photo. */
  public static Listenable<List<Vector2>> whitePagePaths() {
    return EngineCommands.observeHulls();
  }

  // endregion
}
