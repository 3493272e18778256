package com.talrerel.osmose.core.app.engine.io.project;

/**
 * The state of one JSON export, handed to each serializer it uses. Nothing is shared yet between
 * the parts of a project.
 */
public final class SerializationContext {
}
