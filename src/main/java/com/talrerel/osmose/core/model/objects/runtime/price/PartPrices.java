package com.talrerel.osmose.core.model.objects.runtime.price;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.server.Shade;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Contains utils taking care of the {@link FurniturePart}s price.
 */
public final class PartPrices implements Serializable {
    private final ConfigurationPrices configPrice;


    public PartPrices(final ConfigurationPrices configPrice) {
        this.configPrice = configPrice;
    }


    /**
     * @return The price of the part, including the number of units of a shade and the adjustments of the configurables.
     */
    public final BigDecimal price(final FurniturePart part) {
        return priceInternal(part, true);
    }


    private BigDecimal priceInternal(final FurniturePart part, final boolean includeUnits) {
        BigDecimal result;
        // When item prices are ignored, the part costs zero and the configurable adjustment is
        // skipped as well.
        if (configPrice.configuration.ignoreItemsPrices()) {
            result = BigDecimal.ZERO;
        } else {
            final Optional<BigDecimal> rawPrice = part.rawPrice(true);
            if (rawPrice.isPresent()) {
                // Example: a raw 10 with a coefficient of 1.5 gives 15 per unit; with 4 units for
                // the surface this becomes 60.
                result = rawPrice.get().multiply(Model.instance().correctedPriceCoefficient(configPrice.catalog()));

                // With includeUnits false, the result is the single-unit price used in the unit
                // details text.
                if (includeUnits && part.partType() == ModelType.shade) {
                    final Optional<BigDecimal> numberOfUnits = ((Shade) part).numberOfUnitsForSurface();
                    result = numberOfUnits.isPresent() ? result.multiply(numberOfUnits.get()) : result;
                }
            } else {
                result = BigDecimal.ZERO;
            }

            // Shades are adjusted even when they have no raw price, in which case the adjustment
            // starts from zero. It applies after the unit multiplication.
            if (part.partType() == ModelType.shade) {
                result = configPrice.configurables().adjustPriceOf((Shade) part, result);
            }
        }

        return result;
    }


    public final String priceAsString(final FurniturePart part) {
        return Model.instance().priceAsStringWithMoneySymbol(configPrice.catalog(), price(part));
    }


    /**
     * @return The number of units and the unit of the {@link Shade}, followed by the unit price if prices are included,
     * or {@link Optional#e()} if item prices are ignored or the shade has no unit details.
     */
    public final Optional<String> numberOfUnitsDetails(final Shade shade, final boolean includePrices) {
        final Optional<String> unitDetails;

        if (configPrice.configuration.ignoreItemsPrices()) {
            unitDetails = Optional.absent();
        } else if (shade.hasUnitDetails(true)) {
            // This relies on hasUnitDetails(true) ensuring that both the number of units and the
            // unit are set.
            final BigDecimal numberOfUnit = shade.numberOfUnitsForSurface().get();
            final StringBuilder stringBuilder = new StringBuilder(numberOfUnit.toPlainString()).append(" ").append(shade.unit().get());

            if (includePrices) {
                // This produces text such as "3 m : 3 x " followed by the formatted unit price,
                // which already includes the configurable adjustment.
                stringBuilder.append(" : ").append(numberOfUnit.toPlainString()).append(" x ").append(Model.instance().priceAsStringWithMoneySymbol(configPrice.catalog(), priceInternal(shade, false)));
            }

            unitDetails = Optional.of(stringBuilder.toString());
        } else {
            unitDetails = Optional.absent();
        }

        return unitDetails;
    }
}
