/*
 * Caches catalogs read through the catalog query in a small Guava cache keyed by catalog id.
 * readCatalog turns a row into a Catalog. It fills a CatalogTempData holder from fixed column
 * positions, builds the catalog, attaches its documents through the shared document cache and sets
 * its symbols font from the first TTF document. getCatalog remembers the id it found in one of two
 * slots, chosen by its flag, so later calls go straight through getCatalogById. reset clears the
 * cache and both slots. The static emit methods feed these lookups into a FlowableEmitter and stop
 * as soon as the subscriber cancels.
 */
package com.talrerel.osmose.core.cache;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.cache.AbstractCache;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.database.exceptions.CatalogNotFoundException;
import com.talrerel.osmose.core.capture.database.contract.CatalogQuery;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.PhotoStyle;

import io.reactivex.FlowableEmitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class CatalogCache extends AbstractCache {
  /**
   * Holds at most ten catalogs; past that Guava evicts entries, so getCatalogById may go back to
   * the database for an id it read before.
   */
  private final Cache<Long, Catalog> catalogCache = CacheBuilder.newBuilder().maximumSize(10L).build();
  /**
   * Id found by getCatalog(true); it is absent until a lookup succeeds and again after reset.
   */
  private Optional<Long> primaryCatalogId = Optional.absent();
  /**
   * Id found by getCatalog(false); it is kept apart so the single-only answer and the
   * first-of-many answer never replace each other.
   */
  private Optional<Long> secondaryCatalogId = Optional.absent();

  public CatalogCache(CacheContext context) {
    super(context);
  }

  @Override
  public final void reset() {
    super.reset();
    // Clearing the catalogs and both remembered ids together makes the next getCatalog run the
    // query again instead of using a stale id.
    this.catalogCache.invalidateAll();
    this.secondaryCatalogId = Optional.absent();
    this.primaryCatalogId = Optional.absent();
  }

  
  final CatalogQuery query() {
    return this.context.database.queries().catalogs();
  }

  /**
   * listCatalogs runs the whole query and caches every row before the first onNext, so cancelling
   * stops only further emissions. Any exception, from the query or from a downstream onNext, goes
   * to onError.
   */
  public static void emitAllCatalogs(CatalogCache cache, FlowableEmitter emitter) {
    try {
      for (Catalog catalog : cache.listCatalogs()) {
        if (emitter.isCancelled()) {
          break;
        }
        emitter.onNext(catalog);
      }
      if (!emitter.isCancelled()) {
        emitter.onComplete();
      }
    } catch (Exception e) {
      emitter.onError(e);
    }
  }

  /**
   * With onlyIfSingle set, a catalog is returned only when the query yields exactly one.
   */
  public final Catalog getCatalog(boolean onlyIfSingle) {
    Catalog catalog = null;
    // A remembered id skips the query; if that catalog has been evicted since, getCatalogById
    // reloads it by id.
    if (onlyIfSingle && this.primaryCatalogId.isPresent()) {
      catalog = this.getCatalogById(this.primaryCatalogId.get().longValue());
    } else if (!onlyIfSingle && this.secondaryCatalogId.isPresent()) {
      catalog = this.getCatalogById(this.secondaryCatalogId.get().longValue());
    } else {
      QueryResult result = this.query().selectCatalogs(Optional.absent(), Optional.absent());

      try {
        if (result.moveToNext()) {
          catalog = this.loadAndCache(result, new Catalog.CatalogTempData());
          // A second row means more than one catalog, so the answer is null. For example, two rows
          // give null even though loadAndCache has already read and cached the first.
          if (onlyIfSingle && result.moveToNext()) {
            catalog = null;
          }
        }
      } finally {
        result.close();
      }

      // Only a found catalog is remembered; a null answer leaves the slot absent, so each later
      // call repeats the query until exactly one catalog exists (or, without the flag, at least
      // one).
      if (catalog != null) {
        if (onlyIfSingle) {
          this.primaryCatalogId = Optional.of(catalog.getId());
        } else {
          this.secondaryCatalogId = Optional.of(catalog.getId());
        }
      }
    }

    return catalog;
  }

  
  /**
   * On a miss, Guava runs a CatalogLoadTask that calls loadCatalog; a hit returns the cached
   * instance without touching the database. Guava rejects a null from the loader, so an id with no
   * row fails like any other load error and is rethrown as CatalogNotFoundException.
   */
  public final Catalog getCatalogById(long catalogId) {
    Catalog retCat = null;

    try {
      retCat = this.catalogCache.get(catalogId, CatalogLoadTask.create(this, catalogId));
    } catch (Exception e) {
      throw new CatalogNotFoundException("Cannot find catalog for id " + catalogId, e);
    }

    return retCat;
  }

  /**
   * Uses readCatalog rather than loadAndCache because the Guava cache itself stores the value this
   * loader returns; an id that matches no row gives null.
   */
  static Catalog loadCatalog(CatalogCache cache, long catalogId) {
    Catalog catalog = null;
    QueryResult result = cache.query().selectCatalogs(Optional.of(Long.valueOf(catalogId)), Optional.absent());
    try {
      return result.moveToNext() ? cache.readCatalog(result, new Catalog.CatalogTempData()) : catalog;
    } finally {
      result.close();
    }
  }

  
  public final List<Catalog> listCatalogs() {
    QueryResult result = this.query().selectCatalogs(Optional.absent(), Optional.absent());
    List<Catalog> catalogs = Lists.newArrayList();

    try {
      // One holder serves every row; readCatalog overwrites each field it uses before building a
      // new catalog, and for an id already cached it overwrites only the id.
      Catalog.CatalogTempData data = new Catalog.CatalogTempData();

      while (result.moveToNext()) {
        catalogs.add(this.loadAndCache(result, data));
      }
    } finally {
      result.close();
    }

    return catalogs;
  }

  /**
   * Emits at most one item. A CatalogNotFoundException is swallowed, so an unknown id ends the
   * stream with onComplete and no item; any other failure reaches onError.
   */
  public static void emitCatalog(CatalogCache cache, long catalogId, FlowableEmitter emitter) {
    Catalog catalog = null;
    try {
      try {
        catalog = cache.getCatalogById(catalogId);
      } catch (CatalogNotFoundException e) {
        // A missing catalog completes the stream without items
      }
      if (catalog != null && !emitter.isCancelled()) {
        emitter.onNext(catalog);
      }
      if (!emitter.isCancelled()) {
        emitter.onComplete();
      }
    } catch (Exception e) {
      emitter.onError(e);
    }
  }

  
  /**
   * The id is used as a CATEGORIES foreign-key filter, not as the catalog's own id, so the result
   * is the first catalog the query returns for that link.
   */
  public final Catalog getCategoriesCatalog(long catalogId) {
    CatalogQuery.ForeignKeyType queryType = CatalogQuery.ForeignKeyType.CATEGORIES;
    return this.queryCatalog(catalogId, queryType);
  }

  
  /**
   * Reads and caches only the first matching row; no row gives null instead of the exception
   * getCatalogById would throw.
   */
  private Catalog queryCatalog(long catalogId, CatalogQuery.ForeignKeyType queryType) {
    QueryResult queryResult = this.query()
        .selectCatalogs(Optional.absent(), Optional.of(new Pair(queryType, Long.valueOf(catalogId))));
    Catalog returnValue = null;

    try {
      return queryResult.moveToNext() ? this.loadAndCache(queryResult, new Catalog.CatalogTempData()) : returnValue;
    } finally {
      queryResult.close();
    }
  }

  
  private Catalog readCatalog(QueryResult queryResult, Catalog.CatalogTempData data) {
    // Column 0 is read first so that a catalog already in the cache is returned as is, skipping
    // the other columns and the document queries.
    data.id = queryResult.getLong(0);
    Catalog searchedCatalog = this.catalogCache.getIfPresent(data.id);
    if (searchedCatalog == null) {
      // Columns 1 to 50 are read by position, so their order must match the select list of
      // selectCatalogs.
      data.name = queryResult.getString(1);
      data.shortName = queryResult.getString(2);
      data.description = queryResult.getString(3);
      data.furnitureDescriptionTabs = Lists.newArrayList();

      // The tabs column is a comma list with empty pieces dropped: "a,,b" gives two tokens and an
      // empty string gives no tabs. A null column fails the check below with a
      // NullPointerException.
      Splitter spl = Splitter.on(",").omitEmptyStrings();
      String tabsValue = queryResult.getString(4);
      Preconditions.checkNotNull(tabsValue);
      Iterator<String> tokens = spl.split((CharSequence) tabsValue).iterator();
      List<String> tabValues = new ArrayList<>();
      while (tokens.hasNext()) {
        tabValues.add(tokens.next());
      }

      for (String tabValue : Collections.unmodifiableList(tabValues)) {
        data.furnitureDescriptionTabs.add(FurnitureDescTabs.ServerTabs.fromValue(tabValue));
      }

      String modeValue = queryResult.getString(5);
      // An empty mode string falls back to the company value instead of being parsed.
      if (modeValue.isEmpty()) {
        data.visualizationMode = Mode3d.USE_COMPANY_VALUE;
      } else {
        data.visualizationMode = Mode3d.fromValue(modeValue);
      }

      data.companyId = queryResult.getOptionalLong(6);
      data.catalogThumbnailPhotoStyle = PhotoStyle.fromValue(queryResult.getString(7));
      data.categoryPhotoStyle = PhotoStyle.fromValue(queryResult.getString(8));
      data.partsPhotoStyle = PhotoStyle.fromValue(queryResult.getString(9));
      data.xDimensionName = queryResult.getString(10);
      data.yDimensionName = queryResult.getString(11);
      data.zDimensionName = queryResult.getString(12);
      data.currency = queryResult.getString(13);
      data.primaryCategoryId = queryResult.getLong(14);
      data.secondaryCategoryId = queryResult.getLong(15);
      data.displayDatasheet = queryResult.getBoolean(16);
      data.displayExtendedCells = queryResult.getBoolean(17);
      data.defaultPriceCoefficient = queryResult.getDouble(18);
      data.optionString1 = queryResult.getOption(19);
      data.optionString2 = queryResult.getOption(20);
      data.optionString3 = queryResult.getOption(21);
      data.optionString4 = queryResult.getOption(22);
      data.optionString5 = queryResult.getOption(23);
      data.optionNumber1 = queryResult.getOption(24);
      data.optionNumber2 = queryResult.getOption(25);
      data.optionNumber3 = queryResult.getOption(26);
      data.optionNumber4 = queryResult.getOption(27);
      data.optionNumber5 = queryResult.getOption(28);
      data.parametricTempData.depthDefault = queryResult.getDimension(29);
      data.parametricTempData.depthMax = queryResult.getDimension(30);
      data.parametricTempData.depthMin = queryResult.getDimension(31);
      data.parametricTempData.heightDefault = queryResult.getDimension(32);
      data.parametricTempData.heightMax = queryResult.getDimension(33);
      data.parametricTempData.heightMin = queryResult.getDimension(34);
      data.parametricTempData.widtDefault = queryResult.getDimension(35);
      data.parametricTempData.widthMax = queryResult.getDimension(36);
      data.parametricTempData.widthMin = queryResult.getDimension(37);
      data.parametricTempData.doorMaximumSize = queryResult.getDimension(38);
      data.parametricTempData.doorMinimumSize = queryResult.getDimension(39);
      data.sortingTempData.accessories = SortingOrder.fromValue(queryResult.getString(40));
      data.sortingTempData.assemblyLocations = SortingOrder.fromValue(queryResult.getString(41));
      data.sortingTempData.assemblyThemes = SortingOrder.fromValue(queryResult.getString(42));
      data.sortingTempData.serverCaptures = SortingOrder.fromValue(queryResult.getString(43));
      data.sortingTempData.categories = SortingOrder.fromValue(queryResult.getString(44));
      data.sortingTempData.dressingThemes = SortingOrder.fromValue(queryResult.getString(45));
      data.sortingTempData.furnitures = SortingOrder.fromValue(queryResult.getString(46));
      data.sortingTempData.furnitureVariants = SortingOrder.fromValue(queryResult.getString(47));
      data.sortingTempData.shades = SortingOrder.fromValue(queryResult.getString(48));
      data.sortingTempData.tags = SortingOrder.fromValue(queryResult.getString(49));
      data.sortingTempData.zones = SortingOrder.fromValue(queryResult.getString(50));
      searchedCatalog = new Catalog(data);
      // Documents are attached only once the catalog exists, because both attachDocuments and the
      // TTF search below key on its id.
      CacheContext.documentCache().attachDocuments(searchedCatalog);
      List<Document> fontList = CacheContext.documentCache().findDocuments(Sets.newHashSet(new FileType[]{FileType.TTF}), Sets.newHashSet(new Long[]{searchedCatalog.getId()}), FileableType.FILEABLE_TYPE_CATALOG);
      // The first TTF document found for this catalog becomes the symbols font; with none, the
      // font stays absent.
      searchedCatalog.setSymbolsFontUrl(fontList.isEmpty() ? Optional.absent() : fontList.get(0).url());
    }

    return searchedCatalog;
  }

  
  /**
   * Always puts, so a catalog that readCatalog returned from the cache is re-inserted under the
   * same id.
   */
  private Catalog loadAndCache(QueryResult queryResult, Catalog.CatalogTempData data) {
    Catalog returnCatalog = this.readCatalog(queryResult, data);
    this.catalogCache.put(returnCatalog.getId(), returnCatalog);
    return returnCatalog;
  }
}
