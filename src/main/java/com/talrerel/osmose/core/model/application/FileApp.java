/*
 * Declares the file operations the model hands to its platform: resolving directories and files by
 * type, copying, writing and downloading files, and deleting files or clearing the file cache.
 * Paths and URLs travel as plain strings, and Guava Optional marks a path or URL that may be
 * absent, both as input and as result. Only writeStringToFile and download declare IOException.
 * Code reaches the implementation through Model.files() once Model.initialize has run.
 */
package com.talrerel.osmose.core.model.application;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.objects.server.Document;

import java.io.IOException;

public interface FileApp {

    String copyFile(String filePath,
                    String filename);

    String directoryFor(DirectoryType type);

    String file(String rawPath,
                String rawUrl);

    String externalDirectoryFor(ExternalDirectoryType type);

    String externalFileFor(ExternalDirectoryType type,
                           String filename);

    Optional<String> file(String url);

    String fileNoDownload(Document document);

    String filePathOrUrl(String url);

    Optional<String> updateUniqueFile(Optional<String> oldFilePath,
                                      Optional<String> oldUrl,
                                      String newFilePath);

    void writeStringToFile(String filePath,
                           String content) throws IOException;

    void download(String url,
                  String filePath) throws IOException;

    String fileFor(DirectoryType type, String filename);

    Optional<String> fileIfExist(Optional<String> oPath);

    void deleteIfExist(Optional<String> oPath);

    void clearFileCache();

}
