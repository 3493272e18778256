package com.talrerel.osmose.core.model.objects.runtime.price;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.interfaces.Overrider;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of the overriders registered for each field and unifies their outputs.
 */
public final class OverriderManager implements Serializable {
    private final Map<Overrider.Field, Set<Overrider>> overriders;


    public OverriderManager() {
        overriders = Maps.newHashMap();
        // Every field gets its own set up front, so the lookups in the notify methods and in
        // valueOf always find a set.
        for (final Overrider.Field field : Overrider.Field.values()) {
            overriders.put(field, Sets.<Overrider>newHashSet());
        }
    }


    public final void clear() {
        // Only the contents are cleared; the per-field sets stay registered.
        for (final Set<Overrider> set : overriders.values()) {
            set.clear();
        }
    }


    public final void notifyItemAdded(final Overrider item) {
        // An item is filed under each field it may override. Removal walks potentialOverrides
        // again, so that list must not change while the item is registered.
        for (final Overrider.Field field : item.potentialOverrides()) {
            overriders.get(field).add(item);
        }
    }


    public final void notifyItemRemoved(final Overrider item) {
        for (final Overrider.Field field : item.potentialOverrides()) {
            overriders.get(field).remove(item);
        }
    }


    /**
     * Evaluated whether the field is overridden. If it is, the returned {@link Optional} is also set.
     * To be overridden, only one {@link Overrider} is needed.
     * @param <T>   Type of the overrided value.
     * @param field Overridden field.
     * @return Either not overridden ({@code first} is {@code false} and the last {@link Optional} is absent)
     * or overridden ({@code first} is {@code true} and the last {@link Optional} is set
     * with the new field value).
     */
    public final <T> Pair<Boolean, Optional<T>> valueOf(final Overrider.Field field) {
        Pair<Boolean, Optional<T>> result;
        // The first overrider that reports an override wins. If several do, the set's iteration
        // order decides which one.
        for (final Overrider overrider : this.overriders.get(field)) {
            result = overrider.<T>valueOf(field);
            if (result.first) {
                return result;
            }
        }

        result = new Pair<Boolean, Optional<T>>(false, Optional.<T>absent());
        return result;
    }
}
