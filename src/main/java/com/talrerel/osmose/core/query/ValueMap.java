package com.talrerel.osmose.core.query;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * A map-like wrapper around a <code>Map&lt;String, Object&gt;</code>.
 * An instance of <code>ValueMap</code> provides typed access to the values.
 * <p>
 * Null values and empty strings are treated the same way (returning <code>null</code> or a provided default)
 */
public final class ValueMap implements Serializable {

	/**
	 * The caller's map is kept by reference, not copied, so later changes made through either side
	 * are visible to the other.
	 */
	final Map<String, Object> values;

    /**
     * With replaceNulls the given map itself is rewritten so that doubles and booleans become
     * BigDecimal. Without it, the numeric getters expect BigDecimal or numeric text to be stored
     * already.
     */
    public ValueMap(Map<String, Object> values, boolean replaceNulls) {
        this.values = values;
        if (replaceNulls) {
            // converts the values of the map in place
            ValueMap._replaceNulls(values);
        }
    }

    /** Return the boolean for given key (true for a non-zero number), default to the provided value if the value is null or not present */
    public final boolean getBoolean(String key, boolean defaultValue) {
        final boolean res;
        final Optional<BigDecimal> optDecimal = this.getOptionalDecimal(key);
        if(optDecimal.isPresent()) {
            // intValue drops the fraction, so 0.5 gives false and 1.5 gives true.
            res = optDecimal.get().intValue() != 0;
        } else {
            res = defaultValue;
        }
        return res;
    }

    /** @see #getDouble(String) */
    public final Double getDoubleOrNull(String key) {
        final Double res;
        final Optional<BigDecimal> optDecimal = this.getOptionalDecimal(key);
        if(optDecimal.isPresent()) {
            res = optDecimal.get().doubleValue();
        } else {
            res = null;
        }
        return res;
    }

    /** Return the double for given key, default to 0.0 if the value is null or non-present
     * @see #getDoubleOrNull(String)
     */
    public final double getDouble(String key) {
        return this.getDoubleOr(key, BigDecimal.ZERO);
    }

    /** Return the double for given key, with provided default value if the value is null or non-present */
    public final double getDoubleOr(String key, BigDecimal defaultValue) {
        return this.getOptionalDecimal(key).or(defaultValue).doubleValue();
    }

    /** @see #getLongOr */
    public final Long getLongOrNull(String key) {
        final Long res;
        final Optional<BigDecimal> optDecimal = this.getOptionalDecimal(key);
        if(optDecimal.isPresent()) {
            // longValue truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
            res = optDecimal.get().longValue();
        } else {
            res = null;
        }
        return res;
    }

    /** Return the long for given key, with provided default value if the value is null or non-present */
    public final long getLongOr(String key, long defaultValue) {
        // Same truncation as getLongOrNull; the default applies only when the key is absent or
        // maps to null or an empty string.
        return this.getOptionalDecimal(key).or(new BigDecimal(defaultValue)).longValue();
    }

    public final String getStringOrNull(String key) {
        final Object value;
        // An empty string comes back as null; any non-String value throws ClassCastException.
        return ((value = this.values.get(key)) != null) && (((String) value).isEmpty()) ? null : (String) value;
    }

    /** Return the value for given key, with provided default value if the value is null/empty*/
    public final String getStringOr(String key, String defaultValue) {
        final Object value = this.values.get(key);
        return (value == null) || ((String) value).isEmpty() ? defaultValue : (String) value;
    }

    /**
     * Return the list corresponding to the given @c key. As returned by the underlying map.
     * @param key key corresponding to a list object in the @c values map.
     * @return @c empty list if the key is not present or the content of the list if it exists.
     */
    public final List<String> getStringList(String key) {
        @SuppressWarnings("unchecked")
        final List<String> res = (List<String>) this.values.get(key);
        return res == null ? Lists.newArrayList() : res;
    }

    /**
     * Return the list corresponding to the given @c key. As returned by the underlying map.
     * @param key key corresponding to a list object in the @c values map.
     * @return @c empty list if the key is not present or the content of the list if it exists.
     */
    public final List<BigDecimal> getDecimalList(String key) {
        @SuppressWarnings("unchecked")
        final List<BigDecimal> res = (List<BigDecimal>) this.values.get(key);
        return res == null ? Lists.newArrayList() : res;
    }

    /**
     * Return the list corresponding to the given @c key. As returned by the underlying map.
     * @param key key corresponding to a list object in the @c values map.
     * @return @c empty list if the key is not present or the content of the list if it exists.
     */
    public final List<Map<String, Object>> getMapList(String key) {
        @SuppressWarnings("unchecked")
        final List<Map<String, Object>> res = (List<Map<String, Object>>) this.values.get(key);
        return res == null ? Lists.newArrayList() : res;
    }

    /**
     * Accepts BigDecimal or text; any other type throws ClassCastException. Text is parsed as a
     * double first, so "0.1" becomes the exact binary value of the double 0.1 rather than
     * BigDecimal 0.1.
     */
    private Optional<BigDecimal> getOptionalDecimal(String key) {
        final Optional<BigDecimal> res;
        final Object obj = this.values.get(key);
        if(obj != null && !(obj instanceof CharSequence && ((CharSequence) obj).length() == 0)) {
            if(obj instanceof CharSequence) {
                res = Optional.of(new BigDecimal(Double.parseDouble(obj.toString())));
            } else {
                res = Optional.of((BigDecimal) obj);
            }
        } else {
            res = Optional.absent();
        }
        return res;
    }

    /** Converts doubles and booleans to BigDecimal, recursing into lists and maps (maps are updated in place). */
    private static Object _replaceNulls(Object value) {
        Object res;
        // Strings and null pass through unchanged.
        if(value == null || value instanceof CharSequence) {
            res = value;
        } else {
            // The casts are tried in a fixed order (Double, Boolean, List, Map), each
            // ClassCastException falling through to the next. Integer, Long or BigDecimal values
            // reach the last step and throw IllegalArgumentException.
            try{
                // new BigDecimal(double) keeps the exact binary value: 0.5 stays 0.5, but 0.1
                // becomes a long expansion.
                res = new BigDecimal(((Double)value).doubleValue());
            }catch(ClassCastException doubleEx){
                try{
                    // true becomes 1 and false becomes 0, which getBoolean reads back as non-zero
                    // and zero.
                    res = new BigDecimal(((Boolean)value) ? 1 : 0);
                }catch(ClassCastException boolEx){
                    try{
                        @SuppressWarnings("unchecked") final List<Object> oldValues = (List<Object>) value;
                        // Lists are rebuilt into a new list, so the original list is left
                        // untouched.
                        final List<Object> newValues = Lists.newArrayListWithCapacity(oldValues.size());
                        //noinspection Convert2streamapi
                        for(Object object : oldValues) {
                            newValues.add(ValueMap._replaceNulls(object));
                        }
                        res = newValues;
                    }catch(ClassCastException listEx){
                        try{
                            //noinspection unchecked
                            final Map<String, Object> map = (Map<String, Object>) value;
                            // Maps are changed in place through setValue, which is allowed during
                            // iteration; the same map object is returned.
                            res = map;
                            for(Map.Entry<String, Object> entry : map.entrySet()){
                                entry.setValue(ValueMap._replaceNulls(entry.getValue()));
                            }
                        }catch(ClassCastException mapEx){
                            throw new IllegalArgumentException("Unknown object type : " + value.getClass().getSimpleName());
                        }
                    }
                }
            }
        }
        return res;
    }
}
