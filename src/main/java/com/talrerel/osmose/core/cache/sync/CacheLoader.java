package com.talrerel.osmose.core.cache.sync;

import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.io.File;
import java.util.List;

/** Loads data from sql database. */
public interface CacheLoader {
  /**
   * Maps the given value maps to lists of table data.
   *
   * @param modelConfiguration the flowable of value maps
   * @return a flowable of a list of table data
   */
  Flowable<List<TableData>> observeCategories(
      Flowable<ValueMap> modelConfiguration
  );

  /**
   * Gets the list of file for a given id list.
   *
   * @param ids the list of id
   * @return the list of files
   */
  List<File> getFilesForIds(List<Long> ids);

  void clear();

  /**
   * Gets the matching table name from cache tables.
   *
   * @return the table name
   */
  String getTableName();

  /**
   * Gets the (table name, column name) pairs whose rows refer to this cache's ids.
   *
   * @return the table and column pairs
   */
  List<Pair<String, String>> getTranslations();

  /**
   * Refreshes data from database.
   */
  void refresh();
}
