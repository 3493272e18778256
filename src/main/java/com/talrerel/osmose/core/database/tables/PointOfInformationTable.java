/*
 * Manages the points_of_information table and its companion point_of_information_links table,
 * which ties each point to internal POI strings. Incoming server objects go through
 * PointOfInformationRowMapper, which fills both tables. getTranslations lists the links table's
 * poi_id column, the column the mapper fills with this table's _id. emitPointsOfInformation joins
 * the two tables to push matching points into an Rx emitter, adding each one to the shared caches
 * before emitting it.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.CacheContext.CacheHandle;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import java.util.ArrayList;
import java.util.List;

public final class PointOfInformationTable extends BaseTable {
  public PointOfInformationTable(
      final DatabaseCache databaseCache, final CacheHandle cacheHandle) {
    super(databaseCache, cacheHandle);
  }

  @Override
  public final void clear() {
    // Creates both tables with their indexes: catalog_id on the main table, and poi_id and
    // internal_poi on the links table, matching the join and the filters used in
    // emitPointsOfInformation.
    database.database.execute(
        "CREATE TABLE points_of_information (_id INTEGER PRIMARY KEY,name VARCHAR,description VARCHAR,catalog_id INTEGER )");
    database.database.execute(
        "CREATE INDEX points_of_information_catalog_id_idx ON points_of_information(catalog_id ASC)");
    database.database.execute(
        "CREATE TABLE point_of_information_links (_id INTEGER PRIMARY KEY,poi_id INTEGER,internal_poi VARCHAR )");
    database.database.execute(
        "CREATE INDEX point_of_information_links_poi_id_idx ON point_of_information_links(poi_id ASC)");
    database.database.execute(
        "CREATE INDEX point_of_information_links_internal_poi_idx ON point_of_information_links(internal_poi ASC)");
  }

  @Override
  protected final void dropTable(final boolean ifExists) {
    // Both tables are dropped together because the mapper writes to both.
    TableUtils.dropTable(database.database, "points_of_information", ifExists);
    TableUtils.dropTable(database.database, "point_of_information_links", ifExists);
  }

  @Override
  public final Flowable<List<TableData>> observeCategories(final Flowable<ValueMap> objects) {
    return objects.map(PointOfInformationRowMapper.instance());
  }

  @Override
  public final String getTableName() {
    return "points_of_information";
  }

  @Override
  public final List<Pair<String, String>> getTranslations() {
    List<Pair<String, String>> translations = Lists.newArrayList();
    translations.add(new Pair<>("point_of_information_links", "poi_id"));
    return translations;
  }

  /**
   * Queries the points whose catalog_id equals catalogId and which have a link row whose
   * internal_poi equals internalPoi, and emits one PointOfInformation per result row. If no row
   * matched and the emitter is still live, it emits one entry with id 0, localized title and
   * description, and catalog id 0, then completes. Any exception goes to onError, and the cursor
   * is closed in every case.
   */
  public static void emitPointsOfInformation(
      final PointOfInformationTable table,
      final long catalogId,
      final String internalPoi,
      final FlowableEmitter emitter) {
    boolean isEmpty = true;
    final QueryResult cursor =
        table.database.database.query(
            SqlBuilder.create(400)
                .select("points_of_information", true)
                .from("points_of_information")
                .innerJoin(
                    new SqlBuilder.Join(
                            "point_of_information_links",
                            "poi_id",
                            "points_of_information",
                            "_id")
                        .andStringEquals("point_of_information_links", "internal_poi", internalPoi))
                .whereEqualsLong("points_of_information", "catalog_id", catalogId)
                .toString(),
            ColumnType.LONG,
            ColumnType.STRING,
            ColumnType.STRING,
            ColumnType.INT);
    try {
      // isCancelled is checked before each next(), so reading and emitting stop as soon as the
      // subscriber goes away.
      while (!emitter.isCancelled() && cursor.next()) {
        // Columns are read by position in CREATE TABLE order, and the internal POI list is left
        // empty rather than loaded from the links table.
        PointOfInformation information =
            new PointOfInformation(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getLongOrNull(3),
                new ArrayList<>());
        CacheContext.caches().add(information);
        emitter.onNext(information);
        isEmpty = false;
      }
      // After cancellation neither the substitute entry nor onComplete is sent.
      if (!emitter.isCancelled()) {
        if (isEmpty) {
          // Placeholder entry when nothing matched
          PointOfInformation information =
              new PointOfInformation(
                  0L,
                  Model.instance().text(Strings.NO_POI_TTLE),
                  Model.instance().text(Strings.NO_POI_DESCRIPTION),
                  0,
                  new ArrayList<>());
          CacheContext.caches().add(information);
          emitter.onNext(information);
        }
        emitter.onComplete();
      }
    } catch (Exception e) {
      emitter.onError(e);
    } finally {
      cursor.close();
    }
  }
}
