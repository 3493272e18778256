/*
 * Stores home pages and their shortcuts in two tables, homepages and homepage_shortcuts, which are
 * filled from JSON through HomepagesMapper and created by clear. Reading starts in getHomePages,
 * which runs one query for all home pages and then calls loadShortcuts for each page.
 * loadShortcuts caches the page, queries its shortcuts and attaches up to three of them, and
 * emitHomePages pushes the finished list to an RxJava emitter. dropTable removes both tables,
 * while getTableName names only homepages and getTranslations reports the homepage_shortcuts and
 * homepage_id pair.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.query.ColumnTypes;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.model.objects.server.HomePage;
import com.talrerel.osmose.core.model.objects.server.HomePageShortcut;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.List;

/** All operations on the Homepages Table of the DB */
public final class HomepagesTable extends BaseTable {

  public HomepagesTable(
      final DatabaseCache databaseCache, final CacheContext.CacheHandle cacheHandle) {
    super(databaseCache, cacheHandle);
  }

  @Override
  public void clear() {
    database.database.execute(
        "CREATE TABLE homepages ("
            + "_id INTEGER PRIMARY KEY,"
            + "position INTEGER,"
            + "name VARCHAR "
            + ")");
    database.database.execute(
        "CREATE TABLE homepage_shortcuts ("
            + "_id INTEGER PRIMARY KEY,"
            + "title VARCHAR,"
            + "subtitle VARCHAR,"
            + "photo_scale_policy VARCHAR,"
            + "homepage_id INTEGER,"
            + "category_id INTEGER "
            + ")");
    // This index serves the homepage_id filter in loadShortcuts, and the next statement indexes
    // category_id the same way.
    database.database.execute(
        "CREATE INDEX homepage_shortcuts_homepage_id_idx ON homepage_shortcuts(homepage_id ASC)");
    database.database.execute(
        "CREATE INDEX homepage_shortcuts_category_id_idx ON homepage_shortcuts(category_id ASC)");
  }

  @Override
  protected void dropTable(final boolean fromMemory) {
    // Both tables are dropped here because getTableName covers only homepages.
    TableUtils.dropTable(database.database, "homepages", fromMemory);
    TableUtils.dropTable(database.database, "homepage_shortcuts", fromMemory);
  }

  @Override
  public io.reactivex.Flowable<List<TableData>> observeCategories(
      final io.reactivex.Flowable<ValueMap> rootObject) {
    return rootObject.map(HomepagesMapper.getInstance());
  }

  @Override
  public String getTableName() {
    return "homepages";
  }

  @Override
  public List<Pair<String, String>> getTranslations() {
    final List<Pair<String, String>> translations = Lists.newArrayList();
    // Pairs the homepage_shortcuts table with homepage_id, the column that ties each shortcut to
    // its home page.
    translations.add(new Pair<>("homepage_shortcuts", "homepage_id"));
    return translations;
  }

  /** Emits every home page to the emitter until it is disposed, then completes it. */
  public static void emitHomePages(final HomepagesTable table, final io.reactivex.FlowableEmitter emitter) {
    // The whole list is loaded before the first emission, so a failure while querying reaches
    // onError before any onNext.
    try {
      for (final HomePage homePage : table.getHomePages()) {
        // This is checked before each item so that a cancelled subscriber stops receiving pages,
        // and completion is also skipped once it is cancelled.
        if (emitter.isCancelled()) {
          break;
        }
        emitter.onNext(homePage);
      }
      if (!emitter.isCancelled()) {
        emitter.onComplete();
      }
    } catch (final Exception e) {
      // Any exception from loading or emitting is passed on as an error and does not propagate to
      // the caller.
      emitter.onError(e);
    }
  }

  /**
   * Retrieves all home pages and associated shortcuts
   *
   * @return List of HomePage
   */
  public List<HomePage> getHomePages() {
    final List<HomePage> result = Lists.newArrayList();

    final String query =
        SqlBuilder.create(40).select("homepages", false).from("homepages").toString();

    // Reads _id, position and name in CREATE TABLE order, which are also the HomePage
    // constructor's argument order.
    final QueryResult queryResult =
        database.database.query(
            query,
            ColumnTypes.ColumnType.LONG,
            ColumnTypes.ColumnType.LONG,
            ColumnTypes.ColumnType.STRING);
    try {
      while (queryResult.next()) {
        final HomePage homePage =
            new HomePage(
                queryResult.getLong(0), queryResult.getLong(1), queryResult.getString(2));
        // Shortcuts are loaded while the outer result is still open, so every page costs one more
        // query.
        loadShortcuts(homePage);
        result.add(homePage);
      }
    } finally {
      // The cursor is closed in finally, so it is released even if a shortcut load throws.
      queryResult.close();
    }

    return result;
  }

