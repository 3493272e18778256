package com.talrerel.osmose.core.model.interfaces.photos;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.interfaces.Modelable;
import com.talrerel.osmose.core.model.objects.server.Photo;

import java.util.Collection;

/**
 * An object shown with one photo per document type, such as a catalog's background.
 */
public interface PhotoableWithKeys extends Modelable {

    Collection<FileType> photoKeys();

    void setPhoto(FileType key, Optional<Photo> photo);
}
