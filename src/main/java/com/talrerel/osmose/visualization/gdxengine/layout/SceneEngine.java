/*
 * Runs one furniture scene: it builds the model scene, the camera and touch controllers and the
 * selection toolbars, then reacts every frame and on each render-mode change. The constructor
 * wires the scene, its history, the touch controller and the camera input together. loadAssets
 * must run next: it creates the input processors and toolbars and registers them, in priority
 * order, with the shared InputMultiplexer. After that, update and render run each frame, and
 * selectModel and toggleModel show dimension labels, layers and camera flights for one item, or
 * for all items when the id is -1. Several flags are static, so every engine instance shares them:
 * render flags, AR mode, wall and dimension visibility, and the queried float buffer.
 */
package com.talrerel.osmose.visualization.gdxengine.layout;

import com.talrerel.osmose.ar.core.tracking.ArState;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.talrerel.osmose.visualization.gdxengine.toolbar.NudgeToolbar;
import com.talrerel.osmose.visualization.gdxengine.toolbar.NudgeToolbarIcons;
import com.talrerel.osmose.visualization.gdxengine.toolbar.SelectionToolbar;
import com.talrerel.osmose.visualization.gdxengine.toolbar.ValueLabel;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Timer;
import com.talrerel.common.observable.Observable;
import com.talrerel.common.observable.History;
import com.talrerel.osmose.visualization.gdxengine.core.FurnitureListener;
import com.talrerel.osmose.visualization.gdxengine.util.PhysicsMode;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;
import com.talrerel.osmose.visualization.gdxengine.picking.mesh.MeshGroup;
import com.talrerel.osmose.visualization.gdxengine.picking.touch.TouchEvent;
import com.talrerel.osmose.ar.session.ArData;
import com.talrerel.osmose.ar.session.ArSession;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraController2;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraMath;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraMotion;
import com.talrerel.osmose.visualization.gdxengine.camera.EngineContext;
import com.talrerel.osmose.visualization.gdxengine.furniture.ArTracker;
import com.talrerel.osmose.visualization.gdxengine.furniture.DimensionLabel;
import com.talrerel.osmose.visualization.gdxengine.furniture.DimensionMeasure;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ComponentItems;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.furniture.scenery.CupboardNiche;

import com.talrerel.osmose.visualization.gdxengine.input.gesture.GestureBuilder;
import com.talrerel.osmose.visualization.gdxengine.pagetouch.WhitePageView;
import com.talrerel.osmose.visualization.gdxengine.input.TouchInputController;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.interfaces.SceneObserver;
import com.talrerel.osmose.visualization.gdxengine.input2.AngleRotator;
import com.talrerel.osmose.visualization.gdxengine.input2.FreeMover;
import com.talrerel.osmose.visualization.gdxengine.input2.SnapMover;
import com.talrerel.osmose.visualization.gdxengine.background.CaptureHandler;
import com.talrerel.osmose.visualization.gdxengine.background.OverlayItem;
import com.talrerel.osmose.visualization.gdxengine.shapes.HudLayer;
import com.talrerel.osmose.visualization.gdxengine.shaders.FilterShader;
import com.talrerel.osmose.visualization.gdxengine.shaders.MaskRenderer;
import com.talrerel.osmose.visualization.gdxengine.core.EngineListener;
import com.talrerel.osmose.visualization.gdxengine.environment.CameraRig;
import com.talrerel.osmose.visualization.gdxengine.ui.UiInput;
import com.talrerel.osmose.visualization.gdxengine.util.AnglePath;
import com.talrerel.osmose.visualization.gdxengine.util.ArrayUtils;
import com.talrerel.osmose.visualization.gdxengine.util.GestureProcessor;
import com.talrerel.osmose.visualization.gdxengine.support.LabelRenderer;
import com.talrerel.osmose.visualization.gdxengine.support.ModelLoader;
import com.talrerel.osmose.visualization.gdxengine.util.TouchInputProcessor;

import java.math.BigDecimal;
import java.nio.FloatBuffer;
import java.util.Collections;

/**
 * The constructor does not assign viewState or arController, so callers set them afterwards.
 * viewState must be non-null before update runs with items in the scene, and before selectModel,
 * toggleModel or updateArState is called, because all of them dereference it.
 */
public final class SceneEngine extends AssetDisposer implements Disposable, RenderModeListener, ViewListener {
    /**
     * Static physics mode shared by every engine; each new engine overwrites it, and the support
     * and elevation checks compare it with PhysicsMode.NONE.
     */
    private static int renderFlags;

    /**
     * Whether touch editing stays on in viewer mode; setViewerEnabled, loadAssets,
     * updateRenderMode and onModeChanged all read it.
     */
    private boolean viewerEnabled;
    private final InputMultiplexer inputs;
    /**
     * Created in loadAssets and null before then; PointerUpdateTask and dispose use it.
     */
    private TouchInputProcessor touchProcessor;

    /**
     * Static buffer that each new engine replaces; it receives the GL query made in the
     * constructor.
     */
    private static FloatBuffer floatBuffer;

    public static int renderModeOverride = CameraController2.Mode.PAN;
    /**
     * Restored onto the viewer camera's follow timeout each time the mode changes to viewer.
     */
    public float savedZoom;
    /**
     * Copied into the viewer camera follower's alignment each time the mode changes to viewer.
     */
    public int cameraAlignment;

    public final EngineContext viewer;
    public final GestureBuilder gestureBuilder;
    public final WhitePageView shaderFactory;
    public final RenderState renderState;
    private final MaskRenderer maskRenderer;
    /**
     * Receives every dispatchEvent message in the order the constructor added them: layout, scene,
     * history, camera input.
     */
    public final Array<SelectionListener> processors;

    public final int sceneIndex;
    /**
     * Assigned from outside; update handles AR states only while this is non-null, and dispose
     * releases it.
     */
    public ArTracker arController;
    /**
     * Assigned from outside; its idle flag decides whether layer changes apply at once or wait in
     * a queue.
     */
    public NodeLayoutController viewState;
    public final Array<OverlayItem> overlays;

    public CameraController2 cameraInput;
    public TouchInputController touchController;
    /**
     * Not final because dispose sets it to null; update and the selection methods must not run
     * after dispose.
     */
    public ModelScene scene;
    public final ItemLayout renderContext;
    private final CameraController context;
    public final ModelLoader renderLoader;

