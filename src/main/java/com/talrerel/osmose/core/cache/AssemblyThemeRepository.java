/*
 * Reads one assembly theme of a configuration's furniture from the catalog cache database and
 * attaches its links. Both lookups go through find. find needs the furniture's assembly id and
 * takes the first row the theme query returns, in the catalog's assembly-theme order. It then
 * links the theme to the configuration and reads the theme's link rows into its link list. The
 * class keeps no state of its own, so each lookup runs both queries again.
 */
package com.talrerel.osmose.core.cache;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.AssemblyTheme;
import com.talrerel.osmose.core.model.objects.server.AssemblyThemeLink;

/**
 * Loads the assembly themes of a configuration's furniture, with their links: the accessory each
 * theme puts on each assembly location.
 */
public final class AssemblyThemeRepository extends AbstractCache {

    public AssemblyThemeRepository(CacheContext context) {
        super(context);
    }

    /** The first default theme of the furniture's assembly, if any. */
    public Optional<AssemblyTheme> findTheme(Configuration configuration) {
        return find(Optional.<Long>absent(), configuration, true);
    }

    /**
     * Looks the theme up by id among the themes of the furniture's assembly, default or not. The
     * result is absent when no row matches or the furniture has no assembly id.
     */
    public Optional<AssemblyTheme> findThemeById(long themeId, Configuration configuration) {
        return find(Optional.of(themeId), configuration, false);
    }

    /**
     * An absent themeId means any theme of the assembly, and onlyDefault limits the query to
     * default themes. Only the first row is read, so when several themes match, the catalog's sort
     * order decides which one comes back.
     */
    private Optional<AssemblyTheme> find(Optional<Long> themeId, Configuration configuration, boolean onlyDefault) {
        final Optional<Long> assemblyId = configuration.furniture().assemblyId();
        // Without an assembly id no query runs at all.
        if (!assemblyId.isPresent()) {
            return Optional.absent();
        }
        final AssemblyTheme theme;
        final QueryResult row = context.database.assemblyThemes().selectThemes(themeId, assemblyId.get(),
                onlyDefault, configuration.furniture().catalog().sorting().assemblyThemes);
        try {
            if (!row.moveToNext()) {
                return Optional.absent();
            }
            // Columns: _id, name, price, is_default, assembly_id, position.
            final AssemblyTheme.AssemblyThemeTempData data = new AssemblyTheme.AssemblyThemeTempData();
            data.initAsEmpty();
            data.id = row.getLong(0);
            data.name = row.getString(1);
            data.price = row.getDecimal(2);
            data.isDefault = row.getBoolean(3);
            data.containerId = row.getLong(4);
            data.position = row.getLong(5);
            theme = new AssemblyTheme(data);
        } finally {
            // The theme cursor is closed before the links query opens, so only one cursor is held
            // at a time.
            row.close();
        }
        // Linking happens after the cursor is closed. The links are then selected by the theme's
        // own id, not by the requested one.
        theme.linkTo(configuration);
        // Columns: _id, theme_id, location_id, accessory_id, then the accessory's
        // incremental_anchor_id and reference.
        final QueryResult links = context.database.assemblyThemeLinks().selectLinksByTheme(theme.id());
        try {
            // A theme with no link rows is still returned; nothing is added to its link list.
            while (links.moveToNext()) {
                theme.links().add(new AssemblyThemeLink(links.getLong(0), links.getLong(1), links.getLong(2),
                        links.getLong(3), links.getBoolean(4), links.getString(5)));
            }
        } finally {
            links.close();
        }
        return Optional.of(theme);
    }
}
