/*
 * Maps one synced location record to a single-row batch for the table named by
 * AssemblyLocationsTable.TABLE_NAME. It fills a default when the record has no type or position,
 * and flattens the tag list into one text value. One stateless instance is shared through
 * getInstance.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.model.enums.assembly.LocationType;
import com.talrerel.osmose.core.model.objects.server.AssemblyTags;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class AssemblyLocationsRowMapperHolder implements Function<ValueMap, List<TableData>> {
    private static final Function<ValueMap, List<TableData>> instance = new AssemblyLocationsRowMapperHolder();

    private AssemblyLocationsRowMapperHolder() {}

    @Override
    public List<TableData> apply(ValueMap e) {
        final List<TableData> tables = new ArrayList<>();
        final List<RowValues> locations = new ArrayList<>();
        final RowValues row = new RowValues();
        row.put("_id", e.getLongOrNull("id"));
        // A record without "location_type" is stored with the server value of LocationType.FEMALE.
        // Only rows holding the MALE value match buildMaleLocationsQuery.
        row.put("location_type", e.getStringOr("location_type", LocationType.FEMALE.serverValue()));
        row.put("name", e.getStringOrNull("name"));
        row.put("guidance", e.getStringOrNull("guidance"));
        // The record key is "zone_guidance", but the column is zones_guidance.
        row.put("zones_guidance", e.getStringOrNull("zone_guidance"));
        row.put("location_tab", e.getStringOrNull("location_tab"));
        row.put("zones_tab", e.getStringOrNull("zones_tab"));
        row.put("internal_id", e.getStringOrNull("internal_id"));
        // The tags column is TEXT, so the tag list is packed into one string by
        // AssemblyTags.tagsToString. The male-locations query reads that string back as its STRING
        // column.
        row.put("tags", AssemblyTags.tagsToString(e.getStringList("tags")));
        // A missing position becomes 0, so such locations sort first under the POSITION ordering.
        row.put("position", e.getLongOr("position", 0L));
        locations.add(row);
        tables.add(new TableData(AssemblyLocationsTable.TABLE_NAME, locations));
        return tables;
    }

    public static Function<ValueMap, List<TableData>> getInstance() {
        return instance;
    }
}
