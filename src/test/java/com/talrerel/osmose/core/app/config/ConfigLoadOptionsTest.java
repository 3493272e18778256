/*
 * Each test starts from shown: project 3, "Living room", holding one sofa configuration with
 * instance id 7, with that instance selected and AR forced. The tests compare copy and reset
 * against that state, then check which queries depend on the selection. They also check the static
 * holder that setShown fills and loadedConfigurations reads.
 */
package com.talrerel.osmose.core.app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The load parameters the presenter builds from what the scene shows: a copy carries only its own
 * changes, a reset copy keeps the project's identity, and the selection decides the active
 * configuration.
 */
public class ConfigLoadOptionsTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private ConfigLoadOptions shown;
    private Configuration sofa;

    @Before
    public void showOneSofa() {
        ModelFixture.initModel(folder.getRoot());
        final Furniture furniture = ModelFixture.furniture(ModelFixture.catalog(), 1, "SOFA-1", "100");
        sofa = ModelFixture.configuration(furniture);
        // selection holds instance ids and configuration(id) looks them up, so 7 ties the sofa to
        // the selected id.
        sofa.setInstanceId(7);
        shown = new ConfigLoadOptions();
        shown.project.setId(3);
        shown.project.setName("Living room");
        shown.project.addConfiguration(sofa);
        shown.selection.add(7L);
        shown.forcedMode3d = Optional.of(Mode3d.AR);
    }

    @Test
    public void loadParametersAreACopyThatLeavesTheShownStateAlone() {
        // Adding to params leaves shown with one configuration and one selected id, so copy must
        // not share the project or the selection.
        final ConfigLoadOptions params = shown.copy();
        // A second configuration built from a copy of the same furniture, given id 8 so the two
        // can be told apart.
        final Configuration other = ModelFixture.configuration(sofa.furniture().copy());
        other.setInstanceId(8);
        params.project.addConfiguration(other);
        params.selection.add(8L);
        assertEquals(1, shown.project.allConfigurations().size());
        assertEquals(1, shown.selection.size());
        assertEquals(2, params.project.allConfigurations().size());

        // reset empties the configurations, the selection and the forced mode but keeps the
        // project's id and name; loadMode set on params does not reach shown, which stays
        // CLEAN_LOAD_PROJECT.
        params.reset();
        params.loadMode = ConfigLoadOptions.ConfigLoadMode.ADD_CONFIGURATIONS;
        assertEquals(ConfigLoadOptions.ConfigLoadMode.CLEAN_LOAD_PROJECT, shown.loadMode);
        assertEquals(3, params.project.id());
        assertEquals("Living room", params.project.name());
        assertTrue(params.project.allConfigurations().isEmpty());
        assertTrue(params.selection.isEmpty());
        assertFalse(params.forcedMode3d.isPresent());
        assertTrue(shown.forcedMode3d.isPresent());
    }

    @Test
    public void theActiveConfigurationNeedsExactlyOneSelectedInstance() {
        // The single selected id 7 resolves to the sofa; id 8 has no configuration, so its lookup
        // is absent.
        assertSame(sofa, shown.selectedConfiguration().get());
        assertSame(sofa, shown.configuration(7).get());
        assertFalse(shown.configuration(8).isPresent());

        // With two selected ids, or with none, there is no active configuration, even though 7
        // still resolves on its own.
        shown.selection.add(8L);
        assertFalse(shown.selectedConfiguration().isPresent());
        shown.selection.clear();
        assertFalse(shown.selectedConfiguration().isPresent());
    }

    @Test
    public void thePoiTheThemesScriptAndTheThemeTargetNeedFurnitureShown() {
        // Both queries hold with the sofa selected; canScreenshotThemes also needs a selection, so
        // clearing it turns that one false.
        assertTrue(shown.canShowPoic());
        assertTrue(shown.canScreenshotThemes());
        shown.selection.clear();
        assertFalse(shown.canScreenshotThemes());
        // A new options object has no configurations, so the POI and project-editing queries are
        // false.
        final ConfigLoadOptions empty = new ConfigLoadOptions();
        assertFalse(empty.canShowPoii());
        assertFalse(empty.canEditProject());

        // setShown replaces static state, and loadedConfigurations reads it; ending with the empty
        // options leaves no sofa in that static state.
        ConfigLoadOptions.setShown(shown);
        assertEquals(Collections.singletonList(sofa), ConfigLoadOptions.loadedConfigurations());
        ConfigLoadOptions.setShown(empty);
        assertTrue(ConfigLoadOptions.loadedConfigurations().isEmpty());
    }
}
