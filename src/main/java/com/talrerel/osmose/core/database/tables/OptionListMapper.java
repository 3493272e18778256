/*
 * Maps one entry at a time for an RxJava map. apply keeps all its lists local, so the single
 * shared instance holds no state between calls.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

// Turns one downloaded entry into a single row of the ecolix_option table.
final class OptionListMapper implements Function<ValueMap, List<TableData>> {
  private static final OptionListMapper INSTANCE;

  static {
    // The one instance is built eagerly when the class loads, and the private constructor stops
    // any other instances from being made.
    INSTANCE = new OptionListMapper();
  }

  private OptionListMapper() {
  }

  public static Function<ValueMap, List<TableData>> getInstance() {
    return OptionListMapper.INSTANCE;
  }

  @Override
  public List<TableData> apply(final ValueMap values) {
    final List<TableData> tables = new ArrayList<TableData>();
    final List<RowValues> rows = new ArrayList<RowValues>();
    final RowValues row = new RowValues();
    // The source key "id" is stored as the table's _id primary key, and it is null when the entry
    // has no id.
    row.put("_id", values.getLongOrNull("id"));
    // Name, full name and description default to an empty string when missing, while
    // color_reference, current_article_id, the ecopart codes and node_type stay null.
    row.put("name", values.getStringOr("name", ""));
    row.put("full_name", values.getStringOr("full_name", ""));
    row.put("description", values.getStringOr("description", ""));
    row.put("catalog_id", values.getLongOrNull("catalog_id"));
    row.put("color_reference", values.getStringOrNull("color_reference"));
    row.put("current_article_id", values.getStringOrNull("current_article_id"));
    row.put("current_id", values.getLongOrNull("current_id"));
    row.put("parent_id", values.getLongOrNull("parent_id"));
    // Price, promo price and ecopart amount are stored as Double or null, although
    // buildOptionsQuery reads price back as BIG_DECIMAL.
    row.put("price", values.getDoubleOrNull("price"));
    row.put("promo_price", values.getDoubleOrNull("promo_price"));
    row.put("ecopart_code", values.getStringOrNull("ecopart_code"));
    row.put("ecopart_rate_code", values.getStringOrNull("ecopart_rate_code"));
    row.put("ecopart_amount", values.getDoubleOrNull("ecopart_amount"));
    row.put("node_type", values.getStringOrNull("node_type"));
    rows.add(row);
    // The table name must equal EcolixOptionTable.getTableName(), or the row would target a
    // different table.
    tables.add(new TableData("ecolix_option", rows));
    // The result always holds exactly one TableData with exactly one row.
    return tables;
  }
}
