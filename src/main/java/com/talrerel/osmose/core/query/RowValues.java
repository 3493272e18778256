package com.talrerel.osmose.core.query;

import java.util.LinkedHashMap;

/**
 * The values of one table row, by column name, in insertion order.
 */
public final class RowValues extends LinkedHashMap<String, Object> {
}
