/*
 * Static front end that turns calls from the rest of the program into engine commands. Most
 * methods build a command with the shared CommandFactory.instance's context, copy their arguments
 * into the command's public fields, attach optional completion and error callbacks, and pass it to
 * the factory's enqueue. A few methods call factory helpers instead. The observe methods hand out
 * observable values reached through the same context or through ErrorReporter, and most of them
 * return null when that chain is not built yet. The command methods read CommandFactory.instance
 * without a check, so it must be set first; isEngineReady reports whether it is.
 */
package com.talrerel.osmose.visualization.gdxengine.command2;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.LongArray;
import com.google.common.annotations.GwtIncompatible;
import com.google.common.base.Optional;
import com.talrerel.common.observable.History;
import com.talrerel.common.observable.Observable;
import com.talrerel.common.observable.ObservableValue;
import com.talrerel.osmose.ar.session.ArData;
import com.talrerel.osmose.visualization.gdxengine.command.AlignmentBehindCommand;
import com.talrerel.osmose.visualization.gdxengine.command.BackupCameraCommand;
import com.talrerel.osmose.visualization.gdxengine.command.CapturePoseCommand;
import com.talrerel.osmose.visualization.gdxengine.command.DisablePOIMobilityCommand;
import com.talrerel.osmose.visualization.gdxengine.command.DisplaySceneScaleCommand;
import com.talrerel.osmose.visualization.gdxengine.command.EditorClearCommand;
import com.talrerel.osmose.visualization.gdxengine.command.EditorGetMaskCommand;
import com.talrerel.osmose.visualization.gdxengine.command.EditorLoadCommand;
import com.talrerel.osmose.visualization.gdxengine.command.EditorRedoCommand;
import com.talrerel.osmose.visualization.gdxengine.command.EditorUndoCommand;
import com.talrerel.osmose.visualization.gdxengine.command.EnableFurnitureAdjustementCommand;
import com.talrerel.osmose.visualization.gdxengine.command.InfoPOICommand;
import com.talrerel.osmose.visualization.gdxengine.command.InfoPoiCommand;
import com.talrerel.osmose.visualization.gdxengine.command.LoadModelCommand;
import com.talrerel.osmose.visualization.gdxengine.command.impl.LoadModelParamCommand;
import com.talrerel.osmose.visualization.gdxengine.command.MagnetismCommand;
import com.talrerel.osmose.visualization.gdxengine.command.MultiFurnitureCommand;
import com.talrerel.osmose.visualization.gdxengine.command.MultiSelectionCommand;
import com.talrerel.osmose.visualization.gdxengine.command.PostFilterCommand;
import com.talrerel.osmose.visualization.gdxengine.command.ResetCameraCommand;
import com.talrerel.osmose.visualization.gdxengine.command.impl.ResetSceneCommand;
import com.talrerel.osmose.visualization.gdxengine.command.RestoreCameraCommand;
import com.talrerel.osmose.visualization.gdxengine.command.RotateTextureCommand;
import com.talrerel.osmose.visualization.gdxengine.command.ScreenDimensionCommand;
import com.talrerel.osmose.visualization.gdxengine.command.ScreenshotCommand;
import com.talrerel.osmose.visualization.gdxengine.command.SendEditorResultCommand;
import com.talrerel.osmose.visualization.gdxengine.command.impl.SetBackgroundCommand;
import com.talrerel.osmose.visualization.gdxengine.command.impl.SetCameraCommand;
import com.talrerel.osmose.visualization.gdxengine.command.SetContrastCommand;
import com.talrerel.osmose.visualization.gdxengine.command.SetFlagCommand;
import com.talrerel.osmose.visualization.gdxengine.command.SetLevelOfDetailCommand;
import com.talrerel.osmose.visualization.gdxengine.command.SetLightDirectionCommand;
import com.talrerel.osmose.visualization.gdxengine.command.SetLuminosityCommand;
import com.talrerel.osmose.visualization.gdxengine.command.SetOpacityCommand;
import com.talrerel.osmose.visualization.gdxengine.command.SetPhysicsCommand;
import com.talrerel.osmose.visualization.gdxengine.command.SetSceneIntensityCommand;
import com.talrerel.osmose.visualization.gdxengine.command.SetSceneQualityCommand;
import com.talrerel.osmose.visualization.gdxengine.command.SetSceneScaleCommand;
import com.talrerel.osmose.visualization.gdxengine.command.SetViewerIndexCommand;
import com.talrerel.osmose.visualization.gdxengine.command.SwitchModeCommand;
import com.talrerel.osmose.visualization.gdxengine.command.UnloadCommand;
import com.talrerel.osmose.visualization.gdxengine.picking.touch.TouchEvent;
import com.talrerel.osmose.visualization.gdxengine.picking.mesh.MeshGroup;
import com.talrerel.osmose.visualization.gdxengine.interfaces.CameraParams;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelParam;
import com.talrerel.osmose.visualization.gdxengine.interfaces.SceneObserver;
import com.talrerel.osmose.visualization.gdxengine.capture.ScreenshotTarget;
import com.talrerel.osmose.visualization.gdxengine.core.exceptions.ErrorReporter;
import com.talrerel.osmose.visualization.gdxengine.layout.ModelScene;
import com.talrerel.osmose.visualization.gdxengine.layout.OverlayTracker;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState;
import com.talrerel.osmose.visualization.gdxengine.pagetouch.PixelPoint;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Lists commands that can be computed by the engine.
 */
