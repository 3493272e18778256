package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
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

    public final void reset() {
        stringFields.clear();
        numberFields.clear();
    }
}
