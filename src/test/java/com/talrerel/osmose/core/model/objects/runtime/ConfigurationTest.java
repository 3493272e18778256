/*
 * Tests runtime configuration behaviour on the fixture: item sorting, round trips between raw
 * location text and PartInstance, copy equality, a theme price override and the furniture view's
 * variants. Every test starts from furniture 1 priced 100 on the fixture structure with zone 30
 * "fabric" and location 40 "leg".
 */
package com.talrerel.osmose.core.model.objects.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.EcolixOption;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.model.objects.server.ThemeLink;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture;
import com.talrerel.osmose.core.model.objects.server.Shade;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.math.BigDecimal;
import java.util.Collections;

public class ConfigurationTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Configuration configuration;

    @Before public void setUp() {
        ModelFixture.initModel(folder.getRoot());
        configuration = ModelFixture.configuration(ModelFixture.furniture(ModelFixture.catalog(), 1, "SOFA-1", "100"));
    }

    /**
     * Builds a Sortable that returns fixed values, so compare is exercised without any model
     * object.
     */
    private static ItemSorting.Sortable item(final long position, final String name, final String price) {
        return new ItemSorting.Sortable() {
            @Override public long sortingPosition() { return position; }
            @Override public String sortingName() { return name; }
            @Override public BigDecimal sortingPrice() { return new BigDecimal(price); }
        };
    }

    /**
     * a is "apple", position 2, price 30; b is "Banana", position 1, price 10.
     */
    @Test public void itemSortingFollowsTheOrderAndItsForcedReplacement() {
        final ItemSorting.Sortable a = item(2, "apple", "30");
        final ItemSorting.Sortable b = item(1, "Banana", "10");
        // apple sorts before Banana even though 'B' comes before 'a' in character code, so name
        // order ignores case.
        assertTrue(ItemSorting.compare(a, b, SortingOrder.NAME_ASC) < 0);
        assertTrue(ItemSorting.compare(a, b, SortingOrder.POSITION) > 0);
        assertTrue(ItemSorting.compare(a, b, SortingOrder.PRICE_DSC) < 0);
        // With a second order, PRICE_ASC replaces NAME_ASC and 30 against 10 gives a positive
        // result, while DEFAULT leaves NAME_ASC in force.
        assertTrue(ItemSorting.compare(a, b, SortingOrder.NAME_ASC, SortingOrder.PRICE_ASC) > 0);
        assertTrue(ItemSorting.compare(a, b, SortingOrder.NAME_ASC, SortingOrder.DEFAULT) < 0);
    }

    /**
     * Raw location text and PartInstance map both ways for either part type.
     */
    @Test public void partLocationsRoundTrip() {
        final Accessory leg = ModelFixture.accessory(configuration, 60, "leg", "25");
        final Shade shade = ModelFixture.shade(configuration, 50, "fabric", "10", "1", "2");

        assertEquals("leg", configuration.partInstanceToRawLocation(Modifiable.ModifiableType.ACCESSORIES, leg.relationship()));
        assertEquals("fabric", configuration.partInstanceToRawLocation(Modifiable.ModifiableType.SHADES, shade.relationship()));
        final PartInstance again = configuration.rawLocationToPartInstance(Modifiable.ModifiableType.ACCESSORIES, "leg");
        assertEquals(leg.relationship(), again);
        // The resolved instance sits at level 1, targets location id 40 and carries the
        // furniture's assembly id as its container.
        assertEquals(1, again.location().level);
        assertEquals(40, again.compatibility().targetId);
        assertEquals(ModelFixture.ASSEMBLY_ID, again.compatibility().containerId);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownLocationIsRefused() {
        // "leg|fabric" names no shade target, so resolution throws instead of returning a partial
        // match.
        configuration.rawLocationToPartInstance(Modifiable.ModifiableType.SHADES, "leg|fabric");
    }

    /**
     * The copy is a distinct object yet equal, with the same hash code.
     */
    @Test public void copyIsEqualAndHashesAlike() {
        ModelFixture.accessory(configuration, 60, "leg", "25");
        ModelFixture.shade(configuration, 50, "fabric", "10", "1", "2");
        final Configuration copy = configuration.copy();

        assertNotSame(configuration, copy);
        assertEquals(configuration, copy);
        assertEquals(configuration.hashCode(), copy.hashCode());
        // Reading the state of an instance without shades leaves the configuration equal.
        copy.instanceState(60);
        assertEquals(configuration, copy);
        assertEquals(configuration.hashCode(), copy.hashCode());
    }

    @Test public void copiedAccessoryKeepsItsPosition() {
        final Accessory leg = ModelFixture.accessory(configuration, 60, "leg", "25");
        final Accessory.AccessoryTempData data = new Accessory.AccessoryTempData();
        data.initAsEmpty();
        // Position 3 must survive copy, since sortingPosition drives POSITION sorting.
        data.position = 3;
        data.relationship = leg.relationship();
        assertEquals(3, new Accessory(data).copy().sortingPosition());
    }

    @Test public void clearingAThemedTargetDropsTheThemesPriceOverride() {
        // Without the theme the total is 100 plus 2 units × 10 = 120.
        final Shade shade = ModelFixture.shade(configuration, 50, "fabric", "10", "1", "2");
        final Theme.ThemeTempData data = new Theme.ThemeTempData();
        data.initAsEmpty();
        data.id = 70;
        final Theme theme = new Theme(data);
        theme.setEcolixOption(new EcolixOption(Optional.<String>absent(), Optional.of(new BigDecimal("500"))));
        // The link binds theme 70 to target 30 and shade 50, so the theme's price of 500 replaces
        // the computed 120.
        theme.links().add(new ThemeLink(1, 70, 30, shade.id(), "VEL-50", Collections.<String>emptyList()));
        configuration.themeInstance().loadAtInitialization(theme);
        assertEquals(0, new BigDecimal("500").compareTo(configuration.prices().total()));

        // Clearing target 30 removes the theme's hold, and the total falls back to the computed
        // 120.
        configuration.themeInstance().clearTarget(30);
        assertEquals(0, new BigDecimal("120").compareTo(configuration.prices().total()));
    }

    @Test public void furnitureWithoutVariantsListsNone() {
        // A furniture with no variants yields null as the first element of availableVariants.
        assertEquals(null, new ConfigurationViewFurniture(configuration).availableVariants().first);
    }
}
