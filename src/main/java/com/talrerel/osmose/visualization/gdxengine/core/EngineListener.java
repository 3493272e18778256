/*
 * Drives a libGDX 3D scene as both the application lifecycle listener and the Engine facade.
 * create builds the camera controller, input context, asset stores, scene engine, overlays and
 * renderers, wires them together, and registers them as ViewListeners; render, resize and dispose
 * then call those listeners in list order. Each frame runs the update callbacks, advances the AR
 * session if one is set, may redirect drawing into the scene's offscreen buffer, runs the scene
 * and overlay passes, and then drains actions queued through queueAction once the AR state allows
 * it. setCameraTransform rotates incoming camera poses into the engine's frame and flags a scene
 * repaint; setArMode builds the camera-feed background when tracking starts while an AR start is
 * pending. Static fields share launch flags, density and icon directory with other classes;
 * render, setCameraTransform and setArMode rely on objects built in create.
 */
package com.talrerel.osmose.visualization.gdxengine.core;

import aurelienribon.tweenengine.Tween;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.utils.DefaultTextureBinder;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.profiling.GLProfiler;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.utils.JsonReader;
import com.talrerel.graphics.assets.manager.AssetStore;
import com.talrerel.modelkit.loading.events.Event;
import com.talrerel.modelkit.loading.events.EventLoader;
import com.talrerel.modelkit.loading.furniture.FurnitureSource;
import com.talrerel.modelkit.loading.furniture.FurnitureSourceLoader;
import com.talrerel.modelkit.loading.geometry.GeometryLoader;
import com.talrerel.modelkit.loading.geometry.GeometryModel;
import com.talrerel.modelkit.loading.geometry.GeometryModelLoader;
import com.talrerel.modelkit.loading.geometry.GeometryUtils;
import com.talrerel.osmose.ar.session.ArData;
import com.talrerel.osmose.api.engine.Engine;
import com.talrerel.osmose.api.engine.Session;
import com.talrerel.osmose.api.engine.SessionState;
import com.talrerel.osmose.visualization.gdxengine.input.gesture.GestureBuilder;
import com.talrerel.osmose.visualization.gdxengine.pagetouch.WhitePageView;
import com.talrerel.osmose.visualization.gdxengine.shapes.FilterRegistry;
import com.talrerel.osmose.visualization.gdxengine.shaders.FilterShader;
import com.talrerel.osmose.visualization.gdxengine.shaders.LoadedModel;
import com.talrerel.osmose.visualization.gdxengine.shaders.MaskRenderer;
import com.talrerel.osmose.visualization.gdxengine.environment.CameraRig;
import com.talrerel.osmose.visualization.gdxengine.command2.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.command2.CommandQueue;
import com.talrerel.osmose.visualization.gdxengine.furniture.items.DefaultFurniture;
import com.talrerel.osmose.visualization.gdxengine.camera.EngineContext;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.background.SceneBuilder;
import com.talrerel.osmose.visualization.gdxengine.background.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.layout.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.layout.CameraController;
import com.talrerel.osmose.visualization.gdxengine.layout.NodeLayoutController;
import com.talrerel.osmose.visualization.gdxengine.scene.Overlay;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.scene.SceneNavigator;
import com.talrerel.osmose.visualization.gdxengine.layout.ViewListener;
import com.talrerel.osmose.visualization.gdxengine.support.Density;
import com.talrerel.osmose.visualization.gdxengine.support.LabelRenderer.LabelConfig;
import com.talrerel.osmose.visualization.gdxengine.support.ModelLoader;
import com.talrerel.osmose.visualization.gdxengine.tools.measure.MeasureOverlay;
import com.talrerel.osmose.visualization.gdxengine.furniture.ArTracker;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;

import java.util.ArrayList;

/**
 * 3D engine
 */
public final class EngineListener implements ApplicationListener, Engine {

	/**
	 * Profiling mode
	 */
	public static boolean profilingEnabled = false;

	/**
	 * Tween attribute limit: label position tweens carry two floats per label
	 */
	private static final int MAX_TWEEN_ATTRIBUTES = 256;

	/**
	 * Debug overlay
	 */
	public static boolean debugOverlay = false;

	/**
	 * Launch flags
	 */
	public static int LAUNCH_FLAGS;

	/**
	 * Icon directory by screen resolution
	 */
	public static String ICON_DIRECTORY = "";

	/**
	 * Screen density
	 */
	public static int SCREEN_DENSITY = Density.MAXIMUM;

