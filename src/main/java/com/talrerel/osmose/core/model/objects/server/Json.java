package com.talrerel.osmose.core.model.objects.server;

/**
 * One entry of the server's endpoint list: an API name and the URL of its static JSON file.
 */
public final class Json {

    public final String endpoint;
    public final String url;

    public Json(final String endpoint, final String url) {
        this.endpoint = endpoint;
        this.url = url;
    }
}
