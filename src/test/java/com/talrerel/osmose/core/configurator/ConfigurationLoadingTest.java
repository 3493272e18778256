/*
 * Tests how configurations from a small catalog in the cache database are loaded into the engine
 * of a real configurator screen, which is started under Robolectric in VIEWER mode. The @Before
 * method syncs one company, catalog and category, table furniture 7 with structure 1, and two
 * documents of that structure, then sets up VisualizationActivity and takes its ProjectPresenter.
 * Each test builds the table with table(), which also writes its model and anchor files and marks
 * them downloaded. It then drives the presenter and polls its loader state with await(), which
 * idles the main looper between checks. A load is normally asked for inside loadAndWait(), after
 * the 3D engine reports LOADED and no dialog is busy, and returns only once the load is displayed
 * and its busy dialog is gone.
 */
package com.talrerel.osmose.core.configurator;

import static com.talrerel.osmose.core.cache.CatalogFixture.json;
import static com.talrerel.osmose.core.cache.CatalogFixture.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.partchooser.PartChooserScreen;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.listeners.ActionSource;
import com.talrerel.osmose.core.app.toolbox.PartChooserRepository;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.CatalogFixture;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.cache.sync.DatabaseCache.CacheTable;
import com.talrerel.osmose.core.controller.ui.configurator.state.StateKey;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.TypedData;
import com.talrerel.osmose.core.persistence.ConfigurationLoader;
import com.talrerel.osmose.visualization.gdxengine.EngineTestBase;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Configurations of a catalog in the cache database loaded into the running engine through the
 * configurator's model, as the configurator screen (the app's VisualizationActivity) asks for them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationLoadingTest extends EngineTestBase {
    /**
     * Built and set up in openConfiguratorOnACatalog and taken through pause, stop and destroy in
     * closeConfigurator.
     */
    private ActivityController<VisualizationActivity> screen;
    /**
     * The configuration service cast to ProjectPresenter; every load, add, removal and theme
     * choice in the tests goes through it.
     */
    private ProjectPresenter presenter;
    /**
     * Read when the test instance is created, so closeConfigurator can restore the limit that one
     * test lowers to 2.
     */
    private final int maxConfigurations = ApplicationController.getSettings().maxConfigurations();

    /** The configurator screen runs its own engine (its controller adds it): none is started beside it. */
    @Override
    public void startEngine() {
    }

    /**
     * Left empty, like startEngine, because no engine is started apart from the screen's.
     */
    @Override
    public void stopEngine() {
    }

    /**
     * Syncs the smallest catalog that table() can build furniture 7 from, then opens the
     * configurator on it.
     */
    @Before
    public void openConfiguratorOnACatalog() throws Exception {
        final DatabaseCache cache = CatalogFixture.open();
        sync(cache, CacheTable.COMPANIES, json("id", 1, "visualization_mode", "3D", "display_price", true));
        sync(cache, CacheTable.CATALOGS, json("id", 1, "name", "Main", "currency", "EUR", "company_id", 1));
        sync(cache, CacheTable.CATEGORIES, json("id", 2, "parent_id", -1, "name", "Tables", "catalog_id", 1));
        // Structure 1 ties the furniture to the structure and to both documents below, and
        // category 2 is the category synced above.
        sync(cache, CacheTable.FURNITURES, json("id", 7, "name", "Table", "reference", "TABLE", "price", 10,
            "structure_id", 1, "dressing_id", 5, "categories", Arrays.asList(2.0)));
        sync(cache, CacheTable.STRUCTURES, json("id", 1, "name", "Frame", "reference", "FRAME", "price", 5, "catalog_id", 1));
        sync(cache, CacheTable.DOCUMENTS,
            json("id", 1, "type", "model", "fileable_type", "structure", "fileable_id", 1, "file_url", "http://h/table.g3dj", "file_size", 10),
            json("id", 2, "type", "anchor", "fileable_type", "structure", "fileable_id", 1, "file_url", "http://h/table.json", "file_size", 10));
        // setup() runs the activity through create, start and resume; the OPENING_MODE extra,
        // keyed by the StateKey's name, opens it as a VIEWER.
        screen = Robolectric.buildActivity(VisualizationActivity.class, new Intent(RuntimeEnvironment.getApplication(),
            VisualizationActivity.class).putExtra(StateKey.OPENING_MODE.name(), Mode3d.VIEWER)).setup();
        // Taken after the screen is set up; the tests read its loader, dialogs and projectState
        // throughout.
        presenter = (ProjectPresenter) ApplicationController.getConfigurationService();
    }

    /**
     * Lets the main thread show what was asked (busy dialogs) before the load, on other threads,
     * asks to hide it.
     */
    private static void shown() {
        // idle() runs every task already queued on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeConfigurator() {
        // The lifecycle is run backwards in order. The limit is then restored, because AppSettings
        // keeps the value that a test set.
        screen.pause().stop().destroy();
        AppSettings.setIntegerParameter(RuntimeEnvironment.getApplication(), "CONFIGURATION_MAX_COUNT", maxConfigurations);
    }

    /** The table of the catalog with its default parts, its files downloaded, as the app builds it. */
    private static Configuration table() throws Exception {
        // emitConfiguration pushes the configuration for furniture 7 into the emitter with no
        // extra option. BUFFER holds emissions until blockingFirst, which blocks this thread,
        // takes the first one.
        final Configuration configuration = Flowable.<Configuration>create(emitter -> ConfigurationLoader.emitConfiguration(
            CacheContext.instance().configurations(), 7, Optional.absent(), emitter), BackpressureStrategy.BUFFER).blockingFirst();
        // Each typed data of the structure is one synced document. MODEL documents get the app's
        // table model asset, and every other type gets the test anchor JSON.
        for (final TypedData data : configuration.structure().getTypedDatas()) {
            final InputStream in = data.document().fileType().name().equals("MODEL")
                ? RuntimeEnvironment.getApplication().getAssets().open("3d/model/unity_table_repas.g3dj")
                : EngineTestBase.class.getResourceAsStream("/engine/table.json");
            final File file = new File(FileCache.resolveDocumentPath(data.document()));
            // Creates the cache folders the resolved path needs; an already existing folder is
            // fine.
            file.getParentFile().mkdirs();
            // REPLACE_EXISTING lets table() be called several times in one test over the same
            // files.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The document is flagged as downloaded both in the documents table and in the
            // in-memory document cache.
            CacheContext.getInstance().database.documents().markDownloaded(data.document().id());
            CacheContext.documentCache().documentCache.put(data.document().id(), true);
        }
        return configuration;
    }

    /**
     * Polls the condition until it holds, or fails with an AssertionError once 10000 ms have
     * passed. Between checks it idles the main looper so callbacks that the load posts there can
     * run, then sleeps 20 ms, which gives about 500 rounds. A condition already true returns at
     * once, without idling.
     */
    private static void await(final Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void aProjectOpenedWithTheScreenShowsInTheEngineAndOpensThe360View() throws Exception {
        final Project project = new Project();
        project.addConfiguration(table());
        presenter.loadProject(project);
        await(() -> presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED);
        // The instance id is read from the presenter's project, which holds the configuration
        // actually loaded, not from the Configuration passed to loadProject.
        final long instanceId = presenter.projectState.current.project.basicConfigurations().get(0).instanceId();
        assertNotNull(onEngine(() -> engine().scene.findItemById(instanceId)));
        assertEquals(ViewStateController.ViewState.VIEW_360_OPENED, presenter.projectState.viewState);
    }

    /**
     * True when the engine's scene, looked up through onEngine, holds an item with this instance
     * id; differs from the no-argument shown().
     */
    private boolean shown(final long instanceId) throws Exception {
        return onEngine(() -> engine().scene.findItemById(instanceId)) != null;
    }

    /**
     * Asks for a load while the loading dialog is up (as when the screen opens), so that the load
     * does not show it again, and waits until the load hid it and is displayed.
     */
    private void loadAndWait(final Runnable request) throws Exception {
        // Putting the VIEWER loading dialog up first, then idling so it is shown, makes the later
        // "not busy" check mean that the load itself hid it.
        presenter.dialogs.startLoading(Mode3d.VIEWER, Optional.absent());
        shown();
        request.run();
        await(() -> presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED && !presenter.dialogs.isBusy());
    }

    @Test
    public void configurationsAreAddedUpToTheLimitRemovedAndTheCaptureUpdatedInTheShownScene() throws Exception {
        // Waits for the screen's own opening (3D loaded, dialog gone) so the first load is not
        // mixed with it.
        await(() -> presenter.loader.state3d == ConfiguratorModel.State3d.LOADED && !presenter.dialogs.isBusy());
        shown();
        final Configuration table = table();
        loadAndWait(() -> presenter.loadConfigurations(Arrays.asList(table)));
        // Taken from the presenter's project because that copy, and its instance id, is what the
        // engine shows.
        final Configuration first = presenter.projectState.current.project.basicConfigurations().get(0);
        // table.copy() is added rather than table, so the project ends with two configurations,
        // each with its own instance id.
        loadAndWait(() -> presenter.addConfigurations(Arrays.asList(table.copy())));
        assertEquals(2, presenter.projectState.current.project.basicConfigurations().size());
        final Configuration second = presenter.projectState.current.project.basicConfigurations().get(1);
        assertTrue(shown(first.instanceId()) && shown(second.instanceId()));

        // Past the limit nothing loads and the user is told.
        AppSettings.setIntegerParameter(RuntimeEnvironment.getApplication(), "CONFIGURATION_MAX_COUNT", 2);
        presenter.addConfigurations(Arrays.asList(table.copy()));
        shown();
        assertEquals(ConfiguratorModel.ModelState.DISPLAYED, presenter.loader.state);
        assertEquals(2, presenter.projectState.current.project.basicConfigurations().size());
        assertNotNull(screen.get().getSupportFragmentManager()
            .findFragmentByTag(PartChooserScreen.dialogTag(ScreenshotStateTracker.BusyReason.MAXIMUM_CONFIG_REACHED)));

        // The removal action works on the selection, so the first configuration's instance id is
        // selected before REMOVE_FURNITURE is sent.
        presenter.projectState.current.selection.add(first.instanceId());
        loadAndWait(() -> presenter.onAction(ActionSource.ActionType.REMOVE_FURNITURE));
        assertEquals(Arrays.asList(second), presenter.projectState.current.project.basicConfigurations());
        assertFalse(shown(first.instanceId()));

        // A capture update leaves the furniture shown as it is.
        final ConfigLoadOptions update = presenter.projectState.current.copy();
        update.loadMode = ConfigLoadOptions.ConfigLoadMode.UPDATE_CAPTURE;
        loadAndWait(() -> presenter.load(update));
        assertEquals(Arrays.asList(second), presenter.projectState.current.project.basicConfigurations());
        assertTrue(shown(second.instanceId()));
    }

    @Test
    public void chosenThemesLoadTheirShadesOneAfterTheOtherThroughThePartsQueue() throws Exception {
        // The catalog database that the open screen reads from, so rows synced here reach the
        // loaded table.
        final DatabaseCache cache = CacheContext.getInstance().catalogDatabase;
        sync(cache, CacheTable.ZONES, json("id", 30, "name", "Fabric", "material_ids", Arrays.asList("fabric")));
        sync(cache, CacheTable.ZONE_LINKS, json("id", 1, "document_id", 1, "zone_id", 30));
        sync(cache, CacheTable.DRESSING_CONFIGURATION, json("id", 1, "dressing_id", 5, "zone_id", 30));
        sync(cache, CacheTable.DRESSING_SHADE_LINKS, json("id", 1, "dressing_id", 5, "zone_id", 30, "shade_id", 60),
            json("id", 2, "dressing_id", 5, "zone_id", 30, "shade_id", 61));
        sync(cache, CacheTable.SHADES, json("id", 60, "name", "Blue velvet", "price", 3, "catalog_id", 1),
            json("id", 61, "name", "Red velvet", "price", 4, "catalog_id", 1));
        sync(cache, CacheTable.THEMES, json("id", 3, "name", "Blue", "reference", "BLUE", "is_default", true, "dressing_id", 5, "position", 1),
            json("id", 4, "name", "Red", "reference", "RED", "is_default", false, "dressing_id", 5, "position", 2));
        sync(cache, CacheTable.THEME_LINKS, json("id", 1, "theme_id", 3, "zone_id", 30, "shade_id", 60),
            json("id", 2, "theme_id", 4, "zone_id", 30, "shade_id", 61));
        await(() -> presenter.loader.state3d == ConfiguratorModel.State3d.LOADED && !presenter.dialogs.isBusy());
        shown();
        final Configuration table = table();
        loadAndWait(() -> presenter.loadConfigurations(Arrays.asList(table)));
        final Configuration shownTable = presenter.projectState.current.project.basicConfigurations().get(0);

        final PartChooserRepository chooser = presenter.getPartChooser();
        final List<PartChooserItem> themes = chooser.loadThemeChoices(Optional.absent(), Optional.absent()).blockingGet().get(0).items;
        // The test does not rely on the order of the choices: red is 0 if the first item is Red,
        // otherwise 1, and 1 - red is then Blue's index.
        final int red = themes.get(0).theme().name().equals("Red") ? 0 : 1;
        // The parts' data is read on the computation threads: held there until both choices are queued.
        final CountDownLatch queued = new CountDownLatch(1);
        // Every computation scheduler is wrapped in an executor that hands each task to the real
        // scheduler, but makes it wait for the latch first. Any part data read there stays blocked
        // until countDown.
        RxJavaPlugins.setComputationSchedulerHandler(computation -> Schedulers.from(task -> computation.scheduleDirect(() -> {
            try {
                queued.await();
            } catch (final InterruptedException e) {
                // The interrupt flag is restored and the held task still runs.
                Thread.currentThread().interrupt();
            }
            task.run();
        })));
        try {
            // Red goes first and Blue second, which is why Blue is expected at the end.
            chooser.applyChoice(themes.get(red), Collections.emptyList(), shownTable);
            chooser.applyChoice(themes.get(1 - red), Collections.emptyList(), shownTable);
            // Both choices are still queued, because the work that would apply the first one is
            // held on the latch.
            assertEquals(2, presenter.loader.pendingActions.size());
            assertTrue(presenter.loader.state.isOperationInProgress());
        } finally {
            // The handler is removed before the latch is released, and both happen in finally, so
            // held tasks are released even if an assertion above fails.
            RxJavaPlugins.setComputationSchedulerHandler(null);
            queued.countDown();
        }
        await(() -> presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED && presenter.loader.pendingActions.isEmpty());
        // No part state is left once every queued choice has run.
        assertTrue(presenter.projectState.partStates.isEmpty());
        assertEquals("Blue", shownTable.themeInstance().theme().get().name());
        assertEquals("Blue", shownTable.themeInstance().lastFullyLoadedTheme().get().name());
    }

    @Test
    public void aModelTheEngineCannotReadEndsTheLoadAndTellsTheUser() throws Exception {
        // Every document file of the table is overwritten with a single "{" before the load, so
        // neither the model nor the anchor file can be read. The load must still end: no pending
        // load is left, and the ERROR_ON_MODEL toast is shown.
        await(() -> presenter.loader.state3d == ConfiguratorModel.State3d.LOADED && !presenter.dialogs.isBusy());
        final Configuration table = table();
        for (final TypedData data : table.structure().getTypedDatas()) {
            Files.write(new File(FileCache.resolveDocumentPath(data.document())).toPath(), "{".getBytes());
        }
        loadAndWait(() -> presenter.loadConfigurations(Arrays.asList(table)));
        assertEquals(0, presenter.loader.pendingLoads);
        // The toast text is read after idling the main looper, where the failure is reported.
        shown();
        assertEquals("ERROR_ON_MODEL", ShadowToast.getTextOfLatestToast());

        // A removal of a configuration the project does not hold is refused before anything loads.
        final ConfigLoadOptions removal = presenter.projectState.current.copy();
        removal.loadMode = ConfigLoadOptions.ConfigLoadMode.REMOVE_CONFIGURATIONS;
        // table() builds a fresh configuration from the cache; the removal names it as one the
        // project does not hold.
        removal.removedConfigurations.add(table());
        try {
            presenter.load(removal);
            // Reached only if load returns, so this also fails the test when no
            // IllegalStateException is thrown.
            fail();
        } catch (final IllegalStateException expected) {
            // The refused removal leaves the loader in DISPLAYED.
            assertEquals(ConfiguratorModel.ModelState.DISPLAYED, presenter.loader.state);
        }
    }
}
