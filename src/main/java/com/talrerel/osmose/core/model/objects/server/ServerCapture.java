package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.e.geometry.Color2;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.category_child.ChildType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.Capture;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.utils.geometry.Vector3;

import java.math.BigDecimal;

/**
 * A room photo served with the catalog and listed in its categories after their furniture, that a
 * project can be shown in, with the camera it was taken with: its focal length and sensor height,
 * its position, and its rotation as a quaternion (x, y, z, w in red, green, blue, alpha). Its photo
 * is its document.
 */
public class ServerCapture extends CategoryChild implements Capture, PhotoableSingle {

    private final BigDecimal focalLength;
    private final BigDecimal sensorHeight;
    private final Vector3 position;
    private final Color2 rotation;
    private Optional<Photo> photo = Optional.absent();

    public ServerCapture(CategoryChildTempData tempData, BigDecimal focalLength, BigDecimal sensorHeight,
                         Vector3 position, Color2 rotation) {
        super(ChildType.SERVER_CAPTURE, tempData);
        this.focalLength = focalLength;
        this.sensorHeight = sensorHeight;
        this.position = position;
        this.rotation = rotation;
    }

    public BigDecimal focalLength() {
        return focalLength;
    }

    public BigDecimal sensorHeight() {
        return sensorHeight;
    }

    public Vector3 position() {
        return position;
    }

    public Color2 rotation() {
        return rotation;
    }

    public Optional<Photo> photo() {
        return photo;
    }

    @Override
    public void setPhoto(Optional<Photo> photo) {
        this.photo = photo;
    }

    /** The cache file of the photo's document. */
    @Override
    public Optional<String> photoToDisplay() {
        return photo.isPresent()
                ? Optional.fromNullable(FileCache.resolveDocumentPath(photo.get().asDocument()))
                : Optional.<String>absent();
    }

    @Override
    public Pair<FileableType, Long> getFileableInfo() {
        return new Pair<FileableType, Long>(FileableType.FILEABLE_TYPE_SERVER_CAPTURE, id());
    }

    /** A room photo is no parametric furniture. */
    @Override
    public ParametricConfiguration parametricConfiguration() {
        return null;
    }

    /** A room photo has no price. */
    @Override
    public BigDecimal sortingPrice() {
        return null;
    }

    @Override
    protected boolean equalsInternal(CategoryChild other) {
        return true;
    }

    @Override
    protected SortingOrder sortingOrder(ItemSorting sorting) {
        return sorting.serverCaptures;
    }
}
