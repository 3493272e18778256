/*
 * Builds compact JSON text in the public buffer through paired begin and end calls; three depth
 * counters only check that each end has a matching begin, and needsSeparator puts a comma before
 * every sibling after the first. The constructor opens the root object, so a caller writes fields
 * and then calls endObject once to close it. Null scalars and empty collections are skipped, key
 * included.
 */
package com.talrerel.osmose.core.e.json;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.e.function.JsonElementWriter;

import java.util.ArrayList;
import java.util.Collection;

public final class JsonWriter {
    /**
     * Callers read the finished text from here; 5,000 is only the starting capacity.
     */
    public final StringBuilder buffer;
    /**
     * Set by each end call and cleared by beginObject and beginArray, so the first child of a
     * container gets no leading comma.
     */
    private boolean needsSeparator;

    /**
     * The counts are kept per kind, not as a stack, so closing in reverse order of opening is up
     * to the caller.
     */
    public int objectDepth;
    public int arrayDepth;
    public int attributeDepth;

    public JsonWriter() {
        buffer = new StringBuilder(5_000);
        beginObject(null);
    }

    public void putBoolean(String name, Boolean value) {
        if (value != null) {
            writeAttribute(name, value ? "true" : "false");
        }
    }

    public void putInteger(String name, Integer value) {
        if (value != null) {
            writeAttribute(name, value.toString());
        }
    }

    public void putFloat(String name, Float value) {
        if (value != null) {
            writeAttribute(name, value.toString());
        }
    }

    public void putLong(String name, Long value) {
        if (value != null) {
            writeAttribute(name, value.toString());
        }
    }

    public void putString(String name, String value) {
        if (value != null) {
            writeAttribute(name, quote(value));
        }
    }

    /**
     * Every scalar put goes through here; for example, after construction, putInteger("a", 1) then
     * putString("b", "x") leave {"a":1,"b":"x" in the buffer, and endObject adds the closing
     * brace.
     */
    private void writeAttribute(String name, String value) {
        beginAttribute(name);
        buffer.append(value);
        endAttribute();
    }

    /**
     * Each element becomes an object filled by writer; an empty collection writes nothing, not
     * even the key.
     */
    public <T> void putCollection(String name, Collection<T> data, JsonElementWriter<JsonWriter, T> writer) {
        if (!data.isEmpty()) {
            beginArray(name);
            for (final T element : data) {
                beginObject(null);
                writer.accept(this, element);
                endObject();
            }
            endArray();
        }
    }

    public void putFloatArray(String name, Collection<Float> data) {
        final ArrayList<String> floatStrings = Lists.newArrayListWithCapacity(data.size());
        // Each element is unboxed, so a null element throws NullPointerException; values print
        // like 1.0 and 2.5, and array entries have no keys.
        for (float f : data) {
            floatStrings.add(String.valueOf(f));
        }

        if (!floatStrings.isEmpty()) {
            beginArray(name);
            for (final String el : floatStrings) {
                beginAttribute(null);
                buffer.append(el);
                endAttribute();
            }
            endArray();
        }
    }

    public <T> void putObject(String name, T object, JsonElementWriter<JsonWriter, T> writer) {
        beginObject(name);
        writer.accept(this, object);
        endObject();
    }

    /**
     * Only backslash and double quote are escaped. Backslashes are doubled first, because escaping
     * quotes first would let the backslash pass double the added backslashes too, turning a"b into
     * a\\"b.
     */
    private static String quote(String value) {
        if (value == null) {return null;}
        // Escape quotes and backslashes.
        String escaped;
        String string = value;
        if (string.indexOf('\\') != -1) {
            final StringBuilder sb = new StringBuilder(string.length() + 2);
            int l = string.length();
            char c;
            for (int i = 0; i < l; i++) {
                c = string.charAt(i);
                if (c == '\\') {sb.append('\\');}
                sb.append(c);
            }
            string = sb.toString();
        }
        if (string.indexOf('\"') != -1) {
            final StringBuilder sb = new StringBuilder(string.length() + 2);
            int l = string.length();
            char c;
            for (int i = 0; i < l; i++) {
                c = string.charAt(i);
                if (c == '"') {sb.append('\\');}
                sb.append(c);
            }
            string = sb.toString();
        }

        escaped = string;
        // Wrap in quotes.
        return new StringBuilder(escaped.length() + 2).append('"').append(escaped).append('"').toString();
    }

    private JsonWriter beginAttribute(String name) {
        if (needsSeparator) {
            buffer.append(',');
        }
        // A null name writes a bare value, which array entries need.
        if (name != null) {buffer.append(quote(name)).append(':');}
        attributeDepth++;
        return this;
    }

    private JsonWriter endAttribute() {
        // Throws IllegalStateException when no attribute is open, which keeps attributeDepth from
        // going negative.
        if (attributeDepth <= 0) {
            throw new IllegalStateException("Trying to end an attribute, but no attribute was started");
        }
        attributeDepth--;
        needsSeparator = true;
        return this;
    }

    private JsonWriter beginObject(String name) {
        if (needsSeparator) {
            buffer.append(',');
        }
        needsSeparator = false;
        if (name != null) {buffer.append(quote(name)).append(':');}
        buffer.append('{');
        objectDepth++;
        return this;
    }

    public JsonWriter endObject() {
        if (objectDepth <= 0) {
            throw new IllegalStateException("Trying to end an object, but no object was started");
        }
        buffer.append('}');
        objectDepth--;
        needsSeparator = true;
        return this;
    }

    private JsonWriter beginArray(String name) {
        if (needsSeparator) {
            buffer.append(',');
        }
        needsSeparator = false;
        if (name != null) {buffer.append(quote(name)).append(':');}
        buffer.append('[');
        arrayDepth++;
        return this;
    }

    private JsonWriter endArray() {
        if (arrayDepth <= 0) {
            throw new IllegalStateException("Trying to end an array, but no array was started");
        }
        buffer.append(']');
        arrayDepth--;
        needsSeparator = true;
        return this;
    }
}
