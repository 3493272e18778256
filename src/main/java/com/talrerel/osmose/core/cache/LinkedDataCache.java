package com.talrerel.osmose.core.cache;

import com.talrerel.osmose.core.model.interfaces.Modelable;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the loaded objects of each type by fileable id, so that data linked to them can find them.
 */
public final class LinkedDataCache extends AbstractCache {

    private final Map<ObjectType, Map<Long, Modelable>> objects = new EnumMap<>(ObjectType.class);

    public LinkedDataCache(CacheContext context) {
        super(context);
    }

    public void fill(ObjectType type, Collection<? extends Modelable> loaded) {
        Map<Long, Modelable> byId = objects.get(type);
        if (byId == null) {
            byId = new HashMap<>();
            objects.put(type, byId);
        }
        for (Modelable modelable : loaded) {
            byId.put(modelable.getFileableInfo().second, modelable);
        }
    }

    @Override
    public void clear() {
        objects.clear();
    }

    /** Forgets the accessories and shades of the configuration once its parts are loaded. */
    public void clean(Configuration configuration) {
        forget(ObjectType.ACCESSORY, configuration.accessories().values());
        forget(ObjectType.SHADE, configuration.shades().values());
    }

    private void forget(ObjectType type, Collection<? extends Modelable> loaded) {
        final Map<Long, Modelable> byId = objects.get(type);
        if (byId != null) {
            for (Modelable modelable : loaded) {
                byId.remove(modelable.getFileableInfo().second);
            }
        }
    }

    public enum ObjectType {
        FURNITURE, ACCESSORY, SHADE
    }
}
