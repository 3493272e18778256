package com.talrerel.osmose.core.model.interfaces;

import com.talrerel.osmose.core.model.enums.prices.ConfigurableType;

/**
 * An item whose price configurations are looked up by its type and id.
 */
public interface PriceConfigurable {

    final class PriceConfigurableInfo {
        private final ConfigurableType type;
        private final long id;

        public PriceConfigurableInfo(ConfigurableType type, long id) {
            this.type = type;
            this.id = id;
        }

        public ConfigurableType type() {
            return type;
        }

        public long id() {
            return id;
        }
    }
}
