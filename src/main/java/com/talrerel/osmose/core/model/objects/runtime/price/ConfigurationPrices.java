/*
 * Computes the price of a configuration and groups the calculators for its furniture, parts,
 * themes and configurables, each built with a back-reference to this object. total gives
 * precedence to a price override; otherwise it adds the furniture price, then either the shade
 * theme's price or the sum of shade prices, then either the assembly theme's price or the sum of
 * accessory prices.
 */
package com.talrerel.osmose.core.model.objects.runtime.price;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.interfaces.Overrider;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * @see Configuration
 */
public class ConfigurationPrices implements Serializable {
    private final ConfigurableManager configurableManager;
    private final FurniturePrices furniturePrices;
    private final PartPrices partPrices;
    private final ThemePrices themePrices;
    /**
     * Package-private so the sibling calculators can read the configuration through their
     * back-reference.
     */
    final Configuration configuration;


    public ConfigurationPrices(final Configuration configuration) {
        this.configurableManager = new ConfigurableManager(this);
        this.furniturePrices = new FurniturePrices(this);
        this.partPrices = new PartPrices(this);
        this.themePrices = new ThemePrices(this);
        this.configuration = configuration;
    }


    public final ConfigurableManager configurables() {
        return configurableManager;
    }


    public final FurniturePrices furniture() {
        return furniturePrices;
    }


    public final PartPrices parts() {
        return partPrices;
    }


    public final ThemePrices themes() {
        return themePrices;
    }


    /**
     * Reads the catalog from the configuration's furniture, so a furniture must be set before this
     * is called.
     */
    final Catalog catalog() {
        return configuration.furniture().catalog();
    }


    public final BigDecimal total() {
        BigDecimal total = BigDecimal.ZERO;
        final Pair<Boolean, Optional<BigDecimal>> price = configuration.overriders().valueOf(Overrider.Field.PRICE);

        // An active price override replaces the whole computed sum, furniture included.
        if (price.first) {
            total = price.second.get();
        } else {
            //Add furniture price.
            if (configuration.furniture() != null) {
                total = total.add(furniturePrices.price());
            }

            //Add shade prices.
            if (configuration.themeInstance().hasThemeWithPrice()) {
                total = total.add(configuration.themeInstance().theme().get().price());
            } else {
                for (final Shade shade : configuration.shades().values()) {
                    total = total.add(partPrices.price(shade));
                }
            }

            //Add accessories price.
            if (configuration.assemblyThemeInstance().hasThemeWithPrice()) {
                total = total.add(configuration.assemblyThemeInstance().theme().get().price());
            } else {
                for (final Accessory accessory : configuration.accessories().values()) {
                    total = total.add(partPrices.price(accessory));
                }
            }
        }

        return total;
    }


    public final String totalAsString() {
        final BigDecimal total = total();

        // A total of zero or below yields an empty string instead of a formatted amount.
        return total.compareTo(BigDecimal.ZERO) <= 0 ? "" : Model.instance().priceAsStringWithMoneySymbol(catalog(), total);
    }
}
