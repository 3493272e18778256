package com.talrerel.osmose.core.app.configurator2.parsing.json;

import com.talrerel.osmose.core.e.json.JsonNode;

/**
 * A parsed JSON document (such as a ".proj" project export) that a cache context reads projects
 * from instead of its database.
 */
public final class JsonTreeSource {

    public final JsonNode tree;

    public JsonTreeSource(final JsonNode tree) {
        this.tree = tree;
    }
}
