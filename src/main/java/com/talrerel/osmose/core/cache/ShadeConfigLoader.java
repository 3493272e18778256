/*
 * Works out a dressing's ShadeConfig from one summary row read through the repository's theme data
 * session, taking column 0 as a count and checking whether column 1 is non-null.
 * ThemeRepository.getShadeConfig hands one of these to its shade config cache as the loader for a
 * dressing id not yet cached.
 */
package com.talrerel.osmose.core.cache;

import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;

import java.util.concurrent.Callable;

/** Computes the shade configuration of a dressing. */
final class ShadeConfigLoader implements Callable {
    private final ThemeRepository repository;
    private final long dressingId;

    private ShadeConfigLoader(
            final ThemeRepository repository,
            final long dressingId) {
        this.repository = repository;
        this.dressingId = dressingId;
    }

    public static Callable create(
            final ThemeRepository repository,
            final long dressingId) {
        return new ShadeConfigLoader(
                repository,
                dressingId);
    }

    @Override
    public final Object call() {
        final boolean hasMultipleThemes;
        long count = 0L;
        boolean hasDefaultTheme = false;
        final QueryResult queryResult =
            repository
                .getDataSession()
                .selectPricesByDressing(
                    dressingId);
        try {
            // With no row, count stays 0 and hasDefaultTheme stays false, so the result is
            // ZERO_OR_ONE_THEME.
            if (queryResult.moveToNext()) {
                count = queryResult.getLong(0);
                hasDefaultTheme = queryResult.getValue(1) != null;
            }
        } finally {
            // The cursor is closed even when reading a column throws.
            queryResult.close();
        }

        hasMultipleThemes = count > 1L;

        final ShadeConfig result;

        // The count is checked first: a count of 3 with a non-null column 1 gives MULTIPLE_THEME,
        // while a count of 1 with a non-null column 1 gives ONE_THEME_WITH_PRICE.
        if (hasMultipleThemes) {
            result = ShadeConfig.MULTIPLE_THEME;
        } else if (hasDefaultTheme) {
            result = ShadeConfig.ONE_THEME_WITH_PRICE;
        } else {
            result = ShadeConfig.ZERO_OR_ONE_THEME;
        }
        return result;
    }
}
