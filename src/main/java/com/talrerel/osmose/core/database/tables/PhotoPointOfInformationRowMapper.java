/*
 * Turns one decoded server object into a single row for the photo_points_of_information table,
 * copying x, y, furniture_id and trend_id under their own names and storing the server id as _id.
 * One shared instance, handed out by instance(), serves as the Rx map function for the matching
 * table class, so each incoming object yields a list holding exactly one TableData.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class PhotoPointOfInformationRowMapper implements Function<ValueMap, List<TableData>> {
  private static final PhotoPointOfInformationRowMapper INSTANCE =
      new PhotoPointOfInformationRowMapper();

  private PhotoPointOfInformationRowMapper() {}

  public static PhotoPointOfInformationRowMapper instance() {
    return INSTANCE;
  }

  @Override
  public final List<TableData> apply(final ValueMap object) {
    List<TableData> tables = new ArrayList<>();
    final List<RowValues> pointOfInformationsRows = new ArrayList<>();

    RowValues pointOfInformationsRow = new RowValues();
    // The server's "id" becomes the local _id primary key, which findByTrendId later reads back as
    // column 0.
    pointOfInformationsRow.put("_id", object.getLongOrNull("id"));
    pointOfInformationsRow.put("x", object.getLongOrNull("x"));
    pointOfInformationsRow.put("y", object.getLongOrNull("y"));
    pointOfInformationsRow.put("furniture_id", object.getLongOrNull("furniture_id"));
    pointOfInformationsRow.put("trend_id", object.getLongOrNull("trend_id"));
    pointOfInformationsRows.add(pointOfInformationsRow);
    tables.add(new TableData("photo_points_of_information", pointOfInformationsRows));
    return tables;
  }
}
