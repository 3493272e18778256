/*
 * Tests ThemeRepository against themes, theme links, shades and dressing-shade links for the
 * fixture's dressing. A theme reaches its shades through its links per zone, here always zone 30.
 * The repository is read both directly (single theme, list, shade config) and through an emitter
 * that is wrapped in a Flowable and blocked on.
 */
package com.talrerel.osmose.core.cache;

import static com.talrerel.osmose.core.cache.CatalogFixture.json;
import static com.talrerel.osmose.core.cache.CatalogFixture.sync;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.cache.sync.DatabaseCache.CacheTable;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Theme;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThemeRepositoryTest {

    /** The dressing's themes with their links, its shade config, and a display price from the theme's shades. */
    @Test public void loadsThemesLinksShadeConfigAndDisplayPrices() {
        final DatabaseCache cache = CatalogFixture.open();
        final long dressing = ModelFixture.DRESSING_ID;
        // Theme 3 is the default and has its own price. Theme 4 has no price. Position orders them
        // as Blue, then Red.
        sync(cache, CacheTable.THEMES,
            json("id", 3, "name", "Blue", "reference", "BLUE", "price", 12, "is_default", true, "dressing_id", dressing, "position", 1),
            json("id", 4, "name", "Red", "reference", "RED", "is_default", false, "dressing_id", dressing, "position", 2));
        sync(cache, CacheTable.THEME_LINKS,
            json("id", 1, "theme_id", 3, "zone_id", 30, "shade_id", 60),
            json("id", 2, "theme_id", 4, "zone_id", 30, "shade_id", 61));
        sync(cache, CacheTable.SHADES,
            json("id", 60, "name", "Blue velvet", "price", 3, "catalog_id", 1),
            json("id", 61, "name", "Red velvet", "price", 4, "catalog_id", 1));
        // The dressing links only shade 61 to zone 30.
        sync(cache, CacheTable.DRESSING_SHADE_LINKS, json("id", 1, "dressing_id", dressing, "zone_id", 30, "shade_id", 61));
        final Configuration configuration = ModelFixture.configuration(
            ModelFixture.furniture(ModelFixture.catalog(), 7, "SOFA", "10"));
        final ThemeRepository themes = CacheContext.getInstance().themeLoader();

        // With no theme chosen, the default one, Blue, is found.
        final Theme blue = themes.findTheme(configuration).get();
        assertEquals("Blue", blue.name());
        // Theme 4's first link carries shade 61 as its item.
        assertEquals(61L, themes.findThemeById(4, configuration).get().links().get(0).itemId());
        final List<Theme> all = themes.loadThemes(configuration, Optional.absent(), Optional.absent()).toList().blockingGet();
        assertEquals(2, all.size());
        assertEquals("Red", all.get(1).name());
        // Red has no price of its own; its display price of 4 is the price of shade 61, which its
        // link brings. compareTo is used because BigDecimal.equals also compares scale.
        assertEquals(0, new BigDecimal("4").compareTo(all.get(1).displayPrice().get()));
        // Two themes for the dressing give MULTIPLE_THEME.
        assertEquals(ShadeConfig.MULTIPLE_THEME, themes.getShadeConfig(dressing));
    }

    /** A chosen theme brings its shade on each zone, priced. */
    @Test public void loadsTheShadesAChosenThemeBrings() {
        final DatabaseCache cache = CatalogFixture.open();
        final long dressing = ModelFixture.DRESSING_ID;
        sync(cache, CacheTable.THEMES,
            json("id", 3, "name", "Blue", "reference", "BLUE", "is_default", true, "dressing_id", dressing, "position", 1));
        sync(cache, CacheTable.THEME_LINKS, json("id", 1, "theme_id", 3, "zone_id", 30, "shade_id", 60));
        sync(cache, CacheTable.SHADES, json("id", 60, "name", "Blue velvet", "price", 3, "catalog_id", 1));
        sync(cache, CacheTable.DRESSING_SHADE_LINKS, json("id", 1, "dressing_id", dressing, "zone_id", 30, "shade_id", 60));
        final Configuration configuration = ModelFixture.configuration(
            ModelFixture.furniture(ModelFixture.catalog(), 7, "SOFA", "10"));
        final ThemeRepository themes = CacheContext.getInstance().themeLoader();
        // The default theme is loaded into the configuration first, because loadTheme reads the
        // chosen theme from the configuration.
        configuration.themeInstance().loadFrom(themes.findTheme(configuration).get());

        final List<Shade> shades = Flowable.<Shade>create(emitter -> themes.loadTheme(configuration, emitter),
            BackpressureStrategy.BUFFER).toList().blockingGet();

        assertEquals(1, shades.size());
        // The shade comes from the theme's link for zone 30.
        assertEquals(60L, shades.get(0).id());
    }
}