    private UiInput uiInput;
    /**
     * Cleared by releaseOverlay.
     */
    public boolean needsRefresh;
    public final CameraRig cameraRig;
    public final ArSession arSource;
    /**
     * Written by ArStateObserver and ArStartCallback; update compares it with lastArState to
     * detect a change.
     */
    public ArState arState;
    /** Skin of the selection toolbars. */
    public static final String TOOLBAR_SKIN = "3d/toolbar/toolbar.json";
    /** Stage of the selection toolbars, made with the input in loadAssets. */
    public Stage toolStage;
    /** Skin of the selection toolbars, released with the engine. */
    private Skin toolSkin;
    /** The surface the selection toolbar keeps itself within. */
    private final Rectangle toolBounds = new Rectangle();
    /** Told when a furniture is unloaded; the scene itself takes it out first. */
    public final Array<FurnitureListener> furnitureListeners = new Array<>();
    /** Components updated after the scene each frame. */
    private final Array<ViewListener> updateListeners = new Array<>();
    /** Camera speed mode (CameraController2.Mode) given by the level of detail. */
    public static int defaultRenderMode = CameraController2.Mode.ROTATE;

    /**
     * Exists only when the launch flags have the bit with value 2 set; see loadAssets.
     */
    public GestureProcessor gestureListener;
    public boolean interactive;

    public Observable<SceneObserver> interfaceListeners;
    /** The renderer that shows a capture's photo behind the scene. */
    public CaptureHandler captureHandler;

    /** What the touch picked (event) and the coloured mesh regions under it. */
    public static final class TouchState {
        public final Observable<TouchEvent> event = new Observable<>();
        public final History<MeshGroup.Region[]> meshes = new History<>();
    }

    public final TouchState touchState = new TouchState();

    /**
     * Whether the labels of the points of interest (cameraStale) and the highlight of the points
     * of information (renderFlag) are on, as the engine last applied them.
     */
    public static final class CameraFlags {
        public final History<Boolean> cameraStale = new History<>(false);
        public final History<Boolean> renderFlag = new History<>(false);
    }

    public final CameraFlags cameraFlags = new CameraFlags();
    /** Camera poses of the selected layers. */
    public final Observable<SceneObserver> layers = new Observable<>();
    public FilterShader overlayRenderer;

    /**
     * Last AR state whose indicator and animation switch has already run; null makes the next
     * non-null arState run the switch.
     */
    private ArState lastArState;

    /**
     * Wiring order matters: the scene has to exist before the listeners, the touch controller and
     * the processors list that refer to it. The GL query also needs the GL context current on the
     * calling thread.
     */
    public SceneEngine(
            CameraController cameraController,
            InputMultiplexer inputs,
            EngineContext engineClient,
            ArSession arSource,
            RenderState renderState,
            LabelRenderer.LabelConfig labelConfig,
            int sceneIndex,
            ModelLoader loader,
            GestureBuilder gestureBuilder,
            WhitePageView whitePageView,
            CameraRig cameraRig,
            MaskRenderer maskRenderer,
            boolean viewerEnabled,
            int renderFlags) {
        // Kept so that loadAssets can build the label renderer; when it is null, no labels are
        // made.
        menuConfig = labelConfig;
        context = cameraController;
        this.arSource = arSource;
        if (arSource != null) {
            // From now on the session pushes each tracking state through this observer into
            // arState.
            arSource.stateObserver = new ArStateObserver(this);
        }
        this.renderState = renderState;
        this.viewer = engineClient;
        this.sceneIndex = sceneIndex;
        this.viewerEnabled = viewerEnabled;
        // Static, so this overwrites the physics mode of every engine already running.
        SceneEngine.renderFlags = renderFlags;
        this.inputs = inputs;

        scene = new ModelScene(engineClient);
        // Registered first, so any listener added later sees the item already taken out of the
        // scene and hidden.
        furnitureListeners.add(item -> {
            scene.onRelease(item);
            item.hide();
        });
        // Moving items recomputes the combined bounds used for whole-scene measuring; resetting an
        // item resets the viewer camera with its argument set to true.
        scene.listener = new ModelScene.SceneListener() {
            @Override
            public void onPositionsChanged() {
                scene.updateCombinedBounds();
            }

            @Override
            public void onItemReset() {
                viewer.resetCamera(true);
            }
        };
        // The camera input starts in ROTATE mode. viewState is still unassigned at this point, so
        // the controller receives whatever the field holds now.
        cameraInput = new CameraController2(context.perspectiveCamera,
                new com.talrerel.osmose.visualization.gdxengine.camera.CameraController(context.perspectiveCamera, scene),
                viewState, CameraController2.Mode.ROTATE);
        viewer.setCameraInput(cameraInput);

        renderLoader = loader;
        overlays = new Array<>();
        touchController = new TouchInputController(scene, cameraController);
        // Must come before the next line, which writes the model through viewHost: the history's
        // view host is the touch controller, and its model becomes the history's selection.
        scene.history.viewHost = touchController;
        scene.history.viewHost.model = scene.history.selection;
        scene.history.projection = engineClient;
        scene.itemCache.cameraController = cameraController;
        this.gestureBuilder = gestureBuilder;
        this.shaderFactory = whitePageView;
        this.maskRenderer = maskRenderer;
        uiInput = new UiInput(cameraController);
        this.cameraRig = cameraRig;
        // The camera rig takes its input through the same UiInput that loadAssets later adds to
        // the multiplexer.
        cameraRig.input = uiInput;

        // On WebGL the query is skipped, so the buffer holds no queried value there.
        floatBuffer = BufferUtils.newFloatBuffer(64);
        if (Gdx.app.getType() != Application.ApplicationType.WebGL) {
            // 0x84FF: maximum texture anisotropy
            Gdx.gl20.glGetFloatv(34047, floatBuffer);
        }
        renderContext = new ItemLayout();
        processors = new Array<>();
        // This order is the order dispatchEvent delivers in, so the layout sees each message
        // before the scene, the history and the camera.
        processors.add(this.renderContext);
        processors.add(this.scene);
        processors.add(this.scene.history);
        processors.add(this.cameraInput);
        // The scene places items through the same ItemLayout that heads the processors list.
        this.scene.placer = this.renderContext;
    }

    /** Draws the selection toolbars over the scene. */
    @Override
    public final void render() {
        if (toolStage != null) {
            toolStage.act(Gdx.graphics.getDeltaTime());
            toolStage.draw();
        }
    }

