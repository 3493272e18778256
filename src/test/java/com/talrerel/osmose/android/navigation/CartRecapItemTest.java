/*
 * Checks that CartRecapItem.buildRecap lays out a configuration with one furniture and one shade
 * as typed rows separated by EMPTY spacers. The expected order is a spacer, the furniture, a
 * spacer, the shade header, the shade and a closing spacer. Each row is flattened to the string
 * EMPTY or its item's detail type, so one list comparison checks both order and kinds.
 */
package com.talrerel.osmose.android.navigation;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView.ProjectRecapDetailType;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CartRecapItemTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void recapRowsPutASpacerBeforeFurnitureAndHeadersAndOneAtTheEnd() {
        // displayAccessoriesInRecap is a static setting, so once set here it stays set for later
        // tests in the same JVM.
        ModelFixture.initModel(folder.getRoot());
        ModelConfiguration.displayAccessoriesInRecap = true;
        Catalog catalog = ModelFixture.catalog();
        Configuration configuration = ModelFixture.configuration(ModelFixture.furniture(catalog, 1, "SOFA-1", "100"));
        ModelFixture.shade(configuration, 50, "fabric", "10", "1", "2");

        List<CartRecapItem> rows = CartRecapItem.buildRecap(configuration, new Project());
        List<Object> kinds = Lists.newArrayList();
        for (CartRecapItem row : rows) {
            // Spacer rows are recognised by their kind, and only the other rows are read through
            // row.item.
            kinds.add(row.kind == CartRecapItem.RecapItemKind.EMPTY ? "EMPTY" : row.item.getType());
        }
        assertEquals(Arrays.asList("EMPTY", ProjectRecapDetailType.FURNITURE, "EMPTY",
            ProjectRecapDetailType.SHADE_HEADER, ProjectRecapDetailType.SHADE, "EMPTY"), kinds);
    }
}
