/*
 * Manages the server_captures table, filled from server objects through ServerCaptureRowMapper,
 * and answers capture queries for ServerCaptureDao. findCaptures builds one SELECT whose shape
 * depends on its arguments: it is optionally joined with category_capture_links to filter by
 * category, optionally limited to one capture id, and ordered by position or name. The result
 * always has fifteen columns: the fourteen capture columns plus either a category id or a -1
 * literal.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext.CacheHandle;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.data.access.dao.ServerCaptureDao;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.List;
import java.util.Set;

public final class ServerCaptureTable extends BaseTable
    implements ServerCaptureDao {

  public ServerCaptureTable(
      final DatabaseCache databaseCache, final CacheHandle handle) {
    super(databaseCache, handle);
  }

  @Override
  public final void clear() {
    database.database.execute(
        "CREATE TABLE server_captures (_id INTEGER PRIMARY KEY,name TEXT,description TEXT,catalog_id INTEGER,focal_length REAL,sensor_height REAL,position_x REAL,position_y REAL,position_z REAL,rotation_w REAL,rotation_x REAL,rotation_y REAL,rotation_z REAL,position REAL )");
    database.database.execute(
        "CREATE INDEX server_captures_catalog_id_idx ON server_captures(catalog_id ASC)");
  }

  @Override
  protected final void dropTable(final boolean ifExists) {
    TableUtils.dropTable(database.database, "server_captures", ifExists);
  }

  @Override
  public final Flowable<List<TableData>> observeCategories(final Flowable<ValueMap> objects) {
    return objects.map(ServerCaptureRowMapper.instance());
  }

  @Override
  public final String getTableName() {
    return "server_captures";
  }

  @Override
  public final List<Pair<String, String>> getTranslations() {
    return Lists.newArrayList();
  }

  @Override
  public final QueryResult findCaptures(final Optional<Long> captureId,
      final Optional<Set<Long>> categoryIds,
      final SortingOrder order) {
    // The capture columns come first and the extra column last, matching the order of the fifteen
    // ColumnTypes passed to the query below.
    SqlBuilder query = SqlBuilder.create(140)
        .select("server_captures", false);
    if (categoryIds.isPresent()) {
      query.select("category_capture_links", false, "category_id");
    } else {
      // Placeholder column so the result always has the same columns
      query.selectLiteral(-1L, false);
    }
    query.from("server_captures");
    // The inner join keeps only captures linked to at least one given category; a capture linked
    // to two of them appears once per link, each row with its own category_id.
    if (categoryIds.isPresent()) {
      query.innerJoin(new SqlBuilder.Join("category_capture_links",
          "capture_id",
          "server_captures",
          "_id")
          .andIn("category_capture_links",
              "category_id",
              categoryIds.get()));
    }
    // The capture id can combine with the category filter, narrowing the result to that capture's
    // matching links.
    if (captureId.isPresent()) {
      query.whereEqualsLong("server_captures", "_id", captureId.get());
    }
    // NAME_DSC sorts by name descending and POSITION by position ascending; every other order
    // value falls through to name ascending.
    switch (order) {
      case POSITION:
        query.orderBy("server_captures", "position", SqlBuilder.SortOrder.ASC);
        break;
      case NAME_DSC:
        query.orderBy("server_captures", "name", SqlBuilder.SortOrder.DESC);
        break;
      default:
        query.orderBy("server_captures", "name", SqlBuilder.SortOrder.ASC);
    }

    // The REAL camera columns are read as BIG_DECIMAL, and the last column is read as LONG whether
    // it holds a category id or -1. The open cursor is returned for the caller to close.
    return database.database.query(query.toString(),
        ColumnType.LONG,
        ColumnType.STRING,
        ColumnType.STRING,
        ColumnType.LONG,
        ColumnType.BIG_DECIMAL,
        ColumnType.BIG_DECIMAL,
        ColumnType.BIG_DECIMAL,
        ColumnType.BIG_DECIMAL,
        ColumnType.BIG_DECIMAL,
        ColumnType.BIG_DECIMAL,
        ColumnType.BIG_DECIMAL,
        ColumnType.BIG_DECIMAL,
        ColumnType.BIG_DECIMAL,
        ColumnType.LONG,
        ColumnType.LONG);
  }
}