public final class EngineCommands
{
  /** Callback used for commands that may fail, e.g. loading a file. */
  public interface ErrorCallback
  {
    /**
     * Receives the failure. addModels and addParametricModels pass it the FileNotFoundException
     * they raise for a null list or a rejected entry, and most setters simply hand it to their
     * command's setCallbacks.
     */
    void onError(Exception e);
  }

  /** Callback notified once a command has completed. */
  public interface CompletionCallback
  {
    /**
     * Only addModels, addParametricModels, removeModels and loadTexture pass a completion
     * callback. All other methods pass null or do not call setCallbacks at all.
     */
    void onComplete();
  }

  /** Returns whether the engine can accept commands. */
  public static boolean isEngineReady()
  {
    // The command methods below read this same static field without a check, so callers test it
    // first. Most observe methods instead catch the resulting NullPointerException and return
    // null.
    return (CommandFactory.instance != null);
  }

  /**
   * Both rendering toggles go through the factory's createTransition. Stopping passes false with a
   * rate of 0f, and starting passes true with the caller's frames-per-second value.
   */
  public static void stopRendering() {
        CommandFactory.instance.createTransition(false, 0f);
    }
  public static void startRendering(float framesPerSecond) {
        CommandFactory.instance.createTransition(true, framesPerSecond);
    }
  /**
   * Delegates straight to the factory; setRenderListeners uses the same call outside viewer mode.
   */
  @GwtIncompatible public static void createScreenshot(
      ErrorCallback onFailure, ScreenshotTarget target)
  {
    CommandFactory.instance.createScreenshot(onFailure, target);
  }

