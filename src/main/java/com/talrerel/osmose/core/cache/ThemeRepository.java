/*
 * Serves the themes of a configuration's dressing from the database behind the cache context.
 * Queries go through selectThemes on getDataSession, readTheme maps each row, and loadThemeDetails
 * fills in photos, theme links, Ecolix options and fallback display prices. loadThemes streams its
 * results in batches on the io scheduler, while findTheme and findThemeById read only the first
 * row and load its details at once. Shade configurations are memoized per dressing in a bounded
 * cache, which clear empties along with the parent's state. Every query cursor opened here is
 * closed in a finally block.
 */
package com.talrerel.osmose.core.cache;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.cache.AbstractCache;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.capture.database.contracts.ThemeTableContract;
import com.talrerel.osmose.core.data.loading.BatchLoader;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.BasePart;
import com.talrerel.osmose.core.model.objects.server.EcolixOption;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.model.objects.server.ThemeLink;

import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.SingleEmitter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Repository cache for {@link Theme}s and other related objects.
 */
public final class ThemeRepository extends AbstractCache {
  /** Shade configurations by dressing id, at most 40 entries. */
  private final Cache<Long, ShadeConfig> shadeConfigCache =
      CacheBuilder.newBuilder()
          .maximumSize(40L)
          .build();

  public ThemeRepository(final CacheContext context) {
    super(context);
  }

  /**
   * Dropping the memoized shade configurations here makes them be recomputed from the database
   * after a clear.
   */
  @Override public final void clear() {
    super.clear();
    shadeConfigCache.invalidateAll();
  }

  /** @return the database access for the themes table. */
  public final ThemeTableContract getDataSession() {
    // All theme queries in this class go through this accessor, and so does ShadeConfigLoader.
    return context.database.session().themes();
  }

  /**
   * Loads all themes found in the theme tables linked to a dressing.
   *
   * @param categories categories in which to restrict searches.
   * @param searchQuery optional search text.
   * @return a flowable emitting the themes as they are loaded.
   */
  public final Flowable<Theme> loadThemes(
      final Configuration configuration,
      final Optional<List<List<Long>>> categories,
      final Optional<String> searchQuery) {
    final ThemeRepository repository = this;
    return Flowable
        .create(
            emitter -> {
              // The query runs inside the emitter callback, so it runs once per subscription, on
              // the io scheduler set below.
              final QueryResult queryResult = repository
                  .getDataSession()
                  .selectThemes(
                      Optional.absent(),
                      configuration.furniture().getDressingId().get(),
                      categories,
                      searchQuery,
                      false,
                      false,
                      configuration.furniture().catalog().sorting().dressingThemes);
              try {
                // One temp data object is shared by every row, because readTheme overwrites all
                // seven of its fields before it builds each Theme.
                final Theme.ThemeTempData tempData = new Theme.ThemeTempData();
                // Rows are mapped with asFetchedResult false, so details are not loaded per row;
                // the loader gets detailsFiller to load them for groups of themes instead, with a
                // batch size of 50.
                final BatchLoader<Theme> loader = BatchLoader.create(50);
                loader.cursor = queryResult;
                loader.detailsFiller = themes -> repository.loadThemeDetails(configuration, themes);
                loader.rowMapper = row -> repository.readTheme(row, configuration, false, tempData);
                loader.emitter = emitter;
                loader.load();
                // Completion is not signalled if the subscriber cancelled while loading.
                if (!emitter.isCancelled()) {
                  emitter.onComplete();
                }
              } catch (Exception e) {
                // A failure while reading or mapping rows reaches the subscriber as an error, and
                // the finally block still closes the cursor.
                emitter.onError(e);
                return;
              } finally {
                queryResult.close();
              }
            },
            io.reactivex.BackpressureStrategy.BUFFER)
        .cast(
            Theme.class)
        .subscribeOn(
            io.reactivex.schedulers.Schedulers.io());
  }

