/*
 * Prices a theme for the configuration and formats the amount with the configuration's catalog.
 */
package com.talrerel.osmose.core.model.objects.runtime.price;

import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.server.BaseTheme;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Contains utils taking care of the {@link BaseTheme}s prices.
 */
public final class ThemePrices implements Serializable {
    private final ConfigurationPrices configPrice;


    public ThemePrices(final ConfigurationPrices configPrice) {
        this.configPrice = configPrice;
    }


    public final BigDecimal price(final BaseTheme theme) {
        // Ignored item prices make the theme cost zero here, whereas priceForList always gives the
        // theme's own price.
        return configPrice.configuration.ignoreItemsPrices() ? BigDecimal.ZERO : priceForList(theme);
    }


    public final BigDecimal priceForList(final BaseTheme<?> theme) {
        // A theme without a display price counts as 0.
        return theme.displayPrice().or(BigDecimal.ZERO);
    }


    public final String priceAsString(final BaseTheme theme) {
        // Unlike the totals, a zero price is still formatted rather than turned into an empty
        // string.
        return Model.instance().priceAsStringWithMoneySymbol(configPrice.catalog(), price(theme));
    }


    public final String priceAsStringForList(final BaseTheme theme) {
        return Model.instance().priceAsStringWithMoneySymbol(configPrice.catalog(), priceForList(theme));
    }
}