	/**
	 * If ArData is valid, engine is tracking
	 */
	protected boolean arActive;
	/**
	 * Rendering enabled
	 */
	private boolean inputEnabled = true;
	/**
	 * if camera was modified
	 */
	private boolean updateNeeded = false;
	/**
	 * Frames to wait in AR before consuming queued actions
	 */
	private int arFramesRemaining = 1;
	/**
	 * Label configuration
	 */
	private final LabelConfig labelConfig;
	/**
	 * Actions waiting until the AR state allows running them
	 */
	private final ArrayList<ArData> queuedActions = new ArrayList<>();
	/**
	 * Engine components receiving lifecycle callbacks
	 */
	private final ArrayList<ViewListener> lifecycleListeners;
	/**
	 * Render configuration
	 */
	private final RenderState config;
	/**
	 * Scene flags handed unchanged to the SceneEngine constructor in create.
	 */
	private final int sceneFlags;
	/**
	 * Passed to SceneEngine as its camera-update switch; nothing else in this class reads it.
	 */
	private final boolean useLegacyCamera;
	/**
	 * Antialiasing sample count handed to SceneEngine in create.
	 */
	private final int antialiasSamples;
	/**
	 * Camera controller
	 */
	private CameraController cameraHolder;
	/**
	 * Input handling
	 */
	public EngineContext inputHandler;
	/**
	 * Scene manager
	 */
	public SceneEngine sceneManager;
	/**
	 * Pixel format of framebuffer textures
	 */
	protected Pixmap.Format pixelFormat;
	/**
	 * AR session
	 */
	protected Session session;
	/**
	 * Only cleared here, in dispose.
	 */
	protected boolean ready;
	/**
	 * Scene renderer
	 */
	private SceneRenderer visualRenderer;
	/**
	 * Created in create, backs the static CommandFactory.instance, and has its pending, executed
	 * and undone lists cleared in dispose.
	 */
	private CommandQueue commandQueue;
	private ModelLoader modelLoader;
	/**
	 * Receives the multiplexer in create; its sprite batch and texture are disposed only if launch
	 * bit 0x10 enabled it.
	 */
	private Overlay overlay;
	private MeasureOverlay measureOverlay;
	private GestureBuilder gestureBuilder;
	private WhitePageView whitePageView;
	private MaskRenderer maskRenderer;
	/**
	 * Gets scene updates, render-state changes and a dispose call, but is not in the lifecycle
	 * list, so it receives no per-frame ViewListener callbacks.
	 */
	private CameraRig cameraRig;

	/**
	 * @param renderingMode
	 *     Render scene for Android Simple view/AR
	 * @param userFlags
	 *     launch flags (0x8 loads the default furniture)
	 * @param labelConfig
	 *     label configuration
	 * @param flags
	 *     scene flags
	 * @param updateCamera
	 *     passed to the scene engine
	 * @param msaaSamples
	 *     antialiasing samples
	 */
	public EngineListener(
			final RenderMode renderingMode,
			final int userFlags,
			final LabelConfig labelConfig,
			final int flags,
			final boolean updateCamera,
			final int msaaSamples) {
		// Pixel format later handed to SceneRenderer in create for its framebuffer textures.
		this.pixelFormat = Pixmap.Format.RGB888;
		// Static, so constructing a second engine overwrites the flags that create and
		// setCameraTransform of every instance read.
		LAUNCH_FLAGS = userFlags;
		this.labelConfig = labelConfig;
		this.lifecycleListeners = new ArrayList<>();
		// Shared render state; create registers its mode listeners, and render compares its mode
		// against the viewer, freeze, edition and AR modes.
		this.config = new RenderState(renderingMode);
		this.sceneFlags = flags;

		this.useLegacyCamera = updateCamera;
		this.antialiasSamples = msaaSamples;
	}

	/**
	 * Must be called before create for SceneEngine to receive the session bridge. render and
	 * setCameraTransform skip AR work while the session is null, but setArMode(true) with an AR
	 * start pending dereferences it.
	 */
	public final void setSession(final Session newSession) {
		this.session = newSession;
	}

