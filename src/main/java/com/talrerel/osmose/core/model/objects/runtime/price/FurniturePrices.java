/*
 * Computes and formats a furniture's price and ecotax, either for the furniture of an attached
 * configuration through the instance methods or for any furniture through the static ones. Both
 * amounts scale the furniture's raw value by the model's corrected price coefficient for the
 * furniture's catalog, and fall back to zero when there is no furniture or no raw value.
 */
package com.talrerel.osmose.core.model.objects.runtime.price;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Utility class containing price algorithms about the furniture.
 *
 * @see Configuration
 */
public final class FurniturePrices implements Serializable {
    private final ConfigurationPrices configPrice;


    public FurniturePrices(final ConfigurationPrices configPrice) {
        this.configPrice = configPrice;
    }


    public final BigDecimal price() {
        // The configuration's furniture may be null, so it is wrapped with fromNullable and priced
        // as zero when missing.
        return price(Optional.of(configPrice.configuration), Optional.fromNullable(configPrice.configuration.furniture()));
    }


    public static BigDecimal price(final Optional<Furniture> furniture) {
        // Without a configuration the ignore-items-prices check is skipped, so only the
        // furniture's own price counts.
        return price(Optional.absent(), furniture);
    }


    public static BigDecimal price(final Optional<Configuration> configuration, final Optional<Furniture> furniture) {
        final BigDecimal price;

        // When the configuration ignores item prices, the configuration's overall total is
        // returned instead of the furniture price.
        if (configuration.isPresent() && configuration.get().ignoreItemsPrices()) {
            price = configuration.get().prices().total();
        } else if (furniture.isPresent()) {
            final Optional<BigDecimal> rawPrice = furniture.get().rawPrice(true);

            // E.g. a raw price of 200 with a coefficient of 1.2 gives 240; no raw price gives 0.
            price = rawPrice.isPresent()
            ? rawPrice.get().multiply(Model.instance().correctedPriceCoefficient(furniture.get().catalog()))
            : BigDecimal.ZERO;
        } else {
            price = BigDecimal.ZERO;
        }

        return price;
    }


    public final String priceAsString() {
        return priceAsString(Optional.of(configPrice.configuration), configPrice.configuration.furniture());
    }


    /**
     * @param furniture Target.
     * @return Formatted textual representation of the furniture base price, monetary included.
     */
    public static String priceAsString(final Furniture furniture) {
        return priceAsString(Optional.absent(), furniture);
    }


    public static String priceAsString(final Optional<Configuration> configuration, final Furniture furniture) {
        final BigDecimal price = price(configuration, Optional.of(furniture));

        // Zero or negative prices are shown as an empty string.
        return price.compareTo(BigDecimal.ZERO) <= 0
            ? ""
            : Model.instance().priceAsStringWithMoneySymbol(furniture.catalog(), price);
    }


    public final BigDecimal ecotax() {
        return ecotax(Optional.fromNullable(configPrice.configuration.furniture()));
    }


    public static BigDecimal ecotax(final Optional<Furniture> furniture) {
        final BigDecimal ecotax;
        if (furniture.isPresent()) {
            final Optional<BigDecimal> rawEcotax = furniture.get().rawEcotax(true);
            ecotax = rawEcotax.isPresent()
            ? rawEcotax.get().multiply(Model.instance().correctedPriceCoefficient(furniture.get().catalog()))
            : BigDecimal.ZERO;
        } else {
            ecotax = BigDecimal.ZERO;
        }
        return ecotax;
    }


    public final String ecotaxAsString() {
        return ecotaxAsString(Optional.fromNullable(configPrice.configuration.furniture()));
    }


    public static String ecotaxAsString(final Optional<Furniture> furniture) {
        // Only a null or absent furniture gives an empty string; a zero ecotax is still formatted.
        return furniture == null || !furniture.isPresent() ? "" : Model.instance().ecotaxAsStringWithMoneySymbol(furniture.get().catalog(), ecotax(furniture));
    }
}
