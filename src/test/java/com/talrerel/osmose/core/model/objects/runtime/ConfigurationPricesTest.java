/*
 * Checks the configuration's price total and its texts, both built from the fixture's catalog and
 * stub formatting.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import static org.junit.Assert.assertEquals;

import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Shade;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.math.BigDecimal;

public class ConfigurationPricesTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * initModel must run before any builder so the Model has its stub text, price and file parts.
     */
    @Before public void setUp() {
        ModelFixture.initModel(folder.getRoot());
    }

    /**
     * Furniture 100, plus 3.5 m² of shade at 1 m² per unit giving 4 units times 10 = 40, plus a 25
     * accessory, gives 165.
     */
    @Test public void totalsFurnitureShadeUnitsAndAccessories() {
        final Catalog catalog = ModelFixture.catalog();
        final Configuration configuration = ModelFixture.configuration(ModelFixture.furniture(catalog, 1, "SOFA-1", "100"));
        // 3.5 m² of fabric sold by 1 m² units: 4 units at 10
        final Shade shade = ModelFixture.shade(configuration, 50, "fabric", "10", "1", "3.5");
        ModelFixture.accessory(configuration, 60, "leg", "25");

        // compareTo ignores scale, so 165 equals a total held as 165.0.
        assertEquals(0, new BigDecimal("165").compareTo(configuration.prices().total()));
        assertEquals("165.0 EUR", configuration.prices().totalAsString());
        assertEquals("4 m : 4 x 10.0 EUR", configuration.prices().parts().numberOfUnitsDetails(shade, true).get());
    }

    @Test public void nothingPricedShowsNoTotal() {
        // A furniture priced 0 with no parts gives an empty total string, not "0 EUR".
        final Configuration configuration = ModelFixture.configuration(ModelFixture.furniture(ModelFixture.catalog(), 1, "SOFA-1", "0"));
        assertEquals("", configuration.prices().totalAsString());
    }
}