	// Engine start
	@Override
	public final void create() {
		// Clears static asset stores and filter state left by a previous run, because the same
		// statics are rebuilt below and an activity can create the engine again.
		AssetDisposer.disposeAll();
		FilterRegistry.release();

		// The shared context store is emptied list by list and then dropped, so the next user of
		// ContextStore starts from a new instance.
		if (ContextStore.instance != null) {
			ContextStore.instance.contexts.clear();
			ContextStore.instance.getTargets().clear();
			ContextStore.instance.markers.clear();
			ContextStore.instance.getTrackables().clear();
			ContextStore.instance = null;
		}

		// The profiler is enabled only when the static flag was set before create runs.
		if (EngineListener.profilingEnabled) {
			new GLProfiler(Gdx.graphics).enable();
		}

		// Get device screen density
		EngineListener.SCREEN_DENSITY = Density.current();
		if (SCREEN_DENSITY == Density.LDPI) {
			EngineListener.ICON_DIRECTORY = "3d/icons/drawable-mdpi/";
		} else if (SCREEN_DENSITY == Density.MDPI) {
			EngineListener.ICON_DIRECTORY = "3d/icons/drawable-mdpi/";
		} else if (SCREEN_DENSITY == Density.HDPI || SCREEN_DENSITY == Density.TVDPI) {
			EngineListener.ICON_DIRECTORY = "3d/icons/drawable-hdpi/";
		} else if (SCREEN_DENSITY == Density.XHDPI) {
			EngineListener.ICON_DIRECTORY = "3d/icons/drawable-xhdpi/";
		} else if (SCREEN_DENSITY == Density.XXHDPI || SCREEN_DENSITY == Density.XXXHDPI) {
			EngineListener.ICON_DIRECTORY = "3d/icons/drawable-xxhdpi/";
		} else if (SCREEN_DENSITY == Density.MAXIMUM) {
			EngineListener.ICON_DIRECTORY = "3d/icons/drawable-xxhdpi/";
		}

		// Raises the Tween engine's combined-attribute and waypoint limits to 256 each, set before
		// any tween is built.
		Tween.setCombinedAttributesLimit(MAX_TWEEN_ATTRIBUTES);
		Tween.setWaypointsLimit(MAX_TWEEN_ATTRIBUTES);

		this.commandQueue = new CommandQueue();

		// Launch bit 0x40 turns the static debug overlay on. This method only ever sets it to
		// true, never back to false.
		if ((LAUNCH_FLAGS & 0x40) == 64) {
			debugOverlay = true;
		}

		// One multiplexer is shared by every input consumer built below. It is installed as the
		// input processor later, and because it stays live, processors added after installation
		// still receive events.
		final InputMultiplexer multiplexer = new InputMultiplexer();

		// setup operators
		this.cameraHolder = new CameraController(this.config);
		// The render passes draw with the holder's cameras.
		this.cameraHolder.applyToRenderer();
		// The input context drives the controller's perspective camera, which is why the
		// controller has to exist first.
		this.inputHandler = new EngineContext(this.cameraHolder.perspectiveCamera);
		this.modelLoader = new ModelLoader();

		// The primary store resolves internal asset paths. Each model type is bound to a loader by
		// file suffix, and GeometryUtils is reachable through both .g3dj and .param.
		AssetDisposer.primaryAssets = new AssetStore();

		AssetDisposer.primaryAssets.setLoader(FurnitureSource.class, ".g3dj",
				new FurnitureSourceLoader(new JsonReader(), new InternalFileHandleResolver()));
		AssetDisposer.primaryAssets.setLoader(Event.class, ".g3dj",
				new EventLoader(new JsonReader(), new InternalFileHandleResolver()));
		AssetDisposer.primaryAssets.setLoader(GeometryUtils.class, ".g3dj",
				new GeometryLoader(new JsonReader(), new InternalFileHandleResolver()));
		AssetDisposer.primaryAssets.setLoader(GeometryUtils.class, ".param",
				new GeometryLoader(new JsonReader(), new InternalFileHandleResolver()));
		AssetDisposer.primaryAssets.setLoader(
				GeometryModel.class,
				".g3dj",
				new GeometryModelLoader(new JsonReader(), new InternalFileHandleResolver()));

		// The secondary store mirrors the primary loader table but resolves names as absolute
		// filesystem paths, through its own resolver and each loader's.
		AssetDisposer.secondaryAssets = new AssetStore(new EngineListener.AbsoluteFileHandleResolver());

		AssetDisposer.secondaryAssets.setLoader(FurnitureSource.class, ".g3dj",
				new FurnitureSourceLoader(new JsonReader(), new EngineListener.AbsoluteFileHandleResolver()));
		AssetDisposer.secondaryAssets.setLoader(Event.class, ".g3dj",
				new EventLoader(new JsonReader(), new EngineListener.AbsoluteFileHandleResolver()));
		AssetDisposer.secondaryAssets.setLoader(GeometryUtils.class, ".g3dj",
				new GeometryLoader(new JsonReader(), new EngineListener.AbsoluteFileHandleResolver()));
		AssetDisposer.secondaryAssets.setLoader(GeometryUtils.class, ".param",
				new GeometryLoader(new JsonReader(), new EngineListener.AbsoluteFileHandleResolver()));
		AssetDisposer.secondaryAssets.setLoader(
				GeometryModel.class,
				".g3dj",
				new GeometryModelLoader(new JsonReader(), new EngineListener.AbsoluteFileHandleResolver()));

		this.gestureBuilder = new GestureBuilder(multiplexer, this.config);
		this.whitePageView = new WhitePageView(multiplexer, this.config);
		this.maskRenderer = new MaskRenderer();
		this.cameraRig = new CameraRig();

		// The session bridge is passed only when setSession ran before create; otherwise the scene
		// engine gets null.
		this.sceneManager = new SceneEngine(
				this.cameraHolder,
				multiplexer,
				this.inputHandler,
				this.session != null ? this.session.getBridge() : null,
				this.config,
				this.labelConfig,
				this.sceneFlags,
				this.modelLoader,
				this.gestureBuilder,
				this.whitePageView,
				this.cameraRig,
				this.maskRenderer,
				this.useLegacyCamera,
				this.antialiasSamples);

		// Layout controller shared by the scene and the input handling
		final NodeLayoutController layoutController =
				new NodeLayoutController(this.sceneManager, this.cameraHolder, this.config.mode);

		// Wires the layout controller in as the scene's view state and item picker, and makes the
		// scene engine the history's mode and the navigator's engine, so these back-references
		// must be set before any listener callback runs.
		this.sceneManager.viewState = layoutController;
		this.sceneManager.scene.history.mode = this.sceneManager;
		this.sceneManager.scene.itemCache.picker = layoutController;

		final SceneNavigator navigator = this.sceneManager.scene.navigator;
		navigator.engine = this.sceneManager;
		navigator.engine.scene.navigationState = navigator.state;

		// The same layout controller also processes scene events and acts as a controller of the
		// input context.
		this.sceneManager.processors.add(layoutController);

		this.inputHandler.addController(layoutController);

		(CommandFactory.instance = new CommandFactory(this.commandQueue)).context = this.sceneManager;

		// Launch bit 0x20 puts the scene into debug mode; bit 0x1 enables input handling, and
		// without it input starts disabled.
		if ((LAUNCH_FLAGS & 0x20) == 32) {
			this.sceneManager.scene.debugMode = true;
		}

		if ((LAUNCH_FLAGS & 0x1) == 1) {
			this.inputHandler.enable();
		} else {
			this.inputHandler.disable();
		}

		this.overlay = new Overlay(multiplexer);

		// Launch bit 0x10 enables the overlay; dispose later frees its batch and texture only in
		// that case.
		if ((LAUNCH_FLAGS & 0x10) == 16) {
			this.overlay.enabled = true;
		}
		// The measure overlay draws with the orthographic camera and reuses the layout
		// controller's viewport and debug state.
		this.measureOverlay = new MeasureOverlay(multiplexer, this.sceneManager.renderLoader, this.cameraHolder.orthoCamera,
				layoutController.viewport, layoutController.debug);
		// The renderer shares the queued-action list by reference, so actions added through
		// queueAction are visible to it too.
		this.visualRenderer = new SceneRenderer(this.pixelFormat, this.sceneManager, this.cameraHolder,
				this.queuedActions);

		Gdx.input.setInputProcessor(multiplexer);

		// Load default furniture
		if ((LAUNCH_FLAGS & 0x8) == 8) {
			// With launch bit 0x8, loads the bundled dining-table model with its ambient-occlusion
			// and shadow textures and enqueues it as furniture. Any exception is logged and
			// startup continues without it.
			final CommandFactory factory = CommandFactory.instance;
			try {
				final DefaultFurniture furniture = new DefaultFurniture(factory.context);
				// The true argument builds mipmaps, which the MipMapLinearNearest minification
				// filter below needs; magnification uses Nearest.
				final Texture aoTexture = new Texture(Gdx.files.internal("3d/model/bois_ao.jpg"), true);
				final Texture shadowTexture = new Texture(Gdx.files.internal("3d/model/shadow.jpg"), true);
				aoTexture.setFilter(Texture.TextureFilter.MipMapLinearNearest, Texture.TextureFilter.Nearest);
				shadowTexture.setFilter(Texture.TextureFilter.MipMapLinearNearest, Texture.TextureFilter.Nearest);
				// Both textures are stored in the secondary asset store under their bare file
				// names.
				AssetDisposer.secondaryAssets.putTexture("bois_ao.jpg", aoTexture);
				AssetDisposer.secondaryAssets.putTexture("shadow.jpg", shadowTexture);
				// The model is built from the JSON text of the .g3dj file with a null second
				// argument.
				furniture.setModel(new Model3D<>(Gdx.files.internal("3d/model/unity_table_repas.g3dj").readString(),
						null, Model3D.Type.furniture));
				factory.enqueue(furniture);
			} catch (final Exception exception) {
				Gdx.app.error(" *** Default furniture missing *** ",
						"This application should not load default model. " + exception.getMessage());
			}
		}

		// The offscreen composite in render() changes the clear colour to 0.5 and restores it
		// afterwards.
		Gdx.gl.glClearColor(0.58f, 0.58f, 0.58f, 1f);
		// Sets the viewport to the full window; render repeats this every frame because the
		// offscreen pass changes it.
		Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

		// Scene-update observers are notified in this order: renderer, camera controller, camera
		// rig.
		this.sceneManager.addUpdateListener(this.visualRenderer);
		this.sceneManager.addUpdateListener(this.cameraHolder);
		this.sceneManager.addUpdateListener(this.cameraRig);

		// Render-state observers include the filter registry singleton alongside the engine
		// components.
		this.config.addListener(this.inputHandler);
		this.config.addListener(this.visualRenderer);
		this.config.addListener(this.sceneManager);

		this.config.addListener(FilterRegistry.getInstance());

		this.config.addListener(this.gestureBuilder);

		this.config.addListener(this.whitePageView);
		this.config.addListener(this.cameraRig);

		// List order is callback order for every onCreate, onResize and per-frame call, from the
		// scene renderer first to the model loader last.
		this.lifecycleListeners.add(this.visualRenderer);
		this.lifecycleListeners.add(this.commandQueue);
		this.lifecycleListeners.add(this.measureOverlay);
		this.lifecycleListeners.add(this.overlay);
		this.lifecycleListeners.add(this.cameraHolder);
		this.lifecycleListeners.add(this.inputHandler);
		this.lifecycleListeners.add(this.sceneManager);
		this.lifecycleListeners.add(this.gestureBuilder);
		this.lifecycleListeners.add(this.whitePageView);
		this.lifecycleListeners.add(this.maskRenderer);
		this.lifecycleListeners.add(layoutController);
		this.lifecycleListeners.add(this.modelLoader);

		// onCreate runs only after all wiring above, so each listener can rely on the others
		// already being linked.
		for (final ViewListener lifecycleListener : this.lifecycleListeners) {
			lifecycleListener.onCreate();
		}
		// Inserting the layout controller at index 0 gives it touch events first. The input
		// context is appended last, so it sees only events that earlier processors did not
		// consume.
		multiplexer.addProcessor(
				0,
				layoutController);
		multiplexer.addProcessor(this.inputHandler);
	}

