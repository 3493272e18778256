package com.talrerel.osmose.core.model.interfaces.photos;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.interfaces.Modelable;
import com.talrerel.osmose.core.model.objects.server.Photo;

/**
 * An object shown with at most one photo.
 */
public interface PhotoableSingle extends Modelable {

    Optional<Photo> photo();

    void setPhoto(Optional<Photo> photo);
}
