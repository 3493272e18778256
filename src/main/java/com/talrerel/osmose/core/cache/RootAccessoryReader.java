/*
 * Adapts AccessoryLoader.loadAccessory to a Guava Function. It binds the loader, configuration,
 * shared temp data and the useNewSystem flag, so each QueryResult row passed to apply becomes one
 * root accessory of the configuration.
 */
package com.talrerel.osmose.core.cache;

import com.google.common.base.Function;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;

/** Reads each accessory row as a root accessory of the configuration (AccessoryLoader.loadAccessory). */
final class RootAccessoryReader implements Function<QueryResult, Accessory> {

    private final AccessoryLoader loader;
    private final Configuration configuration;
    /**
     * The same temp data object is passed on for every row.
     */
    private final Accessory.AccessoryTempData data;
    private final boolean useNewSystem;

    private RootAccessoryReader(AccessoryLoader loader, Configuration configuration,
            Accessory.AccessoryTempData data, boolean useNewSystem) {
        this.loader = loader;
        this.configuration = configuration;
        this.data = data;
        this.useNewSystem = useNewSystem;
    }

    static RootAccessoryReader create(AccessoryLoader loader, Configuration configuration,
            Accessory.AccessoryTempData data, boolean useNewSystem) {
        return new RootAccessoryReader(loader, configuration, data, useNewSystem);
    }

    @Override
    public Accessory apply(QueryResult row) {
        // The row is read at the position the caller moved it to.
        return AccessoryLoader.loadAccessory(loader, configuration, data, useNewSystem, row);
    }
}
