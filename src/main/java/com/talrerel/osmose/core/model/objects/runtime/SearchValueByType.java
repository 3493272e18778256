package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search criteria by field: a text or a number for each field that has one.
 *
 * @param <T> the field enum
 */
public class SearchValueByType<T extends Enum> implements Serializable {

    private final HashMap<T, String> stringFields = new HashMap<>();
    private final HashMap<T, BigDecimal> numberFields = new HashMap<>();

    public final Map<T, String> stringFields() {
        return stringFields;
    }

    public final Map<T, BigDecimal> numberFields() {
        return numberFields;
    }

    /** Sets or, when absent, removes the text criterion of a field. */
    public final void setStringFieldValue(final T field, final Optional<String> value) {
        if (value.isPresent()) {
            stringFields.put(field, value.get());
        } else {
            stringFields.remove(field);
        }
    }

    /** Sets or, when absent, removes the number criterion of a field. */
    public final void setNumberFieldValue(final T field, final Optional<BigDecimal> value) {
        if (value.isPresent()) {
            numberFields.put(field, value.get());
        } else {
            numberFields.remove(field);
        }
    }

    /** True when a text criterion is set, or a number criterion of one of the given fields. */
    public final boolean isSearchActivated(final List<T> numberFieldsToCheck) {
        if (!stringFields.isEmpty()) {
            return true;
        }
        for (final T field : numberFieldsToCheck) {
            if (numberFields.containsKey(field)) {
                return true;
            }
        }
        return false;
    }

    public final void reset() {
        stringFields.clear();
        numberFields.clear();
    }
}