  /**
   * Emits the parts the configuration's theme brings: its shades on the zones of the structure and
   * of the accessories, with their prices and photos loaded.
   */
  public final void loadTheme(
      final Configuration configuration, final FlowableEmitter<? super Shade> emitter) {
    try {
      // Prices for all the shades are loaded in one call before any shade is emitted, so
      // subscribers only receive shades that already have prices.
      final List<Shade> shades = context.shadeCache().shadesOf(configuration);
      context.shadePriceCache().loadPrices(shades, true);
      for (final Shade shade : shades) {
        emitter.onNext(shade);
      }
      emitter.onComplete();
    } catch (Exception e) {
      // A failure in either cache ends the stream with an error, and any shades already emitted
      // stay delivered.
      emitter.onError(e);
    }
  }

  /** Emits the number of themes of the configuration's dressing matching the given filters. */
  public static void emitThemeCount(
      final ThemeRepository repository,
      final Configuration configuration,
      final Optional categories,
      final Optional searchQuery,
      final SingleEmitter emitter) {
    // This is the same query as in loadThemes except that the sixth flag is true; the first column
    // of the first row is then read as the count.
    final QueryResult queryResult =
        repository
            .getDataSession()
            .selectThemes(
                Optional.absent(),
                configuration.furniture().getDressingId().get(),
                categories,
                searchQuery,
                false,
                true,
                configuration.furniture().catalog().sorting().dressingThemes);
    try {
      final long noThemes = 0L;
      try {
        // With no row the count emitted is 0. If the emitter is already disposed, nothing is
        // emitted, but the cursor is still closed.
        if (!emitter.isDisposed()) {
          emitter.onSuccess(Long.valueOf(queryResult.moveToNext() ? queryResult.getLong(0) : noThemes));
        }
      } catch (Exception e) {
        emitter.onError(e);
        return;
      }
    } finally {
      queryResult.close();
    }
  }

  /** @return the first matching theme for the {@link Configuration}'s dressing, if any. */
  public final Optional<Theme> findTheme(final Configuration configuration) {
    // Unlike findThemeById, this passes true as the fifth flag and no id. Passing true for
    // asFetchedResult means the single theme comes back with its details loaded.
    Optional<Theme> theme = Optional.absent();
    final QueryResult queryResult =
        getDataSession()
            .selectThemes(
                Optional.absent(),
                configuration.furniture().getDressingId().get(),
                Optional.absent(),
                Optional.absent(),
                true,
                false,
                configuration.furniture().catalog().sorting().dressingThemes);
    try {
      if (queryResult.moveToNext()) {
        theme = Optional.of(
            readTheme(
                queryResult,
                configuration,
                true,
                new Theme.ThemeTempData()));
      }
    } finally {
      queryResult.close();
    }
    return theme;
  }

  /**
   * Returns a theme found by its ID.
   *
   * @param themeId id of the theme to load.
   * @return an optional theme instance, when found.
   */
  public final Optional<Theme> findThemeById(
      final long themeId,
      final Configuration configuration) {
    // Only the first row is read. The result stays absent when the query for this id and dressing
    // returns no row.
    Optional<Theme> theme = Optional.absent();
    final QueryResult queryResult =
        getDataSession()
            .selectThemes(
                Optional.of(themeId),
                configuration.furniture().getDressingId().get(),
                Optional.absent(),
                Optional.absent(),
                false,
                false,
                configuration.furniture().catalog().sorting().dressingThemes);
    try {
      if (queryResult.moveToNext()) {
        theme = Optional.of(
            readTheme(
                queryResult,
                configuration,
                true,
                new Theme.ThemeTempData()));
      }
    } finally {
      queryResult.close();
    }
    return theme;
  }

