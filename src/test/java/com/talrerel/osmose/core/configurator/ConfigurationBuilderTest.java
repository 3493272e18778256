package com.talrerel.osmose.core.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableMap;
import com.talrerel.osmose.core.controller.tools.parts.LoadResult;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.files.FileDescriptor;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.TypedData;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConfigurationBuilderTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static Document document(final long id, final FileType type, final FileableType fileable, final long fileableId) {
        return new Document(id, "http://host/" + id + ".g3dj", 10, 0, type, fileableId, fileable,
                FileCache.cacheKeyFor(type, fileable, fileableId), true);
    }

    /** The cache directory is resolved once per run: the next test resolves its own. */
    @After public void forgetCacheDirectory() throws Exception {
        final Field directories = FileCache.class.getDeclaredField("DIRECTORY_CACHE");
        directories.setAccessible(true);
        ((Cache<?, ?>) directories.get(null)).invalidateAll();
    }

    @Test public void buildsTheFurnitureThenItsAccessoryThenItsShadeWithTheFilesToDownload() throws Exception {
        ModelFixture.initModel(folder.getRoot());
        final Furniture.FurnitureTempData furnitureData = new Furniture.FurnitureTempData();
        furnitureData.initAsEmpty();
        furnitureData.catalog = ModelFixture.catalog();
        furnitureData.assemblyId = Optional.of(ModelFixture.ASSEMBLY_ID);
        furnitureData.dressingId = Optional.of(ModelFixture.DRESSING_ID);
        furnitureData.volumeCheckerTempData.workspaceX = furnitureData.volumeCheckerTempData.workspaceY = furnitureData.volumeCheckerTempData.workspaceZ = BigDecimal.TEN;
        furnitureData.volumeCheckerTempData.workspaceOffsetX = furnitureData.volumeCheckerTempData.workspaceOffsetY = furnitureData.volumeCheckerTempData.workspaceOffsetZ = BigDecimal.ZERO;
        final Configuration configuration = ModelFixture.configuration(new Furniture(furnitureData));
        configuration.setInstanceId(7);
        // The structure's model is on disk, its anchor is not.
        final Document model = document(1, FileType.MODEL, FileableType.FILEABLE_TYPE_STRUCTURE, 20);
        final Document anchor = document(2, FileType.ANCHOR, FileableType.FILEABLE_TYPE_STRUCTURE, 20);
        configuration.structure().getTypedDatas().addAll(Arrays.asList(new TypedData(model, null), new TypedData(anchor, null)));
        final File modelFile = new File(FileCache.resolveDocumentPath(model));
        assertTrue(modelFile.createNewFile());

        final Accessory.AccessoryTempData accessoryData = new Accessory.AccessoryTempData();
        accessoryData.initAsEmpty();
        accessoryData.id = 8;
        accessoryData.relationship = configuration.rawLocationToPartInstance(Modifiable.ModifiableType.ACCESSORIES, "leg");
        accessoryData.volumeCheckerTempData.sizeX = accessoryData.volumeCheckerTempData.sizeY = accessoryData.volumeCheckerTempData.sizeZ = BigDecimal.ONE;
        accessoryData.volumeCheckerTempData.offsetX = accessoryData.volumeCheckerTempData.offsetY = accessoryData.volumeCheckerTempData.offsetZ = BigDecimal.ZERO;
        final Accessory accessory = new Accessory(accessoryData);
        configuration.storeDisplayedAccessory(accessory);
        accessory.getTypedDatas().add(new TypedData(document(3, FileType.MODEL, FileableType.FILEABLE_TYPE_ACCESSORY, 8), accessory.relationship()));
        final Shade shade = ModelFixture.shade(configuration, 9, "fabric", "10", "1", "2");
        final InstanceState state = configuration.instanceState(shade.relationship().location().parentId);

        final LoadResult result = ConfigurationBuilder.build(Collections.singletonList(configuration),
                ImmutableMap.of(configuration, Collections.singletonList(accessory)),
                ImmutableMap.of(configuration, Collections.singletonList(new Pair<>(shade, state))),
                Collections.<Configuration>emptyList(), Collections.emptyMap(), Collections.emptyMap(),
                Collections.<Document>emptyList(), false);

        final List<Model3D<File>> models = result.classicModels;
        assertEquals(3, models.size());
        final Model3D<File> furniture = models.get(0);
        assertEquals(Model3D.Type.furniture, furniture.type);
        assertEquals(7, furniture.furnitureId);
        assertEquals(modelFile, furniture.file);
        assertEquals(modelFile, furniture.modelFile);
        assertEquals(new File(FileCache.resolveDocumentPath(anchor)), furniture.metadataFile);
        assertEquals(10f, furniture.size.x, 0f);
        assertTrue(furniture.placed);

        final Model3D<File> leg = models.get(1);
        assertEquals(Model3D.Type.accessory, leg.type);
        assertEquals(accessory.relationship().id(), leg.furnitureId);
        assertEquals(7, leg.parentId);
        assertEquals(-1, leg.slotIndex);
        assertEquals("leg", leg.id);
        assertEquals(1f, leg.size.z, 0f);

        final Model3D<File> fabric = models.get(2);
        assertEquals(Model3D.Type.shade, fabric.type);
        assertNull(fabric.file);
        assertEquals(7, fabric.parentId);
        assertEquals(-1, fabric.slotIndex);
        assertEquals("fabric", fabric.id);
        assertSame(state, fabric.eventData);

        // Only what is missing from disk is downloaded first.
        assertEquals(2, result.files.size());
        assertEquals(Long.valueOf(2), result.files.get(0).id);
        assertEquals(Long.valueOf(3), result.files.get(1).id);
        assertTrue(result.parametricModels.isEmpty());
    }
}