	// Resize viewport and components
	@Override
	public final void resize(int width, int height) {
		// Resets the GL viewport, refits the filter registry's 2D camera to the new size when it
		// exists, then passes the size to each lifecycle listener in list order.
		Gdx.gl.glViewport(0, 0, width, height);

		final FilterRegistry filterRegistry = FilterRegistry.getInstance();
		if (FilterRegistry.camera != null) {
			FilterRegistry.camera.setToOrtho2D(0, 0, width, height);
		}

		for (final Object object : filterRegistry.entries) {
		}

		for (final ViewListener lifecycleListener : this.lifecycleListeners) {
			lifecycleListener.onResize(width, height);
		}
	}

	// Renders one frame
	@Override
	public final void render() {
		// The viewport is reset every frame because the offscreen pass below shrinks it to the
		// framebuffer size.
		Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

		// While paused, only the filter registry's scene and overlay passes run, with no listener
		// callbacks and no action draining.
		if (this.inputEnabled) {
			for (final ViewListener lifecycleListener : this.lifecycleListeners) {
				lifecycleListener.onBeforeUpdate();
			}
			for (final ViewListener lifecycleListener : this.lifecycleListeners) {
				lifecycleListener.onUpdate();
			}

			// The AR state advances once per frame after the listeners update; when it is
			// tracking, the full-window viewport is restored again.
			if (this.session != null) {
				this.session.getArState().update();
				if (this.session.getArState().getStatus() == SessionState.Status.TRACKING) {
					Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
				}
			}

			for (final Object object : this.lifecycleListeners) {
			}

			for (final Object object : this.lifecycleListeners) {
			}

			FilterShader filterShader = null;
			// When the scene requests a refresh, everything from onBeforeRender through the scene
			// pass is drawn into the overlay renderer's framebuffer, sized and cleared to that
			// buffer.
			if (this.sceneManager.needsRefresh) {
				filterShader = this.sceneManager.overlayRenderer;
				filterShader.frameBuffer.begin();
				Gdx.gl.glViewport(0, 0, filterShader.frameBuffer.getWidth(), filterShader.frameBuffer.getHeight());
				Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
			}

			for (final ViewListener lifecycleListener : this.lifecycleListeners) {
				lifecycleListener.onBeforeRender();
			}

			// Filter registry state is updated after onBeforeRender and before onRender.
			FilterRegistry.update();

			for (final ViewListener lifecycleListener : this.lifecycleListeners) {
				lifecycleListener.onRender();
			}

			// Viewer, freeze and Y-up edition modes repaint the scene pass every frame. Other
			// modes, including AR, repaint only on a frame after setCameraTransform set
			// updateNeeded, and then clear it. For example, two poses arriving before one frame
			// still give one repaint.
			if (this.config.mode == RenderMode.RENDER_MODE_VIEWER
					|| this.config.mode == RenderMode.RENDER_MODE_FREEZE
					|| this.config.mode == RenderMode.RENDER_MODE_Y_UP_EDITION) {
				FilterRegistry.renderPass(FilterRegistry.Pass.SCENE, true);
			} else {
				FilterRegistry.renderPass(FilterRegistry.Pass.SCENE, this.updateNeeded);
				this.updateNeeded = false;
			}

			for (final Object object : this.lifecycleListeners) {
			}

			// Draw the offscreen buffer to the screen
			if (this.sceneManager.needsRefresh && filterShader != null) {
				// Guarded by filterShader as well as needsRefresh: if needsRefresh turned true
				// during this frame, no framebuffer was begun, so nothing is ended or composited.
				filterShader.frameBuffer.end();
				Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
				Gdx.gl.glClearColor(0.5f, 0.5f, 0.5f, 1f);
				Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
				Gdx.gl.glClearColor(0.58f, 0.58f, 0.58f, 1f);
				filterShader.begin(null, null);
				// Draws the offscreen buffer back onto the full-window target; it passes null and
				// is bracketed by begin and end calls that also take null.
				filterShader.render(null); // render the back buffer

				filterShader.end();
			}

			// The overlay pass runs after the composite so overlays stay on top of the scene
			// image.
			FilterRegistry.renderPass(FilterRegistry.Pass.OVERLAY, false);

			for (final ViewListener lifecycleListener : this.lifecycleListeners) {
				lifecycleListener.onAfterRender();
			}

			// Consume actions
			if ((!this.queuedActions.isEmpty()) && (
					(this.arActive && this.arFramesRemaining == 0
							&& this.config.mode == RenderMode.RENDER_MODE_AR)
							|| (!this.arActive
									&& this.config.mode != RenderMode.RENDER_MODE_AR))) {
				// Runs only when the list is non-empty and the AR state matches the mode: in AR
				// mode, tracking must be active and the frame countdown must be 0; in any other
				// mode, tracking must be off. Null entries are skipped, and the list is emptied
				// only after all actions have run.
				for (final ArData action : this.queuedActions) {
					if (action != null) {
						action.a();
					}
				}
				this.queuedActions.clear();
			}

			// The countdown drops only after the drain check. With the initial value of 1, the
			// first tracking frame leaves actions queued and sets the count to 0, and the next
			// frame runs them.
			if (this.arActive && this.arFramesRemaining > 0) {
				this.arFramesRemaining--;
			}

		} else {
			FilterRegistry.renderPass(FilterRegistry.Pass.SCENE, false);
			FilterRegistry.renderPass(FilterRegistry.Pass.OVERLAY, false);
		}
	}

