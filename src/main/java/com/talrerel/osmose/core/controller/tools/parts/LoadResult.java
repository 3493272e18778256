package com.talrerel.osmose.core.controller.tools.parts;

import com.talrerel.osmose.core.files.FileDescriptor;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelParam;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What a load hands to the engine once its files are downloaded: the classic and the parametric
 * models, and the files to download first.
 */
public class LoadResult {

    public final List<Model3D<File>> classicModels = new ArrayList<>();

    public final List<ModelParam<File>> parametricModels = new ArrayList<>();

    public final List<FileDescriptor> files = new ArrayList<>();

    public boolean hasClassicModels() {
        return !classicModels.isEmpty();
    }

    public boolean hasParametricModels() {
        return !parametricModels.isEmpty();
    }

    public boolean hasModels() {
        return hasClassicModels() || hasParametricModels();
    }

    /**
     * Bytes to download, files of unknown size counting 0.
     */
    public long totalSize() {
        long total = 0L;
        for (final FileDescriptor file : files) {
            total += file.size == null ? 0L : file.size;
        }
        return total;
    }

    /**
     * Replaces this result's content by the other's.
     */
    public void copyFrom(final LoadResult other) {
        classicModels.clear();
        classicModels.addAll(other.classicModels);
        parametricModels.clear();
        parametricModels.addAll(other.parametricModels);
        files.clear();
        files.addAll(other.files);
    }
}