  private void loadShortcuts(final HomePage homePage) {
    // Put the home page in cache
    CacheContext.getInstance().put(homePage);

    final long idHomePage = homePage.id();

    final String query =
        SqlBuilder.create(100)
            .select("homepage_shortcuts", false)
            .from("homepage_shortcuts")
            .whereEqualsLong("homepage_shortcuts", "homepage_id", idHomePage)
            .toString();

    // Loop for shortcuts
    final QueryResult queryResult =
        database.database.query(
            query,
            ColumnTypes.ColumnType.LONG, // 0 - id
            ColumnTypes.ColumnType.STRING, // 1 - title
            ColumnTypes.ColumnType.STRING, // 2 - subtitle
            ColumnTypes.ColumnType.STRING, // 3 - photo policy
            ColumnTypes.ColumnType.INT, // 4 - homepage_id
            ColumnTypes.ColumnType.INT); // 5 - category_id

    try {
      // One tempData object is reused for every row, and each of its fields is overwritten before
      // a shortcut is built from it.
      final HomePageShortcut.HomepageShortcutTempData tempData =
          new HomePageShortcut.HomepageShortcutTempData();
      // Counts the attached shortcuts to cap them at three. next() is called before the count is
      // checked, so if there are five rows the cursor advances a fourth time, the loop stops, and
      // three shortcuts are added.
      int nbIteration = 0;
      // At most three shortcuts per home page
      while (queryResult.next() && nbIteration < 3) {
        tempData.id = queryResult.getLong(0);

        // Set the name
        tempData.title = queryResult.getString(1);
        // Set the subtitle
        tempData.subtitle = queryResult.getString(2);

        // Set the PhotoStyle
        final String photoStylePolicy = queryResult.getString(3);
        // A null or empty policy falls back to FIT_CENTER, the same default the mapper writes.
        tempData.photoStyle =
            photoStylePolicy != null && !photoStylePolicy.isEmpty()
                ? PhotoStyle.fromValue(photoStylePolicy)
                : PhotoStyle.FIT_CENTER;

        // Set the HomepageId
        tempData.homepageId = queryResult.getLongOrNull(4);

        // Set the CategoryId
        tempData.categoryId = queryResult.getLongOrNull(5);

        // Set the type of shortcut
        if (tempData.subtitle == null) {
          // A shortcut with no subtitle is treated as a category shortcut.
          tempData.shortcutType = HomePageShortcut.ShortcutType.CATEGORY;
        } else if (tempData.subtitle.contains("[qr_codes]")) {
          // [qr_codes] is checked before [a4], and only the marker that matched is removed. For
          // example, "Scan [qr_codes]" becomes "Scan " with type QR_CODES.
          tempData.subtitle = tempData.subtitle.replace("[qr_codes]", "");
          tempData.shortcutType = HomePageShortcut.ShortcutType.QR_CODES;
        } else if (tempData.subtitle.contains("[a4]")) {
          // The [a4] marker makes a WHITEPAGE shortcut and is stripped from the subtitle in the
          // same way.
          tempData.subtitle = tempData.subtitle.replace("[a4]", "");
          tempData.shortcutType = HomePageShortcut.ShortcutType.WHITEPAGE;
        } else {
          // Any other subtitle is kept unchanged and gets type CATEGORY.
          tempData.shortcutType = HomePageShortcut.ShortcutType.CATEGORY;
        }

        final HomePageShortcut shortcut = new HomePageShortcut(tempData);

        // Put the shortcut in cache
        CacheContext.getInstance().put(shortcut);

        // Shortcuts are attached in the order the query returns their rows.
        homePage.addShortcut(shortcut);

        nbIteration++;
      }
    } finally {
      queryResult.close();
    }
  }
}
