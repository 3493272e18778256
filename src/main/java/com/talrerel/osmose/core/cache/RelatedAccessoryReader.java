/*
 * Adapts AccessoryLoader.loadRelatedAccessory to a Guava Function. It binds the loader,
 * configuration, shared temp data and the useNewSystem flag, so each QueryResult row passed to
 * apply becomes one accessory related to the configuration's furniture.
 */
package com.talrerel.osmose.core.cache;

import com.google.common.base.Function;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;

/** Reads each accessory row as an accessory related to the configuration's furniture (AccessoryLoader.loadRelatedAccessory). */
final class RelatedAccessoryReader implements Function<QueryResult, Accessory> {

    private final AccessoryLoader loader;
    private final Configuration configuration;
    /**
     * The one temp data object is reused for every row read.
     */
    private final Accessory.AccessoryTempData data;
    private final boolean useNewSystem;

    private RelatedAccessoryReader(AccessoryLoader loader, Configuration configuration,
            Accessory.AccessoryTempData data, boolean useNewSystem) {
        this.loader = loader;
        this.configuration = configuration;
        this.data = data;
        this.useNewSystem = useNewSystem;
    }

    static RelatedAccessoryReader create(AccessoryLoader loader, Configuration configuration,
            Accessory.AccessoryTempData data, boolean useNewSystem) {
        return new RelatedAccessoryReader(loader, configuration, data, useNewSystem);
    }

    @Override
    public Accessory apply(QueryResult row) {
        // The caller positions the row before each call.
        return AccessoryLoader.loadRelatedAccessory(loader, configuration, data, useNewSystem, row);
    }
}