  public final ShadeConfig getShadeConfig(final long dressingId) {
    try {
      // On a miss, Guava runs ShadeConfigLoader for this key and stores its result. The cache
      // holds at most 40 entries, and an evicted dressing is computed again the next time it is
      // asked for. A checked failure of the loader arrives wrapped in ExecutionException and is
      // rethrown as IllegalArgumentException naming the dressing.
      return shadeConfigCache.get(dressingId, ShadeConfigLoader.create(this, dressingId));
    } catch (ExecutionException e) {
      throw new IllegalArgumentException("Cannot retrieve shade config for dressing " + dressingId, e);
    }
  }

  /**
   * Process a raw theme object from the Database Query.
   *
   * @param input the row currently being processed.
   * @param asFetchedResult whether the theme details are loaded at once.
   * @return the corresponding {@link Theme}.
   */
  final Theme readTheme(
      final QueryResult input,
      final Configuration configuration,
      final boolean asFetchedResult,
      final Theme.ThemeTempData tempData) {
    // Column indexes 0 to 6 must match the select order of selectThemes.
    tempData.id = input.getLong(0);
    tempData.name = input.getString(1);
    tempData.reference = input.getString(2);
    tempData.price = input.getBigDecimal(3);
    tempData.isDefault = input.getBoolean(4);
    tempData.containerId = input.getLong(5);
    tempData.position = input.getLong(6);
    // The theme is linked to the configuration before any details are loaded for it.
    final Theme theme = new Theme(tempData);
    theme.linkTo(configuration);
    // When asFetchedResult is false, the caller must load details itself; loadThemes does so
    // through the batch loader's detailsFiller.
    if (asFetchedResult) {
      loadThemeDetails(configuration, Lists.newArrayList(theme));
    }
    return theme;
  }

