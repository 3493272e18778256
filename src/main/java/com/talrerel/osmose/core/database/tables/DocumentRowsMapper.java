/*
 * Maps one server document entry to a single row of the documents table. The file type and
 * fileable type are stored as their server values. The directory column is derived from the file
 * cache key for the fileable, and each new row starts as not downloaded. An entry whose type
 * cannot be parsed yields an empty list, so it is skipped rather than failing the stream.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

// Turns one server document entry into rows of the documents table; unknown types give no rows.
final class DocumentRowsMapper implements Function<ValueMap, List<TableData>> {
  private static final DocumentRowsMapper INSTANCE = new DocumentRowsMapper();

  private DocumentRowsMapper() {}

  public static Function<ValueMap, List<TableData>> getInstance() {
    return INSTANCE;
  }

  @Override
  public List<TableData> apply(
      ValueMap values) {
    final List<TableData> tables = new ArrayList<>();
    final List<RowValues> rows = new ArrayList<>();
    final RowValues row = new RowValues();

    final FileType fileType;
    final FileableType fileableType;
    // If either lookup throws IllegalArgumentException, the entry is dropped by returning the list
    // while it is still empty.
    try {
      fileType = FileType.safeFromValue(values.getStringOrNull("type"));
      fileableType = FileableType.safeFromValue(values.getStringOrNull("fileable_type"));
    } catch (IllegalArgumentException e) {
      return tables;
    }

    Long fileableId = values.getLongOrNull("fileable_id");

    row.put("_id", values.getLongOrNull("id"));
    row.put("url", values.getStringOrNull("file_url"));
    row.put("size", values.getLongOrNull("file_size"));
    row.put("position", values.getLongOrNull("position"));

    // Both enums are written back as their server values, so queries must compare these columns
    // against serverValue() strings.
    row.put("file_type", fileType.serverValue());
    row.put("fileable_id", fileableId);
    row.put("fileable_type", fileableType.serverValue());

    // When there is no fileable id, no cache key can be built and the directory stays null. When
    // FileCache gives an absent key, orNull also stores null.
    row.put("directory", fileableId == null
        ? null
        : FileCache.cacheKeyFor(fileType, fileableType, fileableId).orNull());
    // Rows always start as not downloaded, even for an entry already seen before, because the
    // server data carries no download state.
    row.put("downloaded", false);

    rows.add(row);
    tables.add(new TableData("documents", rows));
    return tables;
  }
}
