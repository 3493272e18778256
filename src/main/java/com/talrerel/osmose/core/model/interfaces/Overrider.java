package com.talrerel.osmose.core.model.interfaces;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.util.Pair;

import java.util.Collection;

public interface Overrider {

    /**
     * List the fields that can be overridden for this source.
     *
     * @return the fields that can be overridden.
     */
    Collection<Field> potentialOverrides();

    /**
     * Try to retrieve the value of the asked field override field.
     *
     * @param field the override field asked.
     * @param <T>   the field type.
     * @return if an override exists (value can be absent or not),
     * and if so the field value itself.
     */
    <T> Pair<Boolean, Optional<T>> valueOf(Field field);

    /**
     * The only fields potentialOverrides can list.
     */
    enum Field {PRICE, REFERENCE}
}
