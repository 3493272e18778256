/*
 * Turns one server payload into a single-row TableData for assembly_theme_links and renames the
 * server keys id, accessorization_theme_id and accessorization_location_id to the local columns
 * _id, theme_id and location_id. AssemblyThemeLinksTable uses one shared instance of it as its
 * RxJava map function.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import java.util.ArrayList;
import java.util.List;

/** Maps a server payload to a row of the assembly_theme_links table. */
final class AssemblyThemeLinksMapper
  implements io.reactivex.functions.Function<ValueMap, List<TableData>> {

  /**
   * The mapper has no fields, so this one instance can serve every stream that maps payloads.
   */
  private static final AssemblyThemeLinksMapper INSTANCE =
    new AssemblyThemeLinksMapper();

  private AssemblyThemeLinksMapper() {}

  public static io.reactivex.functions.Function<ValueMap, List<TableData>> getInstance() {
    return INSTANCE;
  }

  @Override
  public List<TableData> apply(final ValueMap values) {
    // Each call builds new lists, so the results of two payloads never share a list or a row.
    final List<TableData> tables = new ArrayList<>();
    final List<RowValues> rows = new ArrayList<>();
    final RowValues rowValues = new RowValues();
    rowValues.put("_id", values.getLongOrNull("id"));
    rowValues.put(
      "theme_id",
      values.getLongOrNull("accessorization_theme_id")
    );
    rowValues.put(
      "location_id",
      values.getLongOrNull("accessorization_location_id")
    );
    rowValues.put(
      "accessory_id",
      values.getLongOrNull("accessory_id")
    );
    rows.add(rowValues);
    tables.add(new TableData("assembly_theme_links", rows));
    return tables;
  }
}
