package com.talrerel.osmose.core.model.objects.runtime.price;

import com.talrerel.osmose.core.model.objects.server.Shade;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps count of the shades in a configuration, per shade id, for the price adjustments that
 * depend on them. No price configuration reaches the model from the catalog data yet, so a
 * shade's price is left as it is.
 */
public class ConfigurableManager implements Serializable {

    private final ConfigurationPrices configurationPrices;
    private final Map<Long, Integer> shadeCounts = new HashMap<>();

    public ConfigurableManager(final ConfigurationPrices configurationPrices) {
        this.configurationPrices = configurationPrices;
    }

    public final void notifyItemAdded(final Shade shade) {
        final Integer count = shadeCounts.get(shade.id());
        shadeCounts.put(shade.id(), count == null ? 1 : count + 1);
    }

    public final void notifyItemRemoved(final Shade shade) {
        final Integer count = shadeCounts.get(shade.id());
        if (count == null || count <= 1) {
            shadeCounts.remove(shade.id());
        } else {
            shadeCounts.put(shade.id(), count - 1);
        }
    }

    public final BigDecimal adjustPriceOf(final Shade shade, final BigDecimal price) {
        return price;
    }
}
