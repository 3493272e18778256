/*
 * Creates, drops, fills and reads the catalogs table. observeCategories turns server payloads into
 * rows through CatalogsMapper. selectCatalogs returns every catalog column. It can be narrowed to
 * the catalog of one category through a join, to one catalog id, or to both. With neither filter
 * it returns every catalog. The list of column types passed to the query has to follow the order
 * of the CREATE TABLE columns.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.cache.CacheContext.CacheHandle;
import com.talrerel.osmose.core.capture.database.contract.CatalogQuery;
import com.talrerel.osmose.core.query.ColumnTypes;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.List;

public final class CatalogsTable extends BaseTable implements CatalogQuery {

  public CatalogsTable(
    final DatabaseCache databaseCache,
    final CacheHandle cacheHandle
  ) {
    super(databaseCache, cacheHandle);
  }

  @Override
  public void clear() {
    // This step only creates tables, and CREATE TABLE has no IF NOT EXISTS, so the table must be
    // dropped before this runs. Any column added here also needs a matching type, at the same
    // position, in selectCatalogs.
    this.database.connection.execute(
        "CREATE TABLE catalogs (_id INTEGER PRIMARY KEY,name TEXT,short_name TEXT,description TEXT,furniture_description_tabs TEXT,visualization_mode TEXT,company_id INTEGER,catalog_photo_style INTEGER,photo_style INTEGER,accessories_photo_style TEXT,x TEXT,y TEXT,z TEXT,currency TEXT,primary_category INTEGER,secondary_category INTEGER,datasheet BOOLEAN,extended_cells BOOLEAN,price_coefficient REAL,option_string_1 TEXT,option_string_2 TEXT,option_string_3 TEXT,option_string_4 TEXT,option_string_5 TEXT,option_number_1 TEXT,option_number_2 TEXT,option_number_3 TEXT,option_number_4 TEXT,option_number_5 TEXT,parametric_depth_default REAL,parametric_depth_max REAL,parametric_depth_min REAL,parametric_height_default REAL,parametric_height_max REAL,parametric_height_min REAL,parametric_width_default REAL,parametric_width_max REAL,parametric_width_min REAL,parametric_door_max_width REAL,parametric_door_min_width REAL,accessory_order TEXT,location_order TEXT,assembly_theme_order TEXT,capture_order TEXT,category_order TEXT,dressing_theme_order TEXT,furniture_order TEXT,furniture_variant_order TEXT,shade_order TEXT,tag_order TEXT,zone_order TEXT )"
      );
    // This index covers company_id lookups; none of the queries in this class filter on it.
    this.database.connection.execute(
        "CREATE INDEX catalogs_company_id_idx ON catalogs(company_id ASC)"
      );
  }

  @Override
  protected void dropTable(final boolean ifExists) {
    TableUtils.dropTable(this.database.connection, "catalogs", ifExists);
  }

  @Override
  public Flowable<List<TableData>> observeCategories(
    final Flowable<ValueMap> categoryData
  ) {
    return categoryData.map(CatalogsMapper.getInstance());
  }

  @Override
  public String getTableName() {
    return "catalogs";
  }

  @Override
  public List<Pair<String, String>> getTranslations() {
    // No column needs translating, so a new empty list is returned.
    return Lists.newArrayList();
  }

  @Override
  public QueryResult selectCatalogs(
    final Optional<Long> catalogId,
    final Optional<Pair<ForeignKeyType, Long>> optForeignId
  ) {
    final SqlBuilder sqlBuilder = SqlBuilder
      .create(400)
      .select("catalogs", true)
      .from("catalogs");
    // The join keeps only catalogs that some category row points to through catalog_id. Since the
    // filter pins one categories._id, at most one category row matches, so a catalog is not
    // repeated.
    if (optForeignId.isPresent()) {
      sqlBuilder.innerJoin(new SqlBuilder.Join("categories", "catalog_id", "catalogs", "_id"));
      // CATEGORIES is the only supported key type. Any other type throws IllegalArgumentException
      // before a query is run, even though the join has already been added to the builder.
      switch (optForeignId.get().first) {
        case CATEGORIES:
          sqlBuilder.whereEqualsLong("categories", "_id", optForeignId.get().second);
          break;
        default:
          throw new IllegalArgumentException(
            "Unknow catalog foreign key type !"
          );
      }
    }
    // This filter can be combined with the category filter; if the category belongs to a different
    // catalog, the result is empty.
    if (catalogId.isPresent()) {
      sqlBuilder.whereEqualsLong("catalogs", "_id", catalogId.get());
    }
    // The 51 types follow the 51 columns of the CREATE TABLE statement in order. For example,
    // position 7 is company_id, read as INT, and positions 30 to 40 are the eleven parametric REAL
    // columns, read as BIG_DECIMAL.
    return this.database.connection.query(
        sqlBuilder.toString(),
        ColumnTypes.ColumnType.LONG,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.INT,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.LONG,
        ColumnTypes.ColumnType.LONG,
        ColumnTypes.ColumnType.BOOLEAN,
        ColumnTypes.ColumnType.BOOLEAN,
        ColumnTypes.ColumnType.BIG_DECIMAL,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.BIG_DECIMAL,
        ColumnTypes.ColumnType.BIG_DECIMAL,
        ColumnTypes.ColumnType.BIG_DECIMAL,
        ColumnTypes.ColumnType.BIG_DECIMAL,
        ColumnTypes.ColumnType.BIG_DECIMAL,
        ColumnTypes.ColumnType.BIG_DECIMAL,
        ColumnTypes.ColumnType.BIG_DECIMAL,
        ColumnTypes.ColumnType.BIG_DECIMAL,
        ColumnTypes.ColumnType.BIG_DECIMAL,
        ColumnTypes.ColumnType.BIG_DECIMAL,
        ColumnTypes.ColumnType.BIG_DECIMAL,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING
      );
  }
}
