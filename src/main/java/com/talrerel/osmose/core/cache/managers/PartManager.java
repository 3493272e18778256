package com.talrerel.osmose.core.cache.managers;

import com.talrerel.osmose.core.cache.AccessoryLoader;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;

import io.reactivex.FlowableEmitter;

import java.util.List;

/**
 * Loads the parts that come with a chosen part: the accessories related to an accessory. A shade
 * brings none.
 */
public final class PartManager {

    private final AccessoryLoader accessoryLoader;

    public PartManager(AccessoryLoader accessoryLoader) {
        this.accessoryLoader = accessoryLoader;
    }

    /** Emits the parts that come with the part, then completes; a failed load ends in an error. */
    public void loadComplementaryParts(FurniturePart part, Configuration configuration,
                                       List<Long> compatibleIds,
                                       FlowableEmitter<? super FurniturePart> emitter) {
        try {
            if (part instanceof Accessory) {
                for (Accessory accessory : accessoryLoader.loadRelatedAccessories(
                        configuration, (Accessory) part, compatibleIds)) {
                    emitter.onNext(accessory);
                }
            }
            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
        }
    }
}
