/*
 * Splits one parsed JSON home page into two TableData: one row for the homepages table, and one
 * row per entry of its shortcuts list for homepage_shortcuts. HomepagesTable.observeCategories
 * applies the shared, stateless instance to each incoming object.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class HomepagesMapper implements io.reactivex.functions.Function<ValueMap, List<TableData>> {

  private static final HomepagesMapper INSTANCE = new HomepagesMapper();

  private HomepagesMapper() {}

  public static io.reactivex.functions.Function<ValueMap, List<TableData>> getInstance() {
    return INSTANCE;
  }

  @Override
  public List<TableData> apply(final ValueMap json) {
    final List<TableData> resultMap = new ArrayList<>();
    // The homepage data is added before the shortcuts, so the returned list always has that order.
    // An empty shortcuts list still produces a TableData, just with no rows.
    resultMap.add(makeHomepageData(new ArrayList<>(), json));
    resultMap.add(makeShortcutsData(new ArrayList<>(), json));

    return resultMap;
  }

  private TableData makeHomepageData(final List<RowValues> valuesList, final ValueMap json) {
    final RowValues values = new RowValues();
    values.put("_id", json.getLongOrNull("id"));
    values.put("position", json.getLongOr("position", 0L));
    values.put("name", json.getStringOrNull("name"));

    valuesList.add(values);

    return new TableData("homepages", valuesList);
  }

  private TableData makeShortcutsData(final List<RowValues> valuesList, final ValueMap json) {
    for (final Map<String, Object> map : json.getMapList("shortcuts")) {
      final RowValues values = new RowValues();
      // Each shortcut map is wrapped in its own ValueMap so that the same typed getters can read
      // it.
      final ValueMap subJson = new ValueMap(map, false);
      values.put("_id", subJson.getLongOrNull("id"));
      values.put("title", subJson.getStringOrNull("title"));
      values.put("subtitle", subJson.getStringOrNull("subtitle"));
      // The stored policy is always lower-cased. When the key is absent the FIT_CENTER server
      // value is used, and HomepagesTable.loadShortcuts turns the text back into a PhotoStyle.
      values.put(
          "photo_scale_policy",
          subJson.getStringOr("photo_scale_policy", PhotoStyle.FIT_CENTER.serverValue()).toLowerCase());
      // homepage_id comes from the shortcut object itself, not from the parent's id, and it is the
      // column loadShortcuts filters on.
      values.put("homepage_id", subJson.getLongOrNull("homepage_id"));
      values.put("category_id", subJson.getLongOrNull("category_id"));

      valuesList.add(values);
    }
    return new TableData("homepage_shortcuts", valuesList);
  }
}
