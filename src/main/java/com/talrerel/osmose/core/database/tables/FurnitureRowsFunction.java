/*
 * Turns one furniture record, given as a ValueMap, into rows for three tables: one furnitures row,
 * one category_links row per category id, and one accessory_relationships row per accessory link.
 * apply builds all three and returns them as a List of TableData in the order furnitures,
 * category_links, accessory_relationships. The class keeps no state and is reached through one
 * shared instance, so the same object can be handed to Flowable.map, as
 * FurnitureTable.observeCategories does.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import io.reactivex.functions.Function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Converts furniture values to rows of the furnitures, category_links and
 * accessory_relationships tables.
 */
final class FurnitureRowsFunction implements Function {

  /**
   * Single shared instance; apply keeps nothing between calls, so one object serves every record
   * of every stream.
   */
  private static final FurnitureRowsFunction INSTANCE =
      new FurnitureRowsFunction();

  private FurnitureRowsFunction() {
  }

  public static Function getInstance() {
    return INSTANCE;
  }

  /**
   * The argument must be a ValueMap; any other type fails the cast with a ClassCastException
   * before any row is built.
   */
  @Override
  public final Object apply(Object raw) {
    ValueMap data = (ValueMap) raw;
    List result = new ArrayList();
    List furniture = new ArrayList();
    List categoryLinks = new ArrayList();
    List accessories = new ArrayList();
    RowValues furnitureValues = new RowValues();
    // The id is held once and reused as furniture_id in every category link row, which ties those
    // rows to this furniture's _id.
    long furnitureId = data.getLongOrNull("id");
    furnitureValues.put("_id", furnitureId);
    furnitureValues.put(
        "reference",
        data.getStringOrNull("reference")
    );
    furnitureValues.put(
        "name",
        data.getStringOrNull("name")
    );
    furnitureValues.put(
        "short_description",
        data.getStringOrNull("short_description")
    );
    furnitureValues.put(
        "description",
        data.getStringOrNull("description")
    );
    furnitureValues.put("url", data.getStringOrNull("url"));
    // Source keys and column names differ here and below (comments_number to comment_number,
    // accessorization_assembly_id to assembly_id, ecotax to eco_tax, color to colors), so renaming
    // either side means changing this mapping too.
    furnitureValues.put(
        "comment_number",
        data.getLongOrNull("comments_number")
    );
    furnitureValues.put(
        "popularity",
        data.getDoubleOrNull("popularity")
    );
    furnitureValues.put(
        "structure_id",
        data.getLongOrNull("structure_id")
    );
    furnitureValues.put(
        "dressing_id",
        data.getLongOrNull("dressing_id")
    );
    furnitureValues.put(
        "assembly_id",
        data.getLongOrNull("accessorization_assembly_id")
    );
    furnitureValues.put(
        "collection_id",
        data.getLongOrNull("collection_id")
    );
    furnitureValues.put("price", data.getDouble("price"));
    furnitureValues.put(
        "eco_tax",
        data.getDoubleOrNull("ecotax")
    );
    furnitureValues.put(
        "symbols",
        data.getStringOrNull("symbols")
    );
    furnitureValues.put("x", data.getDoubleOrNull("x"));
    furnitureValues.put("y", data.getDoubleOrNull("y"));
    furnitureValues.put("z", data.getDoubleOrNull("z"));
    furnitureValues.put(
        "x_overall",
        data.getDoubleOrNull("x_overall")
    );
    furnitureValues.put(
        "y_overall",
        data.getDoubleOrNull("y_overall")
    );
    furnitureValues.put(
        "z_overall",
        data.getDoubleOrNull("z_overall")
    );
    furnitureValues.put(
        "left_excess",
        data.getDoubleOrNull("left_excess")
    );
    furnitureValues.put(
        "front_excess",
        data.getDoubleOrNull("front_excess")
    );
    furnitureValues.put(
        "up_excess",
        data.getDoubleOrNull("up_excess")
    );
    furnitureValues.put(
        "diameter",
        data.getDoubleOrNull("diameter")
    );
    furnitureValues.put(
        "volume",
        data.getDoubleOrNull("volume")
    );
    furnitureValues.put(
        "weight",
        data.getDoubleOrNull("weight")
    );
    furnitureValues.put(
        "max_load",
        data.getDoubleOrNull("max_load")
    );
    furnitureValues.put(
        "size",
        data.getStringOrNull("size")
    );
    furnitureValues.put(
        "materials",
        data.getStringOrNull("materials")
    );
    furnitureValues.put(
        "colors",
        data.getStringOrNull("color")
    );
    furnitureValues.put(
        "provider_name",
        data.getStringOrNull("provider_name")
    );
    furnitureValues.put(
        "family",
        data.getStringOrNull("family")
    );
    furnitureValues.put(
        "subfamily",
        data.getStringOrNull("subfamily")
    );
    furnitureValues.put(
        "parcel_count",
        data.getLongOrNull("parcel_count")
    );
    furnitureValues.put(
        "parametric_depth_default",
        data.getDoubleOrNull("parametric_depth_default")
    );
    furnitureValues.put(
        "parametric_depth_max",
        data.getDoubleOrNull("parametric_depth_max")
    );
    furnitureValues.put(
        "parametric_depth_min",
        data.getDoubleOrNull("parametric_depth_min")
    );
    furnitureValues.put(
        "parametric_height_default",
        data.getDoubleOrNull("parametric_height_default")
    );
    furnitureValues.put(
        "parametric_height_max",
        data.getDoubleOrNull("parametric_height_max")
    );
    furnitureValues.put(
        "parametric_height_min",
        data.getDoubleOrNull("parametric_height_min")
    );
    furnitureValues.put(
        "parametric_width_default",
        data.getDoubleOrNull("parametric_width_default")
    );
    furnitureValues.put(
        "parametric_width_max",
        data.getDoubleOrNull("parametric_width_max")
    );
    furnitureValues.put(
        "parametric_width_min",
        data.getDoubleOrNull("parametric_width_min")
    );
    furnitureValues.put(
        "parametric_door_max_width",
        data.getDoubleOrNull("parametric_door_max_width")
    );
    furnitureValues.put(
        "parametric_door_min_width",
        data.getDoubleOrNull("parametric_door_min_width")
    );
    furnitureValues.put(
        "workspace_x",
        data.getDoubleOrNull("workspace_x")
    );
    furnitureValues.put(
        "workspace_y",
        data.getDoubleOrNull("workspace_y")
    );
    furnitureValues.put(
        "workspace_z",
        data.getDoubleOrNull("workspace_z")
    );
    furnitureValues.put(
        "workspace_offset_x",
        data.getDoubleOrNull("workspace_offset_x")
    );
    furnitureValues.put(
        "workspace_offset_y",
        data.getDoubleOrNull("workspace_offset_y")
    );
    furnitureValues.put(
        "workspace_offset_z",
        data.getDoubleOrNull("workspace_offset_z")
    );
    // A missing position is stored as 0, so such items take position 0 when
    // FurnitureTable.searchFurnitures sorts by position in ascending order.
    furnitureValues.put(
        "position",
        data.getLongOr("position", 0L)
    );
    // The single furniture row goes in first, which fixes the result order as furnitures,
    // category_links, accessory_relationships.
    furniture.add(furnitureValues);
    result.add(new TableData("furnitures", furniture));
    // Each category id arrives as a BigDecimal and longValue drops any fraction, so 12.0 becomes
    // 12. An empty list still adds a category_links entry, with no rows.
    List categories = data.getDecimalList("categories");

    for (Object o : categories) {
      BigDecimal bd = (BigDecimal) o;
      RowValues categoryLink = new RowValues();
      categoryLink.put("furniture_id", furnitureId);
      categoryLink.put("category_id", bd.longValue());
      categoryLinks.add(categoryLink);
    }

    result.add(new TableData("category_links", categoryLinks));

    // Each accessory link is a plain Map wrapped in a ValueMap so the same typed getters apply.
    // Its furniture_id is read from the link itself, not taken from the outer furniture id.
    for (Map map : data.getMapList("accessory_links")) {
      ValueMap accessoryMap = new ValueMap((Map<String, Object>) map, false);
      RowValues accessoryValues = new RowValues();
      accessoryValues.put(
          "_id",
          accessoryMap.getLongOrNull("id")
      );
      // A link without parent_id gets -1 rather than null, so every such row shares the value -1
      // in the (parent_id, location_id) index that FurnitureTable creates.
      accessoryValues.put(
          "parent_id",
          accessoryMap.getLongOr("parent_id", -1L)
      );
      accessoryValues.put(
          "furniture_id",
          accessoryMap.getLongOrNull("furniture_id")
      );
      accessoryValues.put(
          "accessory_id",
          accessoryMap.getLongOrNull("accessory_id")
      );
      accessoryValues.put(
          "location_id",
          accessoryMap.getStringOrNull("location_id")
      );
      // An absent is_default flag is stored as false.
      accessoryValues.put("is_default",
      accessoryMap.getBoolean("is_default", false));
      accessories.add(accessoryValues);
    }

    // Added even when there are no accessory links, so the result always holds exactly three
    // TableData entries.
    result.add(new TableData("accessory_relationships", accessories));
    return result;
  }
}
