package com.talrerel.osmose.core.e.json;

import java.util.List;

/**
 * One node of a JSON tree read by {@link JsonParser}: an attribute (name and raw value), an array
 * or an object (name and children). Array elements and top-level nodes have no name.
 */
public final class JsonNode {
    private final JsonNodeKind kind;
    private final List<JsonNode> children;
    private final String name;
    private final String value;

    public JsonNode(JsonNodeKind kind, List<JsonNode> children, String name, String value) {
        this.kind = kind;
        this.children = children;
        this.name = name;
        this.value = value;
    }

    public static JsonNode attribute(String name, String value) {
        return new JsonNode(JsonNodeKind.ATTRIBUTE, null, name, value);
    }

    public static JsonNode object(String name, List<JsonNode> children) {
        return new JsonNode(JsonNodeKind.OBJECT, children, name, null);
    }

    public JsonNodeKind kind() {
        return kind;
    }

    public List<JsonNode> children() {
        return children;
    }

    public String name() {
        return name;
    }

    public String value() {
        return value;
    }

    public enum JsonNodeKind {
        ATTRIBUTE, ARRAY, OBJECT
    }
}
