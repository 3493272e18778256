/*
 * Turns one parsed JSON object describing a furniture-to-variant link into a single-row TableData
 * for the furniture_variants_link table. It is an RxJava Function that
 * FurnitureVariantsLinkTable.observeCategories applies to each incoming object, and one shared
 * instance is handed out because it keeps no state.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import java.util.ArrayList;
import java.util.List;

final class FurnitureVariantsLinkMapper implements io.reactivex.functions.Function<ValueMap, List<TableData>> {

  private static final FurnitureVariantsLinkMapper INSTANCE = new FurnitureVariantsLinkMapper();

  private FurnitureVariantsLinkMapper() {}

  public static io.reactivex.functions.Function<ValueMap, List<TableData>> getInstance() {
    return INSTANCE;
  }

  @Override
  public List<TableData> apply(final ValueMap json) {
    final List<TableData> resultMap = new ArrayList<>();

    // Each JSON object yields exactly one TableData holding one row, and a fresh list is passed in
    // so that no rows carry over between calls.
    resultMap.add(makeFurnitureVariantsLinkData(new ArrayList<>(), json));
    return resultMap;
  }

  private TableData makeFurnitureVariantsLinkData(
      final List<RowValues> valuesList, final ValueMap json) {

    final RowValues values = new RowValues();
    values.put("_id", json.getLongOrNull("id"));
    values.put("furniture_id", json.getLongOrNull("furniture_id"));
    // The JSON key furniture_variant_id is stored under the column variant_id, which the join in
    // FurnitureVariantsLinkTable matches against furniture_variants._id.
    values.put("variant_id", json.getLongOrNull("furniture_variant_id"));
    // A missing is_default flag is stored as false rather than null.
    values.put("is_default", json.getBoolean("is_default", false));
    valuesList.add(values);

    return new TableData("furniture_variants_link", valuesList);
  }
}
