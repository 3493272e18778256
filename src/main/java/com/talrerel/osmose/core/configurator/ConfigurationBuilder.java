package com.talrerel.osmose.core.configurator;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.configurator2.GdxConverter;
import com.talrerel.osmose.core.controller.tools.parts.LoadResult;
import com.talrerel.osmose.core.e.function.ValueFilter;
import com.talrerel.osmose.core.files.DocumentFile;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.interfaces.TypedDataable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelParam;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Turns the configurations of a load into what the engine loads: one furniture per configuration
 * (its instance id as furniture id), then its accessories hung on it, parents first, then its
 * shades applied to the instance each one is on. Parametric configurations and their parts become
 * parametric models. Every document of these models that is not on disk yet, and each white
 * background, is listed as a file to download first.
 */
public final class ConfigurationBuilder {

    /**
     * A document is on disk when it is marked downloaded, in its row or, since the row was read,
     * in the availability map that the preloader fills.
     */
    private static final ValueFilter<Document, Boolean> DOWNLOADED = document -> document.isDownloaded()
            || Boolean.TRUE.equals(CacheContext.documentCache().documentCache.getIfPresent(document.id()));

    private ConfigurationBuilder() {
    }

    /**
     * @param configurations       the configurations whose furniture is added; the maps may hold
     *                             the parts of other configurations, whose furniture is shown
     *                             already.
     * @param shades               each shade with the state of the instance it is on.
     * @param whiteBackgrounds     the photo documents shown behind the models.
     * @param automaticPositioning whether the engine places the furniture, or puts it where the
     *                             configuration was left.
     */
    public static LoadResult build(final List<Configuration> configurations,
                                   final Map<Configuration, List<Accessory>> accessories,
                                   final Map<Configuration, List<Pair<Shade, InstanceState>>> shades,
                                   final List<Configuration> parametricConfigurations,
                                   final Map<Configuration, List<Accessory>> parametricAccessories,
                                   final Map<Configuration, List<Pair<Shade, InstanceState>>> parametricShades,
                                   final List<Document> whiteBackgrounds,
                                   final boolean automaticPositioning) {
        final LoadResult result = new LoadResult();
        result.classicModels.addAll(models(configurations, accessories, shades, FileType.MODEL, automaticPositioning, result));
        // A parametric furniture is drawn from its parameters, its parts from their models.
        for (final Model3D<File> model : models(parametricConfigurations, parametricAccessories, parametricShades,
                FileType.PARAM, automaticPositioning, result)) {
            result.parametricModels.add(new ModelParam<>(model.file, model.type));
        }
        for (final Document background : whiteBackgrounds) {
            addDownload(new DocumentFile(DOWNLOADED, new File(FileCache.resolveDocumentPath(background)), background), result);
        }
        return result;
    }

    private static List<Model3D<File>> models(final List<Configuration> configurations,
                                              final Map<Configuration, List<Accessory>> accessories,
                                              final Map<Configuration, List<Pair<Shade, InstanceState>>> shades,
                                              final FileType furnitureFile,
                                              final boolean automaticPositioning,
                                              final LoadResult result) {
        final List<Model3D<File>> models = Lists.newArrayList();
        for (final Configuration configuration : configurations) {
            final Model3D<File> model = model(configuration.structure(), furnitureFile, Model3D.Type.furniture, result);
            model.furnitureId = configuration.instanceId();
            // The workspace bounds the accessories.
            model.size = GdxConverter.toVector3(configuration.furniture().volumeCheckerWorkspace().workspace());
            model.sizeCenter = GdxConverter.toVector3(configuration.furniture().volumeCheckerWorkspace().offset());
            // The configuration keeps the scene's position (GdxConverter.toDoubleVector); the loader
            // scales its data by 10 and swaps y and z (LoadModelCommand.createModel).
            model.position = GdxConverter.toVector3(configuration.transformations().position);
            model.position.set(model.position.x, model.position.z, model.position.y).scl(0.1f);
            model.placed = !automaticPositioning;
            models.add(model);
        }
        for (final Map.Entry<Configuration, List<Accessory>> entry : accessories.entrySet()) {
            // By level, so that each accessory comes after the one it hangs on.
            final List<Accessory> byLevel = Lists.newArrayList(entry.getValue());
            Collections.sort(byLevel, new Accessory.Comparator());
            for (final Accessory accessory : byLevel) {
                final Model3D<File> model = partModel(accessory, entry.getKey(), result);
                model.furnitureId = accessory.relationship().id();
                model.size = GdxConverter.toVector3(accessory.volumeCheckerData().dimensions());
                model.sizeCenter = GdxConverter.toVector3(accessory.volumeCheckerData().offset());
                models.add(model);
            }
        }
        for (final Map.Entry<Configuration, List<Pair<Shade, InstanceState>>> entry : shades.entrySet()) {
            for (final Pair<Shade, InstanceState> shade : entry.getValue()) {
                final Model3D<File> model = partModel(shade.first, entry.getKey(), result);
                model.eventData = shade.second;
                models.add(model);
            }
        }
        return models;
    }

    /**
     * A part on the configuration's furniture, named after its first target, on the instance it
     * is located on (-1 for the structure).
     */
    private static Model3D<File> partModel(final FurniturePart part, final Configuration configuration,
                                           final LoadResult result) {
        final Model3D<File> model = model(part, FileType.MODEL, GdxConverter.toModel3DType(part.partType()), result);
        final PartInstance.PartLocation location = part.relationship().location();
        model.id = location.firstTargetAsAnchor().targetFor3D();
        model.parentId = configuration.instanceId();
        model.slotIndex = location.parentId;
        return model;
    }

    /**
     * A model drawn from the object's first document of the given type, with its first anchor as
     * metadata. Each of the object's documents not on disk yet is to be downloaded.
     */
    private static Model3D<File> model(final TypedDataable object, final FileType fileType, final Model3D.Type type,
                                       final LoadResult result) {
        final Map<FileType, List<DocumentFile>> files = FileCache.groupDocumentsByType(DOWNLOADED, object.getTypedDatas());
        for (final List<DocumentFile> ofType : files.values()) {
            for (final DocumentFile file : ofType) {
                addDownload(file, result);
            }
        }
        final File modelFile = first(files.get(fileType));
        final Model3D<File> model = new Model3D<>(null, modelFile, type);
        model.modelFile = modelFile;
        model.metadataFile = first(files.get(FileType.ANCHOR));
        return model;
    }

    private static File first(final List<DocumentFile> files) {
        return files.isEmpty() ? null : files.get(0).file;
    }

    /** A file shared by several models is downloaded once. */
    private static void addDownload(final DocumentFile file, final LoadResult result) {
        if (file.fileInfo.isPresent() && !result.files.contains(file.fileInfo.get())) {
            result.files.add(file.fileInfo.get());
        }
    }
}
