/*
 * Tests how an accessory chooses assembly locations: a location fits when its tags carry the
 * accessory's male tags, and a former parent's tags narrow the best fits.
 */
package com.talrerel.osmose.core.model.objects.server;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class AccessoryPlacementTest {

    /**
     * Tags are parsed from semicolon-separated text, e.g. "leg;front".
     */
    private static AssemblyLocation location(final long id, final String tags) {
        final AssemblyLocation.LocationTempData data = new AssemblyLocation.LocationTempData();
        data.id = id;
        data.name = "l" + id;
        data.overridable = true;
        data.guidance = Optional.absent();
        data.internalId = "l" + id;
        data.tags = AssemblyTags.tagsFromString(tags);
        return new AssemblyLocation(data);
    }

    @Test public void placesOnLocationsCarryingTheMaleTagsPreferringTheFormerParentsLook() {
        final Accessory.AccessoryTempData data = new Accessory.AccessoryTempData();
        data.initAsEmpty();
        final Accessory leg = new Accessory(data);
        // The accessory's single male location needs the tag "leg", so "arm" never fits.
        leg.getMaleLocations().add(new AssemblyMaleLocation(1, AssemblyTags.tagsFromString("leg")));

        final AssemblyLocation front = location(1, "leg;front");
        final AssemblyLocation back = location(2, "leg;back");
        final AssemblyLocation arm = location(3, "arm");
        final List<AssemblyLocation> all = Lists.newArrayList(front, back, arm);

        assertEquals(Arrays.asList(front, back), leg.allCompatibleLocations(all));
        assertEquals(Arrays.asList(front, back), leg.bestCompatibleLocations(all, Optional.<AssemblyLocation>absent(), false));
        final Optional<AssemblyLocation> formerParent = Optional.of(location(9, "leg;back"));
        // A former parent tagged "leg;back" keeps only back, the location whose tags are the same.
        assertEquals(Arrays.asList(back), leg.bestCompatibleLocations(all, formerParent, false));
        // The parent has the extra tag "top"; with the flag true, front still wins, with false
        // nothing does.
        assertEquals(Arrays.asList(front), leg.bestCompatibleLocations(all, Optional.of(location(8, "leg;front;top")), true));
        assertEquals(0, leg.bestCompatibleLocations(all, Optional.of(location(8, "leg;front;top")), false).size());
    }
}