  /**
   * Builds one LoadModelCommand holding every entry and enqueues it only after all entries pass
   * validation. A null list or a rejected entry queues nothing from the batch, and onFailure
   * receives the FileNotFoundException instead, so onFailure must be non-null whenever rejection
   * can happen.
   */
  @GwtIncompatible public static void addModels(
      final List<Model3D<File>> files,
      boolean replaceExisting,
      CompletionCallback onSuccess,
      ErrorCallback onFailure)
  {
    try
    {
      CommandFactory factory = CommandFactory.instance;
      // A null list goes down the same exception path as a bad entry. An empty list is accepted
      // and still queues a command with no models.
      if (files == null)
      {
        throw new FileNotFoundException("Model3D files list is null");
      }

      LoadModelCommand command = new LoadModelCommand(factory.context);
      // replaceExisting is copied straight onto the command; addParametricModels has no such
      // option.
      command.replaceExisting = replaceExisting;
      command.setCallbacks(onSuccess, onFailure);

      for (Model3D<File> file : files)
      {
        File modelFile = file.file;
        // The inner shade test is false whenever the outer one holds, so the check reduces to a
        // non-shade type with a null file or an empty file name. For example, a shade entry with a
        // null file is accepted, while a non-shade entry whose file name is "" throws.
        if ((file.type != Model3D.Type.shade) && ((file.type == Model3D.Type.shade) || (modelFile == null) || modelFile.getName().isEmpty()))
      {
        // every model except shade ones needs a named file
        throw new FileNotFoundException("Model3D file is null");
      }
        command.addModel(file);
      }

      // Reached only if the loop finished without throwing, which keeps the batch all-or-nothing.
      factory.enqueue(command);
    } catch (FileNotFoundException e) {
      onFailure.onError(e);
    }
  }
  /**
   * Same validation and all-or-nothing queuing as addModels, but for ModelParam entries going into
   * a LoadModelParamCommand, with shade still tested through Model3D.Type and no replaceExisting
   * flag.
   */
  public static void addParametricModels(
          final List<ModelParam<File>> files,
      CompletionCallback onSuccess,
      ErrorCallback onFailure)
  {
    try
    {
      CommandFactory factory = CommandFactory.instance;
      if (files == null)
      {
        throw new FileNotFoundException("ModelParam files list is null");
      }
      LoadModelParamCommand command = new LoadModelParamCommand(factory.context);
      command.setCallbacks(onSuccess, onFailure);

      for (ModelParam<File> file : files)
      {
        File modelFile = file.file;
        if ((file.type != Model3D.Type.shade) && ((file.type == Model3D.Type.shade) || (modelFile == null) || modelFile.getName().isEmpty()))
        {
          // every model except shade ones needs a named file
          throw new FileNotFoundException("ModelParam file is null");
        }
        command.addModel(file);
      }
      factory.enqueue(command);
    } catch (FileNotFoundException e)
    {
      onFailure.onError(e);
    }
  }
  /**
   * The arguments are renamed on the way into the UnloadCommand: fileName becomes accessoryName,
   * meshSt becomes furnitureId, meshEd becomes accessoryId and reset becomes clearPoses. Nothing
   * is validated here, so a null name or any pair of ids is passed through as given.
   */
  public static void removeModels(
      String fileName,
      long meshSt,
      long meshEd,
      boolean reset,
      final CompletionCallback onSuccess,
      ErrorCallback onFailure)
  {
    final CommandFactory FACTORY = CommandFactory.instance;

    UnloadCommand command = new UnloadCommand(FACTORY.context);
    command.clearPoses = reset;
    command.setCallbacks(onSuccess, onFailure);

    command.accessoryName=fileName;
    command.furnitureId=meshSt;
    command.accessoryId=meshEd;

    FACTORY.enqueue(command);
  }
  /**
   * Passes its three arguments unchanged to the factory's createFurnitureCommand. setPoicLevel
   * calls this with a frame value of -1L and no error callback.
   */
  public static void seekFrame(ErrorCallback onFailure, long frames,
                               boolean loop) {
      CommandFactory.instance.createFurnitureCommand(onFailure, frames, loop);
  }
  /**
   * Queues one or two commands. With updateFurniture false, an InfoPoiCommand goes in ahead of the
   * InfoPOICommand that carries the id and enabled state. With true, only the InfoPOICommand is
   * queued. The error callback is attached to the InfoPOICommand only.
   */
  public static void setCurrentFrame(ErrorCallback onFailure, long id,
                                     boolean updateFurniture) {
    CommandFactory factory = CommandFactory.instance;

    // Turned off, the points' panel closes first: a point still selected is released.
    if (!updateFurniture) {
      factory.enqueue(new InfoPoiCommand(factory.context));
    }
    InfoPOICommand command = new InfoPOICommand(factory.context);
    command.poiId=id;
    command.enabled=updateFurniture;
    command.setCallbacks(null, onFailure);
    factory.enqueue(command);
  }
  /** The labels of the points of interest at this level; 0 turns them off for every model. */
  public static void setPoicLevel(float level) {
    // The level is reduced to a boolean and not forwarded itself: 0.5f gives true, while 0f or any
    // negative level gives false.
    seekFrame(null, -1L, level > 0f);
  }
  public static void resetCamera() {
        CommandFactory.instance.createResetCamera();
    }

  /**
   * Queued with no callbacks, so the caller gets no notice of completion or failure.
   */
  public static void resetScene() {
    CommandFactory factory = CommandFactory.instance;

    ResetSceneCommand command = new ResetSceneCommand(factory.context);
    factory.enqueue(command);
  }

