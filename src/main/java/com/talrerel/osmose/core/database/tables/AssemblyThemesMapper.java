/*
 * Turns one server payload into a single assembly_themes row and renames id to _id and
 * accessorization_assembly_id to assembly_id. When the payload does not supply them, is_default
 * falls back to false and position to 0, so every row has a value to sort and filter on.
 * AssemblyThemesTable uses the one shared instance as its RxJava map function.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import java.util.ArrayList;
import java.util.List;

/** Maps a server payload to a row of the assembly_themes table. */
final class AssemblyThemesMapper implements io.reactivex.functions.Function<ValueMap, List<TableData>> {

  /**
   * The mapper holds no state, so one instance is shared by every call.
   */
  private static final AssemblyThemesMapper INSTANCE = new AssemblyThemesMapper();

  private AssemblyThemesMapper() {}

  public static io.reactivex.functions.Function<ValueMap, List<TableData>> getInstance() {
    return INSTANCE;
  }

  @Override
  public List<TableData> apply(final ValueMap values) {
    // A new list of tables and a new row are built for each payload.
    final List<TableData> tables = new ArrayList<>();
    final List<RowValues> rows = new ArrayList<>();
    final RowValues rowValues = new RowValues();
    rowValues.put("_id", values.getLongOrNull("id"));
    rowValues.put(
      "assembly_id",
      values.getLongOrNull("accessorization_assembly_id")
    );
    rowValues.put("name", values.getStringOrNull("name"));
    rowValues.put("price", values.getDoubleOrNull("price"));
    rowValues.put(
      "is_default",
      values.getBoolean("is_default", false)
    );
    rowValues.put("position", values.getLongOr("position", 0));
    rows.add(rowValues);
    tables.add(new TableData("assembly_themes", rows));
    return tables;
  }
}
