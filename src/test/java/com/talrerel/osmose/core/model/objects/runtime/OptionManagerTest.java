/*
 * Tests how a furniture's OptionManager picks one candidate using the rules in the catalog's
 * option slots, and how a match replaces the furniture's reference and price. When nothing
 * matches, the selection id is -1 and the furniture keeps its own values.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Option;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.math.BigDecimal;

public class OptionManagerTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Before public void setUp() {
        ModelFixture.initModel(folder.getRoot());
    }

    /**
     * Each candidate pairs an Option that carries a reference and price with params that hold the
     * values tested against the slots: string1 for the first slot and number1 for the second.
     */
    private static OptionManager.Candidate candidate(final long id, final String string1, final Double number1, final String reference, final String price) {
        final OptionManager.OptionParams params = new OptionManager.OptionParams(id);
        params.string1 = string1;
        params.number1 = number1;
        return new OptionManager.Candidate(new Option(id, Optional.of(reference), Optional.of(new BigDecimal(price)), Optional.<BigDecimal>absent()), params);
    }

    /**
     * The string rule checks that the furniture reference "SOFA-1" starts with string1; the number
     * rule compares a door height from the parametric information with number1.
     */
    @Test public void picksTheCandidateMatchingTheCatalogSlotsAndOverridesReferenceAndPrice() {
        final Furniture furniture = ModelFixture.furniture(
            ModelFixture.catalog("furniture_reference:starts_with", "door_height:less_or_equals"), 1, "SOFA-1", "100");
        final Configuration configuration = ModelFixture.configuration(furniture);
        // The parametric information set here supplies the door height for the number rule; it
        // must be set before initialize so the rule has a value to compare.
        configuration.setParametricInformation(Optional.of(new ParametricInformation(60f, 1800f, 1200f, 2)));

        furniture.optionManager().initialize(Lists.newArrayList(
            candidate(1, "TABLE", null, "TABLE-OPT", "1"),
            candidate(2, "SOFA", 1500d, "SOFA-LOW", "2"),
            candidate(3, "SOFA", 2000d, "SOFA-HIGH", "150")));

        // Candidate 1 fails the "starts with TABLE" test, and with these parametric values 1500
        // fails the number rule while 2000 passes, so candidate 3 is chosen.
        assertEquals(3, furniture.optionManager().selected().id());
        assertEquals("SOFA-HIGH", furniture.reference());
        // The selected option's price of 150 replaces the furniture's 100 in the configuration
        // total.
        assertEquals(0, new BigDecimal("150").compareTo(configuration.prices().total()));
    }

    @Test public void noMatchFallsBackToTheItemsOwnValues() {
        final Furniture furniture = ModelFixture.furniture(ModelFixture.catalog("furniture_reference:equals"), 1, "SOFA-1", "100");
        furniture.optionManager().initialize(Lists.newArrayList(candidate(1, "SOFA", null, "SOFA-OPT", "1")));

        // "SOFA-1" does not equal "SOFA", so nothing is selected, the id is -1 and the reference
        // stays.
        assertEquals(-1, furniture.optionManager().selected().id());
        assertEquals("SOFA-1", furniture.reference());
    }
}