    /**
     * Listeners run every update, in the order added, after the asset updates; a listener added
     * twice runs twice.
     */
    public final void addUpdateListener(final ViewListener listener) {
        updateListeners.add(listener);
    }

    /** Dragged items look for a support under them while physics is on. */
    public static boolean isSupportEnabled() {
        return renderFlags != PhysicsMode.NONE;
    }

    /** Items found over a support are raised onto it while physics is on. */
    public static boolean isElevationEnabled() {
        return renderFlags != PhysicsMode.NONE;
    }

    /** Posted on the AR session's queue when AR starts: the engine begins searching for the page. */
    public static final class ArStartCallback implements Runnable {
        private final SceneEngine engine;

        public ArStartCallback(final SceneEngine engine) {
            this.engine = engine;
        }

        @Override
        public void run() {
            // Setting INITIALIZING lets the next update, when lastArState differs, show the
            // indicator and start all animations.
            engine.arState = ArState.AR_INITIALIZING;
            // Static, so AR mode switches on for every engine; nothing in this class sets it back
            // to false.
            setArMode(true);
        }
    }

    /**
     * Null until the first engine has been constructed.
     */
    public static FloatBuffer getFloatBuffer() {
        return floatBuffer;
    }

    public static int getRenderFlags() {
        return renderFlags;
    }

    /**
     * Overrides the value the constructor stored, for all engines.
     */
    public static void setRenderFlags(int flags) {
        renderFlags = flags;
    }

    /**
     * Static flags shared by every engine; dispose does not reset them.
     */
    private static boolean wallVisible, dimensionsVisible, arMode;

    public static void setArMode(boolean state) {
        arMode = state;
    }

    public static boolean isArMode() {
        return arMode;
    }

    /**
     * Touch and history are turned off only when viewing is disabled and the current mode is
     * viewer. In any other mode, RENDER_MODE_EDITOR for example, the else branch resets touch and
     * enables history even when enabled is false.
     */
    public final void setViewerEnabled(boolean enabled) {
        viewerEnabled = enabled;
        if (!viewerEnabled && renderState.mode == RenderState.RenderMode.RENDER_MODE_VIEWER) {
            touchController.disable();
            scene.history.setEnabled(false);
        } else {
            touchController.reset();
            scene.history.setEnabled(true);
        }
    }

    @Override
    public final void loadAssets() {
        // Blocks until the primary assets are loaded, so the processors built below can use them.
        primaryAssets.finishLoading();

        // The inner PointerUpdateTask, bound to this engine, is handed over here; when it runs it
        // feeds the current pointer position back into this processor.
        touchProcessor =
                new TouchInputProcessor(context.perspectiveCamera, new PointerUpdateTask());
        touchProcessor.addListener(scene.positioner);
        touchProcessor.addListener(scene.itemCache);
        touchProcessor.addListener(scene.history);
        touchProcessor.addListener(scene.pool);

        // The gesture processor is created when the bit with value 2 is set, and added to the
        // input only when the bits with values 2 and 4 are both set. For example, flags 2 create
        // it without adding it, and flags 6 add it.
        if ((EngineListener.LAUNCH_FLAGS & 2) == 2) {
            gestureListener = new GestureProcessor(arSource);
            if ((EngineListener.LAUNCH_FLAGS & 6) == 6) {
                inputs.addProcessor(gestureListener);
            }
        }
        if (menuConfig != null) {
            labelRenderer = new LabelRenderer(menuConfig);
        }

        FreeMover freeMover = new FreeMover(scene, context.perspectiveCamera);
        AngleRotator angleRotator = new AngleRotator(scene, context.perspectiveCamera);
        SnapMover snapMover = new SnapMover(scene, context.perspectiveCamera);

        // Each touch-controller slot gets its own manipulator, and each one shares the scene and
        // the perspective camera.
        touchController.panner = freeMover;
        touchController.viewer = angleRotator;
        touchController.orbiter = snapMover;

        // The selection's toolbars: the tool panel (cursor), the nudge buttons (indicator) and the
        // value they show, drawn and clicked through the tool stage ahead of the scene's input.
        final Skin skin = new Skin(Gdx.files.internal(TOOLBAR_SKIN));
        toolSkin = skin;
        // The nudge icons are queued and then loaded with the blocking finishLoading, because
        // NudgeToolbar below takes them from primaryAssets.
        for (final String icon : new String[] {NudgeToolbarIcons.INCREASE, NudgeToolbarIcons.INCREASE_PAN,
                NudgeToolbarIcons.DECREASE, NudgeToolbarIcons.DECREASE_PAN, NudgeToolbarIcons.INCREASE_STEP,
                NudgeToolbarIcons.DECREASE_STEP}) {
            primaryAssets.load(icon, Texture.class);
        }
        primaryAssets.finishLoading();
        final ValueLabel valueLabel = new ValueLabel(skin);
        // The nudge's value shows over the buttons (it fills the stage): it takes no touch of theirs.
        valueLabel.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
        // Rectangle.set returns the same rectangle, so the toolbar holds toolBounds itself, and
        // resize later changes its size in place.
        final SelectionToolbar selectionToolbar = new SelectionToolbar(skin, touchController,
                toolBounds.set(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));
        touchController.cursor = selectionToolbar;
        touchController.indicator = new NudgeToolbar(primaryAssets, skin, touchController, selectionToolbar, valueLabel);
        touchController.model = scene.selection;
        // A ScreenViewport maps one stage unit to one pixel, matching the pixel bounds given to
        // the toolbar.
        toolStage = new Stage(new ScreenViewport());
        // Actors are drawn in the order added, so the value label, added last, draws over both
        // toolbars.
        toolStage.addActor(selectionToolbar);
        toolStage.addActor(touchController.indicator);
        toolStage.addActor(valueLabel);
        // The stage is added before the touch controller, so a touch on a toolbar button is
        // consumed before it reaches the scene's controllers.
        inputs.addProcessor(toolStage);

        // Same rule as setViewerEnabled, applied once the toolbars exist.
        if (!viewerEnabled && renderState.mode == RenderState.RenderMode.RENDER_MODE_VIEWER) {
            touchController.disable();
            scene.history.setEnabled(false);
        } else {
            touchController.reset();
            scene.history.setEnabled(true);
        }
        // Set after the controller's enabled state has been chosen, so pointer updates go to the
        // configured controller.
        touchProcessor.controller = touchController;

        // When the debug overlay is on, it gets input ahead of the touch controller.
        if (EngineListener.debugOverlay) {
            inputs.addProcessor(viewState.debug);
        }
        inputs.addProcessor(touchController);
        inputs.addProcessor(uiInput);
        inputs.addProcessor(touchProcessor);
    }

