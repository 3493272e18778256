/*
 * Stores furniture data in a local SQL database and queries it back. clear creates the furnitures
 * and accessory_relationships tables with their indexes, observeCategories turns incoming
 * furniture maps into rows for them through FurnitureRowsFunction, and dropTable removes both
 * tables. searchFurnitures builds one SELECT with SqlBuilder that joins furnitures to structures,
 * category links, categories, catalogs and companies, then adds filters and an ORDER BY taken from
 * its arguments. getIndexQuery returns a single row of counts and dimension bounds. All SQL runs
 * through the database field inherited from BaseTable.
 */
package com.talrerel.osmose.core.database.tables;

import static com.talrerel.osmose.core.query.ColumnTypes.ColumnType.BIG_DECIMAL;
import static com.talrerel.osmose.core.query.ColumnTypes.ColumnType.BOOLEAN;
import static com.talrerel.osmose.core.query.ColumnTypes.ColumnType.FLOAT;
import static com.talrerel.osmose.core.query.ColumnTypes.ColumnType.INT;
import static com.talrerel.osmose.core.query.ColumnTypes.ColumnType.LONG;
import static com.talrerel.osmose.core.query.ColumnTypes.ColumnType.STRING;
import static com.talrerel.osmose.core.query.SqlBuilder.Operator.LESS_OR_EQUAL;
import static com.talrerel.osmose.core.query.SqlBuilder.Operator.LIKE;
import static com.talrerel.osmose.core.query.SqlBuilder.Operator.MORE;
import static com.talrerel.osmose.core.query.SqlBuilder.Operator.MORE_OR_EQUAL;
import static com.talrerel.osmose.core.query.SqlBuilder.create;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.FurnitureLoader;
import com.talrerel.osmose.core.cache.FurnitureLoader.SearchField;
import com.talrerel.osmose.core.cache.store.tables.FurnitureStore;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.SqlBuilder.ConditionGroup;
import com.talrerel.osmose.core.query.SqlBuilder.Join;
import com.talrerel.osmose.core.query.SqlBuilder.SortOrder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByType;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public final class FurnitureTable extends BaseTable implements FurnitureStore {

  /**
   * Create a new instance.
   */
  public FurnitureTable(DatabaseCache databaseCache, CacheContext.CacheHandle context) {
    super(databaseCache, context);
  }

  @Override
  public final void clear() {
    // Column names must match the keys FurnitureRowsFunction puts into each row, so a new value
    // there needs a column here. _id is the primary key, so two records with the same id cannot
    // both be stored.
    database.database.execute("CREATE TABLE furnitures (_id INTEGER PRIMARY KEY,"
        + "reference TEXT,"
        + "name TEXT,"
        + "short_description TEXT,"
        + "description TEXT,"
        + "url TEXT,"
        + "comment_number INTEGER,"
        + "popularity REAL,"
        + "structure_id INTEGER,"
        + "dressing_id INTEGER,"
        + "assembly_id INTEGER,"
        + "collection_id TEXT,"
        + "price REAL,"
        + "eco_tax REAL,"
        + "symbols TEXT,"
        + "x REAL,"
        + "y REAL,"
        + "z REAL,"
        + "x_overall REAL,"
        + "y_overall REAL,"
        + "z_overall REAL,"
        + "left_excess REAL,"
        + "front_excess REAL,"
        + "up_excess REAL,"
        + "diameter INTEGER,"
        + "volume REAL,"
        + "weight REAL,"
        + "max_load REAL,"
        + "size TEXT,"
        + "materials TEXT,"
        + "colors TEXT,"
        + "provider_name TEXT,"
        + "family TEXT,"
        + "subfamily TEXT,"
        + "parcel_count INTEGER,"
        + "parametric_depth_default REAL,"
        + "parametric_depth_max REAL,"
        + "parametric_depth_min REAL,"
        + "parametric_height_default REAL,"
        + "parametric_height_max REAL,"
        + "parametric_height_min REAL,"
        + "parametric_width_default REAL,"
        + "parametric_width_max REAL,"
        + "parametric_width_min REAL,"
        + "parametric_door_max_width REAL,"
        + "parametric_door_min_width REAL,"
        + "workspace_x REAL,"
        + "workspace_y REAL,"
        + "workspace_z REAL,"
        + "workspace_offset_x REAL,"
        + "workspace_offset_y REAL,"
        + "workspace_offset_z REAL,"
        + "position REAL )");

    // Indexes structure_id, the column searchFurnitures joins to structures._id.
    database.database.execute("CREATE INDEX furnitures_structure_id_idx ON furnitures(structure_id ASC)");

    // Columns mirror the accessory rows built by FurnitureRowsFunction, including the -1 parent_id
    // used for links without a parent.
    database.database.execute("CREATE TABLE accessory_relationships (_id INTEGER PRIMARY KEY,"
        + "parent_id INTEGER,"
        + "furniture_id INTEGER,"
        + "accessory_id INTEGER,"
        + "location_id TEXT,"
        + "is_default BOOLEAN )");

    // Two composite indexes follow, one on (parent_id, location_id) and one on (accessory_id,
    // furniture_id), so rows can be found by parent and location or by accessory and furniture.
    database.database.execute("CREATE INDEX accessory_relationships_parent_id"
        + "location_id_idx ON accessory_relationships(parent_id,"
        + " location_id )");
    database.database.execute("CREATE INDEX accessory_relationships_accessory_id"
        + "furniture_id_idx ON accessory_relationships(accessory_id,"
        + " furniture_id ASC)");
  }

  @Override
  protected final void dropTable(boolean transients) {
    // Drops both tables that clear creates, passing the transients flag through unchanged.
    TableUtils.dropTable(database.database, "furnitures", transients);
    TableUtils.dropTable(database.database, "accessory_relationships", transients);
  }

  @Override
  public final Flowable<List<TableData>> observeCategories(
      Flowable<ValueMap> maps) {
    // Each emitted map becomes one List of three TableData. The shared stateless function is
    // reused for every item.
    return maps.map(FurnitureRowsFunction.getInstance());
  }

  @Override
  public final String getTableName() {
    return "furnitures";
  }

  @Override
  public final List<Pair<String, String>> getTranslations() {
    // Each Pair names a table and the column in it that holds a furnitures _id. Both
    // category_links and accessory_relationships use furniture_id.
    List list = Lists.newArrayList();
    list.add(new Pair("category_links", "furniture_id"));
    list.add(new Pair("accessory_relationships", "furniture_id"));
    return list;
  }

  @Override
  public final QueryResult searchFurnitures(
      Optional<List<Long>> ids,
      Optional<List<String>> references,
      Optional<Iterable<Long>> categoryIds,
      Optional<Long> id,
      Optional<SearchValueByType<SearchField>> search,
      Optional<ParametricInformation> info,
      int fetchMode,
      SortingOrder sortingOrder) {
    // The select list starts with the furnitures columns, then structure _id and is_room, company
    // display_price and catalog _id.
    SqlBuilder builder =
        create(2000).select("furnitures", true, new String[0])
            .select(
                "structures", false, "_id", "is_room")
            .select(
                "companies", false, "display_price")
            .select("catalogs", false, "_id");
    // With category ids, categories._id is selected; otherwise the literal -1 takes that place, so
    // the result has the same columns either way.
    if (categoryIds.isPresent()) {
      builder.select("categories", false, "_id");
    } else {
      builder.selectLiteral(-1L, false);
    }

    // structures is joined LEFT OUTER, so a furniture whose structure_id matches no structure
    // keeps its row with null structure columns. The other joins are inner joins: a furniture with
    // no category link, or whose category lacks a catalog or company, is left out, and one linked
    // to several categories comes back once per link.
    builder.from("furnitures")
        .join(
            new Join(
                "structures", "_id", "furnitures",
                "structure_id"
            ), " LEFT OUTER JOIN "
        ).innerJoin(
            new Join(
                "category_links", "furniture_id", "furnitures",
                "_id"
            )
        ).innerJoin(
            new Join(
                "categories", "_id", "category_links",
                "category_id"
            )
        )
        .innerJoin(
            new Join(
                "catalogs", "_id", "categories",
                "catalog_id"
            )
        )
        .innerJoin(
            new Join(
                "companies", "_id", "catalogs",
                "company_id"
            )
        );
    // The first pass over the string fields adds only joins. COLLECTION adds an inner join to
    // collections whose name is LIKE the value, so furnitures without a matching collection drop
    // out. Doing all joins first keeps them ahead of the WHERE conditions added in the second
    // pass.
    if (search.isPresent()) {
      for (Map.Entry<SearchField, String> entry : search.get().stringFields()
          .entrySet()) {
        switch (entry.getKey()) {
          case COLLECTION:
            builder.innerJoin(
                new Join(
                    "collections", "_id", "furnitures",
                    "collection_id"
                ).andCondition(
                    "collections", "name", LIKE, entry.getValue()
                )
            );
            break;
          case NAME:
          case PROVIDER:
          case REFERENCE:
            break;
          default:
            // Any other key in the string fields is rejected here, before any condition has been
            // added.
            throw new IllegalArgumentException(
                "Unsuported search field : " + entry.getKey()
            );
        }
      }

      // The second pass turns REFERENCE, NAME and PROVIDER into LIKE conditions on furnitures
      // columns. COLLECTION is skipped because the join condition above already covers it.
      for (Map.Entry<SearchField, String> entry : search.get().stringFields()
          .entrySet()) {
        switch (entry.getKey()) {
          case REFERENCE:
            builder.whereLike(
                "furnitures", "reference", entry.getValue()
            );
            break;
          case NAME:
            builder.whereLike("furnitures", "name", entry.getValue());
            break;
          case PROVIDER:
            builder.whereLike(
                "furnitures", "provider_name", entry.getValue()
            );
            break;
          case COLLECTION:
            break;
          default:
            throw new IllegalArgumentException(
                "Unsuported string search field : " + entry.getKey()
            );
        }
      }

      // Each number field bounds one dimension: _MIN adds >= and _MAX adds <=. For example,
      // DIMENSION_X_MIN 50 with DIMENSION_X_MAX 120 keeps furnitures whose x lies between 50 and
      // 120. Values are converted to float first.
      for (Map.Entry<SearchField, BigDecimal> entry : search.get().numberFields()
          .entrySet()) {
        switch (entry.getKey()) {
          case DIMENSION_X_MIN:
            builder.whereFloat(
                "furnitures", "x",
                MORE_OR_EQUAL, entry.getValue().floatValue()
            );
            break;
          case DIMENSION_X_MAX:
            builder.whereFloat(
                "furnitures", "x", LESS_OR_EQUAL,
                entry.getValue().floatValue()
            );
            break;
          case DIMENSION_Y_MIN:
            builder.whereFloat(
                "furnitures", "y", MORE_OR_EQUAL,
                entry.getValue().floatValue()
            );
            break;
          case DIMENSION_Y_MAX:
            builder.whereFloat(
                "furnitures", "y", LESS_OR_EQUAL,
                entry.getValue().floatValue()
            );
            break;
          case DIMENSION_Z_MIN:
            builder.whereFloat(
                "furnitures", "z", MORE_OR_EQUAL,
                entry.getValue().floatValue()
            );
            break;
          case DIMENSION_Z_MAX:
            builder.whereFloat(
                "furnitures", "z", LESS_OR_EQUAL,
                entry.getValue().floatValue()
            );
            break;
          default:
            throw new IllegalArgumentException(
                "Unsuported number search field : " + entry.getKey()
            );
        }
      }
    }

    // Filters the joined link rows, so only links to the given categories remain, and
    // categories._id in the result is one of these ids.
    if (categoryIds.isPresent()) {
      builder.whereIn("category_links", "category_id", categoryIds.get());
    }

    if (ids.isPresent()) {
      builder.whereIn("furnitures", "_id", ids.get());
    }

    // This id is compared with collection_id, not with the furniture's own _id.
    if (id.isPresent()) {
      builder.whereEqualsLong("furnitures", "collection_id", id.get());
    }

    if (references.isPresent()) {
      builder.whereIn(
          "furnitures", "reference",
          references.get()
      );
    }

    // Keeps furnitures whose parametric ranges contain the requested size. For example, height 80
    // passes min 60 and max 100 but fails min 90. Height and width must both fit.
    if (info.isPresent()) {
      builder.whereFloatWithOperator(
          "furnitures", "parametric_height_max",
          MORE_OR_EQUAL, info.get().height
      )
          .whereFloatWithOperator(
              "furnitures", "parametric_height_min",
              LESS_OR_EQUAL, info.get().height
          )
          .whereFloatWithOperator(
              "furnitures", "parametric_width_max",
              MORE_OR_EQUAL, info.get().width
          )
          .whereFloatWithOperator(
              "furnitures", "parametric_width_min",
              LESS_OR_EQUAL, info.get().width
          );
    }

    // Only furnitures without a structure or whose structure is not a room
    if (fetchMode == FurnitureLoader.FetchMode.FETCH_DISPLAYABLE) {
      // A null structure _id comes from the outer join when no structure matches. Other fetch
      // modes add no structure filter.
      builder.whereGroup(
          ConditionGroup.createOr()
              .addBooleanCondition("structures", "_id", (Boolean) null)
              .addBooleanCondition("structures", "is_room", false)
      );
    }

    // Any sorting order not listed falls back to name ascending. POSITION sorts ascending on the
    // stored position, where missing values were saved as 0.
    switch (sortingOrder) {
      case PRICE_DSC:
        builder.orderBy(
            "furnitures", "price", SortOrder.DESC
        );
        break;
      case NAME_DSC:
        builder.orderBy(
            "furnitures", "name", SortOrder.DESC
        );
        break;
      case PRICE_ASC:
        builder.orderBy(
            "furnitures", "price", SortOrder.ASC
        );
        break;
      case POSITION:
        builder.orderBy(
            "furnitures", "position", SortOrder.ASC
        );
        break;
      default:
        builder.orderBy(
            "furnitures", "name", SortOrder.ASC
        );
    }
    // The column types are passed in the order of the selected columns, so changing the select
    // list above means changing this list to match.
    return database.database.query(
        builder.toString(), LONG, STRING, STRING, STRING, STRING,
        STRING, INT, FLOAT, LONG, LONG, LONG, LONG,
        BIG_DECIMAL, BIG_DECIMAL, STRING, BIG_DECIMAL, BIG_DECIMAL,
        BIG_DECIMAL, BIG_DECIMAL, BIG_DECIMAL, BIG_DECIMAL,
        BIG_DECIMAL, BIG_DECIMAL, BIG_DECIMAL, BIG_DECIMAL,
        BIG_DECIMAL, BIG_DECIMAL, BIG_DECIMAL,
        STRING, STRING, STRING, STRING,
        STRING, STRING, INT, BIG_DECIMAL, BIG_DECIMAL,
        BIG_DECIMAL, BIG_DECIMAL, BIG_DECIMAL, BIG_DECIMAL,
        BIG_DECIMAL, BIG_DECIMAL, BIG_DECIMAL, BIG_DECIMAL,
        BIG_DECIMAL, BIG_DECIMAL, BIG_DECIMAL, BIG_DECIMAL,
        BIG_DECIMAL, BIG_DECIMAL, BIG_DECIMAL, LONG, LONG, BOOLEAN, BOOLEAN, LONG, LONG
    );
  }

  /**
   * Builds one query that returns a single row of eight values from scalar subqueries.
   */
  @Override
  public final QueryResult getIndexQuery() {
    // The first two subqueries count the rows with a non-null collection_id and a non-null
    // provider_name.
    SqlBuilder subRequest1 =
        create(60).selectCountColumn("furnitures", "collection_id", false)
            .from("furnitures")
            .whereNotNull("furnitures", "collection_id");

    SqlBuilder subRequest2 =
        create(60).selectCountColumn("furnitures", "provider_name", false)
            .from("furnitures")
            .whereNotNull("furnitures", "provider_name");

    // The x, y and z bounds look only at values above 0, so zero or negative dimensions do not
    // pull the minimum down. If no row qualifies, MIN and MAX give NULL.
    SqlBuilder subRequest3 =
        create(60).selectMin("furnitures", "x")
            .from("furnitures")
            .whereLong("furnitures", "x", MORE, 0L);

    SqlBuilder subRequest4 =
        create(60).selectMax("furnitures", "x")
            .from("furnitures")
            .whereLong("furnitures", "x", MORE, 0L);

    SqlBuilder subRequest5 =
        create(60).selectMin("furnitures", "y")
            .from("furnitures")
            .whereLong("furnitures", "y", MORE, 0L);

    SqlBuilder subRequest6 =
        create(60).selectMax("furnitures", "y")
            .from("furnitures")
            .whereLong("furnitures", "y", MORE, 0L);

    SqlBuilder subRequest7 =
        create(60).selectMin("furnitures", "z")
            .from("furnitures")
            .whereLong("furnitures", "z", MORE, 0L);

    SqlBuilder subRequest8 =
        create(60).selectMax("furnitures", "z")
            .from("furnitures")
            .whereLong("furnitures", "z", MORE, 0L);

    // The subqueries are cast into one SELECT: the counts as INTEGER and the bounds as REAL. They
    // are read back as two LONG values followed by six BIG_DECIMAL values.
    String query =
        create(150).selectCast(subRequest1, "INTEGER")
            .selectCast(subRequest2, "INTEGER")
            .selectCast(subRequest3, "REAL")
            .selectCast(subRequest4, "REAL")
            .selectCast(subRequest5, "REAL")
            .selectCast(subRequest6, "REAL")
            .selectCast(subRequest7, "REAL")
            .selectCast(subRequest8, "REAL")
            .toString();

    return database.database.query(query, LONG, LONG, BIG_DECIMAL,
        BIG_DECIMAL, BIG_DECIMAL, BIG_DECIMAL,
        BIG_DECIMAL, BIG_DECIMAL
    );
  }
}
