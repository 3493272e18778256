/*
 * Adapts AccessoryLoader.loadOneAccessory to a Guava Function. It binds the loader, configuration,
 * part location, shared temp data and the useNewSystem flag, so that each QueryResult row passed
 * to apply becomes one accessory placed at that location.
 */
package com.talrerel.osmose.core.cache;

import com.google.common.base.Function;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;

/** Reads each accessory row as one placed at the location (AccessoryLoader.loadOneAccessory). */
final class LocatedAccessoryReader implements Function<QueryResult, Accessory> {

    private final AccessoryLoader loader;
    private final Configuration configuration;
    private final PartInstance.PartLocation location;
    /**
     * The same temp data object is handed to every apply call, across all rows.
     */
    private final Accessory.AccessoryTempData data;
    private final boolean useNewSystem;

    private LocatedAccessoryReader(AccessoryLoader loader, Configuration configuration,
            PartInstance.PartLocation location, Accessory.AccessoryTempData data, boolean useNewSystem) {
        this.loader = loader;
        this.configuration = configuration;
        this.location = location;
        this.data = data;
        this.useNewSystem = useNewSystem;
    }

    /**
     * The factory only forwards to the private constructor.
     */
    static LocatedAccessoryReader create(AccessoryLoader loader, Configuration configuration,
            PartInstance.PartLocation location, Accessory.AccessoryTempData data, boolean useNewSystem) {
        return new LocatedAccessoryReader(loader, configuration, location, data, useNewSystem);
    }

    @Override
    public Accessory apply(QueryResult row) {
        // The row must already be positioned by the caller; the loader reads the current row.
        return AccessoryLoader.loadOneAccessory(loader, configuration, location, data, useNewSystem, row);
    }
}
