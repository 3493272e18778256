/*
 * Null-aware equality, hashing and ordering helpers, plus two small string utilities. The hash
 * methods use the 31-multiplier scheme so calls can be chained, with null adding 0. The compare
 * methods settle null or absent operands first and then delegate to compareValues: compareNullable
 * and compareOptionals sort them first, compareStrings last.
 */
package com.talrerel.osmose.core.util;

import com.google.common.base.Optional;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Utility methods for {@linkplain Object objects} properties and state comparisons.
 *
 */
public final class Comparisons {

    public static boolean equal(final Object object1, final Object object2) {
        return object1 == null ? object2 == null : object1.equals(object2);
    }

    /**
     * Chaining example: hash(hash(0, a), b) gives a.hashCode() * 31 + b.hashCode(), and int
     * overflow wraps silently.
     */
    public static int hash(final int initial, final Object object) {
        return initial * 31 + (object == null ? 0 : object.hashCode());
    }

    public static long hash(final long initial, final Object object) {
        return initial * 31L + (object == null ? 0L : object.hashCode());
    }

    public static <T> int compareNullable(final Comparable<T> value1, final T value2) {
        if (value1 == null) {
            return value2 == null ? 0 : -1;
        }
        return value2 != null ? Comparisons.compareValues(value1, value2, false) : 1;
    }

    // Null strings are sorted after non-null ones.
    public static <T> int compareStrings(final String value1, final String value2) {
        if (value1 == null) {
            return value2 == null ? 0 : 1;
        }
        return value2 != null ? Comparisons.compareValues(value1, value2, true) : -1;
    }

    public static <T> int compareOptionals(final Optional<? extends Comparable<T>> optional1,
                                           final Optional<? extends T> optional2) {
        if (optional1.isPresent()) {
            return optional2.isPresent() ? Comparisons.compareValues(optional1.get(),
                    optional2.get(), false) : 1;
        }
        return optional2.isPresent() ? -1 : 0;
    }

    /**
     * With caseInsensitive, "apple" and "Apple" tie when case is ignored, so the case-sensitive
     * compareTo breaks the tie ("Apple" first, since 'A' < 'a'); this branch casts both values to
     * String.
     */
    private static <T> int compareValues(final Comparable<T> value1, final T value2,
                                         final boolean caseInsensitive) {
        final int result;
        if (caseInsensitive) {
            result = ((String) value1).compareToIgnoreCase((String) value2);
            if (result == 0) {
                return value1.compareTo(value2);
            }
        } else {
            result = value1.compareTo(value2);
        }
        return result;
    }

    /**
     * Formats the current local time down to milliseconds and appends .jpg, so two calls in the
     * same millisecond return the same name.
     */
    public static String timestampedName() {
        return (new SimpleDateFormat("yyyyMMdd_HHmmssSSS",
                Locale.getDefault())).format(new Date()) + ".jpg";
    }

    /**
     * The correctly sized array lets toArray fill and return it directly.
     */
    public static String[] toArray(final Collection<String> collection) {
        return collection.toArray(new String[collection.size()]);
    }
}
