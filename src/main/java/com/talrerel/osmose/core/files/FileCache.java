package com.talrerel.osmose.core.files;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.TypedData;
import com.talrerel.osmose.core.util.PathEncoding;
import com.talrerel.osmose.core.util.Paths;
import com.talrerel.osmose.core.e.function.ValueFilter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Helpful class that generates handy {@link File} objects.<br/>
 * This class is really simple and implements only required logic based on {@link Document}
 * objects. It does not handle memory management, so you'll have to do this by yourself.
 */
public final class FileCache {
    /**
     * Public mutable set: changing it changes both the keys cacheKeyFor returns and the default
     * grouping of groupDocumentsByType.
     */
    public static final Set<FileType> DOWNLOADABLE_TYPES =
            Sets.newHashSet(FileType.ANCHOR, FileType.MODEL, FileType.PARAM, FileType.TEXTURE);
    /**
     * Keyed by DirectoryType and filled through DirectoryCallable, so cacheDirectory reuses a
     * resolved directory instead of asking Model.files() each time.
     */
    private static final Cache<DirectoryType, File> DIRECTORY_CACHE =
            CacheBuilder.newBuilder().maximumSize(DirectoryType.values().length).build();

    /**
     * @return The hashed cache key for the given fileable, or {@link Optional#absent()} when
     *         {@code type} is not one of {@link #DOWNLOADABLE_TYPES}.
     */
    public static Optional<String> cacheKeyFor(final FileType type,
                                               final FileableType fileable,
                                               final long id) {
        // The key hashes the fileable's server value joined to the id with no separator; a
        // fileable whose server value is "product" with id 12 hashes "product12".
        return DOWNLOADABLE_TYPES.contains(type)
                ? Optional.of(hashOf(fileable.serverValue() + Long.toString(id)))
                : Optional.<String>absent();
    }

    /**
     * Produces a mapping of cacheable {@link Document} {@linkplain DocumentFile instances} by
     * {@link FileType}.
     * @param downloadFilter A filter by which downloads are allowed.
     * @param typedDatas The {@link TypedData} objects for which to get the files.
     * @param filters The {@linkplain FileType file types} that should be kept, if any.
     *                When non-empty, only these documents are kept. Otherwise,
     *                {@link #DOWNLOADABLE_TYPES} are used by default.
     * @return The produced mapping.
     */
    public static Map<FileType, List<DocumentFile>> groupDocumentsByType(
            final ValueFilter<Document, Boolean> downloadFilter,
            final Collection<TypedData> typedDatas,
            final FileType... filters) {
        final Map<FileType, List<DocumentFile>> grouped = Maps.newHashMapWithExpectedSize(filters.length);
        final Set<FileType> downloadable;
        // An empty filter list falls back to the shared DOWNLOADABLE_TYPES set, which is only read
        // here.
        if (filters.length > 0) {
            downloadable = Sets.newHashSet(filters);
        } else {
            downloadable = DOWNLOADABLE_TYPES;
        }
        // Every wanted type gets a list up front, so the map has an empty list for types with no
        // documents and the get below never returns null.
        for (final FileType downloadableTypes : downloadable) {
            grouped.put(downloadableTypes, Lists.<DocumentFile>newArrayList());
        }

        for (final TypedData typedData : typedDatas) {
            final Document doc = typedData.document();
            // The key always follows DOWNLOADABLE_TYPES, not the filters: a filtered type outside
            // that set gets no key and is placed in the cache root under a hash of its url.
            final Optional<String> cacheKey = FileCache.cacheKeyFor(
                    doc.fileType(), doc.fileableType(), doc.fileableId());
            final Optional<File> file;
            // Documents of any other type are skipped.
            if (downloadable.contains(doc.fileType())) {
                // This overload only builds the path and downloads nothing; DocumentFile checks
                // whether the file exists.
                file = FileCache.resolveCacheFile(cacheKey, doc.url(), true);
                // Absent only when the document has no url.
                if (file.isPresent()) {
                    grouped.get(doc.fileType()).add(new DocumentFile(downloadFilter,
                            file.get(), doc));
                }
            }
        }
        return grouped;
    }

    /**
     * Absent both when no path is given and when nothing exists at that path.
     */
    public static Optional<File> existingFile(final Optional<String> filePath) {
        if (filePath.isPresent()) {
            final File file = new File(filePath.get());
            if (file.exists()) {
                return Optional.of(file);
            }
        }
        return Optional.absent();
    }