  /**
   * Loads details of given themes: photos, links, Ecolix options and display prices.
   *
   * @param themes themes to load.
   */
  private void loadThemeDetails(
      final Configuration configuration,
      final Collection<Theme> themes) {
    /* Load photos and theme links. */
    CacheContext
        .instance()
        .loadPhotos(
            themes);
    final AccessoryCache themeLinkCache =
        context
            .cache(
                CacheContext.CacheHandle.DRESSING_THEME_LINKS);
    // Theme ids map to their themes so that each link row can be attached by its themeId. The key
    // set is also the id list sent to the query, and a duplicate id keeps only the last theme.
    final Map<Long, Theme> themeLinkingTable =
        Maps
            .newHashMapWithExpectedSize(
                themes
                    .size());
    for (final Theme theme : themes) {
      themeLinkingTable.put(theme.id(), theme);
    }
    final QueryResult queryResult =
        themeLinkCache.context.database.session().themeLinks().selectByThemeIds(themeLinkingTable.keySet());
    try {
      while (queryResult.moveToNext()) {
        final ThemeLink link =
            new ThemeLink(
                queryResult.getLong(0),
                queryResult.getLong(1),
                queryResult.getLong(2),
                queryResult.getLong(3),
                queryResult.getString(4),
                BasePart.categoriesAsList(queryResult.getString(5)));
        // Each link row is appended to the links list of the theme it belongs to.
        themeLinkingTable
            .get(link.themeId())
            .links()
            .add(link);
      }
    } finally {
      queryResult.close();
    }
    // Themes without a photo use the photo of their first linked shade.
    final Collection<PhotoableSingle> photoables = Lists.newArrayList();
    // Only themes still without a photo after the first photo load are wrapped. The wrapper reads
    // links().get(0), so the non-empty check is what keeps that call valid.
    for (final Theme theme : themes) {
      if (!theme.photo().isPresent() && !theme.links().isEmpty()) {
        photoables.add(
            new ThemePhotoable(
                theme));
      }
    }
    // This second load stores each photo on its theme through ThemePhotoable.setPhoto.
    CacheContext
        .instance()
        .loadPhotos(
            photoables);

    /* Load Ecolix options. */
    final EcolixOptionCache ecolixOptionCache = context.cache(CacheContext.CacheHandle.ECOLIX_OPTIONS);
    final Furniture furniture = configuration.furniture();
    // This second id map plays the same role for option rows, whose column 0 holds the theme id.
    final Map<Long, Theme> ecolixLinkingTables = Maps.newHashMapWithExpectedSize(themes.size());
    for (final Theme theme : themes) {
      ecolixLinkingTables.put(theme.id(), theme);
    }
    final QueryResult ecolixQueryResult =
        ecolixOptionCache.context.database.session().ecolixOptions()
            .buildOptionsQuery(furniture.id(), ecolixLinkingTables.keySet());
    try {
      while (ecolixQueryResult.moveToNext()) {
        // Column 0 is the theme id; columns 1 and 2 are the option's optional text and optional
        // amount.
        final Pair<Long, EcolixOption> pair =
            new Pair<>(
                ecolixQueryResult.getLong(0),
                new EcolixOption(
                    ecolixQueryResult.getOptionalString(1),
                    ecolixQueryResult.getOptionalBigDecimal(2)));
        ecolixLinkingTables
            .get(pair.first)
            .setEcolixOption(pair.second);
      }
    } finally {
      ecolixQueryResult.close();
    }

    // Themes without a price display the sum of their shades' prices
    final Collection<Shade> allShades = Lists.newArrayList();
    final Map<Theme, List<Shade>> localShadesByTheme = Maps.newHashMap();
    for (final Theme theme : themes) {
      // Themes with a raw price need no computed price. For each of the others, shades are worked
      // out on a copy of the configuration whose theme instance is reset and then loaded from that
      // theme, so the shades reflect this theme rather than the configuration's current one.
      if (theme.rawPrice().isPresent()) {
        continue;
      }

      final Configuration clonedConfig = configuration.copy();
      clonedConfig.themeInstance().reset(true);
      clonedConfig.themeInstance().loadFrom(theme);

      BigDecimal price = BigDecimal.ZERO;
      final List<Shade> localShades = context.shadeCache().shadesOf(clonedConfig);
      allShades.addAll(localShades);
      localShadesByTheme.put(theme, localShades);
    }

    // Prices for the shades of all unpriced themes are loaded in a single call rather than once
    // per theme.
    context.shadePriceCache().loadPrices(allShades, true);

    for (final Map.Entry<Theme, List<Shade>> entry : localShadesByTheme.entrySet()) {
      BigDecimal price = BigDecimal.ZERO;
      for (final Shade shade : entry.getValue()) {
        price = price.add(shade.price());
      }

      // For example, shades priced 12.50 and 7.50 give a display price of 20.00. A zero sum, which
      // includes a theme with no shades, leaves the display price unset; compareTo counts 0.00 as
      // zero whatever its scale.
      if (price.compareTo(BigDecimal.ZERO) != 0) {
        entry.getKey().setDisplayPrice(price);
      }
    }
  }

  /** Photoable wrapper for themes, using the photo of the first linked shade. */
  private static final class ThemePhotoable implements PhotoableSingle {
    /**
     * Uses the shade file type together with the first link's item id, so the photo loader fetches
     * that shade's photo. The value is fixed when the wrapper is built.
     */
    private final Pair<FileableType, Long> fileableInfo;
    private final Theme theme;

    private ThemePhotoable(final Theme theme) {
      this.fileableInfo =
          new Pair<>(
              FileableType.FILEABLE_TYPE_SHADE,
              theme.links().get(0).itemId());
      this.theme = theme;
    }

    @Override
    public final Optional<Photo> photo() {
      // Photo reads and writes go straight through to the theme, so a loaded photo ends up on the
      // theme itself.
      return theme.photo();
    }

    @Override
    public final void setPhoto(final Optional<Photo> photo) {
      theme.setPhoto(photo);
    }

    @Override
    public final Pair<FileableType, Long> getFileableInfo() {
      return fileableInfo;
    }
  }
}
