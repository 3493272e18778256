/*
 * Turns one parsed JSON object into a single-row TableData for the option_items table.
 * OptionItemsTable.observeCategories applies it through a shared, stateless instance.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import java.util.ArrayList;
import java.util.List;

final class OptionItemsMapper implements io.reactivex.functions.Function<ValueMap, List<TableData>> {

  private static final OptionItemsMapper INSTANCE = new OptionItemsMapper();

  private OptionItemsMapper() {}

  public static io.reactivex.functions.Function<ValueMap, List<TableData>> getInstance() {
    return INSTANCE;
  }

  @Override
  public List<TableData> apply(ValueMap json) {
    final List<TableData> dataList = new ArrayList<>();
    dataList.add(makeData(json));
    return dataList;
  }

  private TableData makeData(final ValueMap json) {
    // A fresh list for each call keeps rows from earlier objects out of the result.
    final List<RowValues> valuesList = new ArrayList<>();

    final RowValues values = new RowValues();
    values.put("_id", json.getLongOrNull("id"));
    // A missing link_type becomes an empty string, while the other text columns stay null when
    // their keys are absent.
    values.put("link_type", json.getStringOr("link_type", ""));
    values.put("furniture_reference", json.getStringOrNull("furniture_reference"));
    values.put("item_reference", json.getStringOrNull("item_reference"));
    // item_categories is stored as one string, and queryByLinkTypeAndReferences compares it whole
    // against the categories it receives.
    values.put("item_categories", json.getStringOrNull("item_categories"));
    valuesList.add(values);

    return new TableData("option_items", valuesList);
  }
}