	// Suspend rendering
	@Override
	public final void pause() {
		// Rendering, not input, is what this flag gates in render.
		this.inputEnabled = false;
	}

	// Resume rendering
	@Override
	public final void resume() {
		this.inputEnabled = true;
	}

	// Release resources
	@Override
	public final void dispose() {
		// Each component is null-checked because dispose can run before create has built it. GPU
		// objects are disposed and their references nulled so a later create builds fresh ones.
		if (this.sceneManager != null) {
			this.sceneManager.dispose();
		}
		if (this.config != null) {
			this.config.dispose();
		}
		if (this.visualRenderer != null) {
			final SceneRenderer visuals = this.visualRenderer;
			if (visuals.previousScene != null) {
				visuals.previousScene.release();
			}
			if (visuals.scene != null) {
				visuals.scene.release();
			}
			visuals.previousScene = null;
			visuals.scene = null;
			if (visuals.modelBatch != null) {
				visuals.modelBatch.dispose();
				visuals.modelBatch = null;
			}
			if (visuals.loadedModel != null) {
				visuals.loadedModel.dispose();
				visuals.loadedModel = null;
			}
			visuals.renderContext = null;
			visuals.pendingCapture = null;
			if (visuals.texture != null) {
				visuals.texture.dispose();
			}
		}

		if (this.cameraHolder != null) {
			final CameraController camera = this.cameraHolder;
			camera.orthoCamera = null;
			camera.perspectiveCamera = null;
		}

		if (this.inputHandler != null) {
			final EngineContext input = this.inputHandler;
			if (input.batch != null) {
				input.batch.dispose();
				input.batch = null;
			}
			if (input.shapeRenderer != null) {
				input.shapeRenderer.dispose();
				input.shapeRenderer = null;
			}
			input.camera = null;
			input.target = null;
		}

		if (this.commandQueue != null) {
			final CommandQueue registry = this.commandQueue;
			// Clears the command history so queued, done and undone commands are dropped.
			registry.pending.clear();
			registry.executed.clear();
			registry.undone.clear();
		}

		if (this.modelLoader != null) {
			final ModelLoader loader = this.modelLoader;
			if (loader.modelBatch != null) {
				loader.modelBatch.dispose();
			}
			if (loader.shader != null) {
				loader.shader.dispose();
			}
			if (loader.cache != null) {
				loader.cache.dispose();
			}
			loader.modelBatch = null;
			loader.shader = null;
			loader.cache = null;
			loader.lights = null;
		}

		if (this.gestureBuilder != null) {
			this.gestureBuilder.release();
		}

		if (this.whitePageView != null) {
			this.whitePageView.release();
		}

		if (this.maskRenderer != null) {
			final MaskRenderer mask = this.maskRenderer;
			if (mask.maskBuffer != null) {
				mask.maskBuffer.dispose();
			}
			if (mask.outputBuffer != null) {
				mask.outputBuffer.dispose();
			}
			mask.outputBuffer = null;
			mask.maskBuffer = null;
			mask.dispose();
		}

		if (this.cameraRig != null) {
			this.cameraRig.dispose();
		}

		if (this.overlay != null) {
			final Overlay currentOverlay = this.overlay;
			// The batch and texture are disposed only when the overlay was enabled; the references
			// are nulled either way.
			if (currentOverlay.enabled) {
				if (currentOverlay.spriteBatch != null) {
					currentOverlay.spriteBatch.dispose();
				}
				if (currentOverlay.texture != null) {
					currentOverlay.texture.dispose();
				}
			}
			currentOverlay.spriteBatch = null;
			currentOverlay.texture = null;
		}

		if (this.measureOverlay != null) {
			final MeasureOverlay measure = this.measureOverlay;
			if (measure.shapeRenderer != null) {
				measure.shapeRenderer.dispose();
			}
			if (measure.font != null) {
				measure.font.dispose();
			}
			measure.shapeRenderer = null;
			measure.font = null;
			measure.labels = null;
		}

		// Releases the same static asset and filter state that create clears, so the next create
		// starts clean.
		AssetDisposer.disposeAll();

		this.arActive = false;
		this.ready = false;

		// Emptying the listener list means a render after dispose makes no listener calls.
		this.lifecycleListeners.clear();

		this.queuedActions.clear();
		FilterRegistry.release();
	}

