/*
 * Checks where the file cache puts things under the model root that ModelFixture sets up. It
 * covers directory and file paths by type, the cache file each document is grouped under,
 * resolving a cached file, and deleting a cache folder.
 */
package com.talrerel.osmose.core.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.TypedData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public class FileCacheTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Wraps a document of the given id, type and URL in TypedData, with the remaining document
     * fields fixed and a null second argument.
     */
    private static TypedData typed(final long id, final FileType type, final String url) {
        return new TypedData(new Document(id, url, 10, 0, type, 1, FileableType.FILEABLE_TYPE_FURNITURE,
            Optional.<String>absent(), false), null);
    }

    @Test public void cachesDocumentsByTypeUnderHashedNamesAndDeletesTheTree() throws Exception {
        ModelFixture.initModel(folder.getRoot());
        final File cache = new File(folder.getRoot(), "serverdata");
        assertEquals(cache.getAbsolutePath(), Model.files().directoryFor(DirectoryType.CACHE));
        assertEquals(new File(folder.getRoot(), "roomMasks/m.png").getAbsolutePath(),
            Model.files().fileFor(DirectoryType.USER_CAPTURE_MASK, "m.png"));

        final List<TypedData> datas = Lists.newArrayList(
            typed(1, FileType.MODEL, "http://host/a/Sofa.G3DJ"),
            typed(2, FileType.PHOTO, "http://host/a/sofa.jpg"),
            typed(3, FileType.TEXTURE, "http://host/a/Velvet.png"));
        final Map<FileType, List<DocumentFile>> grouped =
            FileCache.groupDocumentsByType(document -> true, datas, FileType.MODEL, FileType.PHOTO);

        // A model goes in a folder named by an MD5 hash, here of "furniture1" for the furniture
        // document with id 1. Inside it the lower-cased URL file name is used, so Sofa.G3DJ
        // becomes sofa.g3dj.
        final String key = Hashing.md5().newHasher().putString("furniture1", Charset.defaultCharset()).hash().toString();
        assertEquals(new File(cache, key + "/sofa.g3dj"), grouped.get(FileType.MODEL).get(0).file);
        // A photo is named by the MD5 of its whole URL plus its extension, with no folder.
        final String urlHash = Hashing.md5().newHasher().putString("http://host/a/sofa.jpg", Charset.defaultCharset()).hash().toString();
        assertEquals(new File(cache, urlHash + ".jpg"), grouped.get(FileType.PHOTO).get(0).file);
        assertFalse(grouped.containsKey(FileType.TEXTURE));

        final Optional<File> downloaded = FileCache.resolveCacheFile(Optional.of(key), Optional.of("http://host/a/Sofa.G3DJ"), true, false);
        assertTrue(downloaded.get().exists());
        // Removes the key folder, as its no longer existing shows.
        FileCache.deleteTree(new File(cache, key));
        assertFalse(new File(cache, key).exists());
    }
}
