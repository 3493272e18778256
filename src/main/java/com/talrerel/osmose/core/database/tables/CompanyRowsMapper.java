package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

// Turns one server company entry into rows of the companies table.
final class CompanyRowsMapper implements Function<ValueMap, List<TableData>> {
  /**
   * Holds no state, so one instance serves every stream.
   */
  private static final CompanyRowsMapper INSTANCE = new CompanyRowsMapper();

  private CompanyRowsMapper() {}

  public static Function<ValueMap, List<TableData>> getInstance() {
    return INSTANCE;
  }

  @Override
  public List<TableData> apply(
      ValueMap values) {
    List<TableData> tables = new ArrayList<>();
    List<RowValues> rows = new ArrayList<>();
    RowValues row = new RowValues();

    row.put("_id", values.getLongOrNull("id"));
    // Stored lower-cased so readers see one casing whatever the server sends; an absent mode
    // stays null.
    final String visualizationMode = values.getStringOrNull("visualization_mode");
    row.put(
        "visualization_mode", visualizationMode == null ? null : visualizationMode.toLowerCase());
    // Missing flags default to false.
    row.put("display_price", values.getBoolean("display_price", false));
    row.put(
        "display_catalog_background",
        values.getBoolean("display_catalog_background", false));

    // Always exactly one table with one row per entry.
    rows.add(row);
    tables.add(new TableData("companies", rows));
    return tables;
  }
}
