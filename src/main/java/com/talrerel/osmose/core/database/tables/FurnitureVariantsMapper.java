/*
 * Turns one parsed JSON object describing a furniture variant into a single-row TableData for the
 * furniture_variants table. FurnitureVariantsTable.observeCategories applies it through one
 * shared, stateless instance.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import java.util.ArrayList;
import java.util.List;

final class FurnitureVariantsMapper implements io.reactivex.functions.Function<ValueMap, List<TableData>> {

  private static final FurnitureVariantsMapper INSTANCE = new FurnitureVariantsMapper();

  private FurnitureVariantsMapper() {}

  public static io.reactivex.functions.Function<ValueMap, List<TableData>> getInstance() {
    return INSTANCE;
  }

  @Override
  public List<TableData> apply(final ValueMap json) {
    final List<TableData> resultMap = new ArrayList<>();

    // Each JSON object gives exactly one TableData with one row, built in a new list so that
    // earlier calls leave nothing behind.
    resultMap.add(makeFurnitureVariantsData(new ArrayList<>(), json));
    return resultMap;
  }

  private TableData makeFurnitureVariantsData(
      final List<RowValues> valuesList, final ValueMap json) {

    final RowValues values = new RowValues();
    values.put("_id", json.getLongOrNull("id"));
    // A missing name or reference is stored as an empty string and a missing position as 0, so
    // these columns are filled even when the keys are absent.
    values.put("name", json.getStringOr("name", ""));
    values.put("reference", json.getStringOr("reference", ""));
    values.put("position", json.getLongOr("position", 0L));
    valuesList.add(values);

    return new TableData("furniture_variants", valuesList);
  }
}
