/*
 * Owns the photo_points_of_information table. clear() issues the CREATE TABLE and index
 * statements, dropTable removes the table, and observeCategories maps each incoming server object
 * through PhotoPointOfInformationRowMapper into rows to store. findByTrendId reads rows back by
 * trend_id and builds PhotoPointOfInformation objects from them. No translations are declared, so
 * getTranslations returns an empty list.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext.CacheHandle;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

public final class PhotoPointOfInformationTable extends BaseTable {
  public PhotoPointOfInformationTable(
      final DatabaseCache databaseCache, final CacheHandle cacheHandle) {
    super(databaseCache, cacheHandle);
  }

  @Override
  public final void clear() {
    // The table is created before its indexes on furniture_id and trend_id, since an index cannot
    // be built on a table that does not yet exist.
    database.database.execute(
        "CREATE TABLE photo_points_of_information (_id INTEGER PRIMARY KEY,x INTEGER,y INTEGER,furniture_id INTEGER,trend_id INTEGER )");
    database.database.execute(
        "CREATE INDEX photo_points_of_information_furniture_id_idx ON photo_points_of_information(furniture_id ASC)");
    database.database.execute(
        "CREATE INDEX photo_points_of_information_trend_id_idx ON photo_points_of_information(trend_id ASC)");
  }

  @Override
  protected final void dropTable(final boolean ifExists) {
    TableUtils.dropTable(database.database, "photo_points_of_information", ifExists);
  }

  @Override
  public final Flowable<List<TableData>> observeCategories(final Flowable<ValueMap> objects) {
    return objects.map(PhotoPointOfInformationRowMapper.instance());
  }

  @Override
  public final String getTableName() {
    return "photo_points_of_information";
  }

  @Override
  public final List<Pair<String, String>> getTranslations() {
    return Lists.newArrayList();
  }

  /**
   * Selects the rows whose trend_id equals trendId and turns each one into a
   * PhotoPointOfInformation, so an unmatched id gives an empty list. The five column types and the
   * positional reads 0 to 4 follow the CREATE TABLE order _id, x, y, furniture_id, trend_id, so
   * adding a column means updating the statement, the types and the reads together.
   */
  public final List<PhotoPointOfInformation> findByTrendId(final long trendId) {
    final QueryResult cursor =
        database.database.query(
            SqlBuilder.create(200)
                .select("photo_points_of_information", true)
                .from("photo_points_of_information")
                .whereEqualsLong("photo_points_of_information", "trend_id", trendId)
                .toString(),
            ColumnType.INT,
            ColumnType.INT,
            ColumnType.INT,
            ColumnType.INT,
            ColumnType.INT);
    List<PhotoPointOfInformation> photoPoints = new ArrayList<>();
    // The finally block closes the cursor even when building an object throws partway through the
    // rows.
    try {
      while (cursor.next()) {
        photoPoints.add(
            new PhotoPointOfInformation(
                cursor.getLongOrNull(0),
                cursor.getLongOrNull(1),
                cursor.getLongOrNull(2),
                cursor.getLongOrNull(3),
                cursor.getLongOrNull(4)));
      }
    } finally {
      cursor.close();
    }
    return photoPoints;
  }
}