  /**
   * The visibility flag becomes the enabled field of a MagnetismCommand; setWireframe follows the
   * same pattern with an AlignmentBehindCommand.
   */
  public static void setVisible(ErrorCallback onFailure,
                                boolean visibility) {
    CommandFactory factory = CommandFactory.instance;

    MagnetismCommand command = new MagnetismCommand(factory.context);
    command.enabled=visibility;
    command.setCallbacks(null, onFailure);
    factory.enqueue(command);
  }
  public static void setWireframe(ErrorCallback onFailure, boolean mode) {
    CommandFactory factory = CommandFactory.instance;

    AlignmentBehindCommand command = new AlignmentBehindCommand(factory.context);
    command.enabled=mode;
    command.setCallbacks(null, onFailure);
    factory.enqueue(command);
  }
  /**
   * The five editor calls from here to refreshView differ only in the command class they queue,
   * each with both callbacks null. In order they queue EditorRedoCommand, EditorUndoCommand,
   * EditorClearCommand, EditorGetMaskCommand and SendEditorResultCommand.
   */
  @GwtIncompatible public static void editorRedo() {
    CommandFactory factory = CommandFactory.instance;

    EditorRedoCommand command = new EditorRedoCommand(factory.context);
    command.setCallbacks(null, null);
    factory.enqueue(command);
  }
  @GwtIncompatible public static void clearSelection() {
    CommandFactory factory = CommandFactory.instance;

    EditorUndoCommand command = new EditorUndoCommand(factory.context);
    command.setCallbacks(null, null);
    factory.enqueue(command);
  }
  @GwtIncompatible public static void clearHighlights() {
    CommandFactory factory = CommandFactory.instance;

    EditorClearCommand command = new EditorClearCommand(factory.context);
    command.setCallbacks(null, null);
    factory.enqueue(command);
  }
  @GwtIncompatible public static void fitToScreen() {
    CommandFactory factory = CommandFactory.instance;

    EditorGetMaskCommand command = new EditorGetMaskCommand(factory.context);
    command.setCallbacks(null, null);
    factory.enqueue(command);
  }

  @GwtIncompatible public static void refreshView() {
    CommandFactory factory = CommandFactory.instance;

    SendEditorResultCommand command = new SendEditorResultCommand(factory.context);
    command.setCallbacks(null, null);
    factory.enqueue(command);
  }
  /**
   * The mode integer is forwarded as physicsMode with no range check.
   */
  public static void setPhysicsMode(ErrorCallback onFailure, int mode) {
    CommandFactory factory = CommandFactory.instance;

    SetPhysicsCommand command = new SetPhysicsCommand(factory.context);
    command.physicsMode=mode;
    command.setCallbacks(null, onFailure);
    factory.enqueue(command);
  }
  /**
   * setContrast, setZoom and setPosition queue their command without calling setCallbacks, so no
   * callbacks are attached here.
   */
  public static void setContrast(float contrast) {
    CommandFactory factory = CommandFactory.instance;

    SetContrastCommand command = new SetContrastCommand(factory.context);
    command.contrast=contrast;
    factory.enqueue(command);
  }
  /**
   * The zoom value is stored in the luminosity field of a SetLuminosityCommand.
   */
  public static void setZoom(float zoom) {
    CommandFactory factory = CommandFactory.instance;

    SetLuminosityCommand command = new SetLuminosityCommand(factory.context);
    command.luminosity=zoom;
    factory.enqueue(command);
  }
  /**
   * The caller's Vector3 itself is assigned to direction, not a copy. Changing that vector while
   * the command is still queued changes what the command holds.
   */
  public static void setPosition(Vector3 position) {
    CommandFactory factory = CommandFactory.instance;

    SetLightDirectionCommand command = new SetLightDirectionCommand(factory.context);
    command.direction=position;
    factory.enqueue(command);
  }
  /**
   * Fixes three flags of the PostFilterCommand: loadTexture, lightFlag and colorFlag are false on
   * every call. flat is inverted into clearFilter (flat false gives clearFilter true), smooth
   * becomes textureFlag and shadingType becomes filterMode.
   */
  public static void setShading(ErrorCallback onFailure, boolean flat, boolean smooth, int shadingType) {
    CommandFactory FACTORY = CommandFactory.instance;

    PostFilterCommand command = new PostFilterCommand(FACTORY.context);

    command.clearFilter=(!flat);
    command.loadTexture=false;
    command.filterMode=shadingType;
    command.textureFlag=smooth;
    command.lightFlag=false;
    command.colorFlag=false;

    command.setCallbacks(null, onFailure);
    FACTORY.enqueue(command);
  }

