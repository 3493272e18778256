package com.talrerel.osmose.android.activities.cart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.math.Vector3;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.activities.SplashScreenActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.dialogs.ProjectNameDialog;
import com.talrerel.osmose.android.activities.partchooser.VisualizationControls;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.services.CacheService;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.core.app.toolbox.Toolbox;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.configurator.ConfiguratorModel;
import com.talrerel.osmose.core.configurator2.ConfiguratorHelper;
import com.talrerel.osmose.core.configurator2.ConfiguratorLauncher;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.services.CatalogServices;
import com.talrerel.osmose.visualization.gdxengine.background.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.command2.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.furniture.AnchorPoi;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.scene.SceneLoader;
import com.talrerel.stubs.apiserver.ApiServer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The configurator opened on the sofa of the stand-in's synced catalog, as the datasheet's
 * visualize button opens it, with a photo of its project.
 */
public abstract class OpenedConfigurator {

    protected ApiServer server;
    protected ActivityController<VisualizationActivity> configurator;
    protected VisualizationActivity activity;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
        if (configurator != null) {
            configurator.pause().stop().destroy();
        }
    }

    protected static void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static Intent started(final String action, final String className) {
        for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); next != null;
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            if (action != null ? action.equals(next.getAction())
                    : next.getComponent() != null && className.equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** Syncs the stand-in's catalog and opens the sofa in the configurator; the project gets a photo. */
    protected ProjectPresenter openSofa() throws Exception {
        startApp();
        final SubscriptionRegistry subscriptions = new SubscriptionRegistry();
        ConfiguratorHelper.loadConfigurations(100L, Optional.absent(), subscriptions,
            sofa -> ConfiguratorLauncher.loadConfiguration(subscriptions, sofa,
                ConfigLoadOptions.ConfigLoadMode.CLEAN_LOAD_CONFIG, Optional.absent(), error -> { throw new AssertionError(error); }),
            error -> { throw new AssertionError(error); });
        final ProjectPresenter presenter = configuratorStarted(1);
        final File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "project.jpg");
        Files.write(photo.toPath(), new byte[] {1});
        presenter.getProjectState().current.project.setPhoto(Optional.of(photo.getAbsolutePath()));
        return presenter;
    }

    /** Syncs the stand-in's catalog and opens the furniture in the configurator from its datasheet. */
    protected ProjectPresenter openFromDatasheet(final long furnitureId) throws Exception {
        startApp();
        seeIn3d(furnitureId);
        return configuratorStarted(1);
    }

    /** The furniture's datasheet, as the catalog opens it, and its "See in 3D". */
    protected static void seeIn3d(final long furnitureId) throws InterruptedException {
        final Catalog catalog = CacheContext.catalogs().getCatalogById(1);
        final CatalogActivity datasheet = Robolectric.buildActivity(CatalogActivity.class, new Intent(RuntimeEnvironment.getApplication(),
            CatalogActivity.class).putExtra("NAVIGATION_STATE", new NavigationState(catalog, CatalogServices.instance.findCompany(catalog),
            furnitureId, Optional.absent()))).setup().get();
        final String visualize = datasheet.getString(R.string.furniture_visualize);
        await(() -> shown(datasheet, visualize) != null);
        tap(shown(datasheet, visualize));
    }

    /** Starts the stand-in server and the app's launcher, which syncs the catalog and opens the home screen. */
    protected void startApp() throws Exception {
        File root = new File("").getAbsoluteFile();
        while (!new File(root, "stubs/api-server").isDirectory()) {
            root = root.getParentFile();
        }
        server = new ApiServer(new File(root, "stubs/api-server"), 8766);
        server.start();
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CacheService.class),
            Robolectric.buildService(CacheService.class).create().get().onBind(new Intent()));
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = next[0] != null ? next[0] : started(null, HomeActivity.class.getName())) != null);
        // The catalogs an earlier test read stay in the process's cache: this sync's are read again, as a new app's.
        CacheContext.catalogs().reset();
    }

    /** The configurator the app started, once it shows its furniture (that many configurations); returns its presenter. */
    protected ProjectPresenter configuratorStarted(final int configurations) throws Exception {
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = next[0] != null ? next[0] : started(null, VisualizationActivity.class.getName())) != null);
        configurator = Robolectric.buildActivity(VisualizationActivity.class, next[0]).setup();
        activity = configurator.get();
        await(SceneLoader::isReady);
        final ProjectPresenter presenter = (ProjectPresenter) ApplicationController.getConfigurationService();
        await(() -> presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED
            && presenter.getProjectState().current.project.allConfigurations().size() == configurations);
        return presenter;
    }

    protected static SceneEngine engine() {
        return CommandFactory.instance.context;
    }

    /** Runs the call on the engine's loop. */
    protected static <T> T onEngine(final Callable<T> call) {
        final AtomicReference<T> result = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        Gdx.app.postRunnable(() -> {
            try {
                result.set(call.call());
            } catch (final Exception e) {
                throw new AssertionError(e);
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue(done.await(30, TimeUnit.SECONDS));
        } catch (final InterruptedException e) {
            throw new AssertionError(e);
        }
        return result.get();
    }

    /** Pointers (x, y pairs) touching the 3D view with the action (the first pointer's for one pointer). */
    protected void touch(final int action, final float... xy) {
        final int count = xy.length / 2;
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        activity.getSupportFragmentManager().findFragmentById(R.id.activity_container).getView()
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // One event a frame, as a finger gives them: the engine has drawn a frame, and the UI thread
        // has run what it was handed, before the next.
        onEngine(() -> null);
        onEngine(() -> null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where a point of the furniture's top, x mm right of its centre and 400 mm back, shows on the screen. */
    protected static float[] onScreen(final Furniture2 item, final float x) throws InterruptedException {
        cameraStopped();
        return onEngine(() -> {
            final Vector3 point = ContextStore.getInstance().camera.perspectiveCamera
                .project(item.getBounds().getCenter(new Vector3()).add(x, 400, -400));
            return new float[] {point.x, ContextStore.getInstance().camera.perspectiveCamera.viewportHeight - point.y};
        });
    }

    /** Waits until the camera has stopped (the same position a frame apart): where things show then is what a user sees. */
    protected static void cameraStopped() throws InterruptedException {
        final Vector3[] camera = {new Vector3()};
        await(() -> camera[0].epsilonEquals(camera[0] = onEngine(() -> ContextStore.getInstance().camera.perspectiveCamera.position.cpy()), 0.01f));
    }

    /** A drag of one finger in four moves. */
    protected void drag(final float x, final float y, final float toX, final float toY) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 4; step++) {
            touch(MotionEvent.ACTION_MOVE, x + (toX - x) * step / 4, y + (toY - y) * step / 4);
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    protected void tap(final float x, final float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Taps the furniture's anchor point: its marker, a 10 mm box, is about a pixel wide from the start camera, so its nearest pixel. */
    protected void tapAnchorPoint(final Furniture2 furniture) throws InterruptedException {
        cameraStopped();
        final float[] at = onEngine(() -> {
            final Vector3 point = ContextStore.getInstance().camera.perspectiveCamera.project(((AnchorPoi) furniture.children
                .select(AnchorPoi.class::isInstance).iterator().next()).getShape().getCenter(new Vector3()));
            return new float[] {Math.round(point.x), Math.round(ContextStore.getInstance().camera.perspectiveCamera.viewportHeight - point.y)};
        });
        tap(at[0], at[1]);
    }

    /** The clickable view of the chrome's control, once one of its button layouts shows it. */
    protected View control(final VisualizationControls.ControlButton button) throws InterruptedException {
        final TalrerelButtonLayout[] layout = new TalrerelButtonLayout[1];
        await(() -> (layout[0] = layoutWith(activity.getWindow().getDecorView(), button)) != null);
        return clickable(TalrerelButtonLayout.ButtonHolder.getButtonView(layout[0].buttonsByType.get(button)));
    }

    private static TalrerelButtonLayout layoutWith(final View view, final VisualizationControls.ControlButton button) {
        TalrerelButtonLayout found = view instanceof TalrerelButtonLayout && view.isShown()
            && ((TalrerelButtonLayout) view).buttonsByType.containsKey(button) ? (TalrerelButtonLayout) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = layoutWith(((ViewGroup) view).getChildAt(i), button);
        }
        return found;
    }

    /** A shown view with the text. */
    protected View shown(final String text) {
        return shown(activity, text);
    }

    /** A shown view of the activity with the text. */
    protected static View shown(final android.app.Activity activity, final String text) {
        final java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (final View view : found) {
            if (view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /** Taps the view or the first of its parents that takes clicks. */
    protected static void tap(final View view) {
        View target = view;
        while (!target.hasOnClickListeners()) {
            target = (View) target.getParent();
        }
        target.performClick();
    }

    /** In the "+" catalog beside the 3D view, taps each step to a furniture, then its datasheet's 3D button, which adds it. */
    protected void add(final ProjectPresenter presenter, final String... steps) throws InterruptedException {
        final int count = presenter.getProjectState().current.project.allConfigurations().size();
        for (final String step : steps) {
            await(() -> shown(step) != null);
            tap(shown(step));
        }
        await(() -> shown(activity.getString(R.string.furniture_visualize)) != null);
        tap(shown(activity.getString(R.string.furniture_visualize)));
        await(() -> presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED
            && presenter.getProjectState().current.project.allConfigurations().size() == count + 1);
    }

    /** The price the top bar shows. */
    protected String barPrice() {
        final View bar = ((TalrerelButtonLayout) activity.findViewById(R.id.fragment_visualization_top_controls))
            .buttonsByType.get(VisualizationControls.ControlButton.TOP_VIEW).view;
        return ((android.widget.TextView) bar.findViewById(R.id.fragment_visualization_controls_secondary_label)).getText().toString();
    }

    /** The view of the layout that takes its clicks (a control's button view wraps it). */
    protected static View clickable(final View view) {
        View found = view.hasOnClickListeners() ? view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = clickable(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /** Opens the project menu with the configurator's project control. */
    protected void openMenu() throws InterruptedException {
        for (final int id : new int[] {R.id.fragment_visualization_left_controls, R.id.fragment_visualization_right_controls}) {
            final TalrerelButtonLayout layout = (TalrerelButtonLayout) activity.findViewById(id);
            for (final VisualizationControls.ControlButton button : new VisualizationControls.ControlButton[] {
                    VisualizationControls.ControlButton.PROJECT_EDIT, VisualizationControls.ControlButton.PROJECT_CREATE_ROOM}) {
                if (layout != null && layout.buttonsByType.containsKey(button)) {
                    clickable(TalrerelButtonLayout.ButtonHolder.getButtonView(layout.buttonsByType.get(button))).performClick();
                }
            }
        }
        await(() -> activity.findViewById(R.id.single_project_name) != null || activity.findViewById(R.id.project_list_items) != null);
    }

    protected String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Names the project the menu shows, in the project name dialog. */
    protected void name(final String name, final String customer) {
        activity.findViewById(R.id.single_project_rename).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = (AlertDialog) ((ProjectNameDialog) activity.getSupportFragmentManager()
            .findFragmentByTag("ProjectNameDialog")).getDialog();
        final List<AutoCompleteTextView> fields = inputs(dialog.getWindow().getDecorView(), AutoCompleteTextView.class, new ArrayList<>());
        fields.get(0).setText(name);
        fields.get(1).setText(customer);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends View> List<T> inputs(final View view, final Class<T> type, final List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            inputs(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /** The names of the list's rows, top to bottom. */
    protected List<String> rows() {
        shadowOf(Looper.getMainLooper()).idle();
        final ViewGroup items = (ViewGroup) activity.findViewById(R.id.project_list_items);
        final List<String> names = new ArrayList<>();
        for (int i = 0; items != null && i < items.getChildCount(); i++) {
            names.add(((TextView) items.getChildAt(i).findViewById(R.id.item_project_name)).getText().toString());
        }
        return names;
    }

    protected View row(final String name) {
        final ViewGroup items = (ViewGroup) activity.findViewById(R.id.project_list_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (name.equals(((TextView) items.getChildAt(i).findViewById(R.id.item_project_name)).getText().toString())) {
                return items.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    /** The sofa opened again, as its datasheet opens it: a new project in place of the one of the id; returns its id. */
    protected long openSofaAgain(final ProjectPresenter presenter, final long id) throws InterruptedException {
        final SubscriptionRegistry subscriptions = new SubscriptionRegistry();
        ConfiguratorHelper.loadConfigurations(100L, Optional.absent(), subscriptions,
            sofa -> ConfiguratorLauncher.loadConfiguration(subscriptions, sofa,
                ConfigLoadOptions.ConfigLoadMode.CLEAN_LOAD_CONFIG, Optional.absent(), error -> { throw new AssertionError(error); }),
            error -> { throw new AssertionError(error); });
        await(() -> presenter.getProjectState().current.project.id() >= 0 && presenter.getProjectState().current.project.id() != id);
        return presenter.getProjectState().current.project.id();
    }

    /** Closes the panel the toolbox shows (the project menu slides out). */
    protected void closeMenu() {
        if (configurator != null) {
            ApplicationController.getConfigurationService().getToolbox().setMode(Toolbox.ToolboxMode.NO_TOOLBOX);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /**
     * Leaves the project of the id for the sofa opened again, then opens it again from the projects screen (the project
     * menu, "My projects", its row, open); returns the id of the project left for.
     */
    protected long reopen(final ProjectPresenter presenter, final String name, final long id) throws InterruptedException {
        final long left = openSofaAgain(presenter, id);
        closeMenu();
        openMenu();
        await(() -> activity.findViewById(R.id.single_project_list) != null);
        activity.findViewById(R.id.single_project_list).performClick();
        await(() -> rows().contains(name));
        row(name).performClick();
        await(() -> activity.findViewById(R.id.single_project_open) != null && name.equals(text(R.id.single_project_name)));
        activity.findViewById(R.id.single_project_open).performClick();
        await(() -> presenter.getProjectState().current.project.id() == id
            && presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED);
        return left;
    }

    /**
     * The photo behind the scene, as the running engine's renderer holds it and the photo mode draws it: a texture of
     * the photo's size with the capture's field of view, other than the one held before; null while none.
     */
    private static Texture behind(final Texture before, final int width, final int height, final float fieldOfView) {
        return onEngine(() -> {
            final SceneRenderer renderer = (SceneRenderer) engine().captureHandler;
            final TextureAttribute drawn = renderer.renderable == null ? null
                : (TextureAttribute) renderer.renderable.material.get(TextureAttribute.Diffuse);
            return renderer.texture != before && drawn != null && drawn.textureDescription.texture == renderer.texture
                && renderer.texture.getWidth() == width && renderer.texture.getHeight() == height
                && Math.abs(renderer.pendingCapture.fieldOfView - fieldOfView) < 1e-3 ? renderer.texture : null;
        });
    }

    /** A few frames on, the engine's camera still looks the photo's way (direction and up within 0.01). */
    protected static void assertLooks(final Vector3 direction, final Vector3 up) {
        for (int frame = 0; frame < 5; frame++) {
            onEngine(() -> null);
        }
        final PerspectiveCamera camera = onEngine(() -> ContextStore.getInstance().camera.perspectiveCamera);
        assertTrue(camera.direction.toString(), onEngine(() -> camera.direction.cpy().nor().epsilonEquals(direction.cpy().nor(), 0.01f)));
        assertTrue(camera.up.toString(), onEngine(() -> camera.up.cpy().nor().epsilonEquals(up.cpy().nor(), 0.01f)));
    }

    /** Waits for the photo behind the scene to be a new one of that size and field of view; returns its texture. */
    protected static Texture photoBehind(final Texture before, final int width, final int height, final float fieldOfView)
            throws InterruptedException {
        await(() -> behind(before, width, height, fieldOfView) != null);
        return behind(null, width, height, fieldOfView);
    }
}
