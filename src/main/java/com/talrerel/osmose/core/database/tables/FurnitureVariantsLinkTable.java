/*
 * Owns the furniture_variants_link table, which ties furniture ids to rows of furniture_variants.
 * clear creates the table and its index, and observeCategories maps each incoming JSON object to
 * rows through FurnitureVariantsLinkMapper. queryLinksByFurnitureIds reads the links back, joined
 * with their variant rows. The name returned by getTableName is also the one dropTable removes, so
 * it must stay equal to the name in the CREATE statement.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.cache.database.queries.FurnitureVariantsLinkQueries;
import com.talrerel.osmose.core.query.ColumnTypes;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.database.schema.indexes.FurnitureVariantsLinkIndexes;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.util.Pair;

import java.util.Collection;
import java.util.List;

public final class FurnitureVariantsLinkTable extends BaseTable
    implements FurnitureVariantsLinkQueries {

  public FurnitureVariantsLinkTable(
      final DatabaseCache databaseCache, final CacheContext.CacheHandle cacheHandle) {
    super(databaseCache, cacheHandle);
  }

  @Override
  public void clear() {
    // This creates the table rather than emptying it, and its columns match the keys
    // FurnitureVariantsLinkMapper puts into each row.
    database.database.execute(
        "CREATE TABLE furniture_variants_link ("
            + "_id INTEGER PRIMARY KEY,"
            + "furniture_id INTEGER,"
            + "variant_id INTEGER,"
            + "is_default BOOLEAN "
            + ")");
    // The index is created after the table because it refers to it.
    database.database.execute(FurnitureVariantsLinkIndexes.INDEX);
  }

  @Override
  protected void dropTable(final boolean fromMemory) {
    TableUtils.dropTable(database.database, getTableName(), fromMemory);
  }

  @Override
  public io.reactivex.Flowable<List<TableData>> observeCategories(
      final io.reactivex.Flowable<ValueMap> rootObject) {
    return rootObject.map(FurnitureVariantsLinkMapper.getInstance());
  }

  @Override
  public String getTableName() {
    return "furniture_variants_link";
  }

  @Override
  public List<Pair<String, String>> getTranslations() {
    // Returns an empty list, unlike HomepagesTable, which reports its homepage_shortcuts and
    // homepage_id pair.
    return Lists.newArrayList();
  }

  @Override
  public QueryResult queryLinksByFurnitureIds(final Collection<Long> furnituresIds) {
    // Selects furniture_id and is_default from the link table, followed by the furniture_variants
    // columns, and keeps only links whose furniture_id is in furnituresIds.
    final String query =
        SqlBuilder.create(80)
            .select("furniture_variants_link", false, "furniture_id", "is_default")
            .select("furniture_variants", false)
            .from("furniture_variants")
            .innerJoin(
                new SqlBuilder.Join("furniture_variants_link", "variant_id", "furniture_variants", "_id")
                    .andIn("furniture_variants_link", "furniture_id", furnituresIds))
            .toString();

    // The column types follow the selected columns: furniture_id LONG and is_default BOOLEAN, then
    // the variant's _id, reference, name and position as LONG, STRING, STRING, LONG in the order
    // of its CREATE TABLE. The result is returned open and left to the caller to close.
    return database.database.query(
        query,
        ColumnTypes.ColumnType.LONG,
        ColumnTypes.ColumnType.BOOLEAN,
        ColumnTypes.ColumnType.LONG,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.LONG);
  }
}