  /** Switches from one viewer type to another. */
  @GwtIncompatible public static void loadTexture(
      CompletionCallback onSuccess,
      ErrorCallback onFailure,
      RenderState.RenderMode mode,
      ArData viewbox)
  {
    CommandFactory FACTORY = CommandFactory.instance;

    // The requested render mode and the ArData view state ride on a SwitchModeCommand. Both
    // callbacks are attached, so the caller hears when the switch completes or fails.
    SwitchModeCommand command = new SwitchModeCommand(FACTORY.context);
    command.mode = mode;
    command.viewState = viewbox;
    command.setCallbacks(onSuccess, onFailure);
    FACTORY.enqueue(command);
  }
  /**
   * Queues a CapturePoseCommand with only an error callback.
   */
  @GwtIncompatible public static void capture(ErrorCallback onError) {
    CommandFactory FACTORY = CommandFactory.instance;

    CapturePoseCommand command = new CapturePoseCommand(FACTORY.context);
    command.setCallbacks(null, onError);
    FACTORY.enqueue(command);
  }
  /**
   * The SceneObserver is handed to a SetCameraCommand as is; moveCameraTo reuses this with no
   * error callback.
   */
  @GwtIncompatible public static void setCameraParams(ErrorCallback onFailure,
                                                      SceneObserver params) {
    CommandFactory factory = CommandFactory.instance;

    SetCameraCommand command = new SetCameraCommand(factory.context);
    command.camera=params;
    command.setCallbacks(null, onFailure);
    factory.enqueue(command);
  }
  /** Puts the camera at the given pose (a SceneObserver), or back at its start without one. */
  @GwtIncompatible public static void moveCameraTo(Optional<?> pose) {
    // A present value is cast to SceneObserver, so any other payload throws ClassCastException
    // here. An absent one falls back to the factory's reset-camera helper.
    if (pose.isPresent()) {
      setCameraParams(null, (SceneObserver) pose.get());
    } else {
      resetCamera();
    }
  }
  @GwtIncompatible public static void setCaptureCamera(
      CameraParams snapshot)
  {
    CommandFactory FACTORY = CommandFactory.instance;

    SetCameraCommand command = new SetCameraCommand(FACTORY.context);
    // Converts the captured CameraParams into a fresh SceneObserver rather than passing the
    // snapshot itself.
    SceneObserver cameraParams = new SceneObserver();
    cameraParams.position.set(snapshot.position);
    // Direction and up start from the forward axis (0,0,-1) and the up axis (0,1,0) and are
    // rotated by the snapshot's rotation quaternion.
    cameraParams.direction.set(0, 0, -1).mul(snapshot.rotation);
    cameraParams.up.set(0, 1, 0).mul(snapshot.rotation);
    // field of view in degrees, from height and distance
    cameraParams.fieldOfView = (float) (2 * Math.atan(snapshot.height / (2 * snapshot.distance))) * (180 / (float) Math.PI);

    // rotate -90 degrees around the X axis
    Quaternion flip = new Quaternion();
    // The field of view above is the full angle spanned by height at the given distance: height 2
    // and distance 1 give 2*atan(1) = pi/2, which becomes 90 degrees. The libGDX setFromAxis takes
    // degrees here. A -90 degree turn about X maps (x,y,z) to (x,z,-y), so an up of (0,1,0) ends
    // as (0,0,-1).
    flip.setFromAxis(1, 0, 0, -90);
    // Position is rotated but not normalized because it is a location. Direction and up are
    // renormalized after their rotation.
    cameraParams.position.mul(flip);
    cameraParams.direction.mul(flip).nor();
    cameraParams.up.mul(flip).nor();
    // Depth and the snapshot's background image pass through unchanged; the background lands in
    // the screenshot field.
    cameraParams.depth = snapshot.depth;
    cameraParams.screenshot = snapshot.background;

    command.camera = cameraParams;
    command.setCallbacks(null, null);
    FACTORY.enqueue(command);
  }
  /**
   * The pixmap goes into a SetBackgroundCommand's background field, and nothing here disposes of
   * it.
   */
  @GwtIncompatible public static void setMask(Pixmap background) {
    CommandFactory FACTORY = CommandFactory.instance;

    SetBackgroundCommand command = new SetBackgroundCommand(FACTORY.context);
    command.background = background;
    command.setCallbacks(null, null);
    FACTORY.enqueue(command);
  }
  /**
   * Fills a SetOpacityCommand: position becomes visible, meshId becomes start, and animate is
   * forced off.
   */
  @GwtIncompatible public static void setGrid(ErrorCallback onFailure,
                                              boolean position, long furnitureId, long meshId) {
    CommandFactory factory = CommandFactory.instance;

    SetOpacityCommand command = new SetOpacityCommand(factory.context);
    command.visible=position;
    command.furnitureId=furnitureId;
    command.start=meshId;
    command.animate=false;
    command.setCallbacks(null, onFailure);
    factory.enqueue(command);
  }
  /**
   * Fills a RotateTextureCommand: line becomes clockwise, scaler becomes rotation, and relative is
   * forced to false.
   */
  @GwtIncompatible public static void setAxes(ErrorCallback onFailure,
                                              boolean line, long furnitureId, long scaler) {
    CommandFactory factory = CommandFactory.instance;

    RotateTextureCommand command = new RotateTextureCommand(factory.context);
    command.clockwise=line;
    command.furnitureId=furnitureId;
    command.rotation=scaler;
    command.relative=false;
    command.setCallbacks(null, onFailure);
    factory.enqueue(command);
  }
  /**
   * Pairs the pixmap with a file name in an EditorLoadCommand; neither is checked for null.
   */
  @GwtIncompatible public static void exportImage(Pixmap pixmap,
                                                  String fileName) {
    CommandFactory factory = CommandFactory.instance;

    EditorLoadCommand command = new EditorLoadCommand(factory.context);
    command.pixmap=pixmap;
    command.fileName=fileName;
    command.setCallbacks(null, null);
    factory.enqueue(command);
  }
  /**
   * Both texture calls share createTextureCommand, each filling one argument and passing null for
   * the other. setTexture supplies a pixmap, and loadScene supplies a scene string.
   */
  public static void setTexture(Pixmap pixmap) {
        CommandFactory.instance.createTextureCommand(pixmap, null);
    }
  public static void loadScene(String scene) {
        CommandFactory.instance.createTextureCommand(null, scene);
    }
  /**
   * The three rectangles are assigned as given to a ScreenDimensionCommand as screenRect, viewport
   * and bounds.
   */
  public static void setViewport(ErrorCallback onFailure, Rectangle screenRect,
                                 Rectangle viewport, Rectangle bounds) {
    CommandFactory factory = CommandFactory.instance;

    ScreenDimensionCommand command = new ScreenDimensionCommand(factory.context);
    command.screenRect=screenRect;
    command.viewport=viewport;
    command.bounds=bounds;
    command.setCallbacks(null, onFailure);
    factory.enqueue(command);
  }
  /**
   * The selection mode integer is written to the quality field of a SetSceneQualityCommand.
   */
  public static void setSelectionMode(int selectionMode) {
    CommandFactory factory = CommandFactory.instance;

    SetSceneQualityCommand command = new SetSceneQualityCommand(factory.context);
    command.setCallbacks(null, null);
    command.quality=selectionMode;
    factory.enqueue(command);
  }
  public static void setLevelOfDetail(int level) {
    CommandFactory factory = CommandFactory.instance;

    SetLevelOfDetailCommand command = new SetLevelOfDetailCommand(factory.context);
    command.level=level;
    command.setCallbacks(null, null);
    factory.enqueue(command);
  }
  /**
   * setOpacity writes alpha into a SetSceneScaleCommand's scale, and setScale writes highlight
   * into a SetSceneIntensityCommand's intensity. Neither checks a range.
   */
  public static void setOpacity(ErrorCallback onFailure, float alpha) {
    CommandFactory factory = CommandFactory.instance;

    SetSceneScaleCommand command = new SetSceneScaleCommand(factory.context);
    command.scale=alpha;
    command.setCallbacks(null, onFailure);
    factory.enqueue(command);
  }
  public static void setScale(ErrorCallback onFailure, float highlight) {
    CommandFactory factory = CommandFactory.instance;

    SetSceneIntensityCommand command = new SetSceneIntensityCommand(factory.context);
    command.intensity=highlight;
    command.setCallbacks(null, onFailure);
    factory.enqueue(command);
  }
  /**
   * maxLayerCount becomes the index of a SetViewerIndexCommand.
   */
  public static void setTextureQuality(ErrorCallback onFailure,
                                       int maxLayerCount) {
    CommandFactory factory = CommandFactory.instance;

    SetViewerIndexCommand command = new SetViewerIndexCommand(factory.context);
    command.index=maxLayerCount;
    command.setCallbacks(null, onFailure);
    factory.enqueue(command);
  }
  /**
   * The boolean is sent as multiSelect on a MultiSelectionCommand.
   */
  public static void setTransparency(ErrorCallback onFailure,
                                     boolean type) {
    CommandFactory factory = CommandFactory.instance;

    MultiSelectionCommand command = new MultiSelectionCommand(factory.context);
    command.multiSelect=type;
    command.setCallbacks(null, onFailure);
    factory.enqueue(command);
  }
  /**
   * multi becomes the visible field of a MultiFurnitureCommand.
   */
  @GwtIncompatible public static void setHighlight(ErrorCallback onFailure,
                                  boolean multi) {
    CommandFactory factory = CommandFactory.instance;

    MultiFurnitureCommand command = new MultiFurnitureCommand(factory.context);
    command.visible=multi;
    command.setCallbacks(null, onFailure);
    factory.enqueue(command);
  }
  /**
   * setOutline, setLabels, setGlow and setOcclusion each queue a one-flag command with only an
   * error callback. setLabels writes its flag to disabled2, and setOcclusion writes its flag to
   * flag.
   */
  public static void setOutline(ErrorCallback onFailure, final boolean visible)
  {
    CommandFactory FACTORY = CommandFactory.instance;

    DisplaySceneScaleCommand command = new DisplaySceneScaleCommand(FACTORY.context);
    command.enabled = visible;
    command.setCallbacks(null, onFailure);
    FACTORY.enqueue(command);
  }
  public static void setLabels(ErrorCallback onFailure, final boolean disabled)
  {
    CommandFactory FACTORY = CommandFactory.instance;

    DisablePOIMobilityCommand command = new DisablePOIMobilityCommand(FACTORY.context);
    command.disabled2 = disabled;
    command.setCallbacks(null, onFailure);
    FACTORY.enqueue(command);
  }
  public static void setGlow(ErrorCallback onFailure, final boolean visible)
  {
    CommandFactory FACTORY = CommandFactory.instance;

    EnableFurnitureAdjustementCommand command = new EnableFurnitureAdjustementCommand(FACTORY.context);
    command.enabled = visible;
    command.setCallbacks(null, onFailure);
    FACTORY.enqueue(command);
  }

