/*
 * Splits one server point of information into rows for two tables. The points_of_information table
 * gets a single row with id, name, description and catalog_id. The point_of_information_links
 * table gets one row per string in internal_pois, each carrying the same id as poi_id. The shared
 * instance serves as the Rx map function for PointOfInformationTable.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class PointOfInformationRowMapper implements Function<ValueMap, List<TableData>> {
  private static final PointOfInformationRowMapper INSTANCE = new PointOfInformationRowMapper();

  private PointOfInformationRowMapper() {}

  public static PointOfInformationRowMapper instance() {
    return INSTANCE;
  }

  @Override
  public final List<TableData> apply(final ValueMap object) {
    List<TableData> tables = new ArrayList<>();
    final List<RowValues> pointOfInformationsRows = new ArrayList<>();
    List<RowValues> poiLinksRows = new ArrayList<>();

    RowValues pointOfInformationsRow = new RowValues();
    // The id is read once so the main row and every link row carry the same value.
    final long idLong = object.getLongOrNull("id");
    pointOfInformationsRow.put("_id", idLong);
    pointOfInformationsRow.put("name", object.getStringOrNull("name"));
    pointOfInformationsRow.put("description", object.getStringOrNull("description"));
    pointOfInformationsRow.put("catalog_id", object.getLongOrNull("catalog_id"));
    pointOfInformationsRows.add(pointOfInformationsRow);

    tables.add(new TableData("points_of_information", pointOfInformationsRows));

    for (String internalPoi : object.getStringList("internal_pois")) {
      RowValues poiLinksRow = new RowValues();
      poiLinksRow.put("poi_id", idLong);
      poiLinksRow.put("internal_poi", internalPoi);
      poiLinksRows.add(poiLinksRow);
    }
    // The links TableData is added even when internal_pois is empty, with an empty row list; for
    // id 7 with internal POIs "a" and "b" it holds rows (7, "a") and (7, "b").
    tables.add(new TableData("point_of_information_links", poiLinksRows));

    return tables;
  }
}
