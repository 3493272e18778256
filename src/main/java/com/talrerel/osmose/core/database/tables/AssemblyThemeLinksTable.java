/*
 * Owns the assembly_theme_links table in the local database. clear creates the table and its two
 * indexes, and dropTable removes it. observeCategories turns each server payload into one row
 * through AssemblyThemeLinksMapper. selectLinksByTheme reads back the links of one theme, joined
 * to their accessories. Every statement goes through the connection held in the database field,
 * which BaseTable sets up from the cache and handle given to the constructor.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.cache.CacheContext.CacheHandle;
import com.talrerel.osmose.core.capture.database.contract.AssemblyThemeLinksContract;
import com.talrerel.osmose.core.query.ColumnTypes;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.List;

public final class AssemblyThemeLinksTable
  extends BaseTable
  implements AssemblyThemeLinksContract {

  public AssemblyThemeLinksTable(
    final DatabaseCache databaseCache,
    final CacheHandle cacheHandle
  ) {
    super(databaseCache, cacheHandle);
  }

  @Override
  public void clear() {
    // This step issues only CREATE statements, and CREATE TABLE has no IF NOT EXISTS, so it fails
    // if the table already exists; drop the table first.
    this.database.connection.execute(
        "CREATE TABLE assembly_theme_links (_id INTEGER PRIMARY KEY,theme_id INTEGER,location_id INTEGER,accessory_id INTEGER )"
      );
    // This index backs the theme_id filter in selectLinksByTheme.
    this.database.connection.execute(
        "CREATE INDEX assembly_theme_links_theme_id_idx ON assembly_theme_links(theme_id ASC)"
      );
    this.database.connection.execute(
        "CREATE INDEX assembly_theme_links_location_id_idx ON assembly_theme_links(location_id ASC)"
      );
  }

  @Override
  protected void dropTable(final boolean ifExists) {
    TableUtils.dropTable(this.database.connection, "assembly_theme_links", ifExists);
  }

  @Override
  public Flowable<List<TableData>> observeCategories(
    final Flowable<ValueMap> categoryData
  ) {
    // Each payload emitted upstream becomes a list holding one table with one row. An exception
    // thrown by the mapper ends the Flowable with an error, as in any RxJava map.
    return categoryData.map(AssemblyThemeLinksMapper.getInstance());
  }

  @Override
  public String getTableName() {
    return "assembly_theme_links";
  }

  @Override
  public List<Pair<String, String>> getTranslations() {
    // No column of this table needs translating, so the list is empty and new on each call.
    return Lists.newArrayList();
  }

  @Override
  public QueryResult selectLinksByTheme(final long themeId) {
    // The inner join matches accessories._id to assembly_theme_links.accessory_id, so a link whose
    // accessory has no row in accessories is left out of the result.
    final SqlBuilder sqlBuilder = SqlBuilder
      .create(300)
      .select("assembly_theme_links", true)
      .select(
        "accessories",
        false,
        "incremental_anchor_id",
        "reference"
      )
      .from("assembly_theme_links")
      .innerJoin(
        new SqlBuilder.Join(
          "accessories",
          "_id",
          "assembly_theme_links",
          "accessory_id"
        )
      )
      .whereEqualsLong("assembly_theme_links", "theme_id", themeId);
    // The column types must follow the selected columns in order: four LONGs for _id, theme_id,
    // location_id and accessory_id, then incremental_anchor_id as BOOLEAN and reference as STRING.
    return this.database.connection.query(
        sqlBuilder.toString(),
        ColumnTypes.ColumnType.LONG,
        ColumnTypes.ColumnType.LONG,
        ColumnTypes.ColumnType.LONG,
        ColumnTypes.ColumnType.LONG,
        ColumnTypes.ColumnType.BOOLEAN,
        ColumnTypes.ColumnType.STRING
      );
  }
}
