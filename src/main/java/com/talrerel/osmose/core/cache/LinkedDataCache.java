package com.talrerel.osmose.core.cache;

import com.talrerel.osmose.core.model.interfaces.Modelable;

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

    public enum ObjectType {
        FURNITURE, ACCESSORY, SHADE
    }
}
