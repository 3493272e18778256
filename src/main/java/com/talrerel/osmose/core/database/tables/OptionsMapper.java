/*
 * Turns one parsed JSON option into a single-row TableData for the options table.
 * OptionsTable.observeCategories applies it through a shared, stateless instance, and each call
 * builds its own row list.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import java.util.ArrayList;
import java.util.List;

final class OptionsMapper implements io.reactivex.functions.Function<ValueMap, List<TableData>> {

  private static final OptionsMapper INSTANCE = new OptionsMapper();

  private OptionsMapper() {}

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
    final List<RowValues> valuesList = new ArrayList<>();

    RowValues values = new RowValues();
    values.put("_id", json.getLongOrNull("id"));
    // option_item_id is read as a number, and it is the column OptionsTable.queryByOptionItemIds
    // filters on.
    values.put("option_item_id", json.getLongOrNull("option_item_id"));
    values.put("variant_reference", json.getStringOrNull("variant_reference"));
    values.put("shade_references", json.getStringOrNull("shade_references"));
    // The five c_string and five c_number slots are copied under their own names, and each string
    // column stays null when its key is absent.
    values.put("c_string_1", json.getStringOrNull("c_string_1"));
    values.put("c_string_2", json.getStringOrNull("c_string_2"));
    values.put("c_string_3", json.getStringOrNull("c_string_3"));
    values.put("c_string_4", json.getStringOrNull("c_string_4"));
    values.put("c_string_5", json.getStringOrNull("c_string_5"));
    // The numeric fields, including price and ecotax further down, are read as doubles, or null
    // when missing.
    values.put("c_number_1", json.getDoubleOrNull("c_number_1"));
    values.put("c_number_2", json.getDoubleOrNull("c_number_2"));
    values.put("c_number_3", json.getDoubleOrNull("c_number_3"));
    values.put("c_number_4", json.getDoubleOrNull("c_number_4"));
    values.put("c_number_5", json.getDoubleOrNull("c_number_5"));
    values.put("price", json.getDoubleOrNull("price"));
    values.put("ecotax", json.getDoubleOrNull("ecotax"));
    // reference comes last here and in the table's CREATE statement, but column order is fixed by
    // the table, not by this put order.
    values.put("reference", json.getStringOrNull("reference"));
    valuesList.add(values);

    return new TableData("options", valuesList);
  }
}
