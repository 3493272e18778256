package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import io.b.d.g;

import java.util.ArrayList;
import java.util.List;

// Turns one downloaded entry into a single row of the ecolix_option table.
final class OptionListMapper implements g<ValueMap, List<TableData>> {
  /**
   * One shared instance, since the mapper keeps no state between calls.
   */
  private static final OptionListMapper INSTANCE;

  static {
    INSTANCE = new OptionListMapper();
  }

  private OptionListMapper() {
  }

  public static g<ValueMap, List<TableData>> getInstance() {
    return OptionListMapper.INSTANCE;
  }

  @Override
  public List<TableData> apply(final ValueMap values) {
    // Always returns one TableData holding a single row.
    final List<TableData> tables = new ArrayList<TableData>();
    final List<RowValues> rows = new ArrayList<RowValues>();
    final RowValues row = new RowValues();
    // The entry's id becomes the row's primary key.
    row.put("_id", values.getLong("id"));
    // Name, full name and description default to an empty string when missing, while
    // color_reference, the ecopart codes and node_type stay null.
    row.put("name", values.getString("name", ""));
    row.put("full_name", values.getString("full_name", ""));
    row.put("description", values.getString("description", ""));
    row.put("catalog_id", values.getLong("catalog_id"));
    row.put("color_reference", values.getNullableString("color_reference"));
    row.put("current_article_id", values.getLong("current_article_id"));
    row.put("current_id", values.getLong("current_id"));
    row.put("parent_id", values.getLong("parent_id"));
    row.put("price", values.getDecimal("price"));
    row.put("promo_price", values.getDecimal("promo_price"));
    row.put("ecopart_code", values.getNullableString("ecopart_code"));
    row.put("ecopart_rate_code", values.getNullableString("ecopart_rate_code"));
    row.put("ecopart_amount", values.getDecimal("ecopart_amount"));
    row.put("node_type", values.getNullableString("node_type"));
    rows.add(row);
    tables.add(new TableData("ecolix_option", rows));
    return tables;
  }
}