  public static void setOcclusion(ErrorCallback onFailure, final boolean isOccluded)
  {
    CommandFactory FACTORY = CommandFactory.instance;

    SetFlagCommand command = new SetFlagCommand(FACTORY.context);
    command.flag = isOccluded;
    command.setCallbacks(null, onFailure);
    FACTORY.enqueue(command);
  }

  /**
   * A null link anywhere from CommandFactory.instance to shaderFactory makes the read throw, and
   * that is turned into a null return, so callers must handle null before the engine is set up.
   * observeHulls behaves the same.
   */
  public static ObservableValue<PixelPoint> observeProgress() {
    try {
      return CommandFactory.instance.context.shaderFactory.tapPoints;
    } catch (NullPointerException e) {
      return null;
    }
  }
  public static ObservableValue<List<Vector2>> observeHulls() {
    try {
      return CommandFactory.instance.context.shaderFactory.pathPoints;
    } catch (NullPointerException e) {
      return null;
    }
  }
  /**
   * Catches any Exception from ErrorReporter.instance() or the field read, not only null pointers,
   * and returns null in that case.
   */
  public static ObservableValue<Exception> observeErrors() {
    try {
      return ErrorReporter.instance().errors;
    } catch (Exception e) {
      return null;
    }
  }
  /**
   * Reads renderState.mode immediately, outside any catch. In viewer mode four commands are queued
   * in order: a backup of the camera, a reset with animation off, the screenshot carrying the
   * error callback and request channel, and a restore whose delayFrames is set to 1. Other modes
   * go straight to the factory's screenshot helper.
   */
  @GwtIncompatible public static void setRenderListeners(ErrorCallback onError,
                                                         ScreenshotTarget requestChannel) {
    final CommandFactory factory = CommandFactory.instance;

    // in viewer mode the screenshot is queued between a camera backup and its restore
    if (factory.context.renderState.mode == RenderState.RenderMode.RENDER_MODE_VIEWER) {
      BackupCameraCommand backup = new BackupCameraCommand(factory.context);
      ResetCameraCommand reset = new ResetCameraCommand(factory.context);
      reset.animate = false;
      ScreenshotCommand screenshot = new ScreenshotCommand(factory.context);
      screenshot.setCallbacks(null, onError);
      screenshot.screenshotRequest = requestChannel;
      Command restore = new RestoreCameraCommand(factory.context);
      restore.delayFrames = 1;

      factory.enqueue(backup);
      factory.enqueue(reset);
      factory.enqueue(screenshot);
      factory.enqueue(restore);
    } else {
      factory.createScreenshot(onError, requestChannel);
    }
  }
  /** Observes history identifiers. */
  public static ObservableValue<LongArray> observeIds() {
    // An unset factory, context, scene or history throws inside the try, which leaves Ids null, so
    // null is returned.
    History<LongArray> Ids = null;
    try
    {
      Ids = CommandFactory.instance.context.scene.history.selectionHistory;
    } catch (NullPointerException ignore) {
    }
    return Ids;
  }
  /**
   * This read is not wrapped in a try, so a missing factory, context, scene or itemCache throws
   * NullPointerException to the caller; observeMeshStats behaves the same.
   */
  public static ObservableValue<OverlayTracker.Label2> observeMeshInfo()
  {
    return CommandFactory.instance.context.scene.itemCache.labels;
  }
  public static ObservableValue<ModelScene.ModelSnapshot> observeModelStates()
  {
    History<ModelScene.ModelSnapshot> modelStates = null;
    try
    {
      modelStates = CommandFactory.instance.context.scene.snapshots;
    } catch (NullPointerException ignore)
    {
    }
    return modelStates;
  }
  public static ObservableValue<OverlayTracker.Tooltip> observeMeshStats()
  {
    return CommandFactory.instance.context.scene.itemCache.tooltips;
  }