    @Override
    public final void update() {
        final ContextStore contextStore = ContextStore.getInstance();
        for (final ComponentItems item : contextStore.getItems()) {
            item.attach(contextStore.context);
        }
        for (final ComponentItems pool : contextStore.getPools()) {
            pool.attach(contextStore.context);
        }

        primaryAssets.update();
        secondaryAssets.update();
        for (final ViewListener listener : updateListeners) {
            listener.update();
        }

        // With no state or no controller, the AR switch is skipped and the current group is
        // refreshed every frame instead, as long as the scene has items.
        if (arState != null && arController != null) {
            // Equivalent to arState != lastArState. The switch runs once per AR state change,
            // and again after lastArState is reset to null on leaving AR.
            if ((lastArState != null && arState != lastArState)
                    || lastArState == null) {
                // INITIALIZING shows the indicator and starts all animations, SEARCHING hides the
                // indicator and starts them, and FOLLOWING hides the indicator and stops them; any
                // other state is only recorded. For example, the frames INITIALIZING,
                // INITIALIZING, SEARCHING run the switch twice: on the first frame and on the
                // change.
                switch (arState) {
                    case AR_INITIALIZING:
                        arController.showIndicator();
                        scene.startAll();
                        break;
                    case AR_SEARCHING:
                        arController.hideIndicator();
                        scene.startAll();
                        break;
                    case AR_FOLLOWING:
                        arController.hideIndicator();
                        scene.stopAll();
                        break;
                    default:
                        break;
                }
                // Recording the state keeps the switch from running again until the state changes.
                lastArState = arState;
                // Every handled state change also drops the current hover while something is
                // selected.
                if (scene.history.selection.isNotEmpty()) {
                    scene.history.processHover(null);
                }
            }
        } else if (scene.items.size > 0) {
            // Requires viewState whenever the scene has items, even outside AR.
            if (viewState.currentGroup != null) {
                viewState.currentGroup.refresh();
            }
        }

        // Runs only in AR mode with at least one item; updateArState also refreshes every item's
        // transform.
        if (renderState.mode == RenderState.RenderMode.RENDER_MODE_AR && scene.items.size > 0) {
            updateArState();
        }

        // Runs every frame; it throws for a render mode it does not list, but only when the scene
        // holds a cupboard niche.
        setCupboardNicheVisibility2(renderState.mode);
    }

    /**
     * After dispose the processors list is empty, so messages reach no one.
     */
    public final void dispatchEvent(SceneNode sender, String eventId, long data) {
        for (SelectionListener listener : processors) {
            listener.onMessage(sender, eventId, data);
        }
    }

    //  DISPOSE
    // =========================================================================
    @Override
    public final void dispose() {
        if (scene != null) {
            scene.dispose();
        }
        if (cameraInput != null) {
            cameraInput.dispose();
        }
        if (touchController != null) {
            touchController.dispose();
        }
        if (uiInput != null) {
            uiInput.dispose();
        }
        // Nulling the stage makes render a no-op and keeps a second dispose from freeing it again;
        // the skin below is handled the same way.
        if (toolStage != null) {
            toolStage.dispose();
            toolStage = null;
        }
        if (toolSkin != null) {
            toolSkin.dispose();
            toolSkin = null;
        }
        // Clearing these fields leaves the view state holding no link to the disposed scene, model
        // or tweens.
        if (viewState != null) {
            viewState.currentGroup = null;
            viewState.view = null;
            viewState.model = null;
            viewState.scene = null;
            viewState.tweens = null;
        }
        scene = null;
        cameraInput = null;
        touchController = null;
        uiInput = null;
        viewState = null;
        overlays.clear();
        processors.clear();

        if (touchProcessor != null) {
            touchProcessor.dispose();
        }
        if (gestureListener != null) {
            gestureListener.release();
        }
        if (arController != null) {
            arController.release();
            arController = null;
        }
        releaseOverlay();
        // Items and pools are released before the store's lists are cleared and the singleton is
        // set to null.
        for (ComponentItems item : ContextStore.getInstance().getItems()) {
            item.release();
        }
        for (ComponentItems pool : ContextStore.getInstance().getPools()) {
            pool.release();
        }
        ContextStore.getInstance().items.clear();
        ContextStore.getInstance().pools.clear();
        ContextStore.instance = null;
        // Only a request to the JVM; collection is not guaranteed.
        System.gc();
    }

    //  HANDLE WINDOW RESIZE ROUTINE
    // =========================================================================
    @Override
    public final void resize(int w, int h) {
        if (overlayRenderer != null) {
            FilterShader renderer = overlayRenderer;
            // The orthographic projection puts the origin at the bottom-left in pixels, so the
            // quad filled to w by h covers the whole surface.
            renderer.batch.getProjectionMatrix().setToOrtho2D(0.0F, 0.0F, w, h);
            MaskRenderer.fillQuad(renderer.mesh, w, h);
        }
        if (labelRenderer != null) {
            LabelRenderer renderer = labelRenderer;
            if (renderer.hud.elements.size > 0) {
                // keep the first HUD element anchored to the right edge
                HudLayer.Element element = renderer.hud.elements.first();
                // The element is (size - 5) pixels high, scaled to its texture's aspect ratio, and
                // kept 5 px from the right edge. For example, size 45, a 200x100 texture and w
                // 1080 give a width of 40*200/100 = 80 and x = 1080 - 80 - 5 = 995.
                element.x = w - (renderer.config.size - 5) * element.texture.getWidth()
                        / element.texture.getHeight() - 5;
            }
        }
        ArrayUtils.setScreenSize(w, h);
        // The toolbars are placed in the surface's pixels, so their stage and bounds follow its size.
        toolBounds.setSize(w, h);
        if (toolStage != null) {
            // Passing true centers the camera, so stage coordinates start at the bottom-left
            // pixel, as the toolbar bounds do.
            toolStage.getViewport().update(w, h, true);
        }
    }

