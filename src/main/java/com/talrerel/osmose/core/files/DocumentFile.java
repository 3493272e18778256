package com.talrerel.osmose.core.files;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.e.function.ValueFilter;

import java.io.File;

/**
 * Wrapper over a {@link File} and its {@link FileDescriptor}.
 * <p>
 * The {@linkplain #fileInfo} reference is {@linkplain Optional#absent()} if the download filter
 * accepts the document and {@linkplain #file} exists.
 */
public final class DocumentFile {
    public final File file;
    public final Optional<FileDescriptor> fileInfo;

    public DocumentFile(final ValueFilter<Document, Boolean> downloadFilter, final File file,
                 final Document document) {
        this.file = file;
        // fileInfo is absent only when the filter accepts the document and its file already
        // exists; every other case carries a descriptor built from the document.
        if (downloadFilter.apply(document) && file.exists()) {
            this.fileInfo = Optional.absent();
        } else {
            this.fileInfo = Optional.of(FileCache.toFileDescriptor(document));
        }
    }
}
