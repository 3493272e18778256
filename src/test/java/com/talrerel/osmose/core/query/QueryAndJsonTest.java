/*
 * Plain unit tests, with no Android runner, for three helpers. SqlBuilder must give an exact SQL
 * string. ValueMap reads typed values out of a map shaped like parsed JSON. JsonWriter output must
 * parse back through JsonParser to the same names and values, including quotes and a trailing
 * backslash inside strings.
 */
package com.talrerel.osmose.core.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.e.json.JsonNode;
import com.talrerel.osmose.core.e.json.JsonParser;
import com.talrerel.osmose.core.e.json.JsonWriter;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class QueryAndJsonTest {

    @Test public void sqlBuilderWritesTheQuery() {
        final String sql = SqlBuilder.create(100)
            .select("shades", false, "_id", "name")
            .from("shades")
            .whereEqualsLong("shades", "catalog_id", 3L)
            .whereIn("shades", "_id", Lists.newArrayList(1L, 2L))
            .orderBy("shades", "name", SqlBuilder.SortOrder.ASC)
            .toString();
        // The expected text has a leading and a trailing space, joins conditions with AND, and
        // writes the IN list as "IN(1,2)" with no spaces.
        assertEquals(" SELECT shades._id,shades.name FROM shades WHERE shades.catalog_id=3 AND shades._id IN(1,2)"
            + " ORDER BY shades.name ASC ", sql);
    }

    @Test public void valueMapReadsTypedValues() {
        final Map<String, Object> values = new HashMap<>();
        // The id is stored as a double, as a parsed number is, yet getLongOrNull returns Long 12.
        values.put("id", 12d);
        values.put("name", "Sofa");
        values.put("price", 12.5d);
        values.put("visible", true);
        // A key mapped to null reads as absent: getBoolean falls back to its default false, and
        // getStringOrNull returns null.
        values.put("missing", null);
        final ValueMap map = new ValueMap(values, true);
        assertEquals(Long.valueOf(12), map.getLongOrNull("id"));
        assertEquals("Sofa", map.getStringOrNull("name"));
        assertEquals(12.5, map.getDouble("price"), 0);
        assertTrue(map.getBoolean("visible", false));
        assertFalse(map.getBoolean("missing", false));
        assertNull(map.getStringOrNull("missing"));
    }

    @Test public void jsonWriterOutputParsesBack() {
        final JsonWriter writer = new JsonWriter();
        writer.putString("name", "Sofa \"Lux\"");
        writer.putLong("id", 7L);
        // putObject takes the value and a lambda that writes the nested fields, here one field
        // "width" inside the object "size".
        writer.putObject("size", 2.5f, (w, value) -> w.putFloat("width", value));
        writer.endObject();

        // Children come back in written order: name at 0, id at 1, and the "size" object at 2.
        final JsonNode root = JsonParser.parse(writer.buffer.toString());
        assertEquals(JsonNode.JsonNodeKind.OBJECT, root.kind());
        assertEquals("name", root.children().get(0).name());
        assertEquals("Sofa \"Lux\"", root.children().get(0).value());
        // A number node's value is its text, so the long 7 reads as "7".
        assertEquals("7", root.children().get(1).value());
        assertEquals("width", root.children().get(2).children().get(0).name());
        assertEquals("2.5", root.children().get(2).children().get(0).value());
    }

    /** A value ending in a backslash (written doubled) ends at its quote, so the next field stays apart. */
    @Test public void aValueEndingInABackslashParsesBack() {
        final JsonWriter writer = new JsonWriter();
        // The Java literal is "Corner" followed by one backslash, which the writer doubles in its
        // output.
        writer.putString("name", "Corner\\");
        writer.putLong("id", 7L);
        writer.endObject();

        final JsonNode root = JsonParser.parse(writer.buffer.toString());
        assertEquals("Corner\\", root.children().get(0).value());
        // The second child is still named "id", so the parser stopped the first string at its
        // closing quote.
        assertEquals("id", root.children().get(1).name());
        assertEquals("7", root.children().get(1).value());
    }
}
