/*
 * Tests search tags and groups. A tag named "Category:Name" becomes categorized, and grouped tags
 * sort by position next to plain tags. A multi-choice group numbers its sub-items after its own
 * position and keeps their selection by tag id.
 */
package com.talrerel.osmose.core.model.objects.runtime.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.objects.server.ServerTag;
import com.talrerel.osmose.core.model.objects.server.ServerTagBase;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SearchItemsTest {

    @Test public void categorizedTagsGroupUnderTheirCategoryAndSortWithSimpleTagsByPosition() {
        // The constructor's last argument is the position used for sorting.
        final ServerTag red = new ServerTag(1, "Colour: Red", null, 2);
        final ServerTag wood = new ServerTag(2, "Wood", null, 1);
        final ServerTag blue = new ServerTag(3, "Colour:Blue", null, 3);
        // A name starting with a colon has an empty category and so is not categorized.
        final ServerTag odd = new ServerTag(4, ":Odd", null, 0);

        assertTrue(red.isCategorized());
        assertFalse(wood.isCategorized());
        assertFalse(odd.isCategorized());
        assertEquals("Colour", red.categoryOrName());
        assertEquals("Wood", wood.categoryOrName());
        // The spaces around the colon are trimmed: "Colour: Red" gives category "Colour" and
        // display "Colour Red".
        assertEquals("Colour Red", red.displayableFullName());
        assertEquals("Wood", wood.displayableFullName());

        final ServerTag.ServerTags colours = new ServerTag.ServerTags(red);
        colours.add(blue);
        final List<ServerTagBase> all = Lists.<ServerTagBase>newArrayList(colours, wood, odd);
        Collections.sort(all);
        // Sorted by position: odd at 0, wood at 1, then the Colour group, whose first tag red has
        // position 2.
        assertEquals(Arrays.<ServerTagBase>asList(odd, wood, colours), all);
        assertEquals(ServerTagBase.TagType.CATEGORIZED, colours.type());
        assertEquals("Colour", colours.category());
    }

    @Test public void groupSubItemsFollowTheGroupPositionAndLoadAndResetTheirSelection() {
        final ServerTag red = new ServerTag(1, "Colour:Red", null, 0);
        final ServerTag blue = new ServerTag(3, "Colour:Blue", null, 1);
        // The group is created at position 2.
        final SearchItemMultiple group = new SearchItemMultiple(null, "All", "Colour", 2);
        group.addChoices(Arrays.asList(red, blue));

        // Sub-items take the positions after the group's, 3 and 4, in the order the choices were
        // added.
        assertEquals(3, group.subItems().get(0).position);
        assertEquals(4, group.subItems().get(1).position);
        // The selection is given by tag id, so id 3 selects blue, the second sub-item.
        group.loadSelection(Arrays.asList(3L));
        assertFalse(group.subItems().get(0).isSelected());
        assertTrue(group.subItems().get(1).isSelected());
        // reset clears every sub-item's selection.
        group.reset();
        assertFalse(group.subItems().get(1).isSelected());
    }
}
