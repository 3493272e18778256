/*
 * Implements the FileApp file operations by placing fixed named subdirectories under one root
 * directory and handing cache lookups, copies and deletions to FileCache static helpers.
 * directoryFor maps a DirectoryType to its folder and creates it on demand, and fileFor builds on
 * it. Methods returning Optional turn cached File results into absolute path strings through
 * absolutePathOf. updateUniqueFile moves a new file into a fixed target path after deleting the
 * old files.
 */
package com.talrerel.osmose.core.files;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.FileApp;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.util.PathEncoding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Base implementation of the {@link FileApp} interface storing its directories under a root
 * directory.
 */
public abstract class BaseFileApp implements FileApp {
    private final File root;

    public BaseFileApp(final File rootDirectory) {
        super();
        this.root = rootDirectory;
    }

    @Override
    public final String fileFor(final DirectoryType dirType, final String filename) {
        return new File(this.directoryFor(dirType), filename).getAbsolutePath();
    }

    @Override
    public final String directoryFor(final DirectoryType dirType) {
        final File directory;
        // Only four directory types are mapped; any other value throws IllegalArgumentException,
        // and a null dirType throws NullPointerException at the switch.
        switch (dirType) {
            case CACHE:
                directory = new File(this.root, "serverdata");
                break;
            case USER_CAPTURE:
                directory = new File(this.root, "roomCaptures");
                break;
            case USER_CAPTURE_MASK:
                directory = new File(this.root, "roomMasks");
                break;
            case PROJECT_SCREENSHOT:
                directory = new File(this.root, "project_screenshots");
                break;
            default:
                throw new IllegalArgumentException("Unkown directory type : " + dirType);
        }
        // mkdirs also creates missing parents and just returns false when the folder already
        // exists, so it can run on every call.
        directory.mkdirs();
        return directory.getAbsolutePath();
    }

    @Override
    public final String externalFileFor(final ExternalDirectoryType dirType,
                                            final String filename) {
        // Only the file name goes through PathEncoding.encodeFileName; the directory path from
        // externalDirectoryFor is used as is.
        return new File(this.externalDirectoryFor(dirType), PathEncoding.encodeFileName(filename))
                .getAbsolutePath();
    }

    @Override
    public String file(final String directoryPath, final String filename) {
        return new File(directoryPath, filename).getAbsolutePath();
    }

    @Override
    public final String filePathOrUrl(final String filePathOrUrl) {
        return FileCache.resolvePathOrUrl(filePathOrUrl);
    }

    @Override
    public String fileNoDownload(final Document document) {
        return FileCache.resolveDocumentPath(document);
    }

    @Override
    public Optional<String> file(final String filePath) {
        Optional<File> filePath1;
        try {
            // The true flag names the cached file from the url's hash plus its extension. The
            // download runs only when that file is missing, and a download error becomes an absent
            // result instead of an exception.
            filePath1 = FileCache.cacheFileFor(Optional.of(filePath), true);
        } catch (final IOException e) {
            filePath1 = Optional.absent();
        }
        return absolutePathOf(filePath1);
    }

    @Override
    public final String copyFile(final String sourceFilePath, final String destFilePath) {
        return FileCache.copyFileTo(sourceFilePath, destFilePath);
    }

    @Override
    public final void writeStringToFile(final String destFilePath,
                                            final String content) throws IOException {
        // Creates or truncates the file and writes UTF-8; closing in finally releases the stream
        // even when writing fails, and the IOException still reaches the caller.
        final OutputStreamWriter out = new OutputStreamWriter(
                new FileOutputStream(destFilePath), Charsets.UTF_8);
        try {
            out.write(content);
            out.flush();
        } finally {
            out.close();
        }
    }

    @Override
    public final Optional<String> fileIfExist(final Optional<String> filePath) {
        return absolutePathOf(FileCache.existingFile(filePath));
    }

    @Override
    public final Optional<String> updateUniqueFile(final Optional<String> currentFilePath,
                                                   final Optional<String> newFilePath,
                                                   final String targetFilePath) {
        // The current file is deleted first in every case, so an absent newFilePath just removes
        // it and returns absent.
        FileCache.deleteFilePath(currentFilePath);
        if (newFilePath.isPresent()) {
            final File targetFile = new File(targetFilePath);
            // The target is deleted before renameTo because renaming onto an existing file can
            // fail on some platforms. For example, current a.jpg, new tmp.jpg and target b.jpg
            // delete a.jpg and b.jpg, then move tmp.jpg to b.jpg and return its absolute path; if
            // a step fails, absent is returned and tmp.jpg stays where it was.
            if (!targetFile.exists() || targetFile.delete()) {
                if (new File(newFilePath.get()).renameTo(targetFile)) {
                    return Optional.of(targetFile.getAbsolutePath());
                }
            }
        }
        return Optional.absent();
    }

    @Override
    public final void deleteIfExist(final Optional<String> filePath) {
        FileCache.deleteFilePath(filePath);
    }

    private static Optional<String> absolutePathOf(final Optional<File> filePath) {
        if (filePath.isPresent()) {
            return Optional.of(filePath.get().getAbsolutePath());
        }
        return Optional.absent();
    }
}