    /**
     * Transforms a raw path or url to an existing file path.
     * @param filePathOrUrl A filesystem path or an url.
     * @return If the cached file for the provided value {@linkplain File#exists() exists}, its
     * encoded absolute path is returned, otherwise the original value is kept.
     */
    public static String resolvePathOrUrl(final String filePathOrUrl) {
        final Optional<String> fileUrl = Optional.of(filePathOrUrl);
        // With no key the file is named after a hash of the whole string, so the same path or url
        // always maps to the same cached name.
        final Optional<File> cacheFile = resolveCacheFile(Optional.<String>absent(), fileUrl, true);
        return cacheFile.isPresent() && cacheFile.get().exists()
                ? PathEncoding.encodePath(cacheFile.get().getAbsolutePath())
                : fileUrl.orNull();
    }

    /**
     * Gets or create the associated {@link File} of the provided {@link Optional} url.<br/>
     * A file is created only if the related value of the Optional is present. The file is
     * downloaded when it does not exist yet.
     *
     * @param url               The file's download url.
     * @param shouldCacheKeyLess Whether the file name is hashed from the url rather than taken
     *                           directly from it.
     * @return The associated file.
     * @throws IOException Thrown if the file should be downloaded and any error occurred during the
     * download process.
     */
    public static Optional<File> cacheFileFor(final Optional<String> url,
                                              final boolean shouldCacheKeyLess) throws IOException {
        // With false, the download only happens when the file is missing.
        return resolveCacheFile(Optional.<String>absent(), url, shouldCacheKeyLess, false);
    }

    /**
     * @param document The {@link Document} value for which to find a path.
     * @return An absolute path for the provided document. This may or may not be an actual file.
     */
    public static String resolveDocumentPath(final Document document) {
        // The cast is needed because AbsolutePathFunction is a raw Function. The path is returned
        // whether or not the file exists, and nothing is downloaded.
        return (String) resolveCacheFile(cacheKeyFor(document.fileType(), document.fileableType(),
                document.fileableId()), document.url(), true)
                .transform(AbsolutePathFunction.getInstance()).orNull();
    }

    /**
     * Retrieves the associated {@link File} of the provided {@link Optional}({@link String}) url.
     *
     * @param cacheKey           The cache key naming the sub directory to use, if any.
     * @param cacheUrl           The file's download url if any.
     * @param shouldCacheKeyLess Whether the file is placed using the cache key, or named by the
     *                           url's hash when there is no key. Otherwise the url's file name
     *                           is used directly in the cache directory.
     * @return The associated file if any.
     */
    public static Optional<File> resolveCacheFile(final Optional<String> cacheKey,
                                                  final Optional<String> cacheUrl,
                                                  final boolean shouldCacheKeyLess) {
        final File file;
        if (shouldCacheKeyLess) {
            if (!cacheUrl.isPresent()) {
                return Optional.absent();
            }
            // We remove all the path in the url string
            final String filename;
            // With a key the layout is CACHE/<key>/<lower-cased url file name>. Without one it is
            // CACHE/<hash of url><lower-cased extension>.
            if (cacheKey.isPresent()) {
                filename = Paths.fileNameOf(cacheUrl.get()).toLowerCase();
            } else {
                final String url = cacheUrl.get();
                final String baseName = Paths.fileNameOf(url);
                // Example: ".../a/Model.OBJ" gives extension ".obj" and file "<hash>.obj". A name
                // without a dot gets no extension.
                final int dot = baseName.lastIndexOf(".");
                final String extension = dot >= 0 ? baseName.substring(dot) : "";
                filename = FileCache.hashOf(url) + extension.toLowerCase();
            }
            File directoryPath = FileCache.cacheDirectory(DirectoryType.CACHE);
            if (cacheKey.isPresent()) {
                directoryPath = new File(FileCache.cacheDirectory(DirectoryType.CACHE),
                        cacheKey.get());
            }
            // cacheDirectory creates only the CACHE root, so the key subdirectory is created here.
            // The result of mkdirs is not checked, and a failure only shows when the file is
            // written.
            if (!directoryPath.exists()) {
                directoryPath.mkdirs();
            }
            file = new File(directoryPath, filename);
        } else {
            if (!cacheUrl.isPresent()) {
                return Optional.absent();
            }
            //  We remove all the path of the url string
            final String filename = Paths.fileNameOf(cacheUrl.get()).toLowerCase();
            file = new File(FileCache.cacheDirectory(DirectoryType.CACHE), filename);
        }
        return Optional.of(file);
    }

