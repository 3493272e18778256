package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;

import java.util.Collections;
import java.util.List;

/**
 * Shade target on a structure or an accessory, named in the 3D model by its material ids.
 */
public class Zone extends BaseTarget {

    private final List<String> materialIds;

    public Zone(final ZoneTempData tempData) {
        super(tempData);
        materialIds = Collections.unmodifiableList(Lists.newArrayList(tempData.materialIds));
    }

    public final List<String> materialIds() {
        return materialIds;
    }

    /**
     * True when one of the material ids is among the names.
     */
    @Override public boolean matches(final List<String> formattedNames) {
        return !Collections.disjoint(materialIds, formattedNames);
    }

    @Override protected SortingOrder sortingOrder(final ItemSorting sorting) {
        return sorting.zones;
    }

    /** Material ids are stored as one string, separated by ';'. */
    public static String materialIdsToString(final List<String> materialIds) {
        return Joiner.on(';').join(materialIds);
    }

    public static List<String> materialIdsFromString(final String materialIds) {
        return materialIds == null || materialIds.isEmpty()
            ? Lists.<String>newArrayList()
            : Lists.newArrayList(Splitter.on(';').split(materialIds));
    }

    public static class ZoneTempData extends TargetTempData {
        public List<String> materialIds = Lists.newArrayList();
    }
}
