/*
 * Tests the outputs built from one configuration: the project recap view, quotes, export files and
 * the CSV report. Setup adds a second accessory location "leg2" and places the same accessory id
 * 60 at both "leg" and "leg2", next to one shade. The recap flag is static, so it stays true for
 * later tests in the same JVM.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewAccessoryHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewPart;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView.ProjectRecapDetailType;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.upload.Quote;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RecapAndExportTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Catalog catalog;
    private Configuration configuration;

    @SuppressWarnings("unchecked")
    @Before public void setUp() {
        ModelFixture.initModel(folder.getRoot());
        // Accessories appear in the recap only with this flag on; the ACCESSORY items asserted
        // below depend on it.
        ModelConfiguration.displayAccessoriesInRecap = true;
        catalog = ModelFixture.catalog();
        configuration = ModelFixture.configuration(ModelFixture.furniture(catalog, 1, "SOFA-1", "100"));
        ((Map<Long, BaseTarget>) configuration.structure().targets(Modifiable.ModifiableType.ACCESSORIES))
            .put(41L, ModelFixture.location(catalog, 41, "leg2"));
        ModelFixture.shade(configuration, 50, "fabric", "10", "1", "2");
        ModelFixture.accessory(configuration, 60, "leg", "25");
        // The same id 60 is reused at a second location, giving one accessory used twice.
        ModelFixture.accessory(configuration, 60, "leg2", "25");
    }

    @Test public void recapMergesTheSameAccessoryAndFormatsEachUsage() {
        final ProjectRecapView view = new ProjectRecapView(configuration, new Project());
        final List<ProjectRecapDetailType> types = Lists.newArrayList();
        ConfigurationViewPart leg = null;
        for (final _ConfigurationViewItem item : view.getItems()) {
            types.add(item.getType());
            // The loop keeps the last ACCESSORY item, and there is only one once the two uses are
            // merged.
            if (item.getType() == ProjectRecapDetailType.ACCESSORY) leg = (ConfigurationViewPart) item;
        }
        assertEquals(Arrays.asList(ProjectRecapDetailType.FURNITURE, ProjectRecapDetailType.SHADE_HEADER,
            ProjectRecapDetailType.SHADE, ProjectRecapDetailType.ACCESSORY_HEADER, ProjectRecapDetailType.ACCESSORY), types);
        assertTrue(leg.hasQuantity());
        // The merged accessory's quantity text mentions its two uses.
        assertTrue(leg.quantity(_ConfigurationViewItem.Usage.EMAIL).contains("2"));

        final ConfigurationViewFurniture furniture = (ConfigurationViewFurniture) view.getItems().get(0);
        assertEquals("100.0 EUR", furniture.price(_ConfigurationViewItem.Usage.CART));
        // Email headers are wrapped in <h3>, while the recap usage shows the plain text key.
        assertEquals("<h3>RECAP_ACCESSORY_HEADER</h3>",
            ((ConfigurationViewAccessoryHeader) view.getItems().get(3)).title(_ConfigurationViewItem.Usage.EMAIL));
        assertEquals("RECAP_ACCESSORY_HEADER",
            ((ConfigurationViewAccessoryHeader) view.getItems().get(3)).title(_ConfigurationViewItem.Usage.RECAP));
    }

    @Test public void quoteListsFurnituresByIdOrReference() {
        final ProjectRecapView view = new ProjectRecapView(configuration, new Project());
        view.setQuantity(2);
        // An empty token gives no external_token_id entry, and furnitures are listed by id with
        // the view's quantity 2.
        final Map<String, Object> byIds = Quote.quoteByIds(Lists.newArrayList(view), "").toSimpleMap();
        assertEquals(null, byIds.get("external_token_id"));
        assertEquals("[{quantity=2, id=1}]", byIds.get("furnitures").toString());
        // A non-empty token is kept, and furnitures are listed by reference instead of id.
        final Map<String, Object> byReferences = Quote.quoteByReferences(Lists.newArrayList(view), "tok").toSimpleMap();
        assertEquals("tok", byReferences.get("external_token_id"));
        assertEquals("SOFA-1", ((List<Map<String, Object>>) byReferences.get("furnitures")).get(0).get("reference"));
    }

    @Test public void exportPlansOneFolderPerPartTarget() {
        final List<ConfigurationExport.ExportItem> items = ConfigurationExport.exportDataFor(configuration);
        assertEquals(4, items.size());
        // The first item is the structure's file, placed under root/downloads and a folder named
        // after the furniture reference.
        assertEquals(new File(folder.getRoot(), "downloads/SOFA-1").getAbsolutePath(), items.get(0).folder);
        assertEquals("__STRUCT.txt", items.get(0).fileName);
        // The structure file maps each part target's name to its raw location, e.g. "accessory_leg
        // -> leg".
        assertTrue(items.get(0).fileContent().contains("accessory_leg -> leg"));
        assertTrue(items.get(0).fileContent().contains("shade_fabric -> fabric"));
    }

    @Test public void reportMergesLocationsIntoOneCsv() {
        final ConfigurationReport report = new ConfigurationReport(configuration);
        report.generateData();
        // The second configuration copies the furniture and places a different accessory, 61, at
        // "leg".
        final Configuration other = ModelFixture.configuration(configuration.furniture().copy());
        ModelFixture.accessory(other, 61, "leg", "5");
        final ConfigurationReport otherReport = new ConfigurationReport(other);
        otherReport.generateData();
        report.merge(otherReport);
        // After merging, "leg" appears once even though both reports contain it, and the accessory
        // rows come before the shade row.
        assertEquals("\"opt_type\",\"furniture_reference\",\"furniture_id\",\"location\"\n"
                + "\"accessory\",\"SOFA-1\",\"1\",\"leg\"\n"
                + "\"accessory\",\"SOFA-1\",\"1\",\"leg2\"\n"
                + "\"shade\",\"SOFA-1\",\"1\",\"fabric\"\n",
            ConfigurationReport.toCSV(Lists.newArrayList(report)));
    }
}
