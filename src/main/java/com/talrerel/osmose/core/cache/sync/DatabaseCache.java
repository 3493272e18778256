/*
 * Keeps a database of cached catalog tables in which each CacheTable constant maps to one
 * BaseTable object, built on first request by getCache and reused afterwards. createTables, the
 * version check and refresh all walk CacheTable.values() in declaration order, then act on the
 * refresh_dates table, whose newest timestamp drives the age checks of getStatus. getStatus also
 * looks at whether categories holds any row and at the pending downloads reported by CacheContext.
 * The delete, insert and id-listing helpers work directly on the inherited database field and
 * report through RxJava emitters or a result pair. The DAO accessors return the same shared table
 * objects cast to their query interfaces.
 */
package com.talrerel.osmose.core.cache.sync;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.capture.database.CaptureDaoProvider;
import com.talrerel.osmose.core.cache.database.queries.AccessoryQuery;
import com.talrerel.osmose.core.data.database.queries.AssemblyLocationQueries;
import com.talrerel.osmose.core.capture.database.contract.AssemblyThemeLinksContract;
import com.talrerel.osmose.core.capture.database.contract.AssemblyThemesContract;
import com.talrerel.osmose.core.capture.database.contract.CatalogQuery;
import com.talrerel.osmose.core.data.dao.tables.CollectionsDao;
import com.talrerel.osmose.core.cache.database.queries.DocumentQueries;
import com.talrerel.osmose.core.storage.dao.tables.EcolixOptionDao;
import com.talrerel.osmose.core.cache.store.tables.FurnitureStore;
import com.talrerel.osmose.core.cache.database.queries.FurnitureVariantsLinkQueries;
import com.talrerel.osmose.core.cache.database.queries.OptionItemsQueries;
import com.talrerel.osmose.core.cache.database.queries.OptionsQueries;
import com.talrerel.osmose.core.data.access.dao.PriceConfigurationLinkDao;
import com.talrerel.osmose.core.data.access.dao.PriceConfigurationDao;
import com.talrerel.osmose.core.data.access.dao.ServerCaptureDao;
import com.talrerel.osmose.core.capture.database.repositories.ShadeRepository;
import com.talrerel.osmose.core.capture.database.repositories.StructureRepository;
import com.talrerel.osmose.core.capture.database.contracts.ThemeLinkTableContract;
import com.talrerel.osmose.core.capture.database.contracts.ThemeTableContract;
import com.talrerel.osmose.core.capture.database.contracts.VersionTableContract;
import com.talrerel.osmose.core.data.database.queries.ZoneQueries;
import com.talrerel.osmose.core.content.download.DownloadMode;
import com.talrerel.osmose.core.database.DatabaseConfig;
import com.talrerel.osmose.core.database.DatabaseHelper;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.query.ColumnTypes;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.database.tables.AccessoriesTable;
import com.talrerel.osmose.core.database.tables.AssemblyConfigurationTable;
import com.talrerel.osmose.core.database.tables.AssemblyLinkTable;
import com.talrerel.osmose.core.database.tables.AssemblyLocationLinkTable;
import com.talrerel.osmose.core.database.tables.AssemblyLocationsTable;
import com.talrerel.osmose.core.database.tables.AssemblyThemeLinksTable;
import com.talrerel.osmose.core.database.tables.AssemblyThemesTable;
import com.talrerel.osmose.core.database.tables.BaseTable;
import com.talrerel.osmose.core.database.tables.CategoriesTable;
import com.talrerel.osmose.core.database.tables.CategoryCaptureLinksTable;
import com.talrerel.osmose.core.database.tables.CatalogsTable;
import com.talrerel.osmose.core.database.tables.CollectionsTable;
import com.talrerel.osmose.core.database.tables.CommentsTable;
import com.talrerel.osmose.core.database.tables.CompanyTable;
import com.talrerel.osmose.core.database.tables.DocumentTable;
import com.talrerel.osmose.core.database.tables.DressingConfigurationTable;
import com.talrerel.osmose.core.database.tables.DressingShadeLinkTable;
import com.talrerel.osmose.core.database.tables.EcolixConfigurationMatchingTable;
import com.talrerel.osmose.core.database.tables.EcolixOptionTable;
import com.talrerel.osmose.core.database.tables.FurnitureTable;
import com.talrerel.osmose.core.database.tables.FurnitureVariantsLinkTable;
import com.talrerel.osmose.core.database.tables.FurnitureVariantsTable;
import com.talrerel.osmose.core.database.tables.HomepagesTable;
import com.talrerel.osmose.core.database.tables.OptionItemsTable;
import com.talrerel.osmose.core.database.tables.OptionsTable;
import com.talrerel.osmose.core.database.tables.PhotoPointOfInformationTable;
import com.talrerel.osmose.core.database.tables.PointOfInformationTable;
import com.talrerel.osmose.core.database.tables.PriceConfigurationLinkTable;
import com.talrerel.osmose.core.database.tables.PriceConfigurationTable;
import com.talrerel.osmose.core.database.tables.ServerCaptureTable;
import com.talrerel.osmose.core.database.tables.ShadeTable;
import com.talrerel.osmose.core.database.tables.StructureTable;
import com.talrerel.osmose.core.database.tables.TagLinkTable;
import com.talrerel.osmose.core.database.tables.TagTable;
import com.talrerel.osmose.core.database.tables.ThemeLinkTable;
import com.talrerel.osmose.core.database.tables.ThemeTable;
import com.talrerel.osmose.core.database.tables.TrendTable;
import com.talrerel.osmose.core.database.tables.VersionTable;
import com.talrerel.osmose.core.database.tables.ZoneLinkTable;
import com.talrerel.osmose.core.database.tables.ZoneTable;
import com.talrerel.osmose.core.model.objects.server.Removable;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.e.function.Transform;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches data from catalog database. Handles
 *
 * <ul>
 *   <li>version matching,
 *   <li>refresh dates,
 *   <li>refresh of all tables,
 *   <li>status of files still to download
 * </ul>
 *
 * Old versions are upgraded by refreshing all tables, which calls {@link BaseTable#reset(boolean)}
 * on every stored cache.
 */
public class DatabaseCache extends DatabaseHelper
    implements CacheChecker, CaptureDaoProvider {

  /**
   * Filled lazily by getCache and holding at most one table object per CacheTable constant, so
   * every caller, including the DAO accessors and refreshTables, works with the same instance.
   */
  private final Map<CacheTable, BaseTable> caches = new HashMap<>();

  /**
   * Opens the catalog cache database of the app (see CatalogCacheDatabase for its file and
   * version).
   */
  public DatabaseCache(final Context context, final String fileName, final int version) {
    // Opening and version handling are left to DatabaseHelper, which also supplies the database
    // field that every method below reads.
    super(context, fileName, version);
  }

  /**
   * Creates the table of every cache and the refresh dates table.
   */
  @Override
  public final void createTables() {
    // Calling getCache here instantiates every table object before its clear runs, so a constant
    // whose class cannot be built makes createTables fail with an IllegalArgumentException before
    // refresh_dates is created.
    for (CacheTable cacheTable : CacheTable.values())
      getCache(cacheTable).clear();
    /*
     * Refresh dates table
     */
    database.execSQL("CREATE TABLE " +
        "refresh_dates" +
        " (_id INTEGER PRIMARY KEY," +
        "table_name" +
        " VARCHAR," +
        "timestamp" +
        " INTEGER " +
        ")");
    // The timestamp column is the one getLastRefreshTimestamp orders by, newest first.
    database.execSQL(
        "CREATE INDEX refresh_dates_timestamp_idx" +
            " ON " +
            "refresh_dates" +
            "(timestamp)"
    );
  }

  /**
   * Returns true only when currentVersion is below 78, and only after a forced refresh of every
   * table has run; for 78 and above it returns false and touches nothing. requestedVersion does
   * not affect the result.
   */
  @Override
  public final boolean isVersionSupported(
      final int currentVersion,
      final int requestedVersion
  ) {
    /*
     * Versions older than 78 get all their tables refreshed.
     */
    boolean result = true;
    // The forced refresh runs inside the single transaction of refreshTables, so an exception from
    // any table's reset propagates out of this method and no result is returned.
    if (currentVersion < 78)
      refreshTables(true);
    else
      result = false;
    return result;
  }

  /**
   * Builds the table object reflectively through its declared constructor taking (DatabaseCache,
   * CacheContext.CacheHandle), passing this helper and the constant's dataLayer, which is null for
   * many constants. Any reflective failure, including a missing constructor or one that throws,
   * becomes an IllegalArgumentException naming the constant, and nothing is stored, so the next
   * call tries again.
   */
  public final BaseTable getCache(final CacheTable cacheTable) {
    BaseTable cache = caches.get(cacheTable);
    if (cache == null) {
      try {
        cache =
            (BaseTable) Class
                .forName(cacheTable.cacheClass.getName())
                .getDeclaredConstructor(DatabaseCache.class,
                    CacheContext.CacheHandle.class)
                .newInstance(this, cacheTable.dataLayer);
      } catch (ClassNotFoundException |
          NoSuchMethodException |
          InstantiationException |
          IllegalAccessException |
          InvocationTargetException e) {
        throw new IllegalArgumentException("Error during cache creation : " + cacheTable.name(), e);
      }
      // Stored only after successful construction, so later calls for the same constant return
      // this exact object.
      caches.put(cacheTable, cache);
    }
    return cache;
  }

  /* CacheChecker */

  @Override
  public final CacheStatus getStatus(DownloadMode downloadMode) {
    boolean isEmpty;
    /*
     * No category means an empty cache.
     */
    final QueryResult categoryIdCursor = database.rawQuery(
        SqlBuilder
            .create(20)
            .select("categories", false, "_id")
            .from("categories")
            .toString(),
        new ColumnType[0]
    );
    try {
      // One row is enough: moveToNext returning false means categories has no rows at all. The
      // finally releases the cursor even if moveToNext throws.
      isEmpty = !categoryIdCursor.moveToNext();
    } finally {
      categoryIdCursor.close();
    }
    if (isEmpty) {
      return CacheStatus.EMPTY;
    }
    /*
     * Check whether files remain to download for this mode and return the corresponding
     * status
     */
    final CacheContext cacheContext = CacheContext.getInstance();
    // This check comes before the age checks, so a cache with pending files reports
    // FILES_TO_DOWNLOAD even when it is also too old.
    if (cacheContext.hasFilesToDownload(downloadMode)) {
      return CacheStatus.FILES_TO_DOWNLOAD;
    }
    /*
     * Check if the cache has expired its max lifespan.
     */
    final long diff =
        System.currentTimeMillis() - getLastRefreshTimestamp(Optional.absent()) * 1000L;
    // diff is the cache age in milliseconds: the newest stored timestamp is multiplied by 1000, so
    // stored values are read as seconds. With no refresh row the timestamp is 0 and diff equals
    // the current time, which exceeds any positive maxAge.
    long maxAge = DatabaseConfig.current.cacheLifespan.maxDays();
    // Every mode other than ALL is capped at 7 days; a maxDays of 30 stays 30 for ALL but becomes
    // 7 otherwise, while a maxDays of 3 stays 3 in both cases.
    if (!downloadMode.equals(DownloadMode.ALL)) {
      maxAge = Math.min(maxAge, 7);
    }
    // Converts days to milliseconds: 7 days gives 7 × 86,400,000 = 604,800,000.
    maxAge *= 24L * 60L * 60L * 1000L;
    // A maxAge of zero or less skips the OUTDATED check entirely, so only the fixed 7-day
    // threshold below can then change the result.
    if (maxAge > 0L && diff > maxAge) {
      return CacheStatus.OUTDATED;
    }
    /*
     * Check if the cache is older than its recommended lifespan of 7 days.
     */
    DatabaseConfig.current.cacheLifespan.recommendedDays();
    // The threshold is fixed at 7 days in milliseconds. Example: ALL mode, maxDays 30, last
    // refresh 10 days ago gives diff 864,000,000, below 2,592,000,000 so not OUTDATED, but above
    // 604,800,000, so REFRESH_RECOMMANDED.
    if (diff > 7L * 24L * 60L * 60L * 1000L) {
      return CacheStatus.REFRESH_RECOMMANDED;
    }

    // Reached only when categories is non-empty, no files are pending and the newest refresh is at
    // most 7 days old.
    return CacheStatus.OK;
  }

  /**
   * Returns the largest timestamp stored in refresh_dates, limited to rows whose table_name equals
   * the given name when one is present, or 0 when no row matches; an absent name considers every
   * row.
   */
  public final long getLastRefreshTimestamp(
      final Optional<String> tableName
  ) {
    final SqlBuilder sqlBuilder =
        SqlBuilder
            .create(30)
            .select("refresh_dates", false, "timestamp")
            .from("refresh_dates");
    if (tableName.isPresent())
      sqlBuilder.whereEquals("refresh_dates", "table_name", tableName.get());
    sqlBuilder.orderBy("refresh_dates", "timestamp", SqlBuilder.SortOrder.DESC);
    final QueryResult cursor =
        database.rawQuery(sqlBuilder.toString(), ColumnType.LONG);
    try {
      // Only the first row is read; the descending order makes it the newest.
      if (cursor.moveToNext())
        return cursor.getLong(0);
    } finally {
      cursor.close();
    }
    return 0L;
  }

  @Override
  public final void refresh(final Transform<Throwable> errorHandler) {
    // Catches Exception only, so an Error thrown during the refresh is not passed to errorHandler
    // and reaches the caller.
    try {
      refreshTables(false);
    } catch (final Exception e) {
      errorHandler.apply(e);
    }
  }

  /**
   * Stops the database: its connection is closed, the rows stay (the next read opens it again).
   * Any Exception goes to errorHandler and is not rethrown.
   */
  public final void stop(final Transform<Throwable> errorHandler) {
    try {
      close();
    } catch (final Exception e) {
      errorHandler.apply(e);
    }
  }

  /**
   * Refreshes all tables by reset with respect to force parameter.
   *
   * @param force whether to force the refresh
   */
  private void refreshTables(boolean force) {
    // All resets and the refresh_dates reset share one transaction; setTransactionSuccessful is
    // reached only if every step returned normally, and endTransaction in the finally always
    // closes the transaction, so an exception leaves it unmarked and propagates to the caller.
    database.beginTransaction();
    try {
      // Tables are reset in CacheTable declaration order, each through getCache, so table objects
      // not yet built are instantiated here first.
      for (CacheTable cacheTable : CacheTable.values()) {
        getCache(cacheTable).reset(force);
      }
      // Resets the list of tables last refresh dates
      TableUtils.resetTable(
          database,
          "refresh_dates",
          force
      );

      database.setTransactionSuccessful();
    } finally {
      if (database != null)
        database.endTransaction();
    }
  }

  /**
   * For each removed id, deletes the rows of every linked (table, column) pair of the loader
   * that refer to it, and emits the number of deleted rows of each deletion.
   *
   * @param cache     the cache holding the database
   * @param removable the removed ids
   * @param loader    the loader giving the linked tables and columns
   * @param emitter   the emitter of deleted row counts
   */
  public static void deleteRemovable(
      final DatabaseCache cache,
      final Removable removable,
      final CacheLoader loader,
      final FlowableEmitter<Long> emitter
  ) {
    // For each id, every (table, column) pair from the loader gets one delete, so the emitter
    // receives ids × pairs counts: 2 ids and 3 pairs give 6 onNext calls. getTranslations is
    // called again for each id.
    for (Long removedId : removable.ids) {
      if (emitter.isCancelled()) {
        break;
      }
      for (Pair<String, String> link : loader.getTranslations()) {
        // This break leaves only the inner loop; the check at the top of the outer loop then stops
        // at the next id.
        if (emitter.isCancelled()) {
          break;
        }
        String linkedTableName = link.first;
        String linkedColumnName = link.second;
        long id = removedId;
        // Each emitted value is the number of rows one delete removed for one pair and one id,
        // widened to long; zero is emitted when nothing matched.
        emitter.onNext(
            (long) cache.database.delete(
                linkedTableName,
                SqlBuilder.equalLongClause(linkedTableName, linkedColumnName, Long.valueOf(id))
            )
        );
      }
    }
    // Completion is signalled only while the subscriber is still there; an exception from delete
    // is not caught here and leaves the method without onComplete.
    if (!emitter.isCancelled())
      emitter.onComplete();
  }

  /**
   * Removes a list of items by id, in chunks of 700 ids, and emits the number of deleted rows of
   * each chunk.
   *
   * @param tableName the name of the table.
   * @param ids       the ids of the items to delete.
   */
  public final Flowable<Long> deleteByIds(
      final String tableName,
      final List<Long> ids
  ) {
    // Each subscription runs the deletes again from the start, and BUFFER keeps every emitted
    // count until downstream requests it.
    return Flowable.create(emitter -> {
          try {
            // One list is reused for every chunk and cleared at the start of each pass.
            List<Long> deletedItemsIdLists = new ArrayList<>(700);
            // Proceed the whole list chunk by chunk
            boolean shouldLoop = !ids.isEmpty();

            int idsCursorPosition = 0;
            // An empty ids list never enters the loop, so no delete runs and onComplete follows at
            // once. Example: 1500 ids give chunks of 700, 700 and 100, so three counts are
            // emitted.
            while (shouldLoop) {
              deletedItemsIdLists.clear();

              int inLimitAtEachQuery = 0;
              // Copies at most 700 ids starting at idsCursorPosition, which keeps advancing across
              // chunks so no id is sent twice.
              while (inLimitAtEachQuery < 700
                  && idsCursorPosition < ids.size()) {
                deletedItemsIdLists.add(ids.get(idsCursorPosition));
                inLimitAtEachQuery++;
                idsCursorPosition++;
              }
              emitter.onNext(
                  (long) database.delete(
                      tableName,
                      SqlBuilder.inClause(tableName, "_id", deletedItemsIdLists)
                  )
              );

              shouldLoop = idsCursorPosition < ids.size();
            }
            if (!emitter.isCancelled())
              emitter.onComplete();
          } catch (final Exception error) {
            // An exception from any chunk stops the remaining chunks and goes to onError; counts
            // already emitted have been delivered.
            emitter.onError(error);
          }
        },
        BackpressureStrategy.BUFFER
    );
  }

  /**
   * Inserts all rows of the given tables in one transaction, committed every 1500 rows.
   *
   * @param cache  the cache holding the database
   * @param tables the tables and their rows
   * @return whether all rows were inserted, with a message
   */
  public static Pair<Boolean, String> insertRows(
      final DatabaseCache cache,
      final ArrayList<TableData> tables
  ) {
    // Starts as success; any insert returning 0 or less sets false and the error message, and
    // later successful rows do not reset it.
    Pair<Boolean, String> result = new Pair<>(true, "Successfully inserted !");
    cache.database.beginTransaction();
    try {
      int insertedCount = 0;
      for (TableData tableData : tables) {
        for (RowValues row : tableData.rows) {
          // The counter grows before the check, so the first commit comes after the 1501st row;
          // with 3200 rows, commits follow rows 1501 and 3002, and the last 198 are committed
          // after the loops.
          insertedCount++;
          // A failed insert does not stop the loops; the remaining rows are still attempted.
          if (cache.database.insert(tableData.tableName, row) <= 0L) {
            result.first = false;
            result.second = "Error during row insertion !";
          }
          if (insertedCount > 1500) {
            // Committing mid-loop means earlier batches are already committed when a later insert
            // throws; only the open batch reaches the finally's endTransaction without a success
            // mark.
            cache.database.setTransactionSuccessful();
            cache.database.endTransaction();
            cache.database.beginTransaction();
            insertedCount = 0;
          }
        }
      }
      cache.database.setTransactionSuccessful();
    } finally {
      cache.database.endTransaction();
    }
    return result;
  }

  /**
   * Emits the ids of all rows of a table.
   *
   * @param cache     the cache holding the database
   * @param tableName the table to query
   * @param emitter   the emitter of the ids
   */
  public static void emitAllIds(
      final DatabaseCache cache,
      final String tableName,
      final FlowableEmitter<List<Long>> emitter
  ) {
    // The whole id list goes out as a single onNext followed by onComplete; a query failure is
    // delivered through onError instead.
    try {
      if (!emitter.isCancelled())
        emitter.onNext(cache.getAllIds(tableName));
      if (!emitter.isCancelled())
        emitter.onComplete();
    } catch (final Exception error) {
      emitter.onError(error);
    }
  }

  /**
   * Gets the ids of all items of a table.
   *
   * @param tableName the cache to query
   * @return the list of ids
   */
  private List<Long> getAllIds(final String tableName) {
    // Ids come back in whatever order the query returns, as no ORDER BY is added; getNullableLong
    // means a null _id would be added as null.
    final List<Long> deletedItemsIdList = Lists.newArrayList();
    final QueryResult cursor = database.rawQuery(
        SqlBuilder
            .create(20)
            .select(tableName, false, "_id")
            .from(tableName)
            .toString(),
        new ColumnType[]{ColumnType.LONG}
    );
    try {
      while
          (cursor
              .moveToNext())
        deletedItemsIdList.add(cursor.getNullableLong(0));
    } finally {
      cursor.close();
    }
    return deletedItemsIdList;
  }

  /**
   * Each accessor returns the shared object from getCache cast to the class registered by its
   * CacheTable constant, so it is the same instance that createTables clears and refreshTables
   * resets; a constant bound to another class would make the cast throw ClassCastException.
   */
  @Override
  public final AccessoryQuery baseCaptureDao() {
    return (AccessoriesTable) getCache(CacheTable.ACCESSORIES);
  }

  @Override
  public final AssemblyThemesContract projectDao() {
    return (AssemblyThemesTable) getCache(CacheTable.ASSEMBLY_THEMES);
  }

  @Override
  public final AssemblyThemeLinksContract captureQueryDao() {
    return (AssemblyThemeLinksTable) getCache(CacheTable.ASSEMBLY_THEME_LINKS);
  }

  @Override
  public final AssemblyLocationQueries maskDao() {
    return (AssemblyLocationsTable) getCache(CacheTable.ASSEMBLY_LOCATIONS);
  }

  @Override
  public final CatalogQuery userCaptureDao() {
    return (CatalogsTable) getCache(CacheTable.CATALOGS);
  }

  @Override
  public final CollectionsDao whitePageCaptureDao() {
    return (CollectionsTable) getCache(CacheTable.COLLECTIONS);
  }

  @Override
  public final DocumentQueries cameraDao() {
    return (DocumentTable) getCache(CacheTable.DOCUMENTS);
  }

  @Override
  public final ThemeTableContract environmentDao() {
    return (ThemeTable) getCache(CacheTable.THEMES);
  }

  @Override
  public final ThemeLinkTableContract pictureDao() {
    return (ThemeLinkTable) getCache(CacheTable.THEME_LINKS);
  }

  @Override
  public final EcolixOptionDao configurationDao() {
    return (EcolixOptionTable) getCache(CacheTable.ECOLIX_OPTIONS);
  }

  @Override
  public final FurnitureStore serverCaptureDao() {
    return (FurnitureTable) getCache(CacheTable.FURNITURES);
  }

  @Override
  public final FurnitureVariantsLinkQueries sensorDao() {
    return
        (FurnitureVariantsLinkTable)
            getCache(CacheTable.FURNITURE_VARIANT_LINKS);
  }

  @Override
  public final OptionItemsQueries lensDao() {
    return (OptionItemsTable) getCache(CacheTable.OPTION_ITEM);
  }

  @Override
  public final OptionsQueries pageDao() {
    return (OptionsTable) getCache(CacheTable.OPTION);
  }

  @Override
  public final PriceConfigurationDao detectionDao() {
    return (PriceConfigurationTable) getCache(CacheTable.PRICE_CONFIGURATION);
  }

  @Override
  public final PriceConfigurationLinkDao photoDao() {
    return (PriceConfigurationLinkTable) getCache(CacheTable.PRICE_CONFIGURATION_LINK);
  }

  @Override
  public final ServerCaptureDao fileDao() {
    return (ServerCaptureTable) getCache(CacheTable.SERVER_CAPTURES);
  }

  @Override
  public final ShadeRepository maskFileDao() {
    return (ShadeTable) getCache(CacheTable.SHADES);
  }

  @Override
  public final StructureRepository cursorDao() {
    return (StructureTable) getCache(CacheTable.STRUCTURES);
  }

  @Override
  public final VersionTableContract dimensionDao() {
    return (VersionTable) getCache(CacheTable.VERSION);
  }

  @Override
  public final ZoneQueries metadataDao() {
    return (ZoneTable) getCache(CacheTable.ZONES);
  }

  /**
   * Each constant pairs a BaseTable subclass with the CacheContext.CacheHandle passed to its
   * constructor, null where the table has none. Declaration order is the order in which
   * createTables clears and refreshTables resets, so VERSION comes first and CATEGORIES last.
   */
  public enum CacheTable {
    VERSION(
        VersionTable.class,
        CacheContext.CacheHandle.VERSION
    ),
    ACCESSORIES(AccessoriesTable.class, CacheContext.CacheHandle.ACCESSORIES),
    ASSEMBLY_CONFIGURATIONS(AssemblyConfigurationTable.class, null),
    ASSEMBLY_LINKS(AssemblyLinkTable.class, null),
    ASSEMBLY_LOCATIONS(
        AssemblyLocationsTable.class,
        CacheContext.CacheHandle.ASSEMBLY_LOCATIONS
    ),
    ASSEMBLY_LOCATION_LINKS(AssemblyLocationLinkTable.class, null),
    ASSEMBLY_THEMES(
        AssemblyThemesTable.class,
        CacheContext.CacheHandle.ASSEMBLY_THEMES
    ),
    ASSEMBLY_THEME_LINKS(
        AssemblyThemeLinksTable.class,
        CacheContext.CacheHandle.ASSEMBLY_THEME_LINKS
    ),
    CATALOGS(CatalogsTable.class, CacheContext.CacheHandle.CATALOGS),
    CATEGORY_CAPTURE_LINK(CategoryCaptureLinksTable.class, null),
    COLLECTIONS(CollectionsTable.class, CacheContext.CacheHandle.COLLECTIONS),
    COMMENTS(CommentsTable.class, null),
    COMPANIES(CompanyTable.class, null),
    DOCUMENTS(DocumentTable.class, CacheContext.CacheHandle.DOCUMENTS),
    DRESSING_CONFIGURATION(DressingConfigurationTable.class, null),
    DRESSING_SHADE_LINKS(DressingShadeLinkTable.class, null),
    ECOLIX_CONFIGURATION_MATCHING(EcolixConfigurationMatchingTable.class, null),
    ECOLIX_OPTIONS(
        EcolixOptionTable.class,
        CacheContext.CacheHandle.ECOLIX_OPTIONS
    ),
    FURNITURES(FurnitureTable.class, CacheContext.CacheHandle.FURNITURES),
    FURNITURE_VARIANTS(FurnitureVariantsTable.class, null),
    FURNITURE_VARIANT_LINKS(
        FurnitureVariantsLinkTable.class,
        CacheContext.CacheHandle.FURNITURE_VARIANT_LINKS
    ),
    HOMEPAGES(HomepagesTable.class, null),
    OPTION(OptionsTable.class, CacheContext.CacheHandle.OPTIONS),
    OPTION_ITEM(OptionItemsTable.class, CacheContext.CacheHandle.OPTION_ITEMS),
    POIS(PointOfInformationTable.class, null),
    PPOIS(PhotoPointOfInformationTable.class, null),
    PRICE_CONFIGURATION(
        PriceConfigurationTable.class,
        CacheContext.CacheHandle.PRICE_CONFIGURATIONS
    ),
    PRICE_CONFIGURATION_LINK(
        PriceConfigurationLinkTable.class,
        CacheContext.CacheHandle.PRICE_CONFIGURATION_LINKS
    ),
    SERVER_CAPTURES(ServerCaptureTable.class, CacheContext.CacheHandle.SERVER_CAPTURES),
    SHADES(ShadeTable.class, CacheContext.CacheHandle.SHADES),
    STRUCTURES(StructureTable.class, CacheContext.CacheHandle.STRUCTURES),
    TAGS(TagTable.class, null),
    TAG_LINKS(TagLinkTable.class, null),
    THEMES(ThemeTable.class, CacheContext.CacheHandle.DRESSING_THEMES),
    THEME_LINKS(
        ThemeLinkTable.class,
        CacheContext.CacheHandle.DRESSING_THEME_LINKS
    ),
    TRENDS(TrendTable.class, null),
    ZONES(ZoneTable.class, CacheContext.CacheHandle.ZONES),
    ZONE_LINKS(ZoneLinkTable.class, null),
    CATEGORIES(CategoriesTable.class, null);

    /**
     * Must declare a constructor taking (DatabaseCache, CacheContext.CacheHandle), since getCache
     * looks it up with exactly those parameter types.
     */
    public final Class<? extends BaseTable> cacheClass;
    /**
     * Passed unchanged, possibly null, as the second constructor argument.
     */
    public final CacheContext.CacheHandle dataLayer;

    CacheTable(
        final Class<? extends BaseTable> cacheClass,
        final CacheContext.CacheHandle dataLayer
    ) {
      this.cacheClass = cacheClass;
      this.dataLayer = dataLayer;
    }
  }
}