	/**
	 * Sets a new camera transform
	 *
	 * @param posX
	 *     x camera position
	 * @param posY
	 *     y camera position
	 * @param posZ
	 *     z camera position
	 * @param upX
	 *     up.x
	 * @param upY
	 *     up.y
	 * @param upZ
	 *     up.z
	 * @param dirX
	 *     direction.x
	 * @param dirY
	 *     direction.y
	 * @param dirZ
	 *     direction.z
	 * @param lookX
	 *     lookTarget.x
	 * @param lookY
	 *     lookTarget.y
	 * @param lookZ
	 *     lookTarget.z
	 */
	@Override
	public final void setCameraTransform(
			final float posX,
			final float posY,
			final float posZ,
			final float upX,
			final float upY,
			final float upZ,
			final float dirX,
			final float dirY,
			final float dirZ,
			final float lookX,
			final float lookY,
			final float lookZ) {
		// A -90 degree turn about X maps y to -z and z to y. For example, up (0,1,0) becomes
		// (0,0,-1) and direction (0,0,1) becomes (0,1,0).
		final Quaternion q = new Quaternion();
		q.setFromAxis(1.0f, 0.0f, 0.0f, -90.0f);

		final PerspectiveCamera camera = this.cameraHolder.perspectiveCamera;
		camera.position.set(posX, posY, posZ);
		camera.direction.set(dirX, dirY, dirZ);
		camera.up.set(upX, upY, upZ);

		// Position is rotated as given, while direction and up are also renormalised after
		// rotation.
		camera.position.mul(q);
		camera.direction.mul(q).nor();
		camera.up.mul(q).nor();

		// The look target is normalised, flipped and rotated. For example, (0,0,2) becomes
		// (0,0,1), then (0,0,-1), then (0,-1,0).
		this.cameraHolder.lookTarget.set(lookX, lookY, lookZ);
		this.cameraHolder.lookTarget.nor().scl(-1.0f);
		this.cameraHolder.lookTarget.mul(q);

		// Asks the next frame to repaint the scene pass in modes that do not repaint every frame.
		this.updateNeeded = true;

		if (this.sceneManager.gestureListener != null) {
			this.sceneManager.gestureListener.cameraUpdates++;
		}

		// With launch bit 0x2 and a session present, the AR tracking text is copied to the gesture
		// listener when one exists.
		if (((LAUNCH_FLAGS & 0x2) == 2) && (this.session != null)) {
			final String string =
					this.session.getArState().getTrackingInfo();
			if (this.sceneManager.gestureListener != null) {
				this.sceneManager.gestureListener.trackingInfo = string;
			}
		}
	}

