package com.talrerel.osmose.core.files;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;
import java.util.Objects;

/**
 * Encapsulates minimal info regarding a {@link Document} entity.
 */
public class FileDescriptor implements Serializable {

    public final Long id;
    public final Optional<String> url;
    public final Long size;
    public final boolean cacheable;
    public final Optional<String> directory;

    /**
     * Sole constructor.
     *
     * @param id        The file's identifier.
     * @param url       The file's url, if any.
     * @param size      The file's size.
     * @param cacheable Whether the file is cacheable or not.
     * @param directory The directory holding the file, if any.
     */
    public FileDescriptor(final Long id, final Optional<String> url, final Long size,
                          final boolean cacheable, final Optional<String> directory) {
        super();
        this.id = id;
        this.url = url;
        this.size = size;
        this.cacheable = cacheable;
        this.directory = directory;
    }

    @Override
    public boolean equals(final Object object) {
        // Equality uses only the exact class and the id, so descriptors with different urls or
        // sizes but the same id are equal, and subclasses never are.
        if (object == null || !object.getClass().equals(FileDescriptor.class)) {
            return false;
        }
        return Objects.equals(((FileDescriptor) object).id, this.id);
    }

    @Override
    public int hashCode() {
        // The hash uses the id alone to stay consistent with equals. A null id hashes to 0.
        return Comparisons.hash(0, this.id);
    }
}