  public static ObservableValue<Boolean> observeFlag()
  {
    Observable<Boolean> cacheFlag = null;
    try {
      cacheFlag = CommandFactory.instance.context.scene.pool.completion;
    } catch (NullPointerException ignore) {
    }
    return cacheFlag;
  }

  public static ObservableValue<TouchEvent> observeSelection()
  {
    Observable<TouchEvent> selectionTarget = null;
    try {
      selectionTarget = CommandFactory.instance.context.touchState.event;
    } catch (NullPointerException ignore) {
    }
    return selectionTarget;
  }
  /**
   * The History is used without type arguments, so the region-array element type is asserted only
   * by the return type.
   */
  public static ObservableValue<MeshGroup.Region[]> observeColors()
  {
    History colors = null;
    try {
      colors = CommandFactory.instance.context.touchState.meshes;
    } catch (NullPointerException ignore) {
    }
    return colors;
  }

  /**
   * Returns the context's interfaceListeners as the scene-state observable, or null when the chain
   * is not built.
   */
  public static ObservableValue<SceneObserver> observeSceneState()
  {
    Observable<SceneObserver> sceneCamera = null;
    try
    {
      sceneCamera = CommandFactory.instance.context.interfaceListeners;
    } catch (NullPointerException ignore) {
    }
    return sceneCamera;
  }

