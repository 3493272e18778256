/*
 * Maps one server matching entry to a single ecolix_configuration_matching row. The row holds the
 * entry id and its furniture, theme and ecolix option ids, each stored as null when absent. The
 * mapper keeps no state, so one shared instance serves every call.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

// Turns one server matching entry into rows of the ecolix_configuration_matching table.
final class EcolixConfigurationMatchingRowsMapper
    implements Function<ValueMap, List<TableData>> {
  /**
   * A single shared instance is reused by every stream, which is possible because apply keeps no
   * state between calls.
   */
  private static final EcolixConfigurationMatchingRowsMapper INSTANCE =
      new EcolixConfigurationMatchingRowsMapper();

  private EcolixConfigurationMatchingRowsMapper() {}

  public static Function<ValueMap, List<TableData>> getInstance() {
    return INSTANCE;
  }

  @Override
  public List<TableData> apply(
      ValueMap values) {
    List<TableData> tables = new ArrayList<>();
    List<RowValues> rows = new ArrayList<>();
    RowValues row = new RowValues();

    // getLongOrNull keeps missing ids as null, so an absent field never becomes 0.
    row.put("_id", values.getLongOrNull("id"));
    row.put("furniture_id", values.getLongOrNull("furniture_id"));
    row.put("theme_id", values.getLongOrNull("theme_id"));
    row.put("ecolix_option_id", values.getLongOrNull("ecolix_option_id"));

    rows.add(row);
    tables.add(new TableData("ecolix_configuration_matching", rows));
    return tables;
  }
}
