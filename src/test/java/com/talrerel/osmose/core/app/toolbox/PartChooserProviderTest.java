/*
 * Fills the cache database with two themes of one dressing, the shades 60 and 61 that they link on
 * zone 30, and the dressing's links to both shades. It then makes a project holding one
 * configuration, with instance id 9, current in the presenter. The test queries the presenter's
 * part chooser for theme and shade targets, options and choices, blocking on each reactive result.
 * Last, it applies the Red theme and checks the configuration and the loader state.
 */
package com.talrerel.osmose.core.app.toolbox;

import static com.talrerel.osmose.core.cache.CatalogFixture.json;
import static com.talrerel.osmose.core.cache.CatalogFixture.sync;
import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.toolbox.PartChooserRepository.ConfigurationRequest;
import com.talrerel.osmose.core.app.toolbox.PartChooserRepository.PartChooserPair;
import com.talrerel.osmose.core.app.toolbox.PartChooserRepository.PartSelectionSummary;
import com.talrerel.osmose.core.cache.CatalogFixture;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.cache.sync.DatabaseCache.CacheTable;
import com.talrerel.osmose.core.configurator.ConfiguratorModel;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

/**
 * The part chooser's repository (the presenter's PartChooserProvider) on a catalog in the cache
 * database: the theme and shade targets, their options and choices, the theme count, and a chosen
 * theme handed to the presenter.
 */
@RunWith(RobolectricTestRunner.class)
public class PartChooserProviderTest {

    @Test
    public void themesAndShadesOfTheShownConfigurationAreOfferedAndAChoiceIsApplied() {
        final DatabaseCache cache = CatalogFixture.open();
        final long dressing = ModelFixture.DRESSING_ID;
        // Theme 3 (Blue) is the default at position 1, and theme 4 (Red) is at position 2, both on
        // the fixture's dressing.
        sync(cache, CacheTable.THEMES,
            json("id", 3, "name", "Blue", "reference", "BLUE", "is_default", true, "dressing_id", dressing, "position", 1),
            json("id", 4, "name", "Red", "reference", "RED", "is_default", false, "dressing_id", dressing, "position", 2));
        // On zone 30, theme 3 picks shade 60 and theme 4 picks shade 61.
        sync(cache, CacheTable.THEME_LINKS, json("id", 1, "theme_id", 3, "zone_id", 30, "shade_id", 60),
            json("id", 2, "theme_id", 4, "zone_id", 30, "shade_id", 61));
        sync(cache, CacheTable.SHADES, json("id", 60, "name", "Blue velvet", "price", 3, "catalog_id", 1),
            json("id", 61, "name", "Red velvet", "price", 4, "catalog_id", 1));
        // The dressing allows both shades on zone 30, which is why the shade choices hold 2 items.
        sync(cache, CacheTable.DRESSING_SHADE_LINKS, json("id", 1, "dressing_id", dressing, "zone_id", 30, "shade_id", 60),
            json("id", 2, "dressing_id", dressing, "zone_id", 30, "shade_id", 61));
        // The furniture has id 7 and reference SOFA. The instance id 9 is what the theme target
        // asks for.
        final Configuration configuration = ModelFixture.configuration(ModelFixture.furniture(ModelFixture.catalog(), 7, "SOFA", "10"));
        configuration.setInstanceId(9);
        final ProjectPresenter presenter = (ProjectPresenter) ApplicationController.getConfigurationService();
        // The activity is only created, not started, and it is destroyed at the end of the test.
        final ActivityController<VisualizationActivity> screen = Robolectric.buildActivity(VisualizationActivity.class).create();
        final ConfigLoadOptions shown = new ConfigLoadOptions();
        shown.project.addConfiguration(configuration);
        // Marked saved, then applied as the presenter's current project.
        shown.saved = true;
        presenter.projectState.applyOptions(shown);
        final PartChooserRepository chooser = presenter.getPartChooser();

        // The theme target requests instance ids, so the single shown configuration gives [9].
        assertEquals(Collections.singletonList(9L), chooser.createThemeTarget().request.ids);
        assertEquals(1, chooser.loadThemeOptions().blockingGet().selections.size());
        // With both filters absent, the total counts both synced themes: 2.
        assertEquals(Long.valueOf(2), chooser.computeThemeTotal(Optional.absent(), Optional.absent()).blockingGet());
        final List<PartChooserPair> themes = chooser.loadThemeChoices(Optional.absent(), Optional.absent()).blockingGet();
        assertEquals(1, themes.size());
        // The one pair's second item is Red, the theme at position 2, after Blue.
        final PartChooserItem red = themes.get(0).items.get(1);
        assertEquals("Red", red.theme().name());

        // Asks for the configuration's structure, with no parent (-1).
        final ConfigurationRequest structure = new ConfigurationRequest();
        structure.kind = ConfigurationRequest.ItemKind.STRUCTURE;
        structure.target = configuration.structure();
        structure.parentId = -1;
        final PartSelectionSummary zones = chooser.loadShadeOptions(structure, configuration).blockingGet();
        assertEquals("fabric", zones.selections.get(0).name);
        final List<PartChooserPair> shades = chooser.loadShadeChoices(zones.selections, configuration,
            Optional.absent(), Optional.absent(), Optional.absent()).blockingGet();
        assertEquals(2, shades.get(0).items.size());

        // Set to DISPLAYED first, so the change to LOADING_PART_DATA shows that applying the
        // choice started a part-data load.
        presenter.loader.state = ConfiguratorModel.ModelState.DISPLAYED;
        chooser.applyChoice(red, Collections.emptyList(), configuration);
        assertEquals("Red", presenter.projectState.current.configuration(9).get().themeInstance().theme().get().name());
        assertEquals(ConfiguratorModel.ModelState.LOADING_PART_DATA, presenter.loader.state);
        screen.destroy();
    }
}