    /**
     * Retrieves the associated {@link File} of the provided {@link Optional}({@link String}) url.
     *
     * @param cacheKey           The cache key naming the sub directory to use, if any.
     * @param cacheUrl           The file's download url if any.
     * @param shouldCacheKeyLess Whether the file is placed using the cache key, or named by the
     *                           url's hash when there is no key.
     * @param downloadIfNotExist Whether the file should be downloaded even if it already exists
     *                           in cache. When {@code false}, it is downloaded only if missing.
     * @return The associated file if any.
     * @throws IOException when an error occurs while downloading the file.
     */
    public static Optional<File> resolveCacheFile(final Optional<String> cacheKey,
                                                  final Optional<String> cacheUrl,
                                                  final boolean shouldCacheKeyLess,
                                                  final boolean downloadIfNotExist)
            throws IOException {
        final Optional<File> file = resolveCacheFile(cacheKey, cacheUrl, shouldCacheKeyLess);
        if (!file.isPresent()) {
            return Optional.absent();
        }
        // true downloads on every call, even over an existing file. false downloads only when the
        // file is missing. The url is present here, because the overload above returns absent
        // without one.
        if (downloadIfNotExist || !file.get().exists()) {
            Model.files().download(cacheUrl.get(), file.get().getAbsolutePath());
        }
        return file;
    }

    /**
     * Copies a file to another one.
     *
     * @param sourcePath The path to the file to copy.
     * @param destPath   The path where to paste the file.
     * @return {@code destPath} if nothing went wrong, {@code null} otherwise.
     */
    public static String copyFileTo(final String sourcePath, String destPath) {
        try {
            // Any IOException from the copy makes this method return null instead of throwing.
            org.apache.commons.io.FileUtils.copyFile(new File(sourcePath), new File(destPath));
        } catch (final IOException e) {
            destPath = null;
        }
        return destPath;
    }

    /**
     * Deletes a file located at the given path if any.
     *
     * @param filePath The file's path if any.
     */
    public static void deleteFilePath(final Optional<String> filePath) {
        if (filePath.isPresent()) {
            // The result of delete is ignored, so a missing or undeletable file is a silent no-op.
            new File(filePath.get()).delete();
        }
    }

    /**
     * Deletes the provided file if any.
     *
     * @param file The file to delete if any.
     */
    public static void deleteFile(final Optional<File> file) {
        if (file.isPresent()) {
            file.get().delete();
        }
    }

    /**
     * Deletes the {@linkplain DirectoryType#CACHE cache directory} and everything within it.
     */
    public static void clearCache() {
        FileCache.deleteRecursively(FileCache.cacheDirectory(DirectoryType.CACHE),
                Optional.<List<File>>absent());
    }

    public static void deleteTree(final File file) {
        FileCache.deleteRecursively(file, Optional.<List<File>>absent());
    }

    private static void deleteRecursively(final File file,
                                          final Optional<? extends List<File>> exceptions) {
        // Exceptions are matched with File.equals, which compares paths. An excepted entry is kept
        // with everything under it, and its parent directory then cannot be deleted.
        if (file != null && !(exceptions.isPresent() && exceptions.get().contains(file))) {
            if (file.isDirectory()) {
                // listFiles returns null on an I/O or permission error. The directory's children
                // are then skipped.
                final File[] content = file.listFiles();
                if (content != null) {
                    for (final File child : content) {
                        FileCache.deleteRecursively(child, exceptions);
                    }
                }
                // Children go first because File.delete fails on a non-empty directory.
                file.delete(); // Deletes the directory itself.
            } else {
                file.delete();
            }
        }
    }

    private static String hashOf(final String string) {
        final Hasher hasher = Hashing.md5().newHasher();
        // The string is encoded with the platform default charset, so non-ASCII urls can hash to
        // different cache names on different platforms.
        hasher.putString(string, Charset.defaultCharset());
        return hasher.hash().toString();
    }

    /**
     * @param type The type to resolve.
     * @return The {@link File} value for the given {@code type}.
     */
    public static File cacheDirectory(final DirectoryType type) {
        try {
            final File path = (File) FileCache.DIRECTORY_CACHE
                    .get(type, DirectoryCallable.forType(type));
            // The entry outlives clearCache, which deletes the directory itself, so the directory
            // is recreated here on the next lookup.
            if (!path.exists()) {
                path.mkdirs();
            }
            return path;
        } catch (final ExecutionException e) {
            throw new IllegalArgumentException("Error during directory retrieving", e);
        }
    }

    public static boolean isCacheable(final Document doc) {
        // A null document or a null file type counts as not cacheable.
        final FileType type = doc == null ? null : doc.fileType();
        return type != null
                && type != FileType.MARKERSET_DAT
                && type != FileType.MARKSET_XML;
    }

    /**
     * @param doc A {@link Document} value from which to infer a {@link FileDescriptor}.
     * @return A {@link FileDescriptor} for the given {@code doc} value.
     */
    public static FileDescriptor toFileDescriptor(final Document doc) {
        return new FileDescriptor(doc.id(), doc.url(), doc.size(),
                FileCache.isCacheable(doc), doc.directory());
    }
}