    /**
     * Pause, resume, show and hide need no work in this engine.
     */
    @Override
    public final void onPause() {
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onShow() {
    }

    @Override
    public final void onHide() {
    }

    /**
     * modelId -1 with selected true measures the whole scene as one box, with a floor label and,
     * if any item is wall-mounted, a wall label, and locks the history. A real id with selected
     * true shows that item's front layer and measures it, while hiding the other items. modelId -1
     * with selected false hides every layer, clears the measurement and unlocks the history. A
     * real id with selected false changes no item and only updates the touch state.
     */
    public final void selectModel(long modelId, boolean selected) {
        // In AR, or when the viewer camera is focused, running tweens on the current group are
        // stopped and the view is marked idle, so the layer changes below apply at once instead of
        // being queued.
        if (renderState.mode == RenderState.RenderMode.RENDER_MODE_AR
                || (viewer != null && viewer.viewerCamera != null && viewer.viewerCamera.focused)) {
            viewState.tweens.killTarget(viewState.currentGroup, 4);
            viewState.idle = true;
        }
        if (modelId == -1 && selected) {
            if (scene.constraints == null) {
                scene.createConstraints();
            }
            // One wall-oriented item is enough to add the wall label below.
            boolean fixedConstraints = false;
            for (Furniture2 f : scene.items) {
                if (f.orientation == Model3D.Orientation.wall) {
                    fixedConstraints = true;
                    break;
                }
            }
            DimensionMeasure constraints = scene.constraints;
            BoundingBox box = scene.getBoundingBox();
            // A copy is used, so extending the measurement box leaves the scene's bounds
            // untouched.
            constraints.bounds = new BoundingBox(box);
            // ext(0,0,0) grows the box to contain the origin, which brings min.y down to the
            // floor. It also stretches x and z to 0 if the box does not reach it. For example, min
            // (10,10,10) and max (50,40,60) become min (0,0,0).
            if (constraints.bounds.min.y != 0) {
                constraints.bounds.ext(0, 0, 0);
            }

            Vector3 center = new Vector3();
            constraints.bounds.getCenter(center);

            // Any earlier floor label is removed first, so only one is ever attached.
            if (constraints.floorLabel != null) {
                constraints.removeLabel(constraints.floorLabel);
                constraints.floorLabel = null;
            }

            // The floor label lies at the center of the box's bottom face, faces along Y, and
            // spans width by depth.
            constraints.floorLabel =
                    new DimensionLabel(
                            Vector3.Y,
                            center
                                    .cpy()
                                    .add(0, -constraints.bounds.getHeight() / 2, 0),
                            constraints.bounds.getWidth(),
                            constraints.bounds.getDepth(),
                            constraints.labelStyle,
                            "Floor Dimension");
            constraints.floorLabel.build();
            constraints.addLabel(constraints.floorLabel);

            if (fixedConstraints) {
                // Adds the box center projected onto y = 0 to the box before the wall label is
                // placed.
                constraints.bounds.ext(constraints.bounds.getCenter(new Vector3())
                        .scl(1, 0, 1));

                constraints.bounds.getCenter(center);

                if (constraints.wallLabel != null) {
                    constraints.removeLabel(constraints.wallLabel);
                    constraints.wallLabel = null;
                }
                // The wall label lies at the center of the box's back face (minimum z), faces
                // along Z, and spans width by height.
                constraints.wallLabel =
                        new DimensionLabel(
                                Vector3.Z,
                                center.cpy()
                                        .add(
                                                0,
                                                0,
                                                -constraints.bounds.getDepth() / 2),
                                constraints.bounds.getWidth(),
                                constraints.bounds.getHeight(),
                                constraints.labelStyle,
                                "Wall Dimension");
                constraints.wallLabel.build();
                constraints.addLabel(constraints.wallLabel);
            }

            // A null target marks a whole-scene measurement; the per-item branch sets a target and
            // clears the bounds.
            constraints.target = null;
            constraints.mode = DimensionMeasure.Mode.MEASURE;
            constraints.display.mode = DimensionMeasure.Mode.MEASURE;

            constraints.bounds.getDimensions(constraints.dimensions);
            // Each size is multiplied by 0.1, rounded half-up to one decimal, and printed without
            // trailing zeros. For example, 1234 gives "123.4" and 1200 gives "120". A NaN or
            // infinite dimension makes the BigDecimal constructor throw, and this branch does not
            // check for it.
            constraints.widthText =
                    new BigDecimal(constraints.dimensions.x * 0.1f)
                            .setScale(1, BigDecimal.ROUND_HALF_UP)
                            .stripTrailingZeros()
                            .toPlainString();
            constraints.heightText =
                    new BigDecimal(constraints.dimensions.y * 0.1f)
                            .setScale(1, BigDecimal.ROUND_HALF_UP)
                            .stripTrailingZeros()
                            .toPlainString();
            constraints.depthText =
                    new BigDecimal(constraints.dimensions.z * 0.1f)
                            .setScale(1, BigDecimal.ROUND_HALF_UP)
                            .stripTrailingZeros()
                            .toPlainString();
            constraints.refresh();

            if (scene.isConstrained()) {
                scene.constraints.updateLabels();
            }
            // The history stays locked until selectModel(-1, false) unlocks it.
            scene.history.locked = true;
        } else {
            for (final Furniture2 f : scene.getAllItems()) {
                if (modelId != -1
                        && f.getFurnitureId() == modelId
                        && selected) {
                    // An invisible matching item gets no layer and no measurement.
                    if (f.visible) {
                        viewState.setCurrentNode(f);
                        // When idle, the front layer is shown at once; otherwise the item is
                        // flagged and queued until the running animation ends.
                        if (viewState.idle) {
                            viewState.setNodes(f.getFrontLayer());
                            viewState.showBottomLayer();
                        } else {
                            f.frontLayerVisible = true;
                            viewState.queueNodes(f, false);
                        }
                        if (scene.constraints == null) {
                            scene.createConstraints();
                        }
                        DimensionMeasure constraints = scene.constraints;
                        constraints.target = f;
                        // Whole-scene bounds and labels are dropped, so only the target item is
                        // measured.
                        constraints.bounds = null;
                        if (constraints.floorLabel != null) {
                            constraints.removeLabel(constraints.floorLabel);
                            constraints.floorLabel = null;
                        }
                        if (constraints.wallLabel != null) {
                            constraints.removeLabel(constraints.wallLabel);
                            constraints.wallLabel = null;
                        }
                        constraints.mode = DimensionMeasure.Mode.MEASURE;
                        constraints.display.mode = DimensionMeasure.Mode.MEASURE;
                        // An item with no children skips this block and keeps the size texts from
                        // the previous measurement.
                        if (constraints.target != null
                                && constraints.target.children.size > 0) {
                            constraints.dimensions.set(constraints.target.getCenter());
                            Vector3 dims = constraints.target.getMaxSize();
                            // If the center is valid but the maximum size is invalid or zero, the
                            // texts come from the center held in dimensions. Otherwise a valid
                            // size is used, and with neither the texts are empty. For example,
                            // size (0,0,0) with center (100,50,20) gives "10", "5" and "2".
                            if (ArrayUtils.isValid(constraints.dimensions)
                                    && (!ArrayUtils.isValid(dims)
                                    || ArrayUtils.isZero(
                                    dims))) {
                                constraints.widthText =
                                        new BigDecimal(constraints.dimensions.x * 0.1f)
                                                .setScale(
                                                        1, BigDecimal.ROUND_HALF_UP)
                                                .stripTrailingZeros()
                                                .toPlainString();
                                constraints.heightText =
                                        new BigDecimal(constraints.dimensions.y * 0.1f)
                                                .setScale(
                                                        1, BigDecimal.ROUND_HALF_UP)
                                                .stripTrailingZeros()
                                                .toPlainString();
                                constraints.depthText =
                                        new BigDecimal(constraints.dimensions.z * 0.1f)
                                                .setScale(
                                                        1, BigDecimal.ROUND_HALF_UP)
                                                .stripTrailingZeros()
                                                .toPlainString();
                            } else if (ArrayUtils.isValid(dims)) {
                                constraints.widthText =
                                        new BigDecimal(dims.x * 0.1f)
                                                .setScale(
                                                        1, BigDecimal.ROUND_HALF_UP)
                                                .stripTrailingZeros()
                                                .toPlainString();
                                constraints.heightText =
                                        new BigDecimal(dims.y * 0.1f)
                                                .setScale(
                                                        1, BigDecimal.ROUND_HALF_UP)
                                                .stripTrailingZeros()
                                                .toPlainString();
                                constraints.depthText =
                                        new BigDecimal(dims.z * 0.1f)
                                                .setScale(
                                                        1, BigDecimal.ROUND_HALF_UP)
                                                .stripTrailingZeros()
                                                .toPlainString();
                            } else {
                                constraints.widthText = "";
                                constraints.heightText = "";
                                constraints.depthText = "";
                            }
                        }

                        // Position texts are formatted like the sizes: times 0.1, rounded half-up
                        // to one decimal, with trailing zeros removed.
                        constraints.position.set(f.position2);
                        constraints.xText =
                                new BigDecimal(constraints.position.x * 0.1f)
                                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                                        .stripTrailingZeros()
                                        .toPlainString();
                        constraints.yText =
                                new BigDecimal(constraints.position.y * 0.1f)
                                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                                        .stripTrailingZeros()
                                        .toPlainString();
                        constraints.zText =
                                new BigDecimal(constraints.position.z * 0.1f)
                                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                                        .stripTrailingZeros()
                                        .toPlainString();
                        if (f != null) {
                            constraints.refresh();
                        }
                        if (scene.isConstrained()) {
                            scene.constraints.updateLabels();
                        }
                    }
                } else if (modelId != -1
                        && f.getFurnitureId() != modelId
                        && selected) {
                    // While one item is selected, every other item's layer is hidden, and the
                    // measurement is hidden too if it belonged to that item.
                    viewState.hideLayer(f, false, false);
                    if (scene.constraints != null && scene.constraints.target == f) {
                        scene.constraints.hide();
                    }
                } else if (modelId == -1) {
                    viewState.hideLayer(f, false, false);
                }
            }
            // Only a full deselection clears the measurement and unlocks the history that the
            // whole-scene branch locked.
            if (modelId == -1 && !selected) {
                scene.clearConstraints();
                scene.history.locked = false;
            }
        }
        // Runs after either branch, so the toolbars and target activation follow the selected
        // flag.
        updateRenderMode(selected);
    }

    /**
     * Works like selectModel, but on back layers. In viewer mode it also flies the camera to frame
     * the chosen item. Its tweens are stopped whenever a viewer camera exists, even one that is
     * not focused.
     */
    public final void toggleModel(final long modelId, boolean selected) {
        // Every view-state tween is stopped and the view is marked idle, so the layer changes
        // below take effect at once.
        if (renderState.mode == RenderState.RenderMode.RENDER_MODE_AR
                || (viewer != null && viewer.viewerCamera != null)) {
            viewState.tweens.killAll();
            viewState.idle = true;
        }
        // Any running camera follow is cancelled before an item is chosen or all items are
        // selected, so it cannot fight the new flight.
        if (renderState.mode == RenderState.RenderMode.RENDER_MODE_VIEWER
                && viewer != null
                && viewer.viewerCamera != null
                && (modelId != -1 || selected)) {
            viewer.viewerCamera.follower.cancel();
        }
        Array<Furniture2> freeRoot = scene.getAllItems();
        for (int i = 0; i < freeRoot.size; i++) {
            Furniture2 f = freeRoot.get(i);
            if (modelId != -1
                    && f.getFurnitureId() == modelId
                    && selected) {
                // The camera flies only in viewer mode with a follower that is not FIXED;
                // otherwise only the back layer changes.
                if (renderState.mode == RenderState.RenderMode.RENDER_MODE_VIEWER
                        && viewer.viewerCamera.follower.alignment
                        != CameraMotion.Alignment.FIXED) {
                    // Orbit mode is left when the top layer is not visible.
                    if (!viewState.isTopVisible()) {
                        viewer.setOrbitMode(false);
                    }
                    viewState.setCurrentNode(f);
                    CameraMotion motion = viewer.viewerCamera.follower;
                    if (motion.alignment != CameraMotion.Alignment.FIXED) {
                        // fly the camera so that the whole model fits in the field of view
                        BoundingBox2 bounds = f.getBounds();
                        Vector3 up = new Vector3(motion.config.upVector);
                        Vector3 center = bounds.getCenter(new Vector3());
                        // The item's Z axis, rotated by its rotation, becomes the viewing
                        // direction. It is tilted half a unit toward Y, or toward Z when it
                        // already points mostly up (dot > 0.8), then normalized. For example,
                        // (0,0,1) becomes (0,0.5,1), which normalizes to about (0,0.447,0.894).
                        Vector3 direction = Vector3.Z.cpy().mul(f.rotation);
                        if (direction.dot(Vector3.Y) > 0.8F) {
                            direction.add(Vector3.Z.cpy().scl(0.5F)).nor();
                        } else {
                            direction.add(Vector3.Y.cpy().scl(0.5F)).nor();
                        }
                        // The distance fits the bounds' diagonal into the field of view: diagonal
                        // / (2 tan(fov/2)), with degrees turned into radians, and never below
                        // minDistance. For example, a diagonal of 200 at 60 degrees gives 200 /
                        // 1.155, about 173.2.
                        float distance = Math.max(bounds.getDimensions(new Vector3()).len()
                                / (2.0F * (float) Math.tan(motion.config.camera.fieldOfView * 0.017453292F / 2.0F)),
                                motion.config.minDistance);
                        Vector3 eye = direction.cpy().setLength(distance).add(center);
                        float angle = CameraMath.angleOf(direction);
                        float duration;
                        // An eye less than 10 units away is reached instantly; otherwise the
                        // flight lasts 2 seconds.
                        if (motion.rig.getCamera().position.dst(eye) < 10.0F) {
                            duration = 0.0F;
                        } else {
                            duration = 2.0F;
                        }
                        // center goes through clampTarget before the tweens read it.
                        CameraMath.clampTarget(center);
                        // A parallel timeline moves the rig toward center, up, distance, eye
                        // height and angle together, each with easeInOutExpo.
                        Timeline timeline = Timeline.createParallel();
                        Tween centerTween = Tween.to(motion.rig, 4, duration).target(center.x, center.y, center.z);
                        centerTween.ease(TweenEquations.easeInOutExpo);
                        Timeline withCenter = timeline.push(centerTween);
                        Tween upTween = Tween.to(motion.rig, 5, duration).target(up.x, up.y, up.z);
                        upTween.ease(TweenEquations.easeInOutExpo);
                        Timeline withUp = withCenter.push(upTween);
                        Tween distanceTween = Tween.to(motion.rig, 7, duration).target(distance);
                        distanceTween.ease(TweenEquations.easeInOutExpo);
                        Timeline withDistance = withUp.push(distanceTween);
                        Tween heightTween = Tween.to(motion.rig, 2, duration).target(eye.y);
                        heightTween.ease(TweenEquations.easeInOutExpo);
                        Timeline withHeight = withDistance.push(heightTween);
                        // The angle tween is built by hand so that it can take AnglePath as its
                        // interpolation path.
                        Tween angleTween = Tween.to(motion.rig, 6, duration).target(angle).build();
                        angleTween.path(new AnglePath());
                        angleTween.ease(TweenEquations.easeInOutExpo);
                        Timeline flight = withHeight.push(angleTween);
                        // The FlyCallback receives the rig, the controls' input state and the
                        // follower's listener, and fires on the timeline's chosen triggers.
                        flight.setCallbackTriggers(9);
                        flight.setCallback(new CameraMotion.FlyCallback(motion.rig, motion.config.controls.inputState,
                                motion.listener, null));
                        // The follower's tween manager advances the flight from now on.
                        flight.start(motion.tweenManager);
                    }
                    // The back layer is flagged and queued after the flight starts.
                    f.backLayerVisible = true;
                    viewState.queueNodes(f, true);
                } else {
                    viewState.setCurrentNode(f);
                    if (viewState.idle) {
                        viewState.setNodes(f.getBackLayer());
                        viewState.showTopLayer();
                    } else {
                        f.backLayerVisible = true;
                        viewState.queueNodes(f, true);
                    }
                }
            } else if (modelId != -1 && f.getFurnitureId() != modelId && selected) {
                viewState.hideLayer(f, true, false);
            } else if (modelId == -1) {
                // Selecting all makes each item the current node in turn. When the view is not
                // idle, the back layer is only flagged, not queued.
                if (selected) {
                    viewState.setCurrentNode(f);
                    if (viewState.idle) {
                        viewState.setNodes(f.getBackLayer());
                        viewState.showTopLayer();
                    } else {
                        f.backLayerVisible = true;
                    }
                } else {
                    // A deselected item that is waiting in the queue has its pending nodes and
                    // flags cleared, so it cannot appear once the queue runs.
                    boolean isPickingRawModel = viewState.pendingGroup == f;
                    if (isPickingRawModel) {
                        viewState.pendingGroup = null;
                        viewState.pendingNodes.clear();
                        viewState.pendingBottom = false;
                        viewState.pendingTop = false;
                    }
                    viewState.hideLayer(f, true, false);
                }
            }
        }
        // Deselecting all in viewer mode leaves focus mode, except during a mode change, where
        // reset has set modeChanging.
        if (modelId == -1
                && !selected
                && renderState.mode == RenderState.RenderMode.RENDER_MODE_VIEWER
                && !modeChanging) {
            viewer.setFocusMode(false);
        }
        updateRenderMode(selected);
    }

    /**
     * Selecting activates the touch target, shows the cursor and nudge toolbars and locks the
     * controller. This needs an editable mode, an active controller, and an attached controller
     * with a target. Deselecting reverses it and also fires while the controller is only locked,
     * so a lock from an earlier selection is still released.
     */
    private void updateRenderMode(boolean selected) {
        if (selected) {
            if (((viewerEnabled && renderState.mode == RenderState.RenderMode.RENDER_MODE_VIEWER)
                    || (renderState.mode == RenderState.RenderMode.RENDER_MODE_AR)
                    || (renderState.mode == RenderState.RenderMode.RENDER_MODE_FREEZE))
                    && touchController.active) {
                if (touchController.attached && touchController.target != null) {
                    touchController.target.activate();
                    touchController.cursor.show();
                    touchController.indicator.show();
                    touchController.locked = true;
                }
            }

        } else {
            if (((viewerEnabled && renderState.mode == RenderState.RenderMode.RENDER_MODE_VIEWER)
                    || (renderState.mode == RenderState.RenderMode.RENDER_MODE_AR)
                    || (renderState.mode == RenderState.RenderMode.RENDER_MODE_FREEZE))
                    && (touchController.active || touchController.locked)) {
                if (touchController.attached && touchController.target != null) {
                    touchController.target.deactivate();
                    touchController.cursor.hide();
                    touchController.indicator.hide();
                    touchController.locked = false;
                }
            }
        }
    }

    public final void updateArState() {
        // The unmodifiable wrapper does not change the emptiness test: the view is idle only when
        // no tween runs, the mode is AR, a layer is visible and nothing is pending.
        if (Collections.unmodifiableList(viewState.tweens.getObjects()).isEmpty()
                && viewState.renderMode == RenderState.RenderMode.RENDER_MODE_AR
                && (viewState.isTopVisible() || viewState.isBottomVisible())
                && !viewState.pendingTop
                && !viewState.pendingBottom) {
            viewState.idle = true;
            if (viewState.nodes.size > 0 && viewState.autoLayout) {
                // lay the queued nodes out once every 10 frames
                if (viewState.counter == 0) {
                    viewState.refreshVisibility(false);
                }
                viewState.counter++;
                if (viewState.counter >= 10) {
                    viewState.counter = 0;
                }
            }
        }
        // Every item in viewState's model refreshes its transform each call, whether or not the
        // view is idle.
        for (Furniture2 f : viewState.model.items) {
            f.updateTransform();
        }
    }

    /**
     * A second call finds overlayRenderer null and only clears the flag.
     */
    public final void releaseOverlay() {
        this.needsRefresh = false;
        if (overlayRenderer != null) {
            overlayRenderer.dispose();
        }
        this.overlayRenderer = null;
    }

    //  RENDER STATE INTERFACE
    // =========================================================================
    @Override
    public final void reset() {
        if (scene.history.selection.isNotEmpty()) {
            scene.history.processHover(null);
        }
        modeChanging = true;
    }

    /**
     * Needs no work here; mode changes are handled in onModeChanged.
     */
    @Override
    public final void onModeChangedWithOptions(RenderState.RenderMode from, RenderState.RenderMode to, ArData options) {
    }

    @Override
    public final void onModeChanged(RenderState.RenderMode from, RenderState.RenderMode to) {
        scene.stopAll();
        selectModel(-1, false);
        toggleModel(-1, false);
        viewState.idle = true;
        if (to == RenderState.RenderMode.RENDER_MODE_VIEWER) {
            if (!viewerEnabled) {
                touchController.disable();
                scene.history.setEnabled(false);
            } else {
                touchController.reset();
                scene.history.setEnabled(true);
            }
            viewer.viewerCamera.setFollowTimeout(savedZoom);
            viewer.viewerCamera.follower.alignment = cameraAlignment;
        } else if (to == RenderState.RenderMode.RENDER_MODE_FREEZE) {
            touchController.reset();
            scene.history.setEnabled(true);
        } else if (to == RenderState.RenderMode.RENDER_MODE_AR) {
            // In AR the controller is both disabled and reset, in that order, while the history
            // stays enabled.
            touchController.disable();
            touchController.reset();
            scene.history.setEnabled(true);
        } else if (to == RenderState.RenderMode.RENDER_MODE_EDITOR
                || to == RenderState.RenderMode.RENDER_MODE_WHITE_PAGE
                || to == RenderState.RenderMode.RENDER_MODE_Y_UP_EDITION) {
            touchController.disable();
            scene.history.setEnabled(false);
            // In the editing modes the view is not idle, so later selections queue their layers
            // instead of showing them at once.
            viewState.idle = false;
        }
        // updateArState reads this to decide whether AR layout may run.
        viewState.renderMode = to;
        if (from == RenderState.RenderMode.RENDER_MODE_AR) {
            // Clearing both makes the next AR session run its state switch on the first state it
            // reports.
            arState = null;
            lastArState = null;
            if (arController != null) {
                arController.hideIndicator();
            }
        }
        if (to != RenderState.RenderMode.RENDER_MODE_FREEZE) {
            // captureFrame acts only if renderState.mode still reads FREEZE at this point, in
            // which case the mask texture is cleared.
            captureFrame((Pixmap) null);
        }
        modeChanging = false;
        setCupboardNicheVisibility2(to);
    }

    // ======
    // LABELS
    // ======
    private LabelRenderer labelRenderer;
    private final LabelRenderer.LabelConfig menuConfig;

    public final void addOverlay(OverlayItem overlay) {
        overlays.add(overlay);
    }

    private boolean modeChanging;

    /**
     * Only in freeze mode: a non-null pixmap becomes a new texture for the mask renderer, and null
     * clears it. Returns whether the frame was taken; the caller keeps the Pixmap.
     */
    public final boolean captureFrame(final Pixmap screen) {
        boolean handled = false;
        if (renderState.mode == RenderState.RenderMode.RENDER_MODE_FREEZE) {
            if (screen != null) {
                Texture captureTexture = new Texture(screen);
                maskRenderer.setTexture(captureTexture);
            } else {
                maskRenderer.setTexture(null);
            }
            handled = true;
        }
        return handled;
    }

    /**
     * These flags are static, so every engine shares them and they outlive dispose.
     */
    public static boolean isWallVisible() {
        return wallVisible;
    }

    public static void setWallVisible(boolean wallVisible) {
        SceneEngine.wallVisible = wallVisible;
    }

    public static void setDimensionsVisible(boolean dimensionsVisible) {
        SceneEngine.dimensionsVisible = dimensionsVisible;
    }

    public static boolean isDimensionsVisible() {
        return SceneEngine.dimensionsVisible;
    }

    /**
     * Called every frame and after each mode change. Niches show their frame only in viewer mode
     * and hide it in every other listed mode.
     */
    private void setCupboardNicheVisibility2(RenderState.RenderMode mode) {
        Array<CupboardNiche> niches = new Array<>();
        for (Furniture2 f : scene.items) {
            if (f instanceof CupboardNiche) {
                niches.add((CupboardNiche) f);
            }
        }
        if (niches.size > 0) {
            final boolean show;
            switch (mode) {
                case RENDER_MODE_VIEWER:
                    show = true;
                    break;
                case RENDER_MODE_EDITOR:
                case RENDER_MODE_WHITE_PAGE:
                case RENDER_MODE_Y_UP_EDITION:
                case RENDER_MODE_AR:
                case RENDER_MODE_FREEZE:
                    show = false;
                    break;
                default:
                    // A mode missing from the switch throws, but only when the scene holds at
                    // least one niche.
                    throw new GdxRuntimeException("setCupboardNicheVisibility() : Engine mode not implemented");
            }

            for (final CupboardNiche niche : niches) {
                if (show) {
                    niche.frame.show();
                } else {
                    niche.frame.hide();
                }
            }
        }
    }

    /**
     * When run, it marks the history as needing an update and replays the current pointer
     * position, in Gdx screen coordinates with the origin at the top-left, through the touch
     * processor. It then clears the processor's pending flag.
     */
    public final class PointerUpdateTask extends Timer.Task {
        @Override
        public final void run() {
            scene.history.pendingUpdate = true;
            touchProcessor.update(Gdx.input.getX(), Gdx.input.getY());
            touchProcessor.pending = false;
        }
    }
}