  /**
   * observeCameraFlag and observeRenderFlag read two separate History fields, cameraStale and
   * renderFlag, of the same cameraFlags object.
   */
  public static ObservableValue<Boolean> observeCameraFlag() {
    History<Boolean> cameraStaleFlag = null;
    try {
      cameraStaleFlag = CommandFactory.instance.context.cameraFlags.cameraStale;
    } catch (NullPointerException ignore) {
    }
    return cameraStaleFlag;
  }
  public static ObservableValue<Boolean> observeRenderFlag()
  {
    History<Boolean> renderFlag = null;
    try
    {
      renderFlag = CommandFactory.instance.context.cameraFlags.renderFlag;
    } catch (NullPointerException ignore)
    {
    }
    return renderFlag;
  }
  /**
   * The mask observable comes from the context's gestureBuilder, not from the scene.
   */
  public static ObservableValue<Pixmap> observePixmap() {
    Observable<Pixmap> sceneBuffer = null;
    try {
      sceneBuffer = CommandFactory.instance.context.gestureBuilder.mask;
    } catch (NullPointerException ignore) {
    }
    return sceneBuffer;
  }
  /**
   * Returns context.layers, typed as a SceneObserver observable like observeSceneState, or null
   * when the chain is incomplete.
   */
  public static ObservableValue<SceneObserver> observeLayers() {
    Observable<SceneObserver> selectionTarget = null;
    try {
      selectionTarget = CommandFactory.instance.context.layers;
    } catch (NullPointerException ignore) {
    }
    return selectionTarget;
  }

}
