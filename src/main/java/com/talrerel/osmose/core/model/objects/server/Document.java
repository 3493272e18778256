/*
 * Holds a file record: its url, size, position, file type, an optional directory, a downloaded
 * flag, and the owning object identified by the fileable id and fileable type pair. The
 * constructor sets every field once and the accessors only read them. Only the url is wrapped in
 * an Optional when read.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;

import java.io.Serializable;

/**
 * Represents Document data.
 */
public class Document implements Serializable {

    private final long id;

    private final String url;
    private final long size;
    private final long position;
    private final FileType type;
    private final long fileableId;
    private final FileableType fileableType;
    private final Optional<String> directory;

    private final boolean isDownloaded;

    /**
     * Stores each argument as given with no checks. The url may be null because url() wraps it,
     * while directory is handed back exactly as passed.
     */
    public Document( final long id,
                     final String url,
                     final long size,
                     final long position,
                     final FileType type,
                     final long fileableId,
                     final FileableType fileableType,
                     final Optional<String> directory,
                     final boolean isDownloaded ) {
        this.id = id;
        this.url = url;
        this.size = size;
        this.position = position;
        this.type = type;
        this.fileableId = fileableId;
        this.fileableType = fileableType;
        this.directory = directory;
        this.isDownloaded = isDownloaded;
    }

    public long id() {
        return id;
    }

    /**
     * Builds a new Optional on each call, which is absent when the stored url was null, so this
     * accessor never returns null itself.
     */
    public Optional<String> url() {
        return Optional.fromNullable(url);
    }

    public long size() {
        return size;
    }

    public long position() {
        return position;
    }

    public FileType fileType() {
        return type;
    }

    public long fileableId() {
        return fileableId;
    }

    public FileableType fileableType() {
        return fileableType;
    }

    /**
     * Directory name where the Document is.
     */
    public Optional<String> directory() {
        return directory;
    }

    /**
     * Unlike the other accessors this one is final, so a subclass cannot override it.
     */
    public final boolean isDownloaded() {
        return isDownloaded;
    }
}
