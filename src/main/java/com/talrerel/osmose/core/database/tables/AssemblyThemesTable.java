/*
 * Owns the assembly_themes table. clear creates it with indexes on assembly_id and is_default,
 * dropTable removes it, and observeCategories maps server payloads to rows through
 * AssemblyThemesMapper. Two queries read the table back. selectThemes lists the themes of one
 * assembly, optionally narrowed to a single theme id or to default themes, in a chosen sort order.
 * selectPrices returns the theme count and price total for an assembly.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.cache.CacheContext.CacheHandle;
import com.talrerel.osmose.core.capture.database.contract.AssemblyThemesContract;
import com.talrerel.osmose.core.query.ColumnTypes;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.List;

public final class AssemblyThemesTable extends BaseTable implements AssemblyThemesContract {

  public AssemblyThemesTable(
    final DatabaseCache databaseCache,
    final CacheHandle cacheHandle
  ) {
    super(databaseCache, cacheHandle);
  }

  @Override
  public void clear() {
    // CREATE TABLE has no IF NOT EXISTS, so this fails when the table is still present; drop it
    // first.
    this.database.connection.execute(
        "CREATE TABLE assembly_themes (_id INTEGER PRIMARY KEY,name VARCHAR,price INTEGER,is_default INTEGER,assembly_id INTEGER,position INTEGER )"
      );
    // This index serves the assembly_id filter, which both selectThemes and selectPrices apply.
    this.database.connection.execute(
        "CREATE INDEX assembly_themes_assembly_id_idx ON assembly_themes(assembly_id ASC)"
      );
    // This index serves the is_default filter that selectThemes adds when onlyDefault is true.
    this.database.connection.execute(
        "CREATE INDEX assembly_themes_is_default_idx ON assembly_themes(is_default ASC)"
      );
  }

  @Override
  protected void dropTable(final boolean ifExists) {
    TableUtils.dropTable(this.database.connection, "assembly_themes", ifExists);
  }

  @Override
  public Flowable<List<TableData>> observeCategories(
    final Flowable<ValueMap> categoryData
  ) {
    return categoryData.map(AssemblyThemesMapper.getInstance());
  }

  @Override
  public String getTableName() {
    return "assembly_themes";
  }

  @Override
  public List<Pair<String, String>> getTranslations() {
    return Lists.newArrayList();
  }

  @Override
  public QueryResult selectThemes(
    Optional<Long> optThemeId,
    long assemblyId,
    boolean onlyDefault,
    SortingOrder order
  ) {
    // The query starts with every assembly_themes column; the conditions and ordering below are
    // appended to this same builder.
    final SqlBuilder sqlBuilder = SqlBuilder
      .create(400)
      .select("assembly_themes", true)
      .from("assembly_themes");
    // With no theme id, every theme of the assembly qualifies; with one, at most one row can
    // match, because _id is the primary key.
    if (optThemeId.isPresent()) {
      sqlBuilder.whereEqualsLong("assembly_themes", "_id", optThemeId.get());
    }
    // The assembly filter is added on every call, so themes of other assemblies never appear.
    sqlBuilder.whereEqualsLong("assembly_themes", "assembly_id", assemblyId);
    if (onlyDefault) {
      sqlBuilder.whereEqualsBoolean("assembly_themes", "is_default", true);
    }
    // Only four SortingOrder values get their own ordering; every other value falls to the default
    // and sorts by name ascending. A null order throws NullPointerException at the switch.
    switch (order) {
      case POSITION:
        sqlBuilder.orderBy("assembly_themes", "position", SqlBuilder.SortOrder.ASC);
        break;
      case NAME_DSC:
        sqlBuilder.orderBy("assembly_themes", "name", SqlBuilder.SortOrder.DESC);
        break;
      case PRICE_ASC:
        sqlBuilder.orderBy("assembly_themes", "price", SqlBuilder.SortOrder.ASC);
        break;
      case PRICE_DSC:
        sqlBuilder.orderBy("assembly_themes", "price", SqlBuilder.SortOrder.DESC);
        break;
      default:
        sqlBuilder.orderBy("assembly_themes", "name", SqlBuilder.SortOrder.ASC);
        break;
    }
    // The six types follow the CREATE TABLE column order: _id LONG, name STRING, price
    // BIG_DECIMAL, is_default BOOLEAN, assembly_id LONG and position LONG.
    return this.database.connection.query(
        sqlBuilder.toString(),
        ColumnTypes.ColumnType.LONG,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.BIG_DECIMAL,
        ColumnTypes.ColumnType.BOOLEAN,
        ColumnTypes.ColumnType.LONG,
        ColumnTypes.ColumnType.LONG
      );
  }

  /**
   * The result has one row with a LONG count and a DOUBLE sum. For example, two themes priced 10
   * and 15.5 give 2 and 25.5. An assembly with no themes gives a count of 0, and SQL SUM over no
   * rows gives NULL, not 0.
   */
  @Override
  public QueryResult selectPrices(long assemblyId) {
    // Row count and price sum of the themes of one assembly
    return this.database.connection.query(
        SqlBuilder
          .create(350)
          .selectCount("*", false)
          .selectSum("assembly_themes", "price")
          .from("assembly_themes")
          .whereEqualsLong("assembly_themes", "assembly_id", assemblyId)
          .toString(),
        ColumnTypes.ColumnType.LONG,
        ColumnTypes.ColumnType.DOUBLE
      );
  }
}