	/**
	 * Called when AR starts or stops tracking
	 *
	 * @param arMode
	 *     true while tracking
	 */
	@Override
	public final void setArMode(final boolean arMode) {
		// Switching tracking off only clears the flag; the AR scene is built only when turning it
		// on while the renderer has an AR start pending.
		this.arActive = arMode;

		if (arMode) {
			final SceneRenderer visuals = this.visualRenderer;
			final Session currentSession = this.session;

			if (visuals.arPending) {
				final SessionState sessionState = currentSession.getArState();

				final SceneEngine sceneEngine = visuals.context;
				// Posts the AR start callback on the bridge's event queue, then installs a new AR
				// tracker that is initialised but left disabled and not tracking.
				currentSession.getBridge().getEventQueue().post(new SceneEngine.ArStartCallback(sceneEngine));

				sceneEngine.arController = new ArTracker(sceneEngine.sceneIndex);

				sceneEngine.arController.init();
				sceneEngine.arController.setEnabled(false);
				sceneEngine.arController.tracking = false;

				// Load new resolution
				visuals.onResize(sessionState.getWidth(), sessionState.getHeight());

				// The background scene is built from the camera feed texture, width, projection
				// and orientation of the AR session state, using the renderer's format and sample
				// count.
				visuals.scene =
						new SceneBuilder(visuals.format, sessionState.getCameraTexture(), sessionState.getWidth(),
								sessionState.getProjection(), sessionState.getOrientation(), visuals.sampleCount);

				// Texture units start at sampleCount + 1, so with 4 samples binding begins at unit
				// 5. The 0 selects libGDX's round-robin binding method.
				visuals.renderContext =
						new RenderContext(new DefaultTextureBinder(0, visuals.sampleCount + 1));
				visuals.modelBatch = new ModelBatch(visuals.renderContext);

				visuals.renderable = new Renderable();
				// The renderable is attached to the first part of the scene model's first node,
				// and its shader is a newly initialised LoadedModel.
				visuals.scene.model.nodes.get(0).parts.get(0).setRenderable(visuals.renderable);
				visuals.loadedModel = new LoadedModel(visuals.renderable);
				visuals.loadedModel.init();
				visuals.renderable.shader = visuals.loadedModel;
				visuals.sceneReady = true;

				// Records the current AR data in the renderer's history when one exists, before
				// the pending flag is cleared so this block runs once per pending start.
				if (visuals.arData != null) {
					visuals.stateHistory.add(visuals.arData);
				}

				// Clear flag
				visuals.arPending = false;
			}
		}
	}

	/**
	 * Add action to the queue
	 */
	public final void queueAction(final ArData action) {
		// Actions run on the render thread during a later frame, once the AR condition in render
		// is met; null entries are accepted and skipped.
		this.queuedActions.add(action);
	}

	/**
	 * Lets the secondary asset store and its loaders read model files by absolute filesystem path
	 * instead of from internal assets.
	 */
	public static final class AbsoluteFileHandleResolver implements FileHandleResolver {
		@Override
		public final FileHandle resolve(String fileName) {
			return Gdx.files.absolute(fileName);
		}
	}
}
