/*
 * Stores one row per company and finds the company that owns a given catalog, category or
 * furniture. Server entries reach the table through observeCategories, which maps each entry to
 * rows with CompanyRowsMapper. Each lookup passes a table name and id to buildQuery, which joins
 * from companies down to that table and filters on the id. The first row read is turned into a
 * Company by fromCursor and added to the caches returned by CacheContext.caches(). A lookup with
 * no matching row returns null. clear() issues the CREATE TABLE statement for the four columns,
 * and dropTable passes its justData flag on to TableUtils.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Company;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.List;

public final class CompanyTable extends BaseTable {

  public CompanyTable(DatabaseCache databaseCache, CacheContext.CacheHandle handle) {
    super(databaseCache, handle);
  }

  @Override
  public String getTableName() {
    return "companies";
  }

  @Override
  public void clear() {
    database.connection.execute(
        "CREATE TABLE companies (_id INTEGER PRIMARY KEY,visualization_mode VARCHAR,display_price BOOLEAN,display_catalog_background BOOLEAN )");
  }

  @Override
  protected void dropTable(boolean justData) {
    TableUtils.dropTable(database.connection, "companies", justData);
  }

  @Override
  public Flowable<List<TableData>> observeCategories(Flowable<ValueMap> flowable) {
    return flowable.map(CompanyRowsMapper.getInstance());
  }

  @Override
  public List<Pair<String, String>> getTranslations() {
    return Lists.newArrayList();
  }

  /**
   * Returns the company of the first matching row, or null when the join finds nothing. The cursor
   * is closed in the finally block, so it is released even if fromCursor throws.
   */
  public Company findByCatalog(Catalog catalog) {
    QueryResult cursor =
        buildQuery(Optional.of(new Pair<String, Long>("catalogs", catalog.getId())));
    try {
      if (cursor.moveToNext()) {
        return fromCursor(cursor);
      } else {
        return null;
      }
    } finally {
      cursor.close();
    }
  }

  /**
   * Works like findByCatalog, but the join goes one level deeper, through catalogs, to reach
   * categories.
   */
  public Company findByCategory(Category category) {
    QueryResult cursor =
        buildQuery(Optional.of(new Pair<String, Long>("categories", category.id())));
    try {
      if (cursor.moveToNext()) {
        return fromCursor(cursor);
      } else {
        return null;
      }
    } finally {
      cursor.close();
    }
  }

  /**
   * Works like findByCatalog, but the join reaches furnitures through catalogs, categories and
   * category_links.
   */
  public Company findByFurniture(Furniture furniture) {
    QueryResult cursor =
        buildQuery(Optional.of(new Pair<String, Long>("furnitures", furniture.id())));
    try {
      if (cursor.moveToNext()) {
        return fromCursor(cursor);
      } else {
        return null;
      }
    } finally {
      cursor.close();
    }
  }

  // Joins from the company down to the table named in the filter and restricts on its id.
  private QueryResult buildQuery(Optional<Pair<String, Long>> filter) {
    // The 400 passed to create is only a size hint for the builder. Without any join this query
    // would select every company.
    SqlBuilder builder =
        SqlBuilder.create(400)
            .select("companies", true, new String[0])
            .from("companies");
    if (filter.isPresent()) {
      // The table name decides how long the join chain is. For example, ("furnitures", 7) gives
      // companies, then catalogs by company_id, then categories by catalog_id, then category_links
      // by category_id, then furnitures by furniture_id, keeping only furnitures._id = 7.
      switch ((String) filter.get().first) {
        case "catalogs":
          builder.innerJoin(
              new SqlBuilder.Join("catalogs", "company_id", "companies", "_id")
                  .andLongEquals("catalogs", "_id", filter.get().second));
          break;
        case "categories":
          builder
              .innerJoin(new SqlBuilder.Join("catalogs", "company_id", "companies", "_id"))
              .innerJoin(
                  new SqlBuilder.Join("categories", "catalog_id", "catalogs", "_id")
                      .andLongEquals("categories", "_id", filter.get().second));
          break;
        case "furnitures":
          builder
              .innerJoin(new SqlBuilder.Join("catalogs", "company_id", "companies", "_id"))
              .innerJoin(new SqlBuilder.Join("categories", "catalog_id", "catalogs", "_id"))
              .innerJoin(new SqlBuilder.Join("category_links", "category_id", "categories", "_id"))
              .innerJoin(
                  new SqlBuilder.Join("furnitures", "_id", "category_links", "furniture_id")
                      .andLongEquals("furnitures", "_id", filter.get().second));
          break;
        default:
          // Any table name other than the three handled above is rejected, so a typo in a caller
          // fails at once and does not run an unfiltered query.
          throw new IllegalArgumentException("Unknow company foreign key type !");
      }
    }
    // The four column types follow the column order of the CREATE TABLE statement: _id,
    // visualization_mode, display_price, display_catalog_background. fromCursor reads the columns
    // by these positions, 0 to 3.
    return database.connection.query(
        builder.toString(),
        ColumnType.INT,
        ColumnType.STRING,
        ColumnType.BOOLEAN,
        ColumnType.BOOLEAN);
  }

  private static Company fromCursor(QueryResult cursor) {
    Company company =
        new Company(
            cursor.getLong(0),
            cursor.getString(1),
            cursor.getBoolean(2),
            cursor.getBoolean(3));
    // Every company read from the database is registered in the shared caches before it is
    // returned.
    CacheContext.caches().add(company);
    return company;
  }
}
