package com.talrerel.osmose.core.storage;

import com.talrerel.osmose.core.database.DatabaseHelper;

import java.util.EnumMap;
import java.util.Map;

/**
 * The app's databases, each opened once by the platform and registered under its type.
 */
public final class Databases {

    private static final Map<Type, DatabaseHelper> OPENED = new EnumMap<>(Type.class);

    private Databases() {
    }

    public static synchronized void register(Type type, DatabaseHelper database) {
        OPENED.put(type, database);
    }

    /** The database registered under the type; null before the platform opened it. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends DatabaseHelper> T get(Type type) {
        return (T) OPENED.get(type);
    }

    /** The catalog cache, refilled from the server, and the user's own data. */
    public enum Type {
        CATALOG_CACHE, LOCAL
    }
}
