/*
 * Runs the three scripts of the presenter's ScriptController against files in the app's DOWNLOADS
 * directory. The save script writes a .proj file, which is read back through JsonParser,
 * ProjectParser and SingleProjectExtractor. The export script writes a folder named after the
 * configuration's reference. The report script reads a sofa synced into the catalog cache and
 * rewrites report.txt. Before each script the test sets currentScript, as a running script would
 * have it, and then checks that the script cleared it.
 */
package com.talrerel.osmose.core.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.talrerel.osmose.core.cache.CatalogFixture.json;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache.CatalogFixture;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.cache.sync.DatabaseCache.CacheTable;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.configurator2.ConfiguratorHelper;
import com.talrerel.osmose.core.configurator2.ProjectParser;
import com.talrerel.osmose.core.configurator2.SingleProjectExtractor;
import com.talrerel.osmose.core.e.json.JsonParser;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.storage.Databases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The screenshotator's scripts, as the configurator's presenter runs them in the app. */
@RunWith(RobolectricTestRunner.class)
public class ScriptControllerTest {

    /**
     * A file of the given name in the DOWNLOADS external directory, as Model.files() resolves it.
     */
    private static File download(final String name) {
        return new File(Model.files().externalFileFor(ExternalDirectoryType.DOWNLOADS, name));
    }

    /**
     * The project script writes a .proj file that imports back as one project; the export script
     * writes one folder per part; the report script replaces report.txt with the CSV report. Each
     * ends its script.
     */
    @Test
    public void scriptsWriteTheProjectFileTheExportFoldersAndTheReport() throws Exception {
        // The presenter's own ScriptController, so the scripts run as the configurator's presenter
        // would run them.
        final ScriptController scripts = ((com.talrerel.osmose.core.app.toolbox.ProjectPresenter)
                ApplicationController.getConfigurationService()).scriptExporter;
        // The sofa is fixture furniture 42 with reference SOFA; the catalog rows synced below use
        // the same id and reference.
        final Configuration sofa = ModelFixture.configuration(ModelFixture.furniture(ModelFixture.catalog(), 42, "SOFA", "10"));
        final Project project = new Project();
        // The colon and quotes in the name come out as underscores in the saved file name
        // "Kitchen_ _2_.proj", while the space is kept.
        project.setName("Kitchen: \"2\"");
        project.setId(5);
        project.addConfiguration(sofa);
        // The DOWNLOADS directory is created before any script writes to it.
        new File(Model.files().externalDirectoryFor(ExternalDirectoryType.DOWNLOADS)).mkdirs();

        scripts.currentScript = Optional.of(ScriptController.ScriptKind.SAVE_CURRENT_PROJECT);
        ScriptController.saveProject(scripts, project);
        assertFalse(scripts.currentScript.isPresent());
        final File saved = download("Kitchen_ _2_.proj");
        // The saved file must parse to exactly one project, or SingleProjectExtractor throws. The
        // imported project keeps the name but has id -1, and saving leaves the original project's
        // id at 5.
        final Project imported = SingleProjectExtractor.getInstance().apply(ProjectParser.getInstance().apply(
                JsonParser.parse(ConfiguratorHelper.readFile(saved, saved))));
        assertEquals("Kitchen: \"2\"", imported.name());
        assertEquals(-1, imported.id());
        assertEquals(5, project.id());

        scripts.currentScript = Optional.of(ScriptController.ScriptKind.EXPORT_CURRENT_CONFIG);
        ScriptController.exportConfiguration(scripts, sofa);
        // The export writes the sofa's folder with its __STRUCT.txt, and only the completion
        // callback clears currentScript.
        ScriptController.onConfigurationExported(scripts);
        assertTrue(new File(download(sofa.reference()), "__STRUCT.txt").exists());
        assertFalse(scripts.currentScript.isPresent());

        // the sofa in the app's catalog, as a sync leaves it
        final DatabaseCache catalog = Databases.get(Databases.Type.CATALOG_CACHE);
        CatalogFixture.sync(catalog, CacheTable.COMPANIES, json("id", 1, "visualization_mode", "3D"));
        CatalogFixture.sync(catalog, CacheTable.CATALOGS, json("id", 1, "name", "Main", "currency", "EUR", "company_id", 1));
        CatalogFixture.sync(catalog, CacheTable.CATEGORIES, json("id", 2, "parent_id", -1, "name", "Sofas", "catalog_id", 1));
        CatalogFixture.sync(catalog, CacheTable.FURNITURES, json("id", 42, "name", "Sofa", "reference", "SOFA", "price", 10,
                "structure_id", 1, "dressing_id", 5, "accessorization_assembly_id", 6, "categories", Arrays.asList(2.0)));
        CatalogFixture.sync(catalog, CacheTable.STRUCTURES, json("id", 1, "name", "Frame", "reference", "FRAME", "price", 5, "catalog_id", 1));
        // A report.txt holding "old" is written first, so the final check shows the report
        // replaced it rather than creating it.
        Files.write(download("report.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        ApplicationController.getConfigurationService().getProjectState().current.project.addConfiguration(sofa);
        scripts.generateReport(false);
        // Polls every 20 ms, for at most 500 rounds (about 10 s), because the report script may
        // still be running after generateReport returns.
        for (int wait = 0; scripts.currentScript.isPresent() && wait < 500; wait++) {
            Thread.sleep(20);
        }
        assertFalse(scripts.currentScript.isPresent());
        final String report = new String(Files.readAllBytes(download("report.txt").toPath()), StandardCharsets.UTF_8);
        // The report must start with the quoted "opt_type" column name; the report text is the
        // assertion message if it does not.
        assertTrue(report, report.startsWith("\"opt_type\""));
    }
}
