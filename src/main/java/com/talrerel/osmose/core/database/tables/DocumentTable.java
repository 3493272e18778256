/*
 * Keeps document metadata and its download state, and answers filtered queries over it.
 * queryDocuments and getFilesForIds both go through buildQuery, which adds one where clause for
 * each filter that is set. getIdsNotDownloaded and getSizesNotDownloaded aggregate the rows that
 * are still marked not downloaded, and markDownloaded flips that flag for a single row.
 * getFilesForIds turns the matching rows into cached File locations through DocumentCache and
 * FileCache. Dropping the table also clears the file cache.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.cache.database.queries.DocumentQueries;
import com.talrerel.osmose.core.cache.DocumentCache;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.database.sql.statements.DocumentSql;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class DocumentTable extends BaseTable implements DocumentQueries {

  public DocumentTable(DatabaseCache databaseCache, CacheContext.CacheHandle handle) {
    super(databaseCache, handle);
  }

  /**
   * Delegates to buildQuery. The caller owns the returned cursor and must close it.
   */
  @Override
  public QueryResult queryDocuments(
      Optional<List<Long>> ids,
      Set<FileType> fileTypes,
      Set<Long> fileableIds,
      Optional<FileableType> fileableType,
      Optional<Boolean> downloaded) {
    return buildQuery(ids, fileTypes, fileableIds, fileableType, downloaded);
  }

  @Override
  public String getTableName() {
    return "documents";
  }

  /**
   * After the table is created, the two DocumentSql statements run, and then the index on
   * downloaded is built. That index supports the not-downloaded count and size queries below.
   */
  @Override
  public void clear() {
    database.connection.execute(
        "CREATE TABLE documents (_id INTEGER PRIMARY KEY,url VARCHAR,size INTEGER,position INTEGER,fileable_id INTEGER,fileable_type VARCHAR,file_type VARCHAR,directory VARCHAR,downloaded BOOLEAN )");
    database.connection.execute(DocumentSql.FIRST_STATEMENT);
    database.connection.execute(DocumentSql.SECOND_STATEMENT);
    database.connection.execute("CREATE INDEX documents_downloaded_idx ON documents(downloaded ASC)");
  }

  /**
   * Besides dropping the rows, this clears the file cache on disk, so cached files and document
   * rows are removed together.
   */
  @Override
  protected void dropTable(boolean justData) {
    TableUtils.dropTable(database.connection, "documents", justData);
    FileCache.clearCache();
    FileCache.clearCache();
  }

  @Override
  public Flowable<List<TableData>> observeCategories(Flowable<ValueMap> flowable) {
    return flowable.map(DocumentRowsMapper.getInstance());
  }

  /**
   * A null or empty id list is handed to the base class. Otherwise the result has one entry per
   * row found, in the order the cursor returns rows. An id with no row adds nothing. An entry is
   * null when resolveCacheFile gives no file.
   */
  @Override
  public List<File> getFilesForIds(List<Long> ids) {
    if (ids == null || ids.isEmpty()) {
      return super.getFilesForIds(ids);
    } else {
      List<File> files = Lists.newArrayListWithCapacity(ids.size());
      QueryResult cursor =
          buildQuery(
              Optional.of(ids),
              Collections.<FileType>emptySet(),
              Collections.<Long>emptySet(),
              Optional.<FileableType>absent(),
              Optional.<Boolean>absent());
      try {
        while (cursor.moveToNext()) {
          CacheContext.caches();
          Document document = DocumentCache.toDocument(cursor);
          files.add(
              FileCache.resolveCacheFile(
                      document.directory(),
                      document.url(),
                      FileCache.isCacheable(document))
                  .orNull());
        }
      } finally {
        cursor.close();
      }
      return files;
    }
  }

  @Override
  public List<Pair<String, String>> getTranslations() {
    return Lists.newArrayList();
  }

  // Every filter left empty or absent is not applied.
  private QueryResult buildQuery(
      Optional<List<Long>> ids,
      Set<FileType> fileTypes,
      Set<Long> fileableIds,
      Optional<FileableType> fileableType,
      Optional<Boolean> downloaded) {
    // The nine selected columns must stay in the same order as the ColumnType list passed to query
    // below.
    SqlBuilder builder =
        SqlBuilder.create(50)
            .select(
                "documents",
                true,
                new String[] {
                  "_id",
                  "url",
                  "size",
                  "position",
                  "fileable_id",
                  "fileable_type",
                  "file_type",
                  "directory",
                  "downloaded"
                })
            .from("documents");
    // A present but empty id list still adds an IN clause, unlike the empty sets below, which are
    // skipped.
    if (ids.isPresent()) {
      builder.whereIn("documents", "_id", ids.get());
    }
    if (!fileableIds.isEmpty()) {
      builder.whereIn("documents", "fileable_id", fileableIds);
    }
    // The file_type column holds server strings, so each FileType is converted before the IN
    // clause is built.
    if (!fileTypes.isEmpty()) {
      List<String> fileTypesStr = Lists.newArrayListWithCapacity(fileTypes.size());
      for (FileType fileType : fileTypes) {
        fileTypesStr.add(fileType.serverValue());
      }
      builder.whereIn("documents", "file_type", fileTypesStr);
    }
    if (fileableType.isPresent()) {
      builder.whereEquals("documents", "fileable_type", fileableType.get().serverValue());
    }
    if (downloaded.isPresent()) {
      builder.whereEqualsBoolean("documents", "downloaded", downloaded.get());
    }
    return database.connection.query(
        builder.toString(),
        ColumnType.LONG,
        ColumnType.STRING,
        ColumnType.LONG,
        ColumnType.LONG,
        ColumnType.LONG,
        ColumnType.STRING,
        ColumnType.STRING,
        ColumnType.STRING,
        ColumnType.BOOLEAN);
  }

  /**
   * Selects a count of _id over rows whose downloaded flag is false, not the ids themselves. The
   * count is one LONG column. A non-empty list limits the count to those raw file_type strings,
   * which must be server values.
   */
  @Override
  public QueryResult getIdsNotDownloaded(List<String> fileTypes) {
    SqlBuilder builder =
        SqlBuilder.create(50)
            .selectCountColumn("documents", "_id", false)
            .from("documents")
            .whereEqualsBoolean("documents", "downloaded", false);
    if (!fileTypes.isEmpty()) {
      builder.whereIn("documents", "file_type", fileTypes);
    }
    return database.connection.query(builder.toString(), ColumnType.LONG);
  }

  /**
   * Sums the size of rows not yet downloaded, with the same file type filter as the count query.
   * In SQL, SUM over zero rows yields NULL rather than 0.
   */
  @Override
  public QueryResult getSizesNotDownloaded(List<String> fileTypes) {
    SqlBuilder builder =
        SqlBuilder.create(60)
            .selectSum("documents", "size")
            .from("documents")
            .whereEqualsBoolean("documents", "downloaded", false);
    if (!fileTypes.isEmpty()) {
      builder.whereIn("documents", "file_type", fileTypes);
    }
    return database.connection.query(builder.toString(), ColumnType.LONG);
  }

  /**
   * Writes only the downloaded column, for the row whose _id equals the given id. An id with no
   * row changes nothing.
   */
  @Override
  public void markDownloaded(long id) {
    RowValues row = new RowValues();
    row.put("downloaded", true);
    List<TableData> tables = Lists.newArrayList(new TableData("documents", Lists.newArrayList(row)));
    database.connection.update(tables, SqlBuilder.equalLongClause("documents", "_id", id));
  }
}
