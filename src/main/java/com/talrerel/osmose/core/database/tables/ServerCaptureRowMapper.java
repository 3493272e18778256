/*
 * Converts one server capture into a single server_captures row. The row holds id, name,
 * description, catalog_id, focal length and sensor height, the position and rotation components as
 * doubles, and a position used for ordering. The shared instance serves as the Rx map function for
 * ServerCaptureTable.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class ServerCaptureRowMapper implements Function<ValueMap, List<TableData>> {
  private static final ServerCaptureRowMapper INSTANCE = new ServerCaptureRowMapper();

  private ServerCaptureRowMapper() {}

  public static ServerCaptureRowMapper instance() {
    return INSTANCE;
  }

  @Override
  public final List<TableData> apply(final ValueMap object) {
    List<TableData> tables = new ArrayList<>();
    final List<RowValues> rows = new ArrayList<>();

    RowValues row = new RowValues();
    row.put("_id", object.getLongOrNull("id"));
    row.put("name", object.getStringOrNull("name"));
    row.put("description", object.getStringOrNull("description"));
    row.put("catalog_id", object.getLongOrNull("catalog_id"));
    // The nine camera values from here to rotation_z are read with getDouble and no default,
    // unlike position below, which falls back to a value.
    row.put("focal_length", (object.getDouble("focal_length")));
    row.put("sensor_height", (object.getDouble("sensor_height")));
    row.put("position_x",  (object.getDouble("position_x")));
    row.put("position_y", (object.getDouble("position_y")));
    row.put("position_z", (object.getDouble("position_z")));
    row.put("rotation_w", (object.getDouble("rotation_w")));
    row.put("rotation_x", (object.getDouble("rotation_x")));
    row.put("rotation_y", (object.getDouble("rotation_y")));
    row.put("rotation_z", (object.getDouble("rotation_z")));
    // position falls back to 0 when absent, so under POSITION ordering such captures sort as if
    // their position were 0.
    row.put("position", object.getLongOr("position", 0L));
    rows.add(row);

    tables.add(new TableData("server_captures", rows));

    return tables;
  }
}
