/*
 * Attaches construction targets to parts, either zones (for SHADES) or assembly locations (for
 * every other type). fill groups the parts that have a container id by fileable id and collects
 * their container ids, then runs one catalog query for all of them. Each result row is turned into
 * a target by readZone or readLocation. The target goes into every part in the row's fileable
 * bucket whose container id matches the row's.
 */
package com.talrerel.osmose.core.cache;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.AssemblyTags;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fills the construction data of structures and accessories: their zones (the targets of shades)
 * or their assembly locations (the targets of accessories), found through the models of the parts
 * and the dressing or assembly each part belongs to.
 */
public final class ConstructionCache extends AbstractCache {

    /**
     * Chooses both which container id each part reports and which query and reader fill uses.
     */
    private final Modifiable.ModifiableType type;

    public ConstructionCache(CacheContext context, Modifiable.ModifiableType type) {
        super(context);
        this.type = type;
    }

    public void fill(Collection<? extends Modifiable> parts, Catalog catalog) {
        final Map<Long, List<Modifiable>> partsByFileableId = new HashMap<>();
        final Set<Long> containerIds = new HashSet<>();
        // The query takes a single fileable type, the one from the last part that was grouped.
        FileableType fileableType = null;
        for (final Modifiable part : parts) {
            final Optional<Long> containerId = part.containerId(type);
            if (!containerId.isPresent()) {
                continue;
            }
            final Pair<FileableType, Long> fileable = part.getFileableInfo();
            fileableType = fileable.first;
            containerIds.add(containerId.get());
            // Several parts can share one fileable id, so each id maps to a list rather than to
            // one part.
            List<Modifiable> bucket = partsByFileableId.get(fileable.second);
            if (bucket == null) {
                bucket = new ArrayList<>();
                partsByFileableId.put(fileable.second, bucket);
            }
            bucket.add(part);
        }
        // When no part has a container id, nothing is queried, which also means fileableType is
        // never passed on as null.
        if (partsByFileableId.isEmpty()) {
            return;
        }
        // SHADES reads zones; any other type reads assembly locations through the male-location
        // query, each sorted by the catalog's own order.
        final boolean zones = type == Modifiable.ModifiableType.SHADES;
        final QueryResult rows = zones
                ? context.database.zones().buildZonesQuery(fileableType, partsByFileableId.keySet(),
                        containerIds, catalog.sorting().zones)
                : context.database.maleLocationQuery().buildLocationsQuery(fileableType,
                        partsByFileableId.keySet(), containerIds, catalog.sorting().assemblyLocations);
        try {
            while (rows.moveToNext()) {
                final BaseTarget target = zones ? readZone(rows, catalog) : readLocation(rows, catalog);
                // The container and fileable ids follow the target's own columns. A zone row uses
                // columns 0–7 for the zone, 8 for the container and 9 for the fileable. A location
                // row uses 0–13, then 14 and 15.
                final long containerId = rows.getLong(zones ? 8 : 14);
                final List<Modifiable> bucket = partsByFileableId.get(rows.getLong(zones ? 9 : 15));
                // Rows for a fileable id that no given part has are skipped.
                if (bucket == null) {
                    continue;
                }
                for (final Modifiable part : bucket) {
                    // Every bucketed part passed the presence check above, so get() has a value.
                    // Putting the target by its id means a repeated row replaces the earlier
                    // target rather than adding a second one.
                    if (part.containerId(type).get() == containerId) {
                        part.targets(type).put(target.id(), target);
                    }
                }
            }
        } finally {
            // Closing in finally releases the result even when reading a row throws.
            rows.close();
        }
    }

    /** Columns: _id, name, guidance, material_ids, position, override, filterable, auto_apply_everywhere. */
    private static Zone readZone(QueryResult row, Catalog catalog) {
        final Zone.ZoneTempData data = new Zone.ZoneTempData();
        data.id = row.getLong(0);
        data.name = row.getString(1);
        data.guidance = row.getOptionalString(2);
        // Material ids arrive as one string column and are parsed into the zone's list.
        data.materialIds = Zone.materialIdsFromString(row.getString(3));
        data.position = row.getLong(4);
        data.overridable = row.getBoolean(5);
        data.filterable = row.getBoolean(6);
        data.autoApplyEverywhere = row.getBoolean(7);
        data.catalog = catalog;
        return new Zone(data);
    }

    /**
     * Columns: _id, location_type, name, guidance, zones_guidance, location_tab, zones_tab,
     * internal_id, tags, position, override, filterable, auto_apply_everywhere, auto_add.
     */
    private static AssemblyLocation readLocation(QueryResult row, Catalog catalog) {
        final AssemblyLocation.LocationTempData data = new AssemblyLocation.LocationTempData();
        data.id = row.getLong(0);
        data.name = row.getString(2);
        data.guidance = row.getOptionalString(3);
        data.zonesGuidance = row.getOptionalString(4);
        data.locationTab = row.getOptionalString(5);
        data.zonesTab = row.getOptionalString(6);
        data.internalId = row.getString(7);
        // Tags arrive as one string column and are parsed by AssemblyTags.
        data.tags = AssemblyTags.tagsFromString(row.getString(8));
        data.position = row.getLong(9);
        data.overridable = row.getBoolean(10);
        data.filterable = row.getBoolean(11);
        data.autoApplyEverywhere = row.getBoolean(12);
        data.autoAddOnTheme = row.getBoolean(13);
        data.catalog = catalog;
        return new AssemblyLocation(data);
    }
}
