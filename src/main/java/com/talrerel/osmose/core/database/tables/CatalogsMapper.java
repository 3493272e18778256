/*
 * Flattens one catalog payload into a single catalogs row. Most values are copied under the same
 * key or a renamed one, such as primary_category_id to primary_category. The description tab list
 * is joined into one comma-separated string. The visualization mode, the three photo-scale
 * policies and the eleven ordering keys are each read, passed through their enum's safeFromValue
 * and written back as that enum value's serverValue. Currency and price coefficient fall back to
 * defaults when absent. CatalogsTable uses the shared instance as its map function.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Joiner;
import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Maps a server payload to a row of the catalogs table. */
final class CatalogsMapper implements io.reactivex.functions.Function<ValueMap, List<TableData>> {

  /**
   * The mapper has no fields, so one instance is reused for every payload.
   */
  private static final CatalogsMapper INSTANCE = new CatalogsMapper();

  private CatalogsMapper() {}

  public static io.reactivex.functions.Function<ValueMap, List<TableData>> getInstance() {
    return INSTANCE;
  }

  @Override
  public List<TableData> apply(final ValueMap source) {
    final List<TableData> tables = new ArrayList<>();
    final List<RowValues> rows = new ArrayList<>();
    final RowValues rowValues = new RowValues();
    rowValues.put("_id", source.getLongOrNull("id"));
    rowValues.put("name", source.getStringOrNull("name"));
    rowValues.put("short_name", source.getStringOrNull("short_name"));
    rowValues.put("description", source.getStringOrNull("description"));
    // The tab names are joined with commas, so ["a", "b"] is stored as "a,b" and an empty list as
    // an empty string. A null element makes Guava's Joiner throw NullPointerException.
    rowValues.put(
      "furniture_description_tabs",
      Joiner.on(",")
        .join(source.getStringList("furniture_description_tabs"))
    );
    // A missing visualization_mode is replaced by the server value of USE_COMPANY_VALUE before the
    // lookup, and the column stores the serverValue of the Mode3d returned.
    rowValues.put(
      "visualization_mode",
      Mode3d.safeFromValue(
          source.getStringOr(
            "visualization_mode",
            Mode3d.USE_COMPANY_VALUE.serverValue()
          )
        )
        .serverValue()
    );
    rowValues.put("company_id", source.getLongOrNull("company_id"));
    // The payload key is catalog_photo_scale_policy, but the column is catalog_photo_style.
    // String.replace removes every occurrence of "catalog_", not only a leading one, so
    // "catalog_abc" is looked up as "abc".
    rowValues.put(
      "catalog_photo_style",
      PhotoStyle.safeFromValue(
          source.getStringOr("catalog_photo_scale_policy", "")
            .replace("catalog_", "")
        )
        .serverValue()
    );
    // Unlike the other two photo policies, this value is looked up without removing any prefix.
    rowValues.put(
      "photo_style",
      PhotoStyle.safeFromValue(source.getStringOr("photo_scale_policy", ""))
        .serverValue()
    );
    // Every "accessories_" substring is removed before the PhotoStyle lookup, so "accessories_abc"
    // is looked up as "abc".
    rowValues.put(
      "accessories_photo_style",
      PhotoStyle.safeFromValue(
          source.getStringOr("accessories_photo_scale_policy", "")
            .replace("accessories_", "")
        )
        .serverValue()
    );
    // x, y and z are kept as strings, exactly as the payload gives them.
    rowValues.put("x", source.getStringOrNull("x"));
    rowValues.put("y", source.getStringOrNull("y"));
    rowValues.put("z", source.getStringOrNull("z"));
    // The default argument is evaluated before getStringOr runs, so Model.instance().text is
    // called for every payload, even one that supplies a currency.
    rowValues.put(
      "currency",
      source.getStringOr("currency", Model.instance().text(Strings.CURRENCY_DEFAULT))
    );
    rowValues.put(
      "primary_category",
      source.getLongOrNull("primary_category_id")
    );
    rowValues.put(
      "secondary_category",
      source.getLongOrNull("secondary_category_id")
    );
    // A payload without datasheet or extended_cells stores false for those flags.
    rowValues.put("datasheet", source.getBoolean("datasheet", false));
    rowValues.put(
      "extended_cells",
      source.getBoolean("extended_cells", false)
    );
    // A missing coefficient is stored as BigDecimal.ONE. The column is declared REAL, and
    // selectCatalogs reads it back as BIG_DECIMAL.
    rowValues.put(
      "price_coefficient",
      source.getDoubleOr("price_coefficient", BigDecimal.ONE)
    );
    // The option_number fields are read as strings too, and all ten option columns are TEXT.
    rowValues.put("option_string_1", source.getStringOrNull("option_string_1"));
    rowValues.put("option_string_2", source.getStringOrNull("option_string_2"));
    rowValues.put("option_string_3", source.getStringOrNull("option_string_3"));
    rowValues.put("option_string_4", source.getStringOrNull("option_string_4"));
    rowValues.put("option_string_5", source.getStringOrNull("option_string_5"));
    rowValues.put("option_number_1", source.getStringOrNull("option_number_1"));
    rowValues.put("option_number_2", source.getStringOrNull("option_number_2"));
    rowValues.put("option_number_3", source.getStringOrNull("option_number_3"));
    rowValues.put("option_number_4", source.getStringOrNull("option_number_4"));
    rowValues.put("option_number_5", source.getStringOrNull("option_number_5"));
    // The parametric bounds have no default, so a dimension the payload leaves out stays unset
    // instead of becoming 0.
    rowValues.put(
      "parametric_depth_default",
      source.getDoubleOrNull("parametric_depth_default")
    );
    rowValues.put(
      "parametric_depth_max",
      source.getDoubleOrNull("parametric_depth_max")
    );
    rowValues.put(
      "parametric_depth_min",
      source.getDoubleOrNull("parametric_depth_min")
    );
    rowValues.put(
      "parametric_height_default",
      source.getDoubleOrNull("parametric_height_default")
    );
    rowValues.put(
      "parametric_height_max",
      source.getDoubleOrNull("parametric_height_max")
    );
    rowValues.put(
      "parametric_height_min",
      source.getDoubleOrNull("parametric_height_min")
    );
    rowValues.put(
      "parametric_width_default",
      source.getDoubleOrNull("parametric_width_default")
    );
    rowValues.put(
      "parametric_width_max",
      source.getDoubleOrNull("parametric_width_max")
    );
    rowValues.put(
      "parametric_width_min",
      source.getDoubleOrNull("parametric_width_min")
    );
    rowValues.put(
      "parametric_door_max_width",
      source.getDoubleOrNull("parametric_door_max_width")
    );
    rowValues.put(
      "parametric_door_min_width",
      source.getDoubleOrNull("parametric_door_min_width")
    );
    // The eleven ordering keys below share one pattern: a missing key passes an empty string to
    // SortingOrder.safeFromValue, and the column stores the serverValue of the result.
    rowValues.put(
      "accessory_order",
      SortingOrder.safeFromValue(source.getStringOr("accessory_order", ""))
        .serverValue()
    );
    rowValues.put(
      "location_order",
      SortingOrder.safeFromValue(source.getStringOr("location_order", ""))
        .serverValue()
    );
    rowValues.put(
      "assembly_theme_order",
      SortingOrder.safeFromValue(source.getStringOr("assembly_theme_order", ""))
        .serverValue()
    );
    rowValues.put(
      "capture_order",
      SortingOrder.safeFromValue(source.getStringOr("capture_order", ""))
        .serverValue()
    );
    rowValues.put(
      "category_order",
      SortingOrder.safeFromValue(source.getStringOr("category_order", ""))
        .serverValue()
    );
    rowValues.put(
      "dressing_theme_order",
      SortingOrder.safeFromValue(source.getStringOr("dressing_theme_order", ""))
        .serverValue()
    );
    rowValues.put(
      "furniture_order",
      SortingOrder.safeFromValue(source.getStringOr("furniture_order", ""))
        .serverValue()
    );
    rowValues.put(
      "furniture_variant_order",
      SortingOrder.safeFromValue(source.getStringOr("furniture_variant_order", ""))
        .serverValue()
    );
    rowValues.put(
      "shade_order",
      SortingOrder.safeFromValue(source.getStringOr("shade_order", ""))
        .serverValue()
    );
    rowValues.put(
      "tag_order",
      SortingOrder.safeFromValue(source.getStringOr("tag_order", ""))
        .serverValue()
    );
    rowValues.put(
      "zone_order",
      SortingOrder.safeFromValue(source.getStringOr("zone_order", ""))
        .serverValue()
    );
    // Each payload yields exactly one row in one table.
    rows.add(rowValues);
    tables.add(new TableData("catalogs", rows));
    return tables;
  }
}
